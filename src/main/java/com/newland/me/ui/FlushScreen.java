/*
 * Command that asks for a screen flush of a given FlushType. The nested FlushTypeCodec encodes
 * that type as one byte, and the response adds nothing to BaseResult.
 */
package com.newland.me.ui;

import com.newland.me.instruction.codec.MappingCodec;
import com.newland.mtype.module.common.lcd.FlushType;
import com.newland.mtypex.command.BaseCommand;
import com.newland.mtypex.meta.BaseResult;
import com.newland.mtypex.meta.CommandMeta;
import com.newland.mtypex.meta.PacketField;
import com.newland.mtypex.meta.ResponsePacket;

/**
 * <pre>
 * 刷新屏幕
 * </pre>
 */
@CommandMeta(code = {-95, 3}, response = FlushScreen.FlushScreenResult.class)
public class FlushScreen extends BaseCommand {
    @ResponsePacket
    public static class FlushScreenResult extends BaseResult {

		public FlushScreenResult() {
			super();
		}
    }

    @PacketField(description = "", index = 0, maxLen = 1, minLen = 1, codec = FlushTypeCodec.class)
    private FlushType flushType;

    public FlushScreen(FlushType flushType) {
        this.flushType = flushType;
    }

    // Gives MappingCodec the FlushType class together with two single-byte codes, 0x00 and 0x01;
    // changing this table changes the bytes the codec can produce for the field.
    public static class FlushTypeCodec extends MappingCodec {

        public FlushTypeCodec() {
            super(FlushType.class, new byte[][]{{0x00}, {0x01}});
        }
    }
}
