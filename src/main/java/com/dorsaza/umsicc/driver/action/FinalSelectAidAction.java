/*
 * Sends a final-select command for one AID value. A normal reply is ignored, and every overridden
 * success callback is empty. When the reply is handled as an error, its FF4B tag is parsed into a
 * list of AidParam entries that is held in aidList.
 */
package com.dorsaza.umsicc.driver.action;

import android.util.Log;

import com.chinaums.umsicc.api.listener.BaseListener;
import com.chinaums.umsicc.api.listener.CommunicationListener;
import com.chinaums.umsicc.api.listener.EmvL1CmdListener;
import com.chinaums.umsicc.api.listener.PbocParamSetListener;
import com.chinaums.umsicc.api.listener.PbocTradeListener;
import com.chinaums.umsicc.api.param.AidParam;
import com.dorsaza.umsicc.driver.DeviceCommunication;
import com.dorsaza.umsicc.driver.InstructionAction;
import com.dorsaza.umsicc.driver.mpos.Instruction;
import com.dorsaza.umsicc.driver.mpos.MposCommandFactory;
import com.dorsaza.umsicc.driver.mpos.util.ByteUtils;
import com.dorsaza.umsicc.driver.mpos.util.TlvItem;
import com.dorsaza.umsicc.driver.mpos.util.TlvParser;

import java.util.ArrayList;
import java.util.Hashtable;

public class FinalSelectAidAction extends InstructionAction {

	private String aidValue;
	private static final String TAG = "FinalSelectAidAction";

	public FinalSelectAidAction(DeviceCommunication communication, BaseListener listener,
								String aidValue) {
		super(communication, listener);
		this.aidValue = aidValue;
	}


	@Override
	public void onResponse(byte[] response) {

	}

	@Override
	protected void onSuccessCommunication(CommunicationListener listener) { }

	@Override
	protected void onSuccessEmvL1Cmd(EmvL1CmdListener listener) { }

	@Override
	protected void onSuccessPbocParamSet(PbocParamSetListener listener) { }

	@Override
	protected void onSuccessPbocTrade(PbocTradeListener listener) { }

	 private ArrayList aidList;

	 @Override
	 protected void handleErrorResponse(int errorCode, byte[] response) {

		 // The error reply is parsed as TLV; without an FF4B tag the method returns and aidList
		 // keeps its previous value.
		 Hashtable<String, TlvItem> tlvList = TlvParser.parse(response);

		 TlvItem aidItem = tlvList.get("FF4B");
		 if(aidItem == null) return;
		 // A fresh list replaces any earlier one, so entries from separate error replies never
		 // mix.
		 aidList = new ArrayList();
		 byte[] aidContent = aidItem.getValue();
		 // i is the read offset into the FF4B value; bytes 1B 02 A0 00 01 05 03 give AID hex A000,
		 // content hex 05 and priority 3, leaving i at 7.
		 int i = 0;
		 AidParam ap = null;
		 // each entry: 0x1B, AID length, AID, content length, content, priority
		 while(i < aidContent.length){
			 ap = new AidParam();
			 // A wrong marker stops parsing, and entries already added stay in the list.
			 if(aidContent[i++] != 0x1b) break;
			 if(i >= aidContent.length) break;
			 // Masking with 0xFF keeps the length in 0 to 255, so 0xA0 reads as 160 instead of
			 // -96.
			 int aidLen = aidContent[i++] & 0xFF;
			 // Each length is checked against the bytes left, so a truncated entry ends the loop
			 // instead of overrunning the array, and that partial entry is never added.
			 if(aidLen > aidContent.length - i) break;
			 byte[] aid = new byte[aidLen];
			 System.arraycopy(aidContent,i,aid,0,aid.length);
			 ap.setAid(ByteUtils.byteArray2HexString(aid));
			 i += aid.length;

			 if(i >= aidContent.length) break;
			 int aidDataLen = aidContent[i++] & 0xFF;
			 if(aidDataLen > aidContent.length - i) break;
			 byte[] aidData = new byte[aidDataLen];
			 System.arraycopy(aidContent,i,aidData,0,aidData.length);
			 ap.setAidContent(ByteUtils.byteArray2HexString(aidData));
			 i += aidData.length;

			 if(i >= aidContent.length) break;
			 // The priority byte is stored signed, exactly as received.
			 byte priority = aidContent[i++];
			 ap.setAidPriority(priority);
			 aidList.add(ap);
		 }
	 }


		@Override
	protected Instruction buildRequest() {
		Log.d(TAG,"create instruction");
		return MposCommandFactory.getInstance().finalSelectAid(aidValue);
	}

}
