// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): codes a field by the byte values given for the constants of its type.
package com.newland.me.instruction.codec;

import com.newland.mtypex.codec.EnumCodec;

public class MappingCodec extends EnumCodec {

    public MappingCodec(Class<?> type, byte[][] values) {
        super(type, values);
    }
}
