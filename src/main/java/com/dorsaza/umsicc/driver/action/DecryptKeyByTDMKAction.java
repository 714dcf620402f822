/*
 * Asks the device to decrypt an encrypted key through MposCommandFactory.decryptKeyByTDMK and
 * hands the raw reply bytes to a DecryptKeyByTDMKListener. The success callback reads
 * decryptedKey, which is null until onResponse has stored a reply.
 */
package com.dorsaza.umsicc.driver.action;

import android.util.Log;

import com.chinaums.umsicc.api.listener.BaseListener;
import com.chinaums.umsicc.api.listener.EmvL1CmdListener;
import com.dorsaza.umsicc.driver.DeviceCommunication;
import com.dorsaza.umsicc.driver.InstructionAction;
import com.dorsaza.umsicc.driver.mpos.Instruction;
import com.dorsaza.umsicc.driver.mpos.MposCommandFactory;

 public class DecryptKeyByTDMKAction extends InstructionAction {
	private static final String TAG = "DecryptKeyByTDMKAction";

	private byte[] encryptedKey;
	private byte[] decryptedKey;

	public DecryptKeyByTDMKAction(DeviceCommunication communication,
								  BaseListener listener,
								  byte[] encryptedKey) {
		super(communication, listener);
		this.encryptedKey = encryptedKey;
	}

	@Override
	public void onResponse(byte[] response) {
		// The reply array is kept as received, with no parsing or length check.
		decryptedKey = response;
	}

	@Override
	protected Instruction buildRequest() {
		Log.d(TAG, "create instruction");
		return MposCommandFactory.getInstance().decryptKeyByTDMK(encryptedKey);
	}

	@Override
	 protected void onSuccessDecryptKeyByTDMK(EmvL1CmdListener.DecryptKeyByTDMKListener listener) {
		 logDebug("onDecryptKey");
		 listener.onSucc(decryptedKey);
	 }
}
