/*
 * Requests transaction data for a flow tag and parses the device's TLV reply. The result is a
 * verification method and a card number, plus a certificate type and number when certificate
 * verification is used. Callers run the instruction, pass the reply to transmit, then read the
 * getters, as VerifyTypeStep does. Its trade success callback is empty, so the results are only
 * reachable through the getters.
 */
package com.dorsaza.umsicc.driver.action;

import android.util.Log;

import com.chinaums.umsicc.api.listener.BaseListener;
import com.chinaums.umsicc.api.listener.PbocTradeListener;
import com.dorsaza.umsicc.driver.InstructionAction;
import com.dorsaza.umsicc.driver.DeviceCommunication;
import com.dorsaza.umsicc.driver.mpos.Instruction;
import com.dorsaza.umsicc.driver.mpos.MposCommandFactory;
import com.dorsaza.umsicc.driver.mpos.util.ByteUtils;
import com.dorsaza.umsicc.driver.mpos.util.TlvItem;
import com.dorsaza.umsicc.driver.mpos.util.TlvParser;

import java.util.Hashtable;

public class PbocTransactionDataAction extends InstructionAction {

    private static final String TAG = "PbocTransactionDataAction";

    /**
     * These are the verification method codes compared against the first byte of the FF60 item.
     */
    public static final int TYPE_PIN = 1;
    public static final int TYPE_PLAIN_PIN = 2;
    public static final int TYPE_CERT = 5;

    private String requestData;

    private int verifyType;
    private String cardNumber;
    private int certType;
    private String certNumber;

    public PbocTransactionDataAction(DeviceCommunication comm, BaseListener listener,
                                     String requestData) {
        super(comm, listener);
        this.requestData = requestData;
    }

    @Override
    public void transmit(byte[] frameData) {
        // Reads items by tag. FF60 and FF03 are used on every call; FF61 and FF62 are used only
        // for certificate verification.
        Hashtable<String, TlvItem> tlv = TlvParser.parse(frameData);
        TlvItem verifyTypeItem = tlv.get("FF60");
        TlvItem cardNumberItem = tlv.get("FF03");
        TlvItem certTypeItem = tlv.get("FF61");
        TlvItem certNumberItem = tlv.get("FF62");

        // Only the first value byte is used, widened from a signed byte to int.
        verifyType = verifyTypeItem.getValue()[0];
        cardNumber = bcdToTrimmedString(cardNumberItem.getValue());
        // For any other verify type, certType and certNumber keep whatever values they held
        // before.
        if (verifyType == TYPE_CERT) {
            certType = certTypeItem.getValue()[0];
            // The value is decoded with the platform default charset.
            certNumber = new String(certNumberItem.getValue());
        }

    }

    @Override
    protected Instruction buildRequest() {
        Log.d(TAG, "create instruction");
        return MposCommandFactory.getInstance().pbocTransactionData(requestData);
    }

    @Override
    protected void onSuccessPbocTrade(PbocTradeListener listener) {
        // do nothing
    }

    private String bcdToTrimmedString(byte[] data) {
        String cardNo = "";
        try {
            cardNo = ByteUtils.toBCDString(data);

            // If the BCD text ends in f or F, that one character is dropped; for example "12345F"
            // becomes "12345". An empty result makes the index -1, the substring call throws, and
            // the catch below returns "".
            int lastIndex = cardNo.length() - 1;
            if (cardNo.substring(lastIndex).equalsIgnoreCase("f")) {
                cardNo = cardNo.substring(0, lastIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
            cardNo = "";
        }
        return cardNo;
    }

    /** 验证方式 */
    public int getVerifyType() {
        return verifyType;
    }

    /** 卡号 */
    public String getCardNumber() {
        return cardNumber;
    }

    /** 证件类型 */
    public int getCertType() {
        return certType;
    }

    /** 证件号码 */
    public String getCertNumber() {
        return certNumber;
    }

}
