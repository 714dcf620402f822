/*
 * Reads the terminal parameters for one slot from the device and delivers them to the
 * EmvL1CmdListener as a TermParam. transmit parses the reply as TLV, looks up tags DF01 to DF21,
 * and fills a new TermParam; onSuccessEmvL1Cmd then passes that object on. Tags differ in how an
 * absent value is handled. Most are read with no null check. Four fall back to defaults when
 * missing, and DF12 to DF16 are set only when present.
 */
package com.dorsaza.umsicc.driver.action.termparam;

import android.util.Log;

import com.chinaums.umsicc.api.listener.BaseListener;
import com.chinaums.umsicc.api.listener.EmvL1CmdListener;
import com.chinaums.umsicc.api.param.TermParam;
import com.dorsaza.umsicc.driver.InstructionAction;
import com.dorsaza.umsicc.driver.LandiCommunication;
import com.dorsaza.umsicc.driver.mpos.Instruction;
import com.dorsaza.umsicc.driver.mpos.MposCommandFactory;
import com.dorsaza.umsicc.driver.mpos.util.ByteUtils;
import com.dorsaza.umsicc.driver.mpos.util.TlvItem;
import com.dorsaza.umsicc.driver.mpos.util.TlvParser;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public class GetTermParamAction extends InstructionAction {

    private static final String TAG = "GetTermParamAction";

    private TermParam termParam;
    /**
     * The slot number comes from the caller and is used only when the request is built.
     */
    private int terminalSlot;

    public GetTermParamAction(LandiCommunication communication, BaseListener listener, int terminalSlot) {
        super(communication, listener);
        this.terminalSlot = terminalSlot;
    }

    @Override
    protected void onSuccessEmvL1Cmd(EmvL1CmdListener listener) {
        listener.onGetTerminalParam(termParam);
    }

    @Override
    public void transmit(byte[] info) {
        Log.d(TAG, "Get param success");
        // A fresh TermParam is created for every reply, so values from an earlier call do not
        // carry over.
        termParam = new TermParam();
        // The provider name is fixed here rather than read from the reply; none of the tags parsed
        // below sets it.
        termParam.setTerminalProvider("Landi");
        // Lookups use tag strings such as "DF01". A tag that is absent from the reply gives a null
        // TlvItem.
        Hashtable<String, TlvItem> hashtable = TlvParser.parse(info);

        TlvItem contactNoTlv = hashtable.get("DF01");
        TlvItem terminalNoTlv = hashtable.get("DF02");
        TlvItem bussinessNameTlv = hashtable.get("DF03");
        TlvItem batchNoTlv = hashtable.get("DF04");
        TlvItem serialNoTlv = hashtable.get("DF05");
        TlvItem masterKeyIdTlv = hashtable.get("DF06");
        TlvItem ipTlv = hashtable.get("DF07");
        TlvItem portTlv = hashtable.get("DF08");
        TlvItem maxTranNumTlv = hashtable.get("DF09");
        TlvItem returnsLimitsTlv = hashtable.get("DF0A");
        TlvItem signInIdTlv = hashtable.get("DF0B");
        TlvItem impactIdTlv = hashtable.get("DF0C");
        TlvItem workKeyIdTlv = hashtable.get("DF0D");
        TlvItem publicKeyIdTlv = hashtable.get("DF0E");
        TlvItem icParamTlv = hashtable.get("DF0F");
        TlvItem flowFullTlv = hashtable.get("DF10");
        TlvItem mesgEncryptTlv = hashtable.get("DF11");
        TlvItem snTLv = hashtable.get("DF17");
        TlvItem terminalTypeTlv = hashtable.get("DF18");
        TlvItem tmsIpTlv = hashtable.get("DF19");
        TlvItem tmsPortTlv = hashtable.get("DF1A");
        TlvItem lbsIpTlv = hashtable.get("DF1B");
        TlvItem lbsPortTlv = hashtable.get("DF1C");
        TlvItem isSupportPrinterTlv = hashtable.get("DF1D");
        TlvItem printPageNumTlv = hashtable.get("DF1E");
        TlvItem trackEncryptTlv = hashtable.get("DF1F");
        TlvItem tmsEncryptTlv = hashtable.get("DF20");
        TlvItem otherInfoTlv = hashtable.get("DF21");
        // These eleven text fields are decoded with ByteUtils.getStr and none is null-checked. If
        // getStr throws UnsupportedEncodingException, termParam is reset to null and transmit
        // stops, so the listener receives null if success is then reported.
        try {
            termParam.setContactNo(ByteUtils.getStr(contactNoTlv.getValue()));
            termParam.setTerminalNo(ByteUtils.getStr(terminalNoTlv.getValue()));
            termParam.setBussinessName(ByteUtils.getStr(bussinessNameTlv.getValue()));
            termParam.setBatchNo(ByteUtils.getStr(batchNoTlv.getValue()));
            termParam.setSerialNo(ByteUtils.getStr(serialNoTlv.getValue()));
            termParam.setIp(ByteUtils.getStr(ipTlv.getValue()));
            termParam.setSn(ByteUtils.getStr(snTLv.getValue()));
            termParam.setTerminalType(ByteUtils.getStr(terminalTypeTlv.getValue()));
            termParam.setTmsIp(ByteUtils.getStr(tmsIpTlv.getValue()));
            termParam.setLbsIp(ByteUtils.getStr(lbsIpTlv.getValue()));
            termParam.setOtherInfo(ByteUtils.getStr(otherInfoTlv.getValue()));
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.toString());
            termParam = null;
            return;
        }

        // Ports are integers decoded from raw bytes with ByteUtils.toInt, not parsed from text
        // like the IP fields above.
        termParam.setTmsPort(ByteUtils.toInt(tmsPortTlv.getValue()));
        termParam.setLbsPort(ByteUtils.toInt(lbsPortTlv.getValue()));

        // The next four tags may be absent. The NullPointerException from a missing item is caught
        // and a default is stored instead: isSupportPrinter -1, printPageNum 2, trackEncrypt 1 and
        // tmsEncrypt 1.
        try {
            termParam.setIsSupportPrinter(ByteUtils.toInt(isSupportPrinterTlv.getValue()));
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
            Log.e(TAG, "isSupportPrinterTlv is null,waiting for add");
            termParam.setIsSupportPrinter(-1);
        }
        try {
            termParam.setPrintPageNum(ByteUtils.toInt(printPageNumTlv.getValue()));
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
            Log.e(TAG, "printPageNumTlv is null,waiting for add,set printPageNum with default value :2");
            termParam.setPrintPageNum(2);
        }
        try {
            termParam.setTrackEncrypt(ByteUtils.toInt(trackEncryptTlv.getValue()));
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
            Log.e(TAG, "trackEncryptTlv is null,waiting for add");
            termParam.setTrackEncrypt(1);
        }
        try {
            termParam.setTmsEncrypt(ByteUtils.toInt(tmsEncryptTlv.getValue()));
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
            Log.e(TAG, "tmsEncryptTlv is null,waiting for add");
            termParam.setTmsEncrypt(1);
        }

        // These eleven numeric tags, DF06 and DF08 to DF11, are converted with ByteUtils.toInt
        // without a null check.
        termParam.setMasterKeyId(ByteUtils.toInt(masterKeyIdTlv.getValue()));
        termParam.setPort(ByteUtils.toInt(portTlv.getValue()));
        termParam.setMaxTranNum(ByteUtils.toInt(maxTranNumTlv.getValue()));
        termParam.setReturnsLimits(ByteUtils.toInt(returnsLimitsTlv.getValue()));
        termParam.setSignInId(ByteUtils.toInt(signInIdTlv.getValue()));
        termParam.setImpactId(ByteUtils.toInt(impactIdTlv.getValue()));
        termParam.setWorkKeyId(ByteUtils.toInt(workKeyIdTlv.getValue()));
        termParam.setPublicKeyId(ByteUtils.toInt(publicKeyIdTlv.getValue()));
        termParam.setIcParam(ByteUtils.toInt(icParamTlv.getValue()));
        termParam.setFlowFull(ByteUtils.toInt(flowFullTlv.getValue()));
        termParam.setMesgEncrypt(ByteUtils.toInt(mesgEncryptTlv.getValue()));

        // DF12 to DF16 are optional: each setter runs only when its tag is present, and otherwise
        // the field keeps TermParam's own default. DF12 is stored as the hex text of its bytes
        // rather than as an int.
        TlvItem tpduTlv = hashtable.get("DF12");
        if (null != tpduTlv)
            termParam.setTpdu(ByteUtils.toHexString(tpduTlv.getValue()));
        TlvItem sendScriptTlv = hashtable.get("DF13");
        if (null != sendScriptTlv)
            termParam.setSendScript(ByteUtils.toInt(sendScriptTlv.getValue()));
        TlvItem settlementFlagTlv = hashtable.get("DF14");
        if (null != settlementFlagTlv)
            termParam.setSettlementFlag(ByteUtils.toInt(settlementFlagTlv.getValue()));
        TlvItem sslCertIdTlv = hashtable.get("DF15");
        if (null != sslCertIdTlv)
            termParam.setSslCertId(ByteUtils.toInt(sslCertIdTlv.getValue()));
        TlvItem tmsKeyIdTlv = hashtable.get("DF16");
        if (null != tmsKeyIdTlv)
            termParam.setTmsKeyId(ByteUtils.toInt(tmsKeyIdTlv.getValue()));
    }

    @Override
    protected Instruction buildRequest() {
        // terminalSlot goes straight to the command factory; this action does not check its range.
        return MposCommandFactory.getInstance().getTermParam(terminalSlot);
    }
}
