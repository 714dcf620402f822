// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): the command code read from a command's meta.
package com.newland.mtypex.core.command;

public class LogUtil2 {

    private final byte[] commandCode;

    public LogUtil2(byte[] commandCode) {
        this.commandCode = commandCode;
    }

    public byte[] getCommandCode() {
        return commandCode;
    }
}
