/*
 * Requests merchant details for the session's merchant and terminal ids. The request needs no
 * caller input, and the response returns the address, names in two languages, phone and email as
 * strings.
 */
package com.chinaums.mposplugin.net.action;

import com.chinaums.mposplugin.SessionStore;
import com.chinaums.mposplugin.net.base.BaseRequest;
import com.chinaums.mposplugin.net.base.NormalResponse;

public class ThirdPartyGetMerchantInfoAction {

	public static class Request extends BaseRequest {
		public String billsMID = SessionStore.getMerchantInfo().merchantId;
		public String billsTID = SessionStore.getMerchantInfo().termId;
		public String msgType = "11000542";
		
		@Override
		public String getFunctionCode() {
			return "81010004";
		}

	}

	public static class Response extends NormalResponse {
		public String address;
		public String mercNameCn;
		public String mercNameEn;
		public String memo;
		public String telphone;
		public String email;
	}
}
