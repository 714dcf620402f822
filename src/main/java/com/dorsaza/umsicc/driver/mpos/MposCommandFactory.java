/*
 * Turns each reader operation into an Instruction whose data is a short head of parameter bytes
 * followed by a variable body. Every public builder is stateless and goes through command, which
 * concatenates head and body; record first adds the record kind and operation to 0x1E00. The
 * private byte helpers convert numbers, hex text and GBK text. Only setTermParam builds DF-tagged
 * items, through item, text and number.
 */
package com.dorsaza.umsicc.driver.mpos;

import com.chinaums.umsicc.api.ReaderEmvL1;
import com.chinaums.umsicc.api.param.AidParam;
import com.chinaums.umsicc.api.param.M1CardAuthModel;
import com.chinaums.umsicc.api.param.TermParam;
import com.dorsaza.umsicc.driver.mpos.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Builds the reader's instructions. A code's high byte is its group: 1A terminal, 1B cards, 1C
 * PIN and keys, 1D EMV, 1E records. Numbers are one byte (indexes of records and record ids two,
 * big-endian); timeouts go in seconds; hex text goes as its bytes; the reader answers with its
 * data (TLV where it has tags) and a status word.
 */
public class MposCommandFactory {

	public static final int GET_TERM_INFO = 0x1A01;
	public static final int GET_TERM_PARAM = 0x1A02;
	public static final int SET_TERM_PARAM = 0x1A03;
	public static final int READ_SERIAL_NO = 0x1A04;
	public static final int UPDATE_SERIAL_NO = 0x1A05;
	public static final int READ_BATCH_NO = 0x1A06;
	public static final int UPDATE_BATCH_NO = 0x1A07;
	public static final int GET_INDUSTRY_ID = 0x1A08;
	public static final int SAVE_INDUSTRY_ID = 0x1A09;
	public static final int CLEAR_INDUSTRY_ID = 0x1A0A;
	public static final int DISPLAY_TEXT = 0x1A0B;
	public static final int GET_TERM_VERIFICATION_DATA = 0x1A0C;
	public static final int REQUEST_CARD = 0x1B01;
	public static final int REQUEST_SPECIAL_CARD = 0x1B02;
	public static final int POWER_ON_IC_CARD = 0x1B03;
	public static final int POWER_DOWN_IC_CARD = 0x1B04;
	public static final int PROMPT_PULL_OUT_CARD = 0x1B05;
	public static final int ACTIVE_M1_CARD = 0x1B10;
	public static final int AUTH_M1_CARD = 0x1B11;
	public static final int READ_M1_CARD = 0x1B12;
	public static final int WRITE_M1_CARD = 0x1B13;
	public static final int ADD_M1_CARD = 0x1B14;
	public static final int SUB_M1_CARD = 0x1B15;
	public static final int REQUEST_PIN = 0x1C01;
	public static final int READ_PLAIN_PIN = 0x1C02;
	public static final int COMPUTE_MAC = 0x1C03;
	public static final int DECRYPT_KEY_BY_TDMK = 0x1C04;
	public static final int LOAD_MASTER_KEY = 0x1C10;
	public static final int LOAD_PIN_KEY = 0x1C11;
	public static final int LOAD_MAC_KEY = 0x1C12;
	public static final int LOAD_MAC_CONTROL_KEY = 0x1C13;
	public static final int LOAD_TRACK_KEY = 0x1C14;
	public static final int START_PBOC = 0x1D01;
	public static final int FINAL_SELECT_AID = 0x1D02;
	public static final int PBOC_TRANSACTION_DATA = 0x1D03;
	public static final int CONTINUE_TRADE = 0x1D04;
	public static final int FINISH_PBOC = 0x1D05;
	public static final int ECASH_TRADE = 0x1D06;
	public static final int ECASH_BALANCE = 0x1D07;
	public static final int GET_EMV_DATA = 0x1D08;
	public static final int SET_DOL = 0x1D09;
	public static final int ADD_AID = 0x1D0A;
	public static final int CLEAR_AID = 0x1D0B;
	public static final int DELETE_AID = 0x1D0C;
	/** Records: the kind (flow 0x00, offline 0x10, failed offline 0x20) plus the operation. */
	public static final int RECORD = 0x1E00;
	/**
	 * Operations sit in the low nibble and kinds (FLOW to SIGN_INFO) in the high nibble of the low
	 * byte, so OR-ing them never collides: OFFLINE | RECORD_COUNT gives 0x1E13, SIGN_INFO |
	 * RECORD_UPDATE gives 0x1E46.
	 */
	public static final int RECORD_GET = 1;
	public static final int RECORD_GET_BY_ID = 2;
	public static final int RECORD_COUNT = 3;
	public static final int RECORD_SAVE = 4;
	public static final int RECORD_CLEAR = 5;
	public static final int RECORD_UPDATE = 6;
	/**
	 * FLOW is zero, so flow-record codes are 0x1E00 plus the operation, such as 0x1E01 for a get.
	 */
	public static final int FLOW = 0x00;
	public static final int OFFLINE = 0x10;
	public static final int FAIL_OFFLINE = 0x20;
	/**
	 * SETTLEMENT and SIGN_INFO combine with the same operations, each using only the ones its
	 * builders below call.
	 */
	public static final int SETTLEMENT = 0x30;
	public static final int SIGN_INFO = 0x40;

	/**
	 * Created on the first getInstance; the factory keeps no other state, so every caller gets the
	 * same behaviour from it.
	 */
	private static MposCommandFactory instance;

	/**
	 * Synchronized, so two threads racing on the first call still get one instance.
	 */
	public static synchronized MposCommandFactory getInstance() {
		if (instance == null) {
			instance = new MposCommandFactory();
		}
		return instance;
	}

	/**
	 * Copies the head and then the body into one new array; a null body adds nothing, so
	 * getTermParam(3) carries just 03.
	 */
	private static Instruction command(int code, byte[] head, byte[] data) {
		byte[] bytes = new byte[head.length + (data == null ? 0 : data.length)];
		System.arraycopy(head, 0, bytes, 0, head.length);
		if (data != null) {
			System.arraycopy(data, 0, bytes, head.length, data.length);
		}
		return new Instruction(code, bytes);
	}

	/**
	 * Keeps only the low eight bits of each value: 300 becomes 0x2C and -1 becomes 0xFF, so
	 * callers split wider numbers themselves, as with index >> 8, index.
	 */
	private static byte[] bytes(int... values) {
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			bytes[i] = (byte) values[i];
		}
		return bytes;
	}

	/**
	 * Null text gives no bytes; otherwise two hex characters make one byte, and an odd last
	 * character is dropped by ByteUtils.toByteArray.
	 */
	private static byte[] hex(String text) {
		return text == null ? new byte[0] : ByteUtils.toByteArray(text);
	}

	/**
	 * Null gives no bytes; a platform without GBK falls back to its default encoding.
	 */
	private static byte[] gbk(String text) {
		try {
			return text == null ? new byte[0] : text.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			return text.getBytes();
		}
	}

	private static byte[] join(byte[] first, byte[] second) {
		byte[] joined = new byte[first.length + second.length];
		System.arraycopy(first, 0, joined, 0, first.length);
		System.arraycopy(second, 0, joined, first.length, second.length);
		return joined;
	}

	/**
	 * record(FAIL_OFFLINE, RECORD_SAVE, ...) gives code 0x1E24.
	 */
	private static Instruction record(int kind, int operation, byte[] head, byte[] data) {
		return command(RECORD | kind | operation, head, data);
	}

	// terminal

	public Instruction getTermInfo() {
		// No head and no body: the instruction is the two code bytes alone.
		return command(GET_TERM_INFO, new byte[0], null);
	}

	public Instruction getTermParam(int slot) {
		return command(GET_TERM_PARAM, bytes(slot), null);
	}

	/** The parameters as the DF01 to DF21 items that getTermParam answers. */
	public Instruction setTermParam(int masterIndex, TermParam param) {
		// Items go in tag order DF01 to DF21, each from the matching getter; param must not be
		// null.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		text(out, 0x01, param.getContactNo());
		text(out, 0x02, param.getTerminalNo());
		text(out, 0x03, param.getBussinessName());
		text(out, 0x04, param.getBatchNo());
		text(out, 0x05, param.getSerialNo());
		number(out, 0x06, param.getMasterKeyId());
		text(out, 0x07, param.getIp());
		number(out, 0x08, param.getPort());
		number(out, 0x09, param.getMaxTranNum());
		number(out, 0x0A, param.getReturnsLimits());
		number(out, 0x0B, param.getSignInId());
		number(out, 0x0C, param.getImpactId());
		number(out, 0x0D, param.getWorkKeyId());
		number(out, 0x0E, param.getPublicKeyId());
		number(out, 0x0F, param.getIcParam());
		number(out, 0x10, param.getFlowFull());
		number(out, 0x11, param.getMesgEncrypt());
		// A null TPDU leaves DF12 out entirely, whereas a null text getter still writes its tag
		// with length zero, such as DF 01 00.
		if (param.getTpdu() != null) {
			item(out, 0x12, hex(param.getTpdu()));
		}
		number(out, 0x13, param.getSendScript());
		number(out, 0x14, param.getSettlementFlag());
		number(out, 0x15, param.getSslCertId());
		number(out, 0x16, param.getTmsKeyId());
		text(out, 0x17, param.getSn());
		text(out, 0x18, param.getTerminalType());
		text(out, 0x19, param.getTmsIp());
		number(out, 0x1A, param.getTmsPort());
		text(out, 0x1B, param.getLbsIp());
		number(out, 0x1C, param.getLbsPort());
		number(out, 0x1D, param.getIsSupportPrinter());
		number(out, 0x1E, param.getPrintPageNum());
		number(out, 0x1F, param.getTrackEncrypt());
		number(out, 0x20, param.getTmsEncrypt());
		text(out, 0x21, param.getOtherInfo());
		// The master index byte is the head and the item list the body.
		return command(SET_TERM_PARAM, bytes(masterIndex), out.toByteArray());
	}

	/**
	 * Writes DF, the tag, one length byte and the value; out.write keeps only the low eight bits
	 * of the length, so each value must stay under 256 bytes for the next item to line up.
	 */
	private static void item(ByteArrayOutputStream out, int tag, byte[] value) {
		out.write(0xDF);
		out.write(tag);
		out.write(value.length);
		out.write(value, 0, value.length);
	}

	private static void text(ByteArrayOutputStream out, int tag, String value) {
		item(out, tag, gbk(value));
	}

	/**
	 * Always four bytes, big-endian: a port of 8080 gives DF 08 04 00 00 1F 90.
	 */
	private static void number(ByteArrayOutputStream out, int tag, int value) {
		item(out, tag, bytes(value >> 24, value >> 16, value >> 8, value));
	}

	public Instruction readSerialNo(int slot) {
		return command(READ_SERIAL_NO, bytes(slot), null);
	}

	/**
	 * The text wins when given; otherwise the number is zero-padded to six digits, 42 giving
	 * "000042", and a longer number keeps all its digits. The bytes use the platform's default
	 * charset, not GBK.
	 */
	public Instruction updateSerialNo(int serialNo, String serialNoText) {
		return command(UPDATE_SERIAL_NO, new byte[0], (serialNoText == null ? String.format("%06d", serialNo) : serialNoText).getBytes());
	}

	public Instruction readBatchNo(int slot) {
		return command(READ_BATCH_NO, bytes(slot), null);
	}

	/**
	 * Same layout as updateSerialNo: 7 with null text sends "000007".
	 */
	public Instruction updateBatchNo(int batchNo, String batchNoText) {
		return command(UPDATE_BATCH_NO, new byte[0], (batchNoText == null ? String.format("%06d", batchNo) : batchNoText).getBytes());
	}

	public Instruction getIndustryId(int keyIndex) {
		return command(GET_INDUSTRY_ID, bytes(keyIndex), null);
	}

	/**
	 * The key index is the head; the id bytes follow as given, none when null.
	 */
	public Instruction saveIndustryId(int keyIndex, byte[] industryId) {
		return command(SAVE_INDUSTRY_ID, bytes(keyIndex), industryId);
	}

	public Instruction clearIndustryId(int keyIndex) {
		return command(CLEAR_INDUSTRY_ID, bytes(keyIndex), null);
	}

	public Instruction createDisplayText(int line, int column, String text, boolean reverse, int seconds) {
		// The head is line, column, the reverse flag (1 or 0) and the display seconds, one byte
		// each; the GBK text follows.
		return command(DISPLAY_TEXT, bytes(line, column, reverse ? 1 : 0, seconds), gbk(text));
	}

	public Instruction getTermVerificationData(byte tvrType) {
		return command(GET_TERM_VERIFICATION_DATA, bytes(tvrType), null);
	}

	// cards

	public Instruction requestCard(int timeoutMs, int slot, int mode, boolean enableFlag, ReaderEmvL1.RequestCardType cardType) {
		// Milliseconds become whole seconds by integer division: 30000 gives 30, 1500 gives 1,
		// anything under 1000 gives 0, and 256 seconds or more wraps in the one-byte field. The
		// card type goes as its enum ordinal, so reordering RequestCardType changes what is sent.
		return command(REQUEST_CARD, bytes(timeoutMs / 1000, slot, mode, enableFlag ? 1 : 0, cardType.ordinal()), null);
	}

	public Instruction requestSpecialCard(int timeoutMs, int slot, int mode, ReaderEmvL1.RequestCardType cardType) {
		// Same layout as requestCard without the enable flag, so the card type moves up to the
		// fourth byte.
		return command(REQUEST_SPECIAL_CARD, bytes(timeoutMs / 1000, slot, mode, cardType.ordinal()), null);
	}

	public Instruction powerOnIcCard() {
		return command(POWER_ON_IC_CARD, new byte[0], null);
	}

	public Instruction powerDownIcCard() {
		return command(POWER_DOWN_IC_CARD, new byte[0], null);
	}

	public Instruction promptPullOutCard() {
		return command(PROMPT_PULL_OUT_CARD, new byte[0], null);
	}

	public Instruction activeM1Card() {
		return command(ACTIVE_M1_CARD, new byte[0], null);
	}

	public Instruction authM1Card(M1CardAuthModel model) {
		// Key type then block index form the head, and the key's hex bytes the body; model must
		// not be null.
		return command(AUTH_M1_CARD, bytes(model.getKeyType(), model.getBlockIndex()), hex(model.getKey()));
	}

	public Instruction readM1CardData(int sectorIndex) {
		return command(READ_M1_CARD, bytes(sectorIndex), null);
	}

	public Instruction writeM1CardData(int blockIndex, byte[] data) {
		return command(WRITE_M1_CARD, bytes(blockIndex), data);
	}

	public Instruction addDataToM1Card(int blockIndex, byte[] data) {
		return command(ADD_M1_CARD, bytes(blockIndex), data);
	}

	public Instruction subDataFromM1Card(int blockIndex, byte[] data) {
		return command(SUB_M1_CARD, bytes(blockIndex), data);
	}

	// PIN and keys

	public Instruction requestPin(int pinMode, int timeoutSeconds) {
		// Mode, then timeout, one byte each; unlike requestCard, the timeout is already in
		// seconds.
		return command(REQUEST_PIN, bytes(pinMode, timeoutSeconds), null);
	}

	public Instruction readPlainPin(byte[] pinData) {
		return command(READ_PLAIN_PIN, new byte[0], pinData);
	}

	public Instruction computeMac(int keyIndex, byte[] data, int macMode) {
		// The head is key index then MAC mode, the reverse of the parameter order; the data
		// follows as given.
		return command(COMPUTE_MAC, bytes(keyIndex, macMode), data);
	}

	public Instruction decryptKeyByTDMK(byte[] encryptedKey) {
		return command(DECRYPT_KEY_BY_TDMK, new byte[0], encryptedKey);
	}

	/**
	 * The head carries the key's length in bytes, which lets the reader split key from check value
	 * in the body: a 32-character key with an 8-character check value gives index, type, 0x10 and
	 * a 20-byte body.
	 */
	private static Instruction key(int code, int keyIndex, int keyType, String keyData, String checkValue) {
		byte[] key = hex(keyData);
		return command(code, bytes(keyIndex, keyType, key.length), join(key, hex(checkValue)));
	}

	/**
	 * All five loaders share this layout and differ only in the code.
	 */
	public Instruction loadMasterKey(int keyIndex, int keyType, String keyData, String checkValue) {
		return key(LOAD_MASTER_KEY, keyIndex, keyType, keyData, checkValue);
	}

	public Instruction loadPinKey(int keyIndex, int keyType, String keyData, String checkValue) {
		return key(LOAD_PIN_KEY, keyIndex, keyType, keyData, checkValue);
	}

	public Instruction loadMacKey(int keyIndex, int keyType, String keyData, String checkValue) {
		return key(LOAD_MAC_KEY, keyIndex, keyType, keyData, checkValue);
	}

	public Instruction loadMacControlKey(int keyIndex, int keyType, String keyData, String checkValue) {
		return key(LOAD_MAC_CONTROL_KEY, keyIndex, keyType, keyData, checkValue);
	}

	public Instruction loadTrackKey(int keyIndex, int keyType, String keyData, String checkValue) {
		return key(LOAD_TRACK_KEY, keyIndex, keyType, keyData, checkValue);
	}

	// EMV

	/** Flow (1 full), transaction type, forced online, mode flag, amount length, amount digits. */
	public Instruction startPbocTransaction(boolean fullFlow, int amountLen, byte txnType, boolean forceOnline, String amount, byte modeFlag) {
		// amountLen is sent as passed, not taken from amount, so the two must agree; the amount
		// goes as its ASCII digits, and a null amount sends the head alone. The head order differs
		// from the parameter order.
		return command(START_PBOC, bytes(fullFlow ? 1 : 0, txnType, forceOnline ? 1 : 0, modeFlag, amountLen),
				amount == null ? null : amount.getBytes());
	}

	public Instruction finalSelectAid(String aid) {
		// A null AID gives an instruction with no data.
		return command(FINAL_SELECT_AID, new byte[0], hex(aid));
	}

	/** The flow tag (hex) says which data to return: DF710106 the card's, DF710101 the result. */
	public Instruction pbocTransactionData(String flowTag) {
		return command(PBOC_TRANSACTION_DATA, new byte[0], hex(flowTag));
	}

	/**
	 * Verify type and index form the head; the extra data follows as hex bytes.
	 */
	public Instruction continueTrade(int verifyType, int index, String extraData) {
		return command(CONTINUE_TRADE, bytes(verifyType, index), hex(extraData));
	}

	/** The issuer's answer (hex TLV: 8A, 91, scripts) unless the transaction is forced to end. */
	public Instruction finishPbocTrade(boolean forceFinish, String issuerData) {
		// The head is 1 to force the end, otherwise 0; the issuer data follows, none when null.
		return command(FINISH_PBOC, bytes(forceFinish ? 1 : 0), hex(issuerData));
	}

	public Instruction ecashTrade(int timeoutSeconds, int tradeMode) {
		return command(ECASH_TRADE, bytes(timeoutSeconds, tradeMode), null);
	}

	public Instruction ecashBalanceQuery(int timeoutSeconds) {
		return command(ECASH_BALANCE, bytes(timeoutSeconds), null);
	}

	/**
	 * The tags go exactly as given; no count or separator is added here.
	 */
	public Instruction getEmvData(byte[] tags) {
		return command(GET_EMV_DATA, new byte[0], tags);
	}

	/**
	 * The DOL type byte, then the DOL as hex bytes.
	 */
	public Instruction setDol(int dolType, String dol) {
		return command(SET_DOL, bytes(dolType), hex(dol));
	}

	/** The AID, its parameter data and its priority, each led by its length (one byte). */
	public Instruction addAidParam(AidParam aidParam) {
		byte[] aid = hex(aidParam.getAid());
		byte[] content = hex(aidParam.getAidContent());
		// The priority byte is the whole body, after the two length-led parts in the head: a
		// 7-byte AID and 20-byte content give 07, the AID, 14, the content, then the priority.
		// Each part must stay under 256 bytes for its length byte.
		return command(ADD_AID, join(join(bytes(aid.length), aid), join(bytes(content.length), content)), bytes(aidParam.getAidPriority()));
	}

	public Instruction clearAidParam() {
		return command(CLEAR_AID, new byte[0], null);
	}

	public Instruction deleteAidParam(String aid) {
		return command(DELETE_AID, new byte[0], hex(aid));
	}

	// records

	public Instruction getFlowRecord(int flowType, int index) {
		// The index goes as two bytes, high first, after the flow type: 258 gives 01 02.
		return record(FLOW, RECORD_GET, bytes(flowType, index >> 8, index), null);
	}

	public Instruction getFlowRecordByRecordId(int flowType, byte[] recordId) {
		// The record id follows the flow type as given, with no length byte.
		return record(FLOW, RECORD_GET_BY_ID, bytes(flowType), recordId);
	}

	public Instruction getFlowRecordCount(int flowType) {
		return record(FLOW, RECORD_COUNT, bytes(flowType), null);
	}

	public Instruction saveFlowRecord(int flowType, byte[] data) {
		return record(FLOW, RECORD_SAVE, bytes(flowType), data);
	}

	public Instruction clearFlowRecord(int flowType) {
		return record(FLOW, RECORD_CLEAR, bytes(flowType), null);
	}

	public Instruction updateFlowRecord(int recordId, byte[] data) {
		// Unlike the other flow builders there is no flow type: the head is the record id as two
		// bytes, high first.
		return record(FLOW, RECORD_UPDATE, bytes(recordId >> 8, recordId), data);
	}

	public Instruction getOfflineFlowRecord(int flowType, int index) {
		// The offline and failed-offline builders repeat the flow layouts with only the kind
		// changed.
		return record(OFFLINE, RECORD_GET, bytes(flowType, index >> 8, index), null);
	}

	public Instruction getOfflineFlowRecordByRecordId(int flowType, byte[] recordId) {
		return record(OFFLINE, RECORD_GET_BY_ID, bytes(flowType), recordId);
	}

	public Instruction getOfflineFlowRecordCount(int flowType) {
		return record(OFFLINE, RECORD_COUNT, bytes(flowType), null);
	}

	public Instruction saveOfflineFlowRecord(int flowType, byte[] data) {
		return record(OFFLINE, RECORD_SAVE, bytes(flowType), data);
	}

	public Instruction clearOfflineFlowRecord(int flowType) {
		return record(OFFLINE, RECORD_CLEAR, bytes(flowType), null);
	}

	public Instruction getFailOfflineFlowRecord(int flowType, int index) {
		return record(FAIL_OFFLINE, RECORD_GET, bytes(flowType, index >> 8, index), null);
	}

	public Instruction getFailOfflineFlowRecordByRecordId(int flowType, byte[] recordId) {
		return record(FAIL_OFFLINE, RECORD_GET_BY_ID, bytes(flowType), recordId);
	}

	public Instruction getFailOfflineFlowRecordCount(int flowType) {
		return record(FAIL_OFFLINE, RECORD_COUNT, bytes(flowType), null);
	}

	public Instruction saveFailOfflineFlowRecord(int flowType, byte[] data) {
		return record(FAIL_OFFLINE, RECORD_SAVE, bytes(flowType), data);
	}

	public Instruction clearFailOfflineFlowRecord(int flowType) {
		return record(FAIL_OFFLINE, RECORD_CLEAR, bytes(flowType), null);
	}

	public Instruction getSettlementInfo(int transactionType) {
		// Settlement info takes only the transaction type byte as its head.
		return record(SETTLEMENT, RECORD_GET, bytes(transactionType), null);
	}

	public Instruction saveSettlementInfo(int transactionType, byte[] data) {
		return record(SETTLEMENT, RECORD_SAVE, bytes(transactionType), data);
	}

	public Instruction clearSettlementInfo(int transactionType) {
		return record(SETTLEMENT, RECORD_CLEAR, bytes(transactionType), null);
	}

	public Instruction getSignInfo(int sequence, byte[] bcdPan) {
		// Uses the get-by-id operation, with the BCD PAN as the key after the sequence byte.
		return record(SIGN_INFO, RECORD_GET_BY_ID, bytes(sequence), bcdPan);
	}

	public Instruction getSignInfoByIndex(int sequence, int index) {
		// A two-byte index after the sequence, as with flow records.
		return record(SIGN_INFO, RECORD_GET, bytes(sequence, index >> 8, index), null);
	}

	public Instruction getSignInfoCount(int sequence) {
		return record(SIGN_INFO, RECORD_COUNT, bytes(sequence), null);
	}

	public Instruction updateSignInfo(int sequence, byte[] signInfo) {
		return record(SIGN_INFO, RECORD_UPDATE, bytes(sequence), signInfo);
	}

	public Instruction clearSignInfo(int transactionType) {
		// One byte in the head, in the same place as the sequence in the other sign-info builders.
		return record(SIGN_INFO, RECORD_CLEAR, bytes(transactionType), null);
	}
}
