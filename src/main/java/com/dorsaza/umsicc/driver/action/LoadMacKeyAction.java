/*
 * Loads a MAC key into the device by passing index, type, key value and check value unchanged to
 * MposCommandFactory.loadMacKey. The reply is only logged. Of the overridden callbacks, only the
 * EmvL1CmdListener one reports success, through onLoadWorkKeySucc; the PBOC trade, parameter-set
 * and communication callbacks are empty.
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

public class LoadMacKeyAction extends InstructionAction {

	private static final String TAG = "LoadMacKeyAction";
	private int keyIndex;
	private int keyType;
	private String keyValue;
	private String checkValue;

	public LoadMacKeyAction(DeviceCommunication communication, BaseListener listener, int mKeyIndex,
							int mKeyType, String mKeyValue, String mkKeyChecksum) {
		super(communication, listener);
		this.keyIndex = mKeyIndex;
		this.keyType = mKeyType;
		this.keyValue = mKeyValue;
		this.checkValue = mkKeyChecksum;
	}

	@Override
	public void onResponse(byte[] response) {
		// The reply bytes are not inspected, and only a success message is logged.
		Log.d(TAG, "Load mac key success");
	}

	@Override
	protected Instruction buildRequest() {
		return MposCommandFactory.getInstance().loadMacKey(keyIndex, keyType, keyValue,
				checkValue);
	}

	protected void onSuccessPbocTrade(PbocTradeListener listener) { }

	protected void onSuccessPbocParamSet(PbocParamSetListener listener) { }

	/**
	 * This is the only overridden callback that signals completion of the key load.
	 */
	protected void onSuccessEmvL1Cmd(EmvL1CmdListener listener) {
		listener.onLoadWorkKeySucc();
	}

	protected void onSuccessCommunication(CommunicationListener listener) { }
}
