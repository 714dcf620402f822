/*
 * Builds a UI command that carries a color and a one-byte type. The PacketField annotations define
 * the wire layout: the color is encoded by ColorCodec into two bytes at index 0, and the type is
 * sent as one raw byte at index 1.
 */
package com.newland.me.ui;

import com.newland.me.instruction.codec.ByteCodec;
import com.newland.me.instruction.codec.ColorCodec;
import com.newland.mtype.module.common.lcd.Color;
import com.newland.mtypex.command.BaseCommand;
import com.newland.mtypex.meta.BaseResult;
import com.newland.mtypex.meta.CommandMeta;
import com.newland.mtypex.meta.PacketField;
import com.newland.mtypex.meta.ResponsePacket;

@CommandMeta(code = {-95, 13}, response = ColorSetting.ColorSettingResult.class)
public class ColorSetting extends BaseCommand {

    // The response has no fields of its own beyond those of BaseResult.
    @ResponsePacket
    public static class ColorSettingResult extends BaseResult {
    }

    @PacketField(description = "", index = 0, maxLen = 2, minLen = 2, codec = ColorCodec.class)
    private Color color;

    @PacketField(description = "", index = 1, maxLen = 1, minLen = 1, codec = ByteCodec.class)
    private byte type;

    // Both values are stored as given; the encoding is done later through the field annotations,
    // not here.
    public ColorSetting(Color color, byte type) {
        this.color = color;
        this.type = type;
    }
}
