// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): how the screen shows text.
package com.newland.mtype.module.common.lcd;

public enum DispType {
    NORMAL, REVERSE
}
