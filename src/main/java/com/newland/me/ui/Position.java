/*
 * Command that sends a display coordinate, with x and then y each encoded as a two-byte integer by
 * TwoByteIntCodec. The response has no fields of its own.
 */
package com.newland.me.ui;

import com.newland.me.instruction.codec.TwoByteIntCodec;
import com.newland.mtype.module.common.lcd.Point;
import com.newland.mtypex.command.BaseCommand;
import com.newland.mtypex.meta.BaseResult;
import com.newland.mtypex.meta.CommandMeta;
import com.newland.mtypex.meta.PacketField;
import com.newland.mtypex.meta.ResponsePacket;

/**
 * <pre>
 * 显示坐标点值
 * </pre>
 */
@CommandMeta(code = {-95, 4}, response = Position.PositionResult.class)
public class Position extends BaseCommand {
    @ResponsePacket
    public static class PositionResult extends BaseResult {
    }

    @PacketField(description = "", index = 0, maxLen = 2, minLen = 2, codec = TwoByteIntCodec.class)
    private int x;

    @PacketField(description = "", index = 1, maxLen = 2, minLen = 2, codec = TwoByteIntCodec.class)
    private int y;

    /**
     * the constructor for position
     */
    public Position(Point point) {
        // Copies both coordinates out of the point, so later changes to that Point do not affect
        // this command; a null point throws NullPointerException.
        this.x = point.getX();
        this.y = point.getY();
    }

}
