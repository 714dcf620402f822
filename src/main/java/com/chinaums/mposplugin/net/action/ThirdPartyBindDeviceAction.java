/*
 * Binds a device to the session's merchant and terminal by sending a random number, an auth number
 * and a device id. The response returns a list of CardPublicKeyDetail entries and a memo.
 */
package com.chinaums.mposplugin.net.action;

import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.ConfigManager;
import com.chinaums.mposplugin.SessionStore;
import com.chinaums.mposplugin.model.CardPublicKeyDetail;
import com.chinaums.mposplugin.net.base.BaseRequest;
import com.chinaums.mposplugin.net.base.NormalResponse;

import java.util.List;

public class ThirdPartyBindDeviceAction {

	public static class Request extends BaseRequest {
		public String randNum;
		public String authNum;
		public String billsMID = SessionStore.getMerchantInfo().merchantId;
		public String billsTID = SessionStore.getMerchantInfo().termId;
		public String customerId = SessionStore.getUserId();
		public String deviceId;
		public String msgType = "71000536";
		public String orderSource = ConfigManager.getDeviceType();
		/**
		 * The relation type is fixed to "TERM", and the order source above is read from
		 * ConfigManager at construction.
		 */
		public String bindRelationType = "TERM";

		@Override
		public String getFunctionCode() {
			return "81010004";
		}

		@Override
		public int[] getRequestingMsg() {
			// Supplies a different progress message resource from the one the refund and
			// completion requests use.
			return new int[] {R.string.umsmpospi_pos_activing};
		}

	}

	public static class Response extends NormalResponse {
		public List<CardPublicKeyDetail> keyList;
		public String memo;
	}
}
