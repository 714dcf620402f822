/*
 * Reuses the order-info request and response, adding request switches and the many
 * transaction-detail fields the reply can carry.
 */
package com.chinaums.mposplugin.net.action;

/**
 * 第三方订单查询：与订单状态查询同一报文，应答带交易明细
 */
public class ThirdPartyGetOrderInfoAction {

    /**
     * Inherits every field of GetOrderInfoAction.Request, so a serialized request holds both the
     * base fields and these four switches.
     */
    public static class Request extends GetOrderInfoAction.Request {
        public String needSaleSlip;
        public String needVerifySign;
        public String needResultFeatures;
        public String signFormat;
    }

    public static class Response extends GetOrderInfoAction.Response {
        public String payState;
        /**
         * Operator keeps its capital O, so a field-name based parser matches only the key
         * "Operator", not "operator".
         */
        public String Operator;
        public String authNo;
        public String acqNo;
        public String issNo;
        public String saleType;
        public String bankCardId;
        public String processCode;
        public String voucherDate;
        public String voucherTime;
        public String liqDate;
        public String serviceCode;
        public String refersystemid;
        public String respCode;
        public String orderErrInfo;
        public String cardOrgCode;
        public String batchNo;
        public String billsMercName;
        public String txnType;
        public String currencyCode;
        public String cardType;
        public String issBankName;
        public String deviceId;
        public String elcvoucherPictureUrl;
        public String fullPAccount;
        public String merchantName;
        public String refId;
        public String termId;
        public String merchantId;
        public String billsMID;
        public String billsTID;
    }
}
