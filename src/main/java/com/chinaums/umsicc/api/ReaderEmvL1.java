/*
 * Every command is asynchronous: it returns nothing and reports through its listener argument.
 * Most commands share one EmvL1CmdListener; some get a dedicated nested listener type. The stored
 * data comes in parallel families (flow records, offline and failed offline records, settlement
 * and sign info), each with similar count, read, save and clear calls.
 */
package com.chinaums.umsicc.api;

import com.chinaums.umsicc.api.listener.EmvL1CmdListener;
import com.chinaums.umsicc.api.param.FlowRecord;
import com.chinaums.umsicc.api.param.M1CardAuthModel;
import com.chinaums.umsicc.api.param.SettlementInfo;
import com.chinaums.umsicc.api.param.SignInfo;
import com.chinaums.umsicc.api.param.TermParam;

/**
 * The reader's level 1 commands: cards, PIN and keys, the display, terminal data and the
 * records it keeps. Each result goes to the listener given.
 */
public interface ReaderEmvL1 {

	/**
	 * Selects which reader requestCard and requestSpecialCard open, one value per call.
	 */
	enum RequestCardType {
		MAGNETIC_CARD,
		IC_CARD,
		RF_CARD
	}

	/** Waits at most timeoutMs for a card of the readers the type opens, and tells which came. */
	void requestCard(int timeoutMs, int mode, int slot, boolean enableFlag, RequestCardType cardType, EmvL1CmdListener listener);

	/**
	 * Waits like requestCard but has no enable flag and reports to its own listener type.
	 */
	void requestSpecialCard(int timeoutMs, int mode, int slot, RequestCardType cardType, EmvL1CmdListener.RequestSpecialCardListener listener);

	/** The cardholder's PIN, as an encrypted PIN block. */
	void requestPin(int pinMode, EmvL1CmdListener listener);

	/**
	 * Reports to ReadPlainPinListener rather than to the shared listener.
	 */
	void readPlainPin(byte[] pinData, EmvL1CmdListener.ReadPlainPinListener listener);

	/**
	 * The MAC over macData is reported through the listener; keyIndex and macMode are passed to
	 * the reader as given.
	 */
	void computeMac(int keyIndex, byte[] macData, int macMode, EmvL1CmdListener listener);

	void decryptKeyByTDMK(byte[] encryptedKey, EmvL1CmdListener.DecryptKeyByTDMKListener listener);

	/**
	 * The five load methods share one shape (slot index, key type, key data and check value) and
	 * differ only in the kind of key loaded.
	 */
	void loadMasterKey(int keyIndex, int keyType, String keyData, String checkValue, EmvL1CmdListener listener);

	void loadPinKey(int keyIndex, int keyType, String keyData, String checkValue, EmvL1CmdListener listener);

	void loadMacKey(int keyIndex, int keyType, String keyData, String checkValue, EmvL1CmdListener listener);

	void loadMacControlKey(int keyIndex, int keyType, String keyData, String checkValue, EmvL1CmdListener listener);

	void loadTrackKey(int keyIndex, int keyType, String keyData, String checkValue, EmvL1CmdListener listener);

	/**
	 * line and column place the text on the reader's display, and seconds sets how long it stays.
	 */
	void displayText(int line, int column, String text, boolean reverse, int seconds, EmvL1CmdListener listener);

	/**
	 * A contact card is powered on before any exchange with it and powered down afterwards.
	 */
	void powerOnIcCard(EmvL1CmdListener listener);

	void powerDownIcCard(EmvL1CmdListener listener);

	/**
	 * Serial and batch numbers each have a read that takes a slot and an update that takes the
	 * number both as an int and as text.
	 */
	void readSerialNo(int slot, EmvL1CmdListener listener);

	void updateSerialNo(int serialNo, String serialNoText, EmvL1CmdListener listener);

	void readBatchNo(int slot, EmvL1CmdListener listener);

	void updateBatchNo(int batchNo, String batchNoText, EmvL1CmdListener listener);

	void getTerminalInfo(EmvL1CmdListener listener);

	/**
	 * Reading and writing are asymmetric: the read takes a slot, the write a master index and a
	 * TermParam.
	 */
	void getTerminalParam(int slot, EmvL1CmdListener listener);

	void setTerminalParam(int masterIndex, TermParam termParam, EmvL1CmdListener listener);

	void getTermVerificationData(int tvrType, EmvL1CmdListener listener);

	/**
	 * Get, save and clear of the industry ID are all keyed by the same keyIndex.
	 */
	void getIndustryId(int keyIndex, EmvL1CmdListener listener);

	void saveIndustryId(int keyIndex, String industryId, EmvL1CmdListener listener);

	void clearIndustryId(int keyIndex, EmvL1CmdListener listener);

	/**
	 * Each record family can be read by position or by a record ID string; the overloads differ
	 * only in that second parameter.
	 */
	void getFlowRecord(int flowType, int index, EmvL1CmdListener listener);

	void getFlowRecord(int flowType, String recordId, EmvL1CmdListener listener);

	/**
	 * The count gives the range of positions for the index-based read.
	 */
	void getFlowRecordNum(int flowType, EmvL1CmdListener listener);

	void saveFlowRecord(int flowType, FlowRecord record, EmvL1CmdListener listener);

	/**
	 * Unlike the other calls, update addresses the record by an int recordId and takes no
	 * flowType.
	 */
	void updateFlowRecord(int recordId, FlowRecord record, EmvL1CmdListener listener);

	void clearFlowRecord(int flowType, EmvL1CmdListener listener);

	/**
	 * Offline records mirror the online family but have no update.
	 */
	void getOfflineFlowRecord(int flowType, int index, EmvL1CmdListener listener);

	void getOfflineFlowRecord(int flowType, String recordId, EmvL1CmdListener listener);

	void getOfflineFlowRecordNum(int flowType, EmvL1CmdListener listener);

	void saveOfflineFlowRecord(int flowType, FlowRecord record, EmvL1CmdListener listener);

	void clearOfflineFlowRecord(int flowType, EmvL1CmdListener listener);

	/**
	 * Failed offline records add a read-all call, and their clear removes them all for the
	 * flowType.
	 */
	void getFailOfflineFlowRecord(int flowType, int index, EmvL1CmdListener listener);

	void getFailOfflineFlowRecord(int flowType, String recordId, EmvL1CmdListener listener);

	void getFailOfflineFlowRecordNum(int flowType, EmvL1CmdListener listener);

	void getAllFailOfflineFlowRecord(int flowType, EmvL1CmdListener listener);

	void saveFailOfflineFlowRecord(int flowType, FlowRecord record, EmvL1CmdListener listener);

	void clearAllFailOfflineFlowRecord(int flowType, EmvL1CmdListener listener);

	/**
	 * Settlement info is keyed by transactionType, with get, save and clear.
	 */
	void getSettlementInfo(int transactionType, EmvL1CmdListener listener);

	void saveSettlementInfo(int transactionType, SettlementInfo settlementInfo, EmvL1CmdListener listener);

	void clearSettlementInfo(int transactionType, EmvL1CmdListener listener);

	/**
	 * Sign info is addressed by a sequence plus either an index or a PAN, while clearSignInfo
	 * takes a transactionType instead.
	 */
	void getSignInfo(int sequence, int index, EmvL1CmdListener listener);

	void getSignInfo(int sequence, String pan, EmvL1CmdListener listener);

	void getSignInfoNum(int sequence, EmvL1CmdListener listener);

	void saveSignInfo(int sequence, SignInfo signInfo, EmvL1CmdListener listener);

	void updateSignInfo(int sequence, SignInfo signInfo, EmvL1CmdListener listener);

	void clearSignInfo(int transactionType, EmvL1CmdListener listener);

	/**
	 * M1 calls follow the card's order: activate, authenticate with an M1CardAuthModel, then read
	 * a sector or write, add to or subtract from a block.
	 */
	void activeM1Card(EmvL1CmdListener.ActiveM1CardListener listener);

	void authM1Card(M1CardAuthModel authModel, EmvL1CmdListener.AuthM1CardListener listener);

	void readM1CardData(int sectorIndex, EmvL1CmdListener.ReadM1CardDataListener listener);

	/**
	 * Reads work per sector, but writes and value changes work per block.
	 */
	void writeM1CardData(int blockIndex, byte[] data, EmvL1CmdListener.WriteM1CardDataListener listener);

	void addDataToM1Card(int blockIndex, byte[] data, EmvL1CmdListener.AddDataToM1CardListener listener);

	void subDataFromM1Card(int blockIndex, byte[] data, EmvL1CmdListener.SubDataFromM1CardListener listener);
}
