/*
 * Balance inquiry under function code 81010001, carrying card, track and PIN fields. mobileId,
 * billsMID and billsTID are filled from SessionStore at construction, and the response reuses
 * PayResponse unchanged.
 */
package com.chinaums.mposplugin.net.action;

import com.chinaums.mposplugin.SessionStore;
import com.chinaums.mposplugin.net.base.BaseRequest;
import com.chinaums.mposplugin.net.base.PayResponse;

public class BalanceInquiryAction {
    public static class BalanceInquiryRequest extends BaseRequest {
        /**
         * Read once in the field initializer; if the session's user info changes afterwards, this
         * request keeps the old mobile number.
         */
        public String mobileId = SessionStore.getUserInfo().mobile;//用户手机号，设备号
        /**
         * Unlike most requests in this document, currencyCode has no default here, so the caller
         * must set it.
         */
        public String currencyCode;//币种
        public String billsMID = SessionStore.getMerchantInfo().merchantId;//商户号 账单参数
        public String billsTID = SessionStore.getMerchantInfo().termId;//收单终端设备号 账单参数

        public String orderId;//商户订单号； 订单参数
        public String saleType;//订单参数

        public String icCardSn;
        public String icCardData;
        public String icCardDataKsn;

        public String authRandomNum;
        public String authData;

        public String msgAuthCode;
        public String trackKsn;
        public String track2DataKsn;
        public String acctAuthCode;
        public String pinKsn;

        public String pAccount;
        public String personIdData;
        public String personIdDataKsn;
        public String expiDate;
        public String cvn2;

        public String userName;
        public String voucherType;
        public String voucherId;
        public String carderMobileId;//收单受理手机号
        public String track2;//卡二磁数据
        public String accountNo;//卡号
        public String track3;//卡三磁数据
        public String boxId;
        public String dealerCode;

        public String msgType = "";
        @Override
        public String getFunctionCode() {
            // Several card transactions in this document share this function code; only msgType
            // and the fields set tell them apart.
            return "81010001";
        }
    }

    public static class BalanceInquiryResponse extends PayResponse {

    }
}
