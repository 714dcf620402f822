/*
 * Asks the reader for a special card and reports it through a RequestSpecialCardListener,
 * supporting only IC and magnetic cards. execute sends an instruction built from the slot, mode
 * and requested type. transmit reads the reported type from tag FF4E and, for a magnetic card, the
 * tracks. onSuccessRequestSpecialCard then dispatches on the resulting cardType.
 */
package com.dorsaza.umsicc.driver.action;

import android.util.Log;

import com.chinaums.umsicc.api.ReaderEmvL1;
import com.chinaums.umsicc.api.listener.EmvL1CmdListener;
import com.dorsaza.umsicc.driver.DeviceCommunication;
import com.dorsaza.umsicc.driver.InstructionAction;
import com.dorsaza.umsicc.driver.mpos.Instruction;
import com.dorsaza.umsicc.driver.mpos.MposCommandFactory;
import com.dorsaza.umsicc.driver.mpos.util.TlvItem;
import com.dorsaza.umsicc.driver.mpos.util.TlvParser;

import java.util.Hashtable;

public class RequestSpecialCardAction extends InstructionAction {
	private static final String LOG_TAG = "RequestSpecialCardAction";

	private int instructionId;

	private int mode;
	private int slot;
	/**
	 * Starts as the requested type and is overwritten in transmit when the device reports IC or
	 * magnetic.
	 */
	private ReaderEmvL1.RequestCardType cardType;
	private String track1Data;
	private String track2Data;
	private String track3Data;

	public RequestSpecialCardAction(DeviceCommunication deviceCommunication,
			EmvL1CmdListener.RequestSpecialCardListener listener, int instructionId, int mode, int slot,
			ReaderEmvL1.RequestCardType cardType) {
		super(deviceCommunication, listener);
		this.instructionId = instructionId;
		this.mode = mode;
		this.slot = slot;
		this.cardType = cardType;
	}

	@Override
	public void execute() {
		Instruction instruction = buildRequest();
		Log.d(LOG_TAG, "sendInstruction");
		// The second argument is the instruction id plus 30000; for example, id 7 gives 30007.
		communication.sendInstruction(instruction,
				instructionId + 30000);
	}

	@Override
	protected void onSuccessRequestSpecialCard(EmvL1CmdListener.RequestSpecialCardListener listener) {
		Log.d(LOG_TAG, "resultCallback mCardType="+cardType);
		switch (cardType) {
		case MAGNETIC_CARD:
			listener.onReturnMagCardData(track1Data, track2Data, track3Data);
			break;
		case IC_CARD:
			listener.onIcCardIn();
			break;
		default:
			// Every other type, including an RF card, ends here.
			listener.onError(0, "错误的卡片类型");
		}
	}

	@Override
	public void transmit(byte[] responseData) {
		Hashtable<String, TlvItem> tlvList = TlvParser.parse(responseData);
		TlvItem cardTypeItem = tlvList.get("FF4E");
		// 0x00 sets IC and 0xFF sets magnetic. Any other byte, 0x0F included, leaves cardType as
		// requested.
		if (cardTypeItem.getValue()[0] == (byte) 0x00) {
			cardType = ReaderEmvL1.RequestCardType.IC_CARD;
		} else if (cardTypeItem.getValue()[0] == (byte) 0xff) {
			cardType = ReaderEmvL1.RequestCardType.MAGNETIC_CARD;

			// Tags FF23, FF24 and FF25 hold tracks 1, 2 and 3. A missing track stays null, and
			// present ones are decoded with the default charset.
			TlvItem track1Item = tlvList.get("FF23");
			TlvItem track2Item = tlvList.get("FF24");
			TlvItem track3Item = tlvList.get("FF25");

			if (track1Item != null) {
				track1Data = new String(track1Item.getValue());
			}
			if (track2Item != null) {
				track2Data = new String(track2Item.getValue());
			}
			if (track3Item != null) {
				track3Data = new String(track3Item.getValue());
			}
		}
	}

	@Override
	protected Instruction buildRequest() {
		Log.d(LOG_TAG, "create instruction");
		return MposCommandFactory.getInstance().requestSpecialCard(instructionId, slot, mode, cardType);
	}
}
