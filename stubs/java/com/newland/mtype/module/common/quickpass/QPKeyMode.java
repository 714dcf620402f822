// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): M1 key kinds.
package com.newland.mtype.module.common.quickpass;

public enum QPKeyMode {
    KEYA_0X60
}
