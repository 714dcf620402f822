/*
 * Parses and builds the hex-string frames of a card-reader protocol: header, two-byte length,
 * two-byte type, separator, command number, a two-byte result code in responses only, data, end
 * byte and LRC. parseFrame splits a request into a CardFrame and stores its type and command
 * number through OrderStore. buildFrame reads those back so the response echoes the request, fills
 * in the other fields and passes the frame to encodeFrame, which writes the LRC. parseFrame only
 * computes the expected LRC, so a caller compares it with verifyLrc. buildSlotStatus makes an
 * eight-byte card-state array for use as response data.
 */
package com.landicorp.icard;

import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CardFrame {
	public byte[] header;// 帧头
	public byte[] length;// 长度
	public byte[] orderNo;// 命令号
	public byte[] type;// 命令类型
	public byte[] separator;// 分隔符
	public byte[] resultCode;// 结果符
	public byte[] data;// 数据域
	public byte[] etx;// 帧尾
	public byte[] lrc;// 校验值
	public byte[] calculatedLrc;// 计算得出的lrc
	public ResultCode status;// 结果
	/**
	 * Total frame size in bytes: parseFrame takes it from msgLen, buildFrame from initFrame, and
	 * encodeFrame sizes its output buffer by it.
	 */
	public int frameLength;

	// 初始化帧

	public static int initFrame(CardFrame Frame, int dataLen) {
		{
			Frame.header = new byte[1];
			Frame.length = new byte[2];
			Frame.type = new byte[2];
			Frame.separator = new byte[1];
			Frame.orderNo = new byte[1];
			Frame.resultCode = new byte[2];
			// With no data, data stays null so encodeFrame skips the data copy.
			if (dataLen == 0) {
				Frame.data = null;
			} else {
				Frame.data = new byte[dataLen];
			}
			Frame.etx = new byte[1];
			Frame.lrc = new byte[1];
			Frame.calculatedLrc = new byte[1];
			Frame.status = ResultCode.SUCCESS;
			// Returns 11 + dataLen, e.g. 14 for 3 data bytes; the two result-code bytes are
			// counted, so this size fits response frames.
			int i = 1 + 2 + 2 + 1 + 1 + 2 + dataLen + 1 + 1;
			return i;
		}
	}

	// 解析帧
	public static CardFrame parseFrame(String msg, int msgLen, Context mContext) {
		CardFrame cardFrame = new CardFrame();
		if (!isHex(msg)) {
			cardFrame.status = ResultCode.ERROR;
			return cardFrame;
		} else
			cardFrame.status = ResultCode.SUCCESS;
		byte[] cmd = HexUtils.hexToBytes(msg);
		cardFrame.frameLength = msgLen;
		// Nine bytes is the smallest request: seven bytes before the data plus the end byte and
		// the LRC.
		if (cardFrame.frameLength < 9) {
			cardFrame.status = ResultCode.DATA_ERROR;
			return cardFrame;
		}
		// msgLen must be the byte count of the decoded message, not its character count, or the
		// frame is rejected.
		if(cmd.length != msgLen){
			cardFrame.status = ResultCode.DATA_ERROR;
			return cardFrame;
		}
		OrderStore orderStore = new OrderStore(mContext);

		cardFrame.header = new byte[1];
		System.arraycopy(cmd, 0, cardFrame.header, 0, 1);

		cardFrame.length = new byte[2];
		System.arraycopy(cmd, 1, cardFrame.length, 0, 2);
		int lengthNum;
		try {
			// The length bytes are read as decimal digits: 0x00 0x12 gives "0012", so 12, and a
			// byte containing a hex letter makes parsing fail.
			lengthNum = Integer.parseInt(HexUtils.bytesToHex(cardFrame.length));
		} catch (NumberFormatException e) {
			cardFrame.status = ResultCode.DATA_ERROR;
			return cardFrame;
		}
		// Requests carry no result code, so the length counts type, separator, command number and
		// data; a length of 12 leaves 8 data bytes.
		int dataLen = lengthNum - 2 - 2;
		// Rejects frames too short for the declared data, so the copies below stay inside cmd.
		if (dataLen < 0 || 1 + 2 + 2 + 1 + 1 + dataLen + 1 + 1 > cmd.length) {
			cardFrame.status = ResultCode.DATA_ERROR;
			return cardFrame;
		}

		cardFrame.type = new byte[2];
		System.arraycopy(cmd, 3, cardFrame.type, 0, 2);
		// Stored so the next buildFrame echoes this request's type.
		orderStore.setType(cardFrame.type);

		cardFrame.separator = new byte[1];
		System.arraycopy(cmd, 5, cardFrame.separator, 0, 1);

		cardFrame.orderNo = new byte[1];
		System.arraycopy(cmd, 6, cardFrame.orderNo, 0, 1);
		orderStore.setOrderNo(cardFrame.orderNo);
		cardFrame.data = new byte[dataLen];
		System.arraycopy(cmd, 1 + 2 + 2 + 1 + 1, cardFrame.data, 0, dataLen);
		for (int i = 0; i < cardFrame.data.length; i++) {
		}
		// Offset of the end byte, just past the data; the LRC byte follows it.
		int offSet = 1 + 2 + 2 + 1 + 1 + dataLen;
		cardFrame.etx = new byte[1];
		System.arraycopy(cmd, offSet, cardFrame.etx, 0, 1);

		cardFrame.lrc = new byte[1];
		System.arraycopy(cmd, offSet + 1, cardFrame.lrc, 0, 1);
		cardFrame.calculatedLrc = new byte[1];
		// Computes only the expected value; nothing is compared until verifyLrc.
		cardFrame.calculatedLrc = CardFrame.computeLrc(msg, msgLen);
		return cardFrame;
	}

	// 组装帧
	public static String encodeFrame(CardFrame cardFrame) {
		// Fields go to fixed offsets; in built frames the result code occupies offsets 7 and 8 and
		// data starts at 9.
		byte[] bs = new byte[cardFrame.frameLength];
		System.arraycopy(cardFrame.header, 0, bs, 0, 1);
		int num2 = Integer.parseInt(HexUtils.bytesToHex(cardFrame.length));
		System.arraycopy(cardFrame.length, 0, bs, 1, 2);
		System.arraycopy(cardFrame.type, 0, bs, 3, 2);
		System.arraycopy(cardFrame.separator, 0, bs, 5, 1);
		System.arraycopy(cardFrame.orderNo, 0, bs, 6, 1);
		System.arraycopy(cardFrame.resultCode, 0, bs, 7, 2);
		int offSet = 1 + 2 + 2 + 1 + 1 + 2;
		if (cardFrame.data != null) {
			// Data length is the length field minus type, separator, command number and result
			// code: a field of 9 gives 3 bytes.
			int dataLen = num2 - 2 - 1 - 1 - 2;
			System.arraycopy(cardFrame.data, 0, bs, offSet, dataLen);
			offSet = offSet + dataLen;
		}
		System.arraycopy(cardFrame.etx, 0, bs, offSet, 1);
		// Written only after the fields before it are in bs, using the same start 3 and span
		// frameLength - 5 as computeLrc.
		cardFrame.lrc[0] = ByteUtils2.lrc(bs, 3, cardFrame.frameLength - 5);
		System.arraycopy(cardFrame.lrc, 0, bs, offSet + 1, 1);
		return HexUtils.bytesToHex(bs);
	}

	/**
	 * 结果码
	 **/
	private static String resultCode(ResultCode code) {
		// ERROR falls to the default 06; buildFrame never passes NONE here.
		switch (code) {
		case SUCCESS:
			return "00";
		case TYPE_ERROR:
			return "01";
		case PARA_ERROR:
			return "02";
		case DATA_ERROR:
			return "03";
		case FORMAT_ERROR:
			return "04";
		case LRC_ERROR:
			return "05";
		case OVER_TIME:
			return "07";
		case NOW_STATUS:
			return "08";
		default:
			return "06";
		}
	}

	private static byte toCardStatusByte(CardStatus status) {
		switch (status) {
		case NO_CARD:
			return 0;
		case CARD_IN:
			return 1;
		case POWER_ON:
			return 2;
		default:
			return 0;
		}
	}
	/**
	 * Slots map in declaration order to indexes 0 to 6, so index 7 of a status array is never set.
	 */
	private static int toSlotIndex(CardSlot slot) {

		switch (slot) {

		case IC1:

			return 0;

		case IC2:

			return 1;

		case IC3:

			return 2;

		case SAM1:

			return 3;

		case SAM2:

			return 4;

		case SAM3:

			return 5;

		case RF:

			return 6;

		default:

			return 0;

		}

	}

	private static boolean isHex(String msg) {
		// Accepts hex digits of either case; other characters make parseFrame report ERROR before
		// any decoding.
		Pattern pattern = Pattern.compile("^[0-9a-fA-F]*$");
		Matcher matcher = pattern.matcher(msg);
		return matcher.matches();
	}

	/**
	 * Only the given slot's byte is set, e.g. SAM1 with POWER_ON gives {0,0,0,2,0,0,0,0}; NO_CARD
	 * yields all zeros.
	 */
	public static byte[] buildSlotStatus(CardSlot slot, CardStatus status) {
		byte[] rc = new byte[8];
		for (int i = 0; i < rc.length; i++) {
			if (toSlotIndex(slot) == i) {
				rc[i] = toCardStatusByte(status);
			} else {
				rc[i] = 0;
			}
		}
		return rc;
	}

	/**
	 * Decodes the raw message again and uses start 3 and span msgLen - 5, matching encodeFrame so
	 * both directions agree.
	 */
	public static byte[] computeLrc(String msg, int msgLen) {
		byte[] cmd = ByteUtils2.hexToBytes(msg);
		byte[] bs = new byte[1];
		byte lrc = ByteUtils2.lrc(cmd, 3, msgLen - 5);
		bs[0] = lrc;
		return bs;
	}

	public static boolean verifyLrc(CardFrame cardFrame) {
		// Needs lrc and calculatedLrc, which only a parseFrame that got past all its checks sets.
		if (cardFrame.lrc[0] == cardFrame.calculatedLrc[0]) {
			return true;
		} else {
			cardFrame.status = ResultCode.LRC_ERROR;
			return false;
		}
	}

	/**
	 * 创建cardFrame 并返回组装好的响应数据 参数：
	 * 
	 * @param rc
	 *            结果码
	 * @param data
	 *            响应数据
	 * @param mContext
	 *            上下文
	 * @return 返回组装好的帧
	 */
	public static String buildFrame(ResultCode rc, byte[] data, Context mContext) {
		int frameLen = 0;
		CardFrame cardFrame = new CardFrame();
		if (data == null) {
			frameLen = initFrame(cardFrame, 0);
		} else {
			frameLen = initFrame(cardFrame, data.length);
		}
		cardFrame.frameLength = frameLen;
		OrderStore orderStore = new OrderStore(mContext);
		cardFrame.header[0] = 0x02;
		// The length field counts everything after header and length except end byte and LRC,
		// written as decimal digits: 3 data bytes give frameLength 14, so "0009", so bytes 0x00
		// 0x09.
		String hexString = String.format("%04d", cardFrame.frameLength - 5);
		cardFrame.length = HexUtils.hexToBytes(hexString);
		// Type and command number come from the last parsed request, or FFFF and 01 if none was
		// stored.
		cardFrame.type = orderStore.getType();
		cardFrame.separator[0] = 0x2F;
		cardFrame.orderNo = orderStore.getOrderNo();
		// For NONE the result code stays as the two zero bytes made by initFrame.
		if (rc != ResultCode.NONE) {
			// The code's two characters become their character bytes, e.g. "05" gives 0x30 0x35.
			cardFrame.resultCode = CardFrame.resultCode(rc).getBytes();
		}
		if (data == null) {
			cardFrame.data = null;
		} else {
			System.arraycopy(data, 0, cardFrame.data, 0, data.length);
		}

		cardFrame.etx[0] = 0x03;
		return encodeFrame(cardFrame);
	}

}
