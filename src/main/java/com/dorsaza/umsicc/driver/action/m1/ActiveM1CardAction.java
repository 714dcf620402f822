/*
 * Activates an M1 card and returns three values from the reply to the listener's M1 activation
 * callback. onResponse parses the reply as TLV and stores the hex of tags DF30, DF31 and DF32 in
 * three fields. onSuccessActiveM1Card passes them on in that order. Each tag is optional: a
 * missing tag, a null reply or a null parse result leaves its field null.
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

public class ActiveM1CardAction extends InstructionAction {

    private static final String TAG = "ActiveM1CardAction";

    /**
     * Holds the hex of the DF30 value, or null when the tag was absent; the next two fields hold
     * DF31 and DF32 in the same way.
     */
    private String tag30Hex;
    private String tag31Hex;
    private String tag32Hex;

    public ActiveM1CardAction(DeviceCommunication communication, BaseListener listener) {
        super(communication, listener);
    }


    @Override
    protected void onSuccessActiveM1Card(EmvL1CmdListener.ActiveM1CardListener listener) {
        logDebug("resultCallback:onActiveM1CardSucc");
        listener.onActiveM1CardSucc(tag30Hex, tag31Hex, tag32Hex);
    }

    @Override
    protected Instruction buildRequest() {
        Log.d(TAG, "create instruction");
        return MposCommandFactory.getInstance().activeM1Card();
    }

    @Override
    public void onResponse(byte[] data) {

        if (data != null) {
            Hashtable<String, TlvItem> tlvItemHashtable = TlvParser.parse(data);
            if (tlvItemHashtable != null && tlvItemHashtable.containsKey("DF30")) {
                TlvItem item = tlvItemHashtable.get("DF30");
                // Each byte becomes two hex characters, so a 4-byte value gives 8 characters.
                tag30Hex = ByteUtils.byteArray2HexString(item.getValue());
            }

            if (tlvItemHashtable != null && tlvItemHashtable.containsKey("DF31")) {
                TlvItem item = tlvItemHashtable.get("DF31");
                tag31Hex = ByteUtils.byteArray2HexString(item.getValue());
            }

            if (tlvItemHashtable != null && tlvItemHashtable.containsKey("DF32")) {
                TlvItem item = tlvItemHashtable.get("DF32");
                tag32Hex = ByteUtils.byteArray2HexString(item.getValue());
            }

        }
    }

}
