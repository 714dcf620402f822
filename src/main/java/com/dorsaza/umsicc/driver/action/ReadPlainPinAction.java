/*
 * Sends the given PIN data to the device with the factory's readPlainPin instruction. It reports
 * the text found under TLV tag DF02 to a ReadPlainPinListener.
 */
package com.dorsaza.umsicc.driver.action;

import com.chinaums.umsicc.api.listener.BaseListener;
import com.chinaums.umsicc.api.listener.EmvL1CmdListener;
import com.dorsaza.umsicc.driver.InstructionAction;
import com.dorsaza.umsicc.driver.LandiCommunication;
import com.dorsaza.umsicc.driver.mpos.Instruction;
import com.dorsaza.umsicc.driver.mpos.MposCommandFactory;
import com.dorsaza.umsicc.driver.mpos.util.TlvItem;
import com.dorsaza.umsicc.driver.mpos.util.TlvParser;

import java.util.Hashtable;

/**
 * 用于获取脱机PIN的输入结果
 */
public class ReadPlainPinAction extends InstructionAction {

    private byte[] pinData;
    private String plainPin;

    public ReadPlainPinAction(LandiCommunication comm, BaseListener listener, byte[] pinData) {
        super(comm, listener);
        this.pinData = pinData;
    }

    @Override
    protected void onSuccessReadPlainPin(EmvL1CmdListener.ReadPlainPinListener listener) {
        // plainPin is null when the reply was null, did not parse, or had no DF02 item, and that
        // null is passed on as is.
        listener.onSucc(plainPin);
    }

    @Override
    public void transmit(byte[] frameData) {
        // 获取明文密码
        Hashtable<String, TlvItem> tlv;
        if (null != frameData) {
            tlv = TlvParser.parse(frameData);

            if (null == tlv) {
                return;
            }
            TlvItem pinItem = tlv.get("DF02");
            if (null != pinItem) {
                // The value is decoded with the platform default charset.
                plainPin = new String(pinItem.getValue());
            }
        }
    }

    @Override
    protected Instruction buildRequest() {
        return MposCommandFactory.getInstance().readPlainPin(pinData);
    }

}
