/*
 * Describes the request and response for completing a pre-authorization. The caller fills the
 * request from an earlier pre-authorization's order and authorization numbers. The request returns
 * its function code from getFunctionCode and supplies a progress message resource through
 * getRequestingMsg. The response extends NormalResponse with the completion result and card
 * transaction fields, and it prints itself by reflection.
 */
package com.chinaums.mposplugin.net.action;

import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.SessionStore;
import com.chinaums.mposplugin.net.base.BaseRequest;
import com.chinaums.mposplugin.net.base.NormalResponse;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

/**
 * 预授权完成
 */

public class PreAuthorizationCompleteAction {

    public static class PreAuthorizationCompleteRequest extends BaseRequest {

        public String originOrderId;

        public String originAuthNo;

        public String orderId;

        public String preAuthFinMerOrderId;

        public String preAuthFinMerOrderDesc;

        public String remark;

        /**
         * This is read from the session's merchant info when the request object is constructed, so
         * SessionStore must already hold merchant info. A later session change does not update an
         * existing request, and a null merchant info would throw NullPointerException here.
         */
        public String secuityCode = SessionStore.getMerchantInfo().secuityCode;

        public String billsMID;

        public String billsTID;

        public String msgType;

        public String operatorID;

        @Override
        public String getFunctionCode() {
            return "81010001";
        }

        @Override
        public int[] getRequestingMsg() {
            // Returns a new one-element array holding a string resource id from R on each call.
            return new int[]{R.string.umsmpospi_mpos_handing};
        }

    }

    /**
     * Matches PreAuthorizationResponse field for field, except that the status is preAuthFinStatus
     * and the printStatus and elcvoucherPictureUrl fields are absent.
     */
    public static class PreAuthorizationCompleteResponse extends NormalResponse {

        public String cutPaymentSn;

        public String merOrderId;

        public String amount;

        public String orderId;

        public String billsMercName;

        public String refId;

        public String preAuthFinStatus;

        public String dealTime;

        public String acceptMID;

        public String platformTransId;

        public String termId;

        public String resultInfo;

        public String orgId;

        public String txnType;

        public String currencyCode;

        public String batchNo;

        public String dealDate;

        public String serviceCode;

        public String issNo;

        public String authNo;

        public String industryInfo;

        public String icCardData;

        public String icCardDataKsn;

        public String acceptMercName;

        public String merchantId;

        public String acceptTID;

        public String operator;

        public String billsMID;

        public String acqNo;

        public String expireDate;

        public String salesSlip;

        public String resultStatus;

        public String liqDate;

        public String billsTID;

        public String issBankName;

        public String fullPAccount;

        public String pAccount;

        public String respCode;

        public String transDate;

        public String transTime;

        public String voucherDate;

        public String voucherNo;

        public String voucherTime;

        @Override
        public String toString() {
            // Reflection covers the inherited NormalResponse fields as well as those declared
            // here.
            return ReflectionToStringBuilder.toString(this);
        }

    }
}
