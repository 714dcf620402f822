/*
 * Builds the request that uploads an order's sign-slip items, taking the merchant, terminal and
 * user ids from SessionStore.
 */
package com.chinaums.mposplugin.net.action;

import com.chinaums.mposplugin.SessionStore;
import com.chinaums.mposplugin.model.SignRemarkInfo;
import com.chinaums.mposplugin.net.base.BaseRequest;
import com.chinaums.mposplugin.net.base.NormalResponse;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 上送IC卡交易的签购单明细
 */
public class UploadICRemarksAction {

    public static class Request extends BaseRequest {
        public String msgType = "49904332";
        /**
         * These three values are read from SessionStore when the Request is constructed, so it
         * must be created after merchant info is stored. A null merchant info would throw
         * NullPointerException here.
         */
        public String billsMID = SessionStore.getMerchantInfo().merchantId;
        public String billsTID = SessionStore.getMerchantInfo().termId;
        public String customerId = SessionStore.getUserId();
        public String orderId;
        /**
         * Gson writes this list under the key salesSlipDetails instead of remarks.
         */
        @SerializedName(value = "salesSlipDetails")
        public List<SignRemarkInfo> remarks;

        @Override
        public String getFunctionCode() {
            return "81010005";
        }
    }

    public static class Response extends NormalResponse {
    }
}
