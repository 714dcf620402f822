/*
 * Command that sends one DispType value, encoded by DispTypeCodec into a single byte, and expects
 * a response with no fields of its own.
 */
package com.newland.me.ui;

import com.newland.me.instruction.codec.DispTypeCodec;
import com.newland.mtype.module.common.lcd.DispType;
import com.newland.mtypex.command.BaseCommand;
import com.newland.mtypex.meta.BaseResult;
import com.newland.mtypex.meta.CommandMeta;
import com.newland.mtypex.meta.PacketField;
import com.newland.mtypex.meta.ResponsePacket;

/**
 * 显示类型
 */
@CommandMeta(code = {-95, 2}, response = DisplayType.DisplayTypeResult.class)
public class DisplayType extends BaseCommand {

    @ResponsePacket
    public static class DisplayTypeResult extends BaseResult {
    }

    @PacketField(description = "", index = 0, maxLen = 1, minLen = 1, codec = DispTypeCodec.class)
    private DispType dispType;

    // Stores the display type for encoding; DispTypeCodec decides which byte is written.
    public DisplayType(DispType dispType) {
        this.dispType = dispType;
    }

}
