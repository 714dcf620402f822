/*
 * Reads terminal information: the reply is parsed as TLV, and the ten tags FF1E to FF22 and FF26
 * to FF2A are converted to strings on a new TermInfo. onGetTerminalInfo then receives that object.
 * After a null reply or an encoding failure, the listener can receive null instead.
 */
package com.dorsaza.umsicc.driver.action;

import android.util.Log;

import com.chinaums.umsicc.api.listener.BaseListener;
import com.chinaums.umsicc.api.listener.EmvL1CmdListener;
import com.chinaums.umsicc.api.param.TermInfo;
import com.dorsaza.umsicc.driver.DeviceCommunication;
import com.dorsaza.umsicc.driver.InstructionAction;
import com.dorsaza.umsicc.driver.mpos.Instruction;
import com.dorsaza.umsicc.driver.mpos.MposCommandFactory;
import com.dorsaza.umsicc.driver.mpos.util.ByteUtils;
import com.dorsaza.umsicc.driver.mpos.util.TlvItem;
import com.dorsaza.umsicc.driver.mpos.util.TlvParser;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public class GetTermInfoAction extends InstructionAction {
	private static final String TAG = "GetTermInfoAction";

	private TermInfo termInfo;


	public GetTermInfoAction(DeviceCommunication communication, BaseListener listener) {
		super(communication, listener);
	}

	@Override
	public void onResponse(byte[] response) {
		// A null reply only logs and leaves termInfo unchanged, which is null on a fresh instance.
		if (response == null ) {
			Log.e(TAG, "wrong deviceinfo: " + ByteUtils.toString(response));
			return ;
		}else {
			// A new TermInfo is created for each reply, so values from an earlier reply never
			// carry over.
			termInfo = new TermInfo();
		}

		Hashtable<String, TlvItem> tlvs = TlvParser.parse(response);

		TlvItem hardwareSnItem = tlvs.get("FF1E");
		TlvItem hardwareProductTypeItem = tlvs.get("FF1F");
		TlvItem hardwareProductVerItem = tlvs.get("FF20");
		TlvItem productSnItem = tlvs.get("FF21");
		TlvItem pinPadSnItem = tlvs.get("FF22");
		TlvItem softwareVerUserItem = tlvs.get("FF26");
		TlvItem softwareVerCtrlItem = tlvs.get("FF27");
		TlvItem softwareVerBootItem = tlvs.get("FF28");
		TlvItem hardwareVerItem = tlvs.get("FF29");
		TlvItem fileSysVerItem = tlvs.get("FF2A");


		try {
			// Every item is dereferenced directly, so each of the ten tags must be present; a
			// missing one throws NullPointerException, which the encoding catch below does not
			// handle.
			termInfo.setHardwareSn(ByteUtils.getStr(hardwareSnItem.getValue()));
			termInfo.setHardwareProductType(ByteUtils.getStr(hardwareProductTypeItem.getValue()));
			termInfo.setHardwareProductVer(ByteUtils.getStr(hardwareProductVerItem.getValue()));
			termInfo.setProductSn(ByteUtils.getStr(productSnItem.getValue()));
			termInfo.setPinPadSn(ByteUtils.getStr(pinPadSnItem.getValue()));
			termInfo.setSoftwareVerUser(ByteUtils.getStr(softwareVerUserItem.getValue()));
			termInfo.setSoftwareVerCtrl(ByteUtils.getStr(softwareVerCtrlItem.getValue()));
			termInfo.setSoftwareVerBoot(ByteUtils.getStr(softwareVerBootItem.getValue()));
			termInfo.setHardwareVer(ByteUtils.getStr(hardwareVerItem.getValue()));
			termInfo.setFileSysVer(ByteUtils.getStr(fileSysVerItem.getValue()));

		}catch (UnsupportedEncodingException e) {
			// An encoding failure discards the partly filled TermInfo, so the listener receives
			// null rather than incomplete data.
			Log.e(TAG, e.toString());
			termInfo = null;
			return ;
		}
	}

	@Override
	protected Instruction buildRequest() {
		return MposCommandFactory.getInstance().getTermInfo();
	}

	@Override
	 protected void onSuccessEmvL1Cmd(EmvL1CmdListener listener) {
		  listener.onGetTerminalInfo(termInfo);
   }
}
