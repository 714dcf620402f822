/*
 * Reads one sector of an M1 card and returns its content as hex to the listener's read callback.
 * onResponse parses the reply as TLV and keeps the hex of tag DF38 in cardData, which
 * onSuccessReadM1CardData then passes on. The sector index from the constructor is the only input
 * sent.
 */
package com.dorsaza.umsicc.driver.action.m1;

import android.util.Log;

import com.chinaums.umsicc.api.listener.BaseListener;
import com.chinaums.umsicc.api.listener.EmvL1CmdListener;
import com.dorsaza.umsicc.driver.InstructionAction;
import com.dorsaza.umsicc.driver.DeviceCommunication;
import com.dorsaza.umsicc.driver.mpos.Instruction;
import com.dorsaza.umsicc.driver.mpos.MposCommandFactory;
import com.dorsaza.umsicc.driver.mpos.util.ByteUtils;
import com.dorsaza.umsicc.driver.mpos.util.TlvItem;
import com.dorsaza.umsicc.driver.mpos.util.TlvParser;

import java.util.Hashtable;

public class ReadM1CardDataAction extends InstructionAction {

    private final static String TAG = "ReadM1CardDataAction";

    private int sectorIndex;
    /**
     * Stays null when the reply is null, fails to parse, or lacks DF38, and null is then what the
     * listener receives.
     */
    private String cardData;

    public ReadM1CardDataAction(DeviceCommunication communication, BaseListener listener, int sectorIndex) {
        super(communication, listener);
        this.sectorIndex = sectorIndex;
    }

    @Override
    protected void onSuccessReadM1CardData(EmvL1CmdListener.ReadM1CardDataListener listener) {
        logDebug("resultCallback:onReadM1CardDataSucc");
        listener.onReadM1CardDataSucc(cardData);
    }

    @Override
    protected Instruction buildRequest() {
        Log.d(TAG, "create instruction");
        return MposCommandFactory.getInstance().readM1CardData(sectorIndex);
    }

    @Override
    public void onResponse(byte[] data) {
        if (data != null) {
            Hashtable<String, TlvItem> tlvItemHashtable = TlvParser.parse(data);
            if (tlvItemHashtable != null && tlvItemHashtable.containsKey("DF38")) {
                TlvItem item = tlvItemHashtable.get("DF38");
                // Uses two hex characters per byte, so a 16-byte value gives a 32-character
                // string.
                cardData = ByteUtils.byteArray2HexString(item.getValue());
            }
        }
    }
}
