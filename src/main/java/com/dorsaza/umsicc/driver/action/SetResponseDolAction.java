/*
 * Sets the response DOL on the device. The constructor maps the API DolType to a numeric type:
 * QPBOC becomes TYPE_FOUR, and PBOC or any other value becomes TYPE_TWO. buildRequest sends that
 * type with the value through setDol. Success is reported only to a PbocParamSetListener, through
 * onSetResponeDolSucc.
 */
package com.dorsaza.umsicc.driver.action;

import com.chinaums.umsicc.api.emvl2.ReaderDolManager;
import com.chinaums.umsicc.api.listener.BaseListener;
import com.chinaums.umsicc.api.listener.CommunicationListener;
import com.chinaums.umsicc.api.listener.EmvL1CmdListener;
import com.chinaums.umsicc.api.listener.PbocParamSetListener;
import com.chinaums.umsicc.api.listener.PbocTradeListener;
import com.dorsaza.umsicc.driver.DeviceCommunication;
import com.dorsaza.umsicc.driver.mpos.Instruction;
import com.dorsaza.umsicc.driver.mpos.MposCommandFactory;

public class SetResponseDolAction extends DolAction {

	private static final String LOG_TAG = "SetResponseDolAction";

	public SetResponseDolAction(DeviceCommunication deviceCommunication,
			BaseListener listener, ReaderDolManager.DolType dolType, String dolValue) {
		super(deviceCommunication, listener, mapDolType(dolType), dolValue);
	}

	@Override
	protected void onSuccessCommunication(CommunicationListener listener) {

	}

	@Override
	protected void onSuccessEmvL1Cmd(EmvL1CmdListener listener) {

	}

	@Override
	protected void onSuccessPbocParamSet(PbocParamSetListener listener) {
		listener.onSetResponeDolSucc();
	}

	@Override
	protected void onSuccessPbocTrade(PbocTradeListener listener) {

	}

	/**
	 * The response content is not examined; the action carries no result data.
	 */
	@Override
	public void transmit(byte[] responseData) {

	}

	@Override
	protected Instruction buildRequest() {
		return MposCommandFactory.getInstance().setDol(dolType, dolValue);
	}

	/**
	 * Static so it can run inside the super call. For example, PBOC gives 2, which keeps the
	 * response DOL distinct from the online DOL's 1 for the same DolType.
	 */
	private static int mapDolType(ReaderDolManager.DolType dolType) {
		switch (dolType) {
		case QPBOC:
			return DolAction.TYPE_FOUR;
		case PBOC:
		default:
			return DolAction.TYPE_TWO;
		}
	}

}
