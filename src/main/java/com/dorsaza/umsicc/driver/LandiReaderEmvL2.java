/*
 * Adapts ReaderEmvL2 the same way as the level 1 adapter: each call builds a command object from
 * the shared LandiCommunication, the listener and its arguments, and starts it through
 * LandiReaderEmvL1.run, so it becomes the current action before sending. Trade calls report
 * through PbocTradeListener and parameter calls through PbocParamSetListener; all return
 * immediately.
 */
package com.dorsaza.umsicc.driver;

import com.chinaums.umsicc.api.ReaderEmvL2;
import com.chinaums.umsicc.api.listener.PbocParamSetListener;
import com.chinaums.umsicc.api.listener.PbocTradeListener;
import com.chinaums.umsicc.api.param.AidParam;
import com.dorsaza.umsicc.driver.action.EcashBalanceQueryAction;
import com.dorsaza.umsicc.driver.action.EcashTradeAction;
import com.dorsaza.umsicc.driver.action.FinishPbocTradeAction;
import com.dorsaza.umsicc.driver.action.GetEmvDataAction;
import com.dorsaza.umsicc.driver.action.PbocTradeAction;
import com.dorsaza.umsicc.driver.action.PromptPullOutCardAction;
import com.dorsaza.umsicc.driver.action.SetOnlineDolAction;
import com.dorsaza.umsicc.driver.action.SetResponseDolAction;
import com.dorsaza.umsicc.driver.action.aids.AddAidParamAction;
import com.dorsaza.umsicc.driver.action.aids.ClearAidParamAction;
import com.dorsaza.umsicc.driver.action.aids.DelAidParamAction;

/**
 * The Landi reader's EMV level 2 commands: each runs as the current action on LandiCommunication.
 */
public class LandiReaderEmvL2 implements ReaderEmvL2 {

	private final LandiCommunication communication;

	public LandiReaderEmvL2(LandiCommunication communication) {
		this.communication = communication;
	}

	/**
	 * All eight trade inputs are forwarded in signature order; amount stays a String beside
	 * amountLen, and the two are not checked against each other here.
	 */
	@Override
	public void startPbocTrade(boolean fullFlow, int amountLen, byte txnType, boolean forceOnline, String amount,
			int pinInputMode, byte modeFlag, PbocTradeListener listener) {
		LandiReaderEmvL1.run(new PbocTradeAction(communication, listener, fullFlow, amountLen, txnType, forceOnline,
				amount, pinInputMode, modeFlag));
	}

	/**
	 * forceFinish and traceNo go unchanged to FinishPbocTradeAction.
	 */
	@Override
	public void finishPbocTrade(boolean forceFinish, String traceNo, PbocTradeListener listener) {
		LandiReaderEmvL1.run(new FinishPbocTradeAction(communication, listener, forceFinish, traceNo));
	}

	/**
	 * tradeMode and timeoutMs are forwarded as is; no default is put in for zero here.
	 */
	@Override
	public void ecashTrade(int tradeMode, int timeoutMs, PbocTradeListener listener) {
		LandiReaderEmvL1.run(new EcashTradeAction(communication, listener, tradeMode, timeoutMs));
	}

	@Override
	public void ecashBalanceQuery(int timeoutMs, PbocTradeListener listener) {
		LandiReaderEmvL1.run(new EcashBalanceQueryAction(communication, listener, timeoutMs));
	}

	/**
	 * tagList is passed as the raw String, with no parsing or validation before the action.
	 */
	@Override
	public void getEmvData(String tagList, PbocTradeListener listener) {
		LandiReaderEmvL1.run(new GetEmvDataAction(communication, listener, tagList));
	}

	@Override
	public void promptPullOutCard(PbocTradeListener listener) {
		LandiReaderEmvL1.run(new PromptPullOutCardAction(communication, listener));
	}

	/**
	 * The three AID calls share PbocParamSetListener; clearAidParam takes nothing but the
	 * listener.
	 */
	@Override
	public void addAidParam(AidParam aidParam, PbocParamSetListener listener) {
		LandiReaderEmvL1.run(new AddAidParamAction(communication, listener, aidParam));
	}

	@Override
	public void clearAidParam(PbocParamSetListener listener) {
		LandiReaderEmvL1.run(new ClearAidParamAction(communication, listener));
	}

	/**
	 * Builds DelAidParamAction with the aid String unchanged.
	 */
	@Override
	public void deleteAidParam(String aid, PbocParamSetListener listener) {
		LandiReaderEmvL1.run(new DelAidParamAction(communication, listener, aid));
	}

	/**
	 * setOnlineDol and setResponseDol take the same DolType and dol String and differ only in the
	 * action class built.
	 */
	@Override
	public void setOnlineDol(DolType dolType, String dol, PbocParamSetListener listener) {
		LandiReaderEmvL1.run(new SetOnlineDolAction(communication, listener, dolType, dol));
	}

	@Override
	public void setResponseDol(DolType dolType, String dol, PbocParamSetListener listener) {
		LandiReaderEmvL1.run(new SetResponseDolAction(communication, listener, dolType, dol));
	}
}
