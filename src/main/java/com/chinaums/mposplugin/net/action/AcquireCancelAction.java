/*
 * Request/response pair for a cancellation call. The Request is a BaseRequest carrying card,
 * track, PIN and voucher fields, with merchant, terminal and customer ids copied from
 * SessionStore. It names function code 81010001 and message type 21000525. The Response adds
 * nothing to PayResponse.
 */
package com.chinaums.mposplugin.net.action;

import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.SessionStore;
import com.chinaums.mposplugin.net.base.BaseRequest;
import com.chinaums.mposplugin.net.base.PayResponse;

public class AcquireCancelAction {

    public static class Request extends BaseRequest {
        /**
         * billsMID, billsTID and customerId are read from SessionStore when the Request is
         * constructed, so a Request built before the session changes keeps the old values; build a
         * fresh one for each transaction.
         */
        public String billsMID = SessionStore.getMerchantInfo().merchantId;

        public String billsTID = SessionStore.getMerchantInfo().termId;//收单终端设备号
        public String merOrderId;
        public String orderId;
        public String amount;
        /**
         * Fixed to "156" for every instance; a caller cancelling in another currency must
         * overwrite it.
         */
        public String currencyCode = "156";
        public String msgType = "21000525";
        public String customerId = SessionStore.getUserId();
        public String icCardData;
        public String icCardSn;
        public String icCardDataKsn;
        public String boxId;
        public String dealerCode;
        public String orderSource;
        public String refId;
        public String operator;
        public String remark;
        public String authNo;
        public String authRandomNum;
        public String authData;
        public String cancelCode;
        public String userName;
        public String saleType;
        public String secuityCode;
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
        public String needSaleSlip;
        public String signFormat;
        public String needResultFeatures;
        public String orgCode;
        public String needVerifySign;


        @Override
        public String getFunctionCode() {
            return "81010001";
        }

        /**
         * This and PreAuthCancelAction are the request classes in this document that override
         * getRequestingMsg; the array holds Android string resource ids, not text.
         */
        @Override
        public int[] getRequestingMsg() {
            return new int[]{R.string.umsmpospi_mpos_handing};
        }
    }

    /**
     * Empty subclass: every result field comes from PayResponse, and the class gives this call its
     * own response type.
     */
    public static class Response extends PayResponse {

    }
}
