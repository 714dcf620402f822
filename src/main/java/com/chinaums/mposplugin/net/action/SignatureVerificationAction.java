/*
 * Sends a signature value, model and sign for verification along with the session's merchant and
 * terminal ids, and reads back a message and a sign.
 */
package com.chinaums.mposplugin.net.action;

import com.chinaums.mposplugin.SessionStore;
import com.chinaums.mposplugin.net.base.BaseRequest;
import com.chinaums.mposplugin.net.base.NormalResponse;

public class SignatureVerificationAction {

	public static class Request extends BaseRequest {
		public String msgType = "11000552";
		public String signValue;
		public String signModel;
		public String sign;
		public String billsMID = SessionStore.getMerchantInfo().merchantId;
		public String billsTID = SessionStore.getMerchantInfo().termId;
		
		@Override
		public String getFunctionCode() {
			return "81010004";
		}

	}

	public static class Response extends NormalResponse {
		public String respMsg;
		/**
		 * Initialized to an empty string, so it is not null unless something assigns null.
		 */
		public String sign = "";
	}
}
