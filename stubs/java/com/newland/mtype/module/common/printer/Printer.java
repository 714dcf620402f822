// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): the reader printer.
package com.newland.mtype.module.common.printer;

import com.newland.mtype.Module;

import java.util.concurrent.TimeUnit;

public interface Printer extends Module {

    void init();

    PrinterStatus getStatus();

    PrinterResult print(String data, long timeout, TimeUnit unit);

    PrinterResult printBytes(byte[] data, long timeout, TimeUnit unit);
}
