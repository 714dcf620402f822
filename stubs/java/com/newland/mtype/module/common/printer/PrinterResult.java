// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): print answer.
package com.newland.mtype.module.common.printer;

public enum PrinterResult {
    NORMAL, OUTOF_PAPER
}
