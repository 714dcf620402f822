/*
 * Inherits the DOL setters, so one object both sets which data the online request carries and runs
 * the transaction that uses those lists. A trade is a pair of calls: startPbocTrade runs up to the
 * online request, and finishPbocTrade completes or ends it, each reporting to its
 * PbocTradeListener.
 */
package com.chinaums.umsicc.api;

import com.chinaums.umsicc.api.emvl2.ReaderDolManager;
import com.chinaums.umsicc.api.listener.PbocParamSetListener;
import com.chinaums.umsicc.api.listener.PbocTradeListener;
import com.chinaums.umsicc.api.param.AidParam;

/**
 * The reader's EMV level 2 commands: the PBOC transaction, electronic cash and the EMV
 * parameters.
 */
public interface ReaderEmvL2 extends ReaderDolManager {

	/**
	 * Starts a transaction for the amount (12 digits, in fen) and runs it up to the online
	 * request: application selection, the card's data, the cardholder's PIN (full flow) and the
	 * first cryptogram.
	 */
	void startPbocTrade(boolean fullFlow, int amountLen, byte txnType, boolean forceOnline, String amount,
			int pinInputMode, byte modeFlag, PbocTradeListener listener);

	/** Completes it with the issuer's answer (traceNo: the issuer data, hex), or ends it. */
	void finishPbocTrade(boolean forceFinish, String traceNo, PbocTradeListener listener);

	void ecashTrade(int tradeMode, int timeoutMs, PbocTradeListener listener);

	void ecashBalanceQuery(int timeoutMs, PbocTradeListener listener);

	/** The values of the EMV tags (hex, concatenated) as the card and the reader hold them. */
	void getEmvData(String tagList, PbocTradeListener listener);

	void promptPullOutCard(PbocTradeListener listener);

	/**
	 * AID parameters are added one at a time, deleted by AID string or cleared all at once, with
	 * results reported to a PbocParamSetListener.
	 */
	void addAidParam(AidParam aidParam, PbocParamSetListener listener);

	void clearAidParam(PbocParamSetListener listener);

	void deleteAidParam(String aid, PbocParamSetListener listener);
}
