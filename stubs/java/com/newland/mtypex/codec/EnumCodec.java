// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): codes an enum field by the byte values given for its constants.
package com.newland.mtypex.codec;

public class EnumCodec {

    private final Class<?> type;
    private final byte[][] values;

    public EnumCodec(Class<?> type, byte[][] values) {
        this.type = type;
        this.values = values;
    }
}
