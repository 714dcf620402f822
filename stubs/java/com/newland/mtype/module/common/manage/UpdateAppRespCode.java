// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): firmware update answer.
package com.newland.mtype.module.common.manage;

public enum UpdateAppRespCode {
    SUCCESS, FAILED;

    public UpdateAppRespCode getCode() {
        return this;
    }
}
