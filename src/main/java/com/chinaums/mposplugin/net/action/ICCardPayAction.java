/*
 * IC card payment request under function code 81010001, with saleType "10", currency "156" and a
 * fixed secControlInfo. mobileId and customerId come from SessionStore, while billsMID, billsTID
 * and msgType have no defaults and must be set by the caller.
 */
package com.chinaums.mposplugin.net.action;

import com.chinaums.mposplugin.SessionStore;
import com.chinaums.mposplugin.net.base.BaseRequest;
import com.chinaums.mposplugin.net.base.PayResponse;

public class ICCardPayAction {
    public static class Request extends BaseRequest {
        public String processCardCode;
        public String icCardSn;
        public String icCardData;
        public String mobileId = SessionStore.getUserInfo().mobile;
        public String secControlInfo = "1600000000000000";
        public String currencyCode = "156";
        public String boxId;
        public String authRandomNum;
        public String authData;
        public String personIdDataKsn;
        public String track2DataKsn;
        public String trackKsn;
        public String billsMID;
        public String billsTID;
        /**
         * Left null here, unlike most requests in this document, so the caller picks the message
         * type before sending.
         */
        public String msgType;

        public String orderId;
        public String dealerCode;
        public String pinKsn;
        public String saleType = "10";
        public String customerId = SessionStore.getUserId();

        @Override
        public String getFunctionCode() {
            return "81010001";
        }
    }

    public static class Response extends PayResponse {

    }
}
