/*
 * Reversal request under function code 81010005, message type 41000500 and reverseType "pay".
 * Merchant, terminal and customer ids come from SessionStore and orderSource from the device type,
 * all at construction, so a caller normally sets only orderId.
 */
package com.chinaums.mposplugin.net.action;

import com.chinaums.mposplugin.ConfigManager;
import com.chinaums.mposplugin.SessionStore;
import com.chinaums.mposplugin.net.base.BaseRequest;
import com.chinaums.mposplugin.net.base.ReverseResponse;

public class GeneralReverseAction {
    public static class Request extends BaseRequest {
        public String orderId;
        public String billsMID = SessionStore.getMerchantInfo().merchantId;//收单系统商户号
        public String billsTID = SessionStore.getMerchantInfo().termId;//收单终端设备号
        public String saleType = "0";
        public String orderSource = ConfigManager.getDeviceType();
        public String customerId = SessionStore.getUserId();
        public String reverseType = "pay";
        public String msgType = "41000500";

        @Override
        public String getFunctionCode() {
            return "81010005";
        }
    }

    public static class Response extends ReverseResponse {

    }
}
