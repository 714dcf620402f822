/*
 * Holds the fields of a card payment request as public fields that callers fill in before it is
 * sent. Every value is a string, even amounts and yes/no options such as needSaleSlip, except the
 * two boolean flags and the verifyElements map. The only behaviour is a fixed function code.
 */
package com.chinaums.mposplugin.net.base;

import java.util.Map;

public class PayRequest extends BaseRequest {
    public String orderId;
    public String merOrderId;
    public String amount;
    public String remark;
    public String authRandomNum;
    public String boxId;
    public String tusn;
    public String authData;
    public String trackKsn;
    public String track2DataKsn;
    public String personIdDataKsn;
    public String pinKsn;
    public String msgType;
    public String orgCode;
    public String isSupportDebitCard;
    public String saleType;
    public String icCardData;
    public String icCardSn;
    public String icCardDataKsn;
    public String secuityCode;
    public String needSaleSlip;
    public String needVerifySign;
    public String needResultFeatures;
    public String unsupportedCardType;
    public boolean ciphertextFlag;
    public boolean isCardNoCheck;
    public Map<String, String> verifyElements;
    public String signFormat;
    public String operator;
    public String authNo;
    public String refundCode;

    @Override
    public String getFunctionCode() {
        // The same constant comes back for every instance, whatever its fields hold.
        return "81010001";
    }
}
