/*
 * Starts a PBOC transaction from the force-online flag, transaction type, key index, PIN flag,
 * card data and control byte. Any candidate AIDs the device returns in tag FF4B are collected. The
 * PBOC success callback is empty, so callers read the parsed entries through getAidList, which
 * stays null until a reply with FF4B arrives.
 */
package com.dorsaza.umsicc.driver.action;

import android.util.Log;

import com.chinaums.umsicc.api.listener.BaseListener;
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
import java.util.List;

public class  StartPbocTransactionAction extends InstructionAction {
	private static final String TAG="StartPbocTransactionAction";
	private boolean forceOnline;
	private int txType;
	private boolean withPin;
	private String cardData;
	private byte keyIndex;
	private byte ctlCmd;
	/**
	 * The list is package-private and untyped, and only onResponse fills it.
	 */
	List aidList;

	public  StartPbocTransactionAction(DeviceCommunication communication,
							BaseListener listener,
							boolean forceOnline,
							int txType,
							byte keyIndex,
							boolean withPin,
							String cardData,
							byte ctlCmd) {
			super(communication, listener);
			this.forceOnline = forceOnline;
			this.txType = txType;
			this.keyIndex = keyIndex;
			this.withPin = withPin;
			this.cardData = cardData;
			this.ctlCmd = ctlCmd;


		}

	@Override
	public void onResponse(byte[] response) {

		Hashtable<String, TlvItem> tlvList = TlvParser.parse(response);

		TlvItem aidItem = tlvList.get("FF4B");

		// Without FF4B the method returns early, and any earlier list remains.
		if(aidItem == null) return;
		// The list is replaced for each reply, so entries from earlier replies never mix in.
		aidList = new ArrayList();
		byte[] aidContent = aidItem.getValue();
		// i is the read offset; bytes 1B 01 A0 02 11 22 01 produce AID hex A0, content hex 1122
		// and priority 1, leaving i at 7.
		int i = 0;
		AidParam ap = null;
		// each entry: 0x1B, AID length, AID, content length, content, priority
		while(i < aidContent.length){
			ap = new AidParam();
			// Any byte other than the 0x1B marker ends parsing, and entries already added are
			// kept.
			if(aidContent[i++] != 0x1b) break;
			if(i >= aidContent.length) break;
			int aidLen = aidContent[i++] & 0xFF;
			// The mask makes the length unsigned, so 0xC8 reads as 200, and the check against the
			// bytes left stops the loop on a truncated entry without adding it.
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
			// The priority is kept as a signed byte.
			byte priority = aidContent[i++];
			ap.setAidPriority(priority);
			aidList.add(ap);
		}

	}



	@Override
	protected Instruction buildRequest() {
		Log.d(TAG,"create instruction");
		return MposCommandFactory.getInstance().startPbocTransaction(forceOnline
				,txType
				,keyIndex
				,withPin
				,cardData
				,ctlCmd);
	}

	@Override
	 protected void onSuccessPbocTrade(PbocTradeListener listener) {
	   }



	public List getAidList() { return aidList;}
}
