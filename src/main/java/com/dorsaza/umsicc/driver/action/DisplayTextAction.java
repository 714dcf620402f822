/*
 * Shows text on the device display from a start line, start column, text, reverse flag and display
 * time. The instruction is built once in the constructor, so every buildRequest call returns that
 * same object. The reply is not read. Of the overridden callbacks, only the EmvL1CmdListener one
 * reports success, through onDisplayTextSucc; the other three are empty.
 */
package com.dorsaza.umsicc.driver.action;

import com.chinaums.umsicc.api.listener.BaseListener;
import com.chinaums.umsicc.api.listener.CommunicationListener;
import com.chinaums.umsicc.api.listener.EmvL1CmdListener;
import com.chinaums.umsicc.api.listener.PbocParamSetListener;
import com.chinaums.umsicc.api.listener.PbocTradeListener;
import com.dorsaza.umsicc.driver.DeviceCommunication;
import com.dorsaza.umsicc.driver.mpos.Instruction;
import com.dorsaza.umsicc.driver.mpos.MposCommandFactory;

public class DisplayTextAction extends com.dorsaza.umsicc.driver.InstructionAction{
	private Instruction instruction;
	public DisplayTextAction(DeviceCommunication communication, BaseListener listener,
			int startLine,
			int startColumn,
			String showText,
			boolean isReverse,
			int displayTime)  {
		super(communication, listener);
		instruction  = MposCommandFactory.getInstance().createDisplayText(startLine,startColumn,showText,isReverse,displayTime);
	}

	/**
	 * The reply bytes are not inspected, so nothing from the device is kept.
	 */
	public void onResponse(byte[] response) {
		return;
	}

	protected Instruction buildRequest() {
		return instruction;
	}

	protected void onSuccessPbocTrade(PbocTradeListener listener) {
		return;
	}

	protected void onSuccessPbocParamSet(PbocParamSetListener listener) {
		return;
	}

	protected void onSuccessEmvL1Cmd(EmvL1CmdListener listener) {
		listener.onDisplayTextSucc();
	}

	protected void onSuccessCommunication(CommunicationListener listener) {
		return ;
	}

}
