/*
 * Requests terminal verification data of the given type and passes the raw reply bytes to
 * onGetTermVerificationData.
 */
package com.dorsaza.umsicc.driver.action;

import com.chinaums.umsicc.api.listener.BaseListener;
import com.chinaums.umsicc.api.listener.EmvL1CmdListener;
import com.dorsaza.umsicc.driver.DeviceCommunication;
import com.dorsaza.umsicc.driver.InstructionAction;
import com.dorsaza.umsicc.driver.mpos.Instruction;
import com.dorsaza.umsicc.driver.mpos.MposCommandFactory;

public class GetTermVerificationDataAction extends InstructionAction  {

	private int tvrType;
	private byte[] verificationData;

	public GetTermVerificationDataAction(DeviceCommunication communication, BaseListener listener,
										 int tvrType) {
		super(communication, listener);
		this.tvrType = tvrType;
	}

	@Override
	public void onResponse(byte[] response) {
		verificationData = response;
	}

	@Override
	protected Instruction buildRequest() {
		// The cast keeps only the low 8 bits, so a type of 0x101 is sent as 0x01.
		return MposCommandFactory.getInstance().getTermVerificationData((byte)tvrType);
	}

	protected void onSuccessEmvL1Cmd(EmvL1CmdListener listener) {
		// verificationData is null until onResponse has stored a reply.
		listener.onGetTermVerificationData(verificationData);
	};
}
