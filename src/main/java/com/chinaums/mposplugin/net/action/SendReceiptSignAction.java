/*
 * Sends a signed receipt for an order, with phone or email targets, the sales slip and its detail
 * list. Merchant, terminal and customer ids come from SessionStore at construction, and the
 * response is a bare OrderResponse.
 */
package com.chinaums.mposplugin.net.action;

import com.chinaums.mposplugin.SessionStore;
import com.chinaums.mposplugin.model.SignRemarkInfo;
import com.chinaums.mposplugin.net.base.BaseRequest;
import com.chinaums.mposplugin.net.base.OrderResponse;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SendReceiptSignAction {

	public static class Request extends BaseRequest {
		public String msgType = "41000505";
		public String billsMID = SessionStore.getMerchantInfo().merchantId;
        public String billsTID = SessionStore.getMerchantInfo().termId;
		public String orderId;
		public String phoneNumber;
		public String email;
		public String signData;
		/**
		 * repeat, notUpdateSignState and needSendSms are string flags that default to "1", "0" and
		 * "0"; callers change them by assignment before sending.
		 */
		public String repeat = "1";
		public String notUpdateSignState = "0";
		// 签名小票
		public String salesSlip;
		public String customerId = SessionStore.getUserId();
		public String needSendSms = "0";
		// 签名和随机数拼接的MD5值
		public String signAndRandomNumMD5Data;

        /**
         * Gson serializes this list as salesSlipDetails, the same key ReceiptSignStateUpdateAction
         * uses for its list.
         */
        @SerializedName(value = "salesSlipDetails")
		public List<SignRemarkInfo> remarks; // 签名小票明细
		
		
		@Override
		public String getFunctionCode() {
			return "81010005";
		}

	}

	public static class Response extends OrderResponse {
	}
}
