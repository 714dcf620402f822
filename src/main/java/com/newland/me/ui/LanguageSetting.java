/*
 * Command that sets the device language, sending the chosen LanguageType as a single byte.
 */
package com.newland.me.ui;

import com.newland.me.instruction.codec.ByteCodec;
import com.newland.mtype.common.NewlandMe30PosLanguage;
import com.newland.mtypex.command.BaseCommand;
import com.newland.mtypex.meta.BaseResult;
import com.newland.mtypex.meta.CommandMeta;
import com.newland.mtypex.meta.PacketField;
import com.newland.mtypex.meta.ResponsePacket;

@CommandMeta(code={-95,18},response= LanguageSetting.LanguageSettingResult.class)
public class LanguageSetting extends BaseCommand {
	
	@ResponsePacket
    public static class LanguageSettingResult extends BaseResult{}
	
	@PacketField(description="",index=1,maxLen=1,minLen=1,codec=ByteCodec.class)
	private byte lang;

	// The byte is the enum constant's ordinal, so the first constant sends 0 and the second sends
	// 1; reordering the LanguageType constants changes what is sent.
	public LanguageSetting(NewlandMe30PosLanguage.LanguageType type) {
		this.lang = (byte)type.ordinal();
	}

}
