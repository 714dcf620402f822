/*
 * Reports each step of a card transaction: start, finish after the online answer, electronic cash,
 * balance query, EMV data read and the prompt to pull out the card. A failure at any step comes
 * through the inherited onError.
 */
package com.chinaums.umsicc.api.listener;

/**
 * Told the results of the reader's PBOC (EMV) transaction steps.
 */
public interface PbocTradeListener extends BaseListener {

	/**
	 * The card was read and the transaction processed up to the online request: the card
	 * number and PIN block (full flow), the result code and status, the DOL data for the online
	 * request (hex) and the reader's message.
	 */
	void onStartTradeSuccess(String cardInfo, String pinBlock, int resultCode, int resultFlag, String dolData, String message);

	/** The issuer's answer was applied: result code, status and the DOL data (hex). */
	void onFinishTradeSuccess(int resultCode, int status, String dolData);

	/**
	 * Has the same shape as onFinishTradeSuccess: a result code, a status and the DOL data.
	 */
	void onEcashTrade(int resultCode, int status, String dolData);

	/**
	 * Begins with a capital O, unlike every other callback here; an implementation must use
	 * exactly this spelling or it will not override the method.
	 */
	void OnECashBalanceQuerySucc(String balance);

	void onGetEmvData(String emvData);

	void onPromptPullOutCardSuccess();
}
