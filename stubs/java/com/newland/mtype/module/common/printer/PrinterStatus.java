// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): printer state.
package com.newland.mtype.module.common.printer;

public enum PrinterStatus {
    NORMAL, OUTOF_PAPER, BUSY
}
