/*
 * Defines a QR code bill status query and a table of payment-type labels. The request implements
 * NeedLocation as well as extending BaseRequest. At construction it takes the customer id from
 * SessionStore, and it expects the bill number, date and bill ids from the caller. The response
 * extends NormalResponse with bill and transaction status, amounts and voucher data, all as
 * strings.
 */
package com.chinaums.mposplugin.net.action;

import com.chinaums.mposplugin.SessionStore;
import com.chinaums.mposplugin.net.base.BaseRequest;
import com.chinaums.mposplugin.net.base.NeedLocation;
import com.chinaums.mposplugin.net.base.NormalResponse;

/**
 * [查询二维码状态]
 */

public class QueryQrCodeStatusAction {

    /**
     * String constants for payment type names; they must be compared exactly, including the space
     * and dot in the two Alipay values.
     */
    public static class PayType {
        public static final String COMM = "COMM";
        public static final String UNION_PAY = "UnionPay";
        public static final String DCEP = "DCEP";
        public static final String ACP = "ACP";
        public static final String JD = "JD";
        public static final String ALIPAY_1 = "Alipay 1.0";
        public static final String ALIPAY_2 = "Alipay 2.0";
        public static final String WX_PAY = "WXPay";
        public static final String QMF = "QMF";
        public static final String QMF_WEB_PAY = "QmfWebPay";
        public static final String BAI_DU = "BaiDu";
        public static final String SF = "SF";
        public static final String BEST_PAY = "BestPay";
        public static final String YQB = "YQB";
    }

    /**
     * Unlike most requests in this package, billsMID and billsTID get no session defaults here and
     * must be set by the caller.
     */
    public static class Request extends BaseRequest implements NeedLocation {

        public String customerId = SessionStore.getUserId();

        public String billNo;

        public String billDate;

        public String billsMID;

        public String billsTID;

        /**
         * remark 是拓展字段
         */
        public String remark;

        /**
         * employee 是扩展字段
         */
        public long employee;

        public String msgType = "11002673";

        @Override
        public String getFunctionCode() {
            return "81010002";
        }

    }

    public static class Response extends NormalResponse {

        public String merchantId;

        public String authNo;

        public String refId;

        public String batchNo;

        public String payDetails;

        public String targetSys;

        public String pAccount;

        public String totalAmount;

        public String termId;

        public String liqDate;

        public String billsMercName;

        /**
         * transactionStatus and billStatus arrive as raw strings; this class does not map them to
         * states.
         */
        public String transactionStatus;

        /**
         * 订单支付时间
         */
        public String payTime;

        public String billStatus;

        public String voucherNo;

        public String voucherTime;

        public String voucherDate;

        public String transactionCode;

        public String merchantOrderId;

        public String userId;

        public String billsMID;

        public String billsTID;

    }
}
