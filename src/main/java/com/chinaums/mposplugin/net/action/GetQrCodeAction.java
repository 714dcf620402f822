/*
 * QR-code bill request under function code 81010002 and message type 11001673. Only customerId is
 * filled from the session. The Response returns the bill number, date, merchant name and the QR
 * code for collection.
 */
package com.chinaums.mposplugin.net.action;

import com.chinaums.mposplugin.SessionStore;
import com.chinaums.mposplugin.net.base.BaseRequest;
import com.chinaums.mposplugin.net.base.NormalResponse;

public class GetQrCodeAction {
    public static class Request extends BaseRequest {
        public String customerId = SessionStore.getUserId();
        /**
         * Unlike most requests in this document, billsMID and billsTID are not read from
         * SessionStore, so the caller must set them.
         */
        public String billsMID;//商户号
        public String billsTID;
        public String msgType = "11001673";
        public String counterNo;

        public String employee;
        public String memberId;

        public String billDesc;//账单描述
        public String amount;//金额 单位：分
        public String merOrderId;//原商户订单号
        public String remark;
        public String originalAmount;//原金额

        @Override
        public String getFunctionCode() {
            return "81010002";
        }
    }

    public static class Response extends NormalResponse {
        public String billsMercName;
        public String billNo;
        public String currencyCode;
        public String merOrderId;//原商户订单号
        public String billQRCode;//商户收银二维码
        public String billDate;//账单日期
        public String orderId;
    }
}
