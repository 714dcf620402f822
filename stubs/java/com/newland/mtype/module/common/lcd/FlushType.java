// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): how the screen is refreshed.
package com.newland.mtype.module.common.lcd;

public enum FlushType {
    PART, ALL
}
