/*
 * Defines the request and response for a pre-authorization call, each as a static nested class.
 * The request holds the amount, merchant order fields and bill ids as strings, and it names its
 * call by overriding getFunctionCode from BaseRequest. The response extends NormalResponse with
 * the fields that come back for the transaction and prints all of them by reflection.
 */
package com.chinaums.mposplugin.net.action;

import com.chinaums.mposplugin.net.base.BaseRequest;
import com.chinaums.mposplugin.net.base.NormalResponse;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

/**
 * 预授权
 */

public class PreAuthorizationAction {

    /**
     * No field has a default here, so the caller must set every value, including billsMID and
     * billsTID, before sending. Any field left unset stays null.
     */
    public static class PreAuthorizationRequest extends BaseRequest {

        public String preAuthAmount;

        public String preAuthMerOrderId;

        public String preAuthMerOrderDesc;

        public String memo;

        public String payType;

        public String consumerPhone;

        public String billsMID;

        public String billsTID;

        public String salesSlipType;

        public String operatorID;

        @Override
        public String getFunctionCode() {
            // The order, real-time transfer and book-order requests in this package return the
            // same function code string.
            return "81010003";
        }

    }

    public static class PreAuthorizationResponse extends NormalResponse {

        public String cutPaymentSn;

        public String merOrderId;

        public String amount;

        public String orderId;

        public String billsMercName;

        public String refId;

        public String preAuthStatus;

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

        public String printStatus;

        public String elcvoucherPictureUrl;

        @Override
        public String toString() {
            // ReflectionToStringBuilder walks every field, including those inherited from
            // NormalResponse, so a field added later appears without editing this method.
            return ReflectionToStringBuilder.toString(this);
        }

    }
}
