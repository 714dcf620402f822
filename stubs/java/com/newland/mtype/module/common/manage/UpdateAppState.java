// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): firmware update steps.
package com.newland.mtype.module.common.manage;

public enum UpdateAppState {
    START, UPDATING, END
}
