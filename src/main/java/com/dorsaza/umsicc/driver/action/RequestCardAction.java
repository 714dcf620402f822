/*
 * Asks the reader to wait for a card and reports which kind was presented. execute sends an
 * instruction built from the slot, mode, enable flag and requested card type. transmit reads the
 * reported type byte from tag FF4E and overwrites cardType with it. For a magnetic card it also
 * keeps the track strings. onSuccessEmvL1Cmd then switches on that cardType to choose the listener
 * call.
 */
package com.dorsaza.umsicc.driver.action;

import android.util.Log;

import com.chinaums.umsicc.api.ReaderEmvL1;
import com.chinaums.umsicc.api.listener.BaseListener;
import com.chinaums.umsicc.api.listener.CommunicationListener;
import com.chinaums.umsicc.api.listener.EmvL1CmdListener;
import com.chinaums.umsicc.api.listener.PbocParamSetListener;
import com.chinaums.umsicc.api.listener.PbocTradeListener;
import com.dorsaza.umsicc.driver.DeviceCommunication;
import com.dorsaza.umsicc.driver.InstructionAction;
import com.dorsaza.umsicc.driver.mpos.Instruction;
import com.dorsaza.umsicc.driver.mpos.MposCommandFactory;
import com.dorsaza.umsicc.driver.mpos.util.TlvItem;
import com.dorsaza.umsicc.driver.mpos.util.TlvParser;

import java.util.Hashtable;

public class RequestCardAction extends InstructionAction {
	private static final String LOG_TAG = "RequestCardAction";

	private int instructionId;

	private int mode;
	private int slot;
	private boolean enableFlag = true;
	/**
	 * Holds the requested type while the request is built. transmit then replaces it with the type
	 * the device reported, so the callback reflects the card actually presented.
	 */
	private ReaderEmvL1.RequestCardType cardType;
	private String track1Data;
	private String track2Data;
	private String track3Data;

	public RequestCardAction(DeviceCommunication deviceCommunication,
			BaseListener listener, int instructionId, int mode, int slot,
			boolean enableFlag,ReaderEmvL1.RequestCardType cardType) {
		super(deviceCommunication, listener);
		this.instructionId = instructionId;
		this.mode = mode;
		this.slot = slot;
		this.enableFlag = enableFlag;
		this.cardType = cardType;
	}

	@Override
	public void execute() {
		Instruction instruction = buildRequest();
		// The second argument is the instruction id offset by 30000; for example, id 5 gives
		// 30005.
		communication.sendInstruction(instruction,
				instructionId + 30000);
	}

	@Override
	protected void onSuccessCommunication(CommunicationListener listener) {

	}

	@Override
	protected void onSuccessEmvL1Cmd(EmvL1CmdListener listener) {
		switch (cardType) {
		case MAGNETIC_CARD:
			listener.onReturnMagCardData(track1Data, track2Data, track3Data);
			break;
		case IC_CARD:
			listener.onIcCardIn();
			break;
		case RF_CARD:
			listener.onRfCardOn();
			break;
		default:
			// Reached for any enum value other than the three card kinds handled above.
			listener.onError(0, "错误的卡片类型");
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
		Hashtable<String, TlvItem> tlvList = TlvParser.parse(responseData);
		TlvItem cardTypeItem = tlvList.get("FF4E");
		// 0x00 means an IC card, 0xFF a magnetic card and 0x0F an RF card. Any other byte leaves
		// cardType as requested.
		if (cardTypeItem.getValue()[0] == (byte) 0x00) {
			cardType = ReaderEmvL1.RequestCardType.IC_CARD;
		} else if (cardTypeItem.getValue()[0] == (byte) 0xff) {
			cardType = ReaderEmvL1.RequestCardType.MAGNETIC_CARD;

			// Tags FF23, FF24 and FF25 carry tracks 1, 2 and 3. A track that is missing from the
			// response stays null.
			TlvItem track1Item = tlvList.get("FF23");
			TlvItem track2Item = tlvList.get("FF24");
			TlvItem track3Item = tlvList.get("FF25");

			if (track1Item != null) {
				// Track bytes are decoded with the platform default charset.
				track1Data = new String(track1Item.getValue());
			}
			if (track2Item != null) {
				track2Data = new String(track2Item.getValue());
			}
			if (track3Item != null) {
				track3Data = new String(track3Item.getValue());
			}
		} else if (cardTypeItem.getValue()[0] == (byte) 0x0f) {
			cardType = ReaderEmvL1.RequestCardType.RF_CARD;
		}
	}

	@Override
	protected Instruction buildRequest() {
		Log.d(LOG_TAG, "create instruction");
		return MposCommandFactory.getInstance().requestCard(instructionId, slot, mode, enableFlag,
				cardType);
	}
}
