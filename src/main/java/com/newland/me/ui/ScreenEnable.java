/*
 * Command that switches the screen object on or off, sending the flag as one byte through
 * BooleanCodec. The response has no fields of its own.
 */
package com.newland.me.ui;

import com.newland.me.instruction.codec.BooleanCodec;
import com.newland.mtypex.command.BaseCommand;
import com.newland.mtypex.meta.BaseResult;
import com.newland.mtypex.meta.CommandMeta;
import com.newland.mtypex.meta.PacketField;
import com.newland.mtypex.meta.ResponsePacket;

/**
 * 屏幕对象控制
 */
@CommandMeta(code={-95,11},response=ScreenEnable.ScreenEnableResult.class)
public class ScreenEnable extends BaseCommand {
    @PacketField(description = "",index = 0,maxLen=1,minLen=1,codec= BooleanCodec.class)
    private boolean isEnable;

    // The flag is stored unchanged; BooleanCodec decides how true and false are written.
    public ScreenEnable(boolean isEnable) {
    	this.isEnable = isEnable;
    }

    @ResponsePacket
    public static class ScreenEnableResult extends BaseResult{}
}
