/*
 * Cancellation request under function code 81010001 and message type 51000541, with currency "156"
 * and orderSource taken from the device type. Unlike AcquireCancelAction, it fills no merchant,
 * terminal or customer ids from SessionStore.
 */
package com.chinaums.mposplugin.net.action;

import com.chinaums.mposplugin.ConfigManager;
import com.chinaums.mposplugin.net.base.BaseRequest;
import com.chinaums.mposplugin.net.base.PayResponse;

//条码支付撤销
public class MobilePayCancelAction {

    public static class Request extends BaseRequest {
        public String currencyCode = "156";
        public String amount;
        public String orderId;

        public String icCardData;
        public String icCardSn;
        public String icCardDataKsn;

        public String boxId;
        public String dealerCode;

        public String refId;//原系统参考号
        public String authNo;
        public String authRandomNum;
        public String authData;
        public String userName;
        public String saleType;

        public String track2DataKsn;
        public String track2;//刷卡
        public String trackKsn;
        public String pinKsn;
        public String pAccount;

        public String personIdData;
        public String personIdDataKsn;
        public String expiDate;
        public String cvn2;
        public String msgAuthCode;

        public String voucherType;
        public String voucherNo;
        public String voucherId;

        /**
         * Read from ConfigManager when the Request is built, so each instance reports the device
         * type current at that moment.
         */
        public String orderSource = ConfigManager.getDeviceType();
        public String msgType = "51000541";
        @Override
        public String getFunctionCode() {
            return "81010001";
        }
    }

    public static class Response extends PayResponse {

    }
}
