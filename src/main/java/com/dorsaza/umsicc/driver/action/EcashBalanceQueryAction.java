/*
 * Queries the electronic cash balance. The timeout is sent to the device in whole seconds, while
 * the transport waits 30 seconds longer. The reply bytes become a hex string that is passed to
 * OnECashBalanceQuerySucc.
 */
package com.dorsaza.umsicc.driver.action;

import com.chinaums.umsicc.api.listener.BaseListener;
import com.chinaums.umsicc.api.listener.PbocTradeListener;
import com.dorsaza.umsicc.driver.DeviceCommunication;
import com.dorsaza.umsicc.driver.InstructionAction;
import com.dorsaza.umsicc.driver.mpos.Instruction;
import com.dorsaza.umsicc.driver.mpos.MposCommandFactory;
import com.dorsaza.umsicc.driver.mpos.util.ByteUtils;

public class EcashBalanceQueryAction extends InstructionAction {

	private int timeoutMs;
	private String balance;

	public EcashBalanceQueryAction(DeviceCommunication communication,
								   BaseListener listener,
								   int timeoutMs) {
		super(communication, listener);
		this.timeoutMs = timeoutMs;
	}

	@Override
	public void execute() {
		Instruction ins = buildRequest();
		// The transport gets a 30000 ms margin over the device timeout, so timeoutMs 60000 lets
		// the transport wait 90000 ms while the device is told 60 s.
		communication.sendInstructionWithTimeout(ins, timeoutMs + 30000);
	}

	@Override
	public void onResponse(byte[] response) {
		logDebug("EcashBalance query success");
		balance = ByteUtils.byteArray2HexString(response);
		logDebug("balance:" + balance);
	}

	@Override
	protected Instruction buildRequest() {
		// Integer division truncates, so 1500 ms becomes 1 s and anything under 1000 ms becomes 0.
		return MposCommandFactory.getInstance().ecashBalanceQuery(timeoutMs / 1000);
	}

	@Override
	 protected void onSuccessPbocTrade(PbocTradeListener listener) {
		listener.OnECashBalanceQuerySucc(balance);

	}

}
