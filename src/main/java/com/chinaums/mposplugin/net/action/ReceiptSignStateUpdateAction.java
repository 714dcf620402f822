/*
 * Sends a receipt's signature data and state for an order, with the merchant and terminal ids
 * taken from the session at construction; the response adds nothing to OrderResponse.
 */
package com.chinaums.mposplugin.net.action;

import com.chinaums.mposplugin.SessionStore;
import com.chinaums.mposplugin.model.SignRemarkInfo;
import com.chinaums.mposplugin.net.base.BaseRequest;
import com.chinaums.mposplugin.net.base.OrderResponse;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ReceiptSignStateUpdateAction {

	public static class Request extends BaseRequest {
		public String msgType = "11000541";
        public String billsMID = SessionStore.getMerchantInfo().merchantId;
        public String billsTID = SessionStore.getMerchantInfo().termId;
		public String orderId;
		public String signData; // 签名数据
		public String signState; // 签名状态
		public String phoneNumber; // 客户手机号码
		public String salesSlip;	// 签名小票sign域内容

        /**
         * Gson writes and reads this list under the key salesSlipDetails instead of the field name
         * remarks, so the JSON key stays fixed if the field is renamed.
         */
        @SerializedName(value = "salesSlipDetails")
		public List<SignRemarkInfo> remarks;


		@Override
		public String getFunctionCode() {
			return "81010002";
		}

	}

	public static class Response extends OrderResponse {
	}
}
