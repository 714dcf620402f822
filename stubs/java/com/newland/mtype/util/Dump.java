// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): hex dumps for the log.
package com.newland.mtype.util;

public class Dump {

    public static String getHexDump(byte[] b) {
        return b == null ? "null" : ISOUtils.hexString(b);
    }
}
