package com.landicorp.icard.gas.frame;

import com.landicorp.icard.ApduMessage;
import com.landicorp.icard.FrameMessage;

/**
 * The parameters of a gas-card random read/write frame (after its 4-byte header): operation (01
 * auth, 02 read, 03 write), sector, block, then for auth and write a length byte and the key or
 * data, for read the length to read.
 */
public class GasCardParams {
	public ParseState state;
	public String operation;
	public byte sector;
	public byte block;
	public byte lengthByte;
	public byte readLength;
	public byte[] payload;

	public static GasCardParams parse(byte[] params) {
		GasCardParams parsed = new GasCardParams();
		if (params.length < 4) {
			parsed.state = ParseState.LC_ERROR;
			return parsed;
		}
		switch (params[0]) {
			case 0x01:
				parsed.operation = "auth";
				break;
			case 0x02:
				parsed.operation = "read";
				break;
			case 0x03:
				parsed.operation = "write";
				break;
			default:
				parsed.state = ParseState.NONE;
				return parsed;
		}
		parsed.sector = params[1];
		parsed.block = params[2];
		if (parsed.operation.equals("read")) {
			parsed.readLength = params[3];
		} else {
			parsed.lengthByte = params[3];
			parsed.payload = new byte[params.length - 4];
			System.arraycopy(params, 4, parsed.payload, 0, parsed.payload.length);
		}
		parsed.state = ParseState.SUCCESS;
		return parsed;
	}

	public static byte[] buildReply(ParseState state, byte[] data, int offset, FrameMessage message) {
		return ApduMessage.build(state.statusWord, data, offset, message);
	}

	public static int toInt(byte b) {
		return b & 0xFF;
	}
}
