/*
 * Command that waits up to a timeout for a key press and returns the key code with a
 * five-character processing code. The request holds only the timeout in seconds. The response
 * decodes keycode from field 0 and eCode from field 1, and its predicates test keycode against
 * fixed values.
 */
package com.newland.me.ui;

import com.newland.me.instruction.codec.IntCodec;
import com.newland.me.instruction.codec.StringCodec;
import com.newland.mtypex.command.BaseCommand;
import com.newland.mtypex.meta.BaseResult;
import com.newland.mtypex.meta.CommandMeta;
import com.newland.mtypex.meta.PacketField;
import com.newland.mtypex.meta.ResponsePacket;

import java.util.concurrent.TimeUnit;

@CommandMeta(code={-95,17},response=KeyInput.KeyInputResult.class)
public class KeyInput extends BaseCommand {
	@ResponsePacket
	public static class KeyInputResult extends BaseResult{
		/**
		 * Fixed key codes read by the predicates below; each predicate is a plain equality test on
		 * keycode.
		 */
		private static final int KEY_CANCEL = 27;
		private static final int NO_MENU = 255;
		private static final int MAC_ERROR = 254;
		private static final int TIMEOUT_ERROR = 252;

		@PacketField(description="返回的处理码",index=1,maxLen=5,minLen=5,codec = StringCodec.class)
		private String eCode;

		@PacketField(description = "",index = 0,maxLen=1,minLen=1,codec= IntCodec.class)
		private int keycode;


		public boolean isCancelKey(){
			return keycode == KEY_CANCEL;
		}

		public boolean isNoMenu(){return keycode == NO_MENU;}

		public boolean isMacError(){
			return keycode == MAC_ERROR;
		}

		public boolean isTimeoutError(){
			return keycode == TIMEOUT_ERROR;
		}

		public String getECode() {
			return eCode;
		}

		public int getKeycode() {
			return keycode;
		}
	}
	
	@PacketField(description = "",index = 0,maxLen=1,minLen=1,codec= IntCodec.class)
	private int timeout;

	// Converts the timeout to whole seconds, truncating the remainder: 2 minutes gives 120 and
	// 1500 milliseconds gives 1. The long result is then cast to int.
	public KeyInput(long time, TimeUnit unit){
		this.timeout = (int)unit.toSeconds(time);
	}
	
}
