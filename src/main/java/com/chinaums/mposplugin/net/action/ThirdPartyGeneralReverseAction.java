/*
 * Builds a general reversal request for an order and returns a ReverseResponse. The session
 * merchant, terminal and customer ids and the device order source are fixed at construction, so
 * the caller supplies only orderId.
 */
package com.chinaums.mposplugin.net.action;

import com.chinaums.mposplugin.ConfigManager;
import com.chinaums.mposplugin.SessionStore;
import com.chinaums.mposplugin.net.base.BaseRequest;
import com.chinaums.mposplugin.net.base.ReverseResponse;

/**
 * [产线支付网关通用冲正]
 */

public class ThirdPartyGeneralReverseAction {

	public static class Request extends BaseRequest {

		public String msgType = "41000540";
		public String orderId;
		public String billsMID = SessionStore.getMerchantInfo().merchantId;
		public String billsTID = SessionStore.getMerchantInfo().termId;
		public String saleType = "0";
		public String customerId = SessionStore.getUserId();
		public String orderSource = ConfigManager.getDeviceType();
		/**
		 * reverseType defaults to "pay" and saleType to "0".
		 */
		public String reverseType = "pay";

		@Override
		public String getFunctionCode() {
			return "81010005";
		}

	}

	public static class Response extends ReverseResponse {
	}
}
