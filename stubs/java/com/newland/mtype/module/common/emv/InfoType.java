// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): kinds of stored transaction info.
package com.newland.mtype.module.common.emv;

public enum InfoType {
    LastReverselInfo
}
