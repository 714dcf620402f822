/*
 * Asks the device for PIN entry and returns the 8-byte PIN block as a hex string. execute sends
 * the instruction built with 0x1E and passes a fixed 90000 to sendInstruction. transmit accepts
 * only an 8-byte response and stores its hex form. That value goes to onReturnPIN and is also
 * available through getPin.
 */
package com.dorsaza.umsicc.driver.action;

import android.util.Log;

import com.chinaums.umsicc.api.listener.BaseListener;
import com.chinaums.umsicc.api.listener.CommunicationListener;
import com.chinaums.umsicc.api.listener.EmvL1CmdListener;
import com.chinaums.umsicc.api.listener.PbocParamSetListener;
import com.chinaums.umsicc.api.listener.PbocTradeListener;
import com.dorsaza.umsicc.driver.DeviceCommunication;
import com.dorsaza.umsicc.driver.InstructionAction;
import com.dorsaza.umsicc.driver.mpos.Instruction;
import com.dorsaza.umsicc.driver.mpos.MposCommandFactory;
import com.dorsaza.umsicc.driver.mpos.util.ByteUtils;

public class RequestPinAction extends InstructionAction {
	private static final String LOG_TAG = "RequestPinAction";

	private int instructionId;

	/**
	 * Stays null when the response is null or not exactly 8 bytes, so onReturnPIN can receive
	 * null.
	 */
	private String pinBlock;

	public RequestPinAction(DeviceCommunication deviceCommunication,
			BaseListener listener, int instructionId) {
		super(deviceCommunication, listener);
		this.instructionId = instructionId;
	}

	@Override
	protected void onSuccessCommunication(CommunicationListener listener) {
	}

	@Override
	protected void onSuccessEmvL1Cmd(EmvL1CmdListener listener) {
		listener.onReturnPIN(pinBlock);
	}

	@Override
	protected void onSuccessPbocParamSet(PbocParamSetListener listener) {
	}

	@Override
	protected void onSuccessPbocTrade(PbocTradeListener listener) {
	}

	@Override
	public void transmit(byte[] responseData) {
		if (responseData == null || responseData.length != 8) {
			// The length is logged as 0 for a null response.
			Log.e("LandiUMSICCDriver", "Wrong PIN data " + ByteUtils.toString(responseData) +",length is "+(responseData == null ? 0 : responseData.length));
			return;
		}

		// Eight bytes become 16 hex characters.
		pinBlock = ByteUtils.toHexString(responseData, 0, 8);
		Log.d(LOG_TAG, "request PIN result received");
	}

	@Override
	protected Instruction buildRequest() {
		Log.d(LOG_TAG, "create instruction");
		return MposCommandFactory.getInstance().requestPin(instructionId, 0x1E);
	}

	@Override
	public void execute() {
		Instruction instruction = buildRequest();
		communication.sendInstruction(instruction, 90000);
	}
	
	/**
	 * Returns null until a valid response has been received.
	 */
	public String getPin(){
		return pinBlock;
	}

}
