/*
 * Reads the device serial number. buildRequest builds the read instruction for the given id.
 * transmit decodes the response bytes as US-ASCII into serialNo. onSuccessEmvL1Cmd reports that
 * string, or calls onError when nothing was decoded.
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

import java.io.UnsupportedEncodingException;

public class ReadSerialNoAction extends InstructionAction {
	private static final String LOG_TAG = "ReadSerialNoAction";
	private int instructionId;
	/**
	 * Null until transmit decodes a response, and set back to null if decoding fails.
	 */
	private String serialNo;

	public ReadSerialNoAction(DeviceCommunication deviceCommunication,
			BaseListener listener, int instructionId) {
		super(deviceCommunication, listener);
		this.instructionId = instructionId;
	}

	@Override
	protected void onSuccessCommunication(CommunicationListener listener) {
	}

	@Override
	protected void onSuccessEmvL1Cmd(EmvL1CmdListener listener) {
		if (serialNo != null) {
			listener.onReadSerialNo(serialNo);
		} else {
			// When no serial number is available, the listener receives error code 0 with an empty
			// message.
			listener.onError(0, "");
		}
	}

	@Override
	protected void onSuccessPbocParamSet(PbocParamSetListener listener) {
	}

	@Override
	protected void onSuccessPbocTrade(PbocTradeListener listener) {
	}

	@Override
	public void transmit(byte[] responseData) {
		Log.d(LOG_TAG, "Read serial no success");
		try {
			// Every Java platform must support US-ASCII, so the catch branch is not expected to
			// run.
			serialNo = new String(responseData, "US-ASCII");
		} catch (UnsupportedEncodingException e) {
			Log.e(LOG_TAG, e.toString());
			serialNo = null;
		}
	}

	@Override
	protected Instruction buildRequest() {
		return MposCommandFactory.getInstance().readSerialNo(instructionId);
	}

}
