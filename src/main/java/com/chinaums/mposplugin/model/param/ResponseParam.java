/*
 * Models the ums_response JSON: top-level result codes and messages, plus nested data and extra
 * objects that the per-transaction IResponse implementations fill in.
 */
package com.chinaums.mposplugin.model.param;

/**
 * ums_response的JSON
 */
public class ResponseParam {
    public String business_id;
    public String main_code;
    public String main_msg;
    public String sub_code;
    public String sub_msg;
    /**
     * Tells which side produced sub_code: CheckVersionUpdateFragment sets it to APP for local
     * outcomes and to REMOTE for server business errors.
     */
    public String sub_code_platform;
    /**
     * data and extra start as empty objects, so fillers can assign fields without null checks. A
     * serializer still writes them as objects, for example {} when every field is null.
     */
    public Data data = new Data();
    public Extra extra = new Extra();

    /**
     * Every field is a String, so values pass through unformatted; the fields are listed in
     * alphabetical order.
     */
    public static class Data {
        public String acqNo;
        public String amount;
        public String authNo;
        public String balance;
        public String batchNo;
        public String billsMID;
        public String billsMercBranchName;
        public String billsMercName;
        public String billsTID;
        public String cardNum;
        public String cardOrgCode;
        public String cardType;
        public String currencyCode;
        public String dealDate;
        public String deviceId;
        public String discount;
        public String elcvoucherPictureUrl;
        public String environment;
        public String expireDate;
        public String fullPAccount;
        public String issBankName;
        public String issNo;
        public String liqDate;
        public String merOrderId;
        public String merchantId;
        public String operator;
        public String orderId;
        public String orgId;
        public String pAccount;
        public String payStatus;
        public String phoneNumber;
        public String pluginType;
        public String processCode;
        public String refId;
        public String refersystemid;
        public String respCode;
        public String respInfo;
        public String serviceCode;
        public String signatureStatus;
        public String targetSys;
        public String termId;
        public String totalAmount;
        public String totalAmountSuccess;
        public String totalAmountSuccessForCardAcquire;
        public String totalAmountSuccessForPosTongAcquire;
        public String totalAmountSuccessForPreAuthComplete;
        public String totalCountSuccess;
        public String totalCountSuccessForCardAcquire;
        public String totalCountSuccessForPosTongAcquire;
        public String totalCountSuccessForPreAuthComplete;
        public String transType;
        public String transactionCode;
        public String version;
        public String voucherDate;
        public String voucherNo;
        public String voucherTime;
    }

    public static class Extra {
        public String paySerialNum;
        /**
         * fullPAccount also exists in Data; the two are separate fields, and filling one leaves
         * the other null.
         */
        public String fullPAccount;
        public String refundCode;
    }
}
