/*
 * Command that shows a text for a given time. The string goes in field 0, up to 2048 long, and the
 * display time is sent as a one-byte integer field. The response returns a single result field.
 */
package com.newland.me.ui;

import com.newland.me.instruction.codec.IntCodec;
import com.newland.me.instruction.codec.StringCodec;
import com.newland.mtypex.command.BaseCommand;
import com.newland.mtypex.meta.BaseResult;
import com.newland.mtypex.meta.CommandMeta;
import com.newland.mtypex.meta.PacketField;
import com.newland.mtypex.meta.ResponsePacket;

@CommandMeta(code={-95,14},response=ShowText.ShowTextResult.class)
public class ShowText extends BaseCommand {
	
	@ResponsePacket
    public static class ShowTextResult extends BaseResult{

		public ShowTextResult() {
			super();
		}

		@PacketField(description="",index=1,maxLen=1,minLen=1,codec=IntCodec.class)
		private int result;

		/**
		 * Narrows the decoded int to a byte, so values above 127 come back negative; for example,
		 * 200 becomes -56.
		 */
		public byte getResult() {
			return (byte)result;
		}
    }
	
	@PacketField(description="",index=0,maxLen=2048,codec=StringCodec.class)
	private String words;
	
	@PacketField(description="显示字符串时间",index=1,maxLen=1,minLen=1,codec=IntCodec.class)
	private Integer showtime;
	

	// The int showtime is boxed into the Integer field, so it is never null when built here.
	public ShowText(String words,int showtime) {
		this.words = words;
		this.showtime = showtime;
	}
}
