/*
 * Builds a real-time transfer request and a response that returns the order id and time. At
 * construction the request fills the merchant, terminal and customer ids from SessionStore and the
 * order source from ConfigManager.
 */
package com.chinaums.mposplugin.net.action;

import com.chinaums.mposplugin.ConfigManager;
import com.chinaums.mposplugin.SessionStore;
import com.chinaums.mposplugin.net.base.BaseRequest;
import com.chinaums.mposplugin.net.base.NormalResponse;

/**
 * 实时到账
 */

public class RealTimeTransferAction {

    public static class RealRequest extends BaseRequest {
        public String userName;
        public String transferAccount;
        public String transferAmount;
        public String amount;
        public String msgType = "61000525";
        public String billsMID = SessionStore.getMerchantInfo().merchantId;
        public String billsTID = SessionStore.getMerchantInfo().termId;
        public String customerId = SessionStore.getUserId();
        public String orderSource = ConfigManager.getDeviceType();
        /**
         * The fee defaults to the string "0". transferAmount and amount are separate fields, and
         * neither is derived from the other here.
         */
        public String fee = "0";


        @Override
        public String getFunctionCode() {
            return "81010003";
        }


    }

    public static class RealResponse extends NormalResponse {

        public String orderId;
        public String orderTime;

    }
}
