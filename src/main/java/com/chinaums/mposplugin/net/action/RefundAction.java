/*
 * Describes a refund request and a response that reuses PayResponse unchanged. The request carries
 * the original order, reference and voucher numbers along with card track, PIN and IC card data
 * fields. Merchant, terminal and customer ids are taken from SessionStore when the request is
 * built. getRequestingMsg supplies the same progress message resource as the pre-authorization
 * completion request.
 */
package com.chinaums.mposplugin.net.action;

import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.SessionStore;
import com.chinaums.mposplugin.net.base.BaseRequest;
import com.chinaums.mposplugin.net.base.PayResponse;

public class RefundAction {

	public static class RefundRequest extends BaseRequest {
		public String billsMID = SessionStore.getMerchantInfo().merchantId;
		public String billsTID = SessionStore.getMerchantInfo().termId;
		public String amount;
		public String currencyCode = "156";
		public String remark;
		public String orderId;
		public String refId;
		public String voucherNo;
		public String pinKsn;
		public String track2;
		public String track2DataKsn;
		public String trackKsn;
		public String authData;
		public String authRandomNum;
		public String secuityCode;
		public String icCardData;
		public String icCardDataKsn;
		public String personIdData;
		public String personIdDataKsn;
		public String merOrderId;
		public String orderSource;
		public String saleType;
		public String userName;
		public String icCardSn;
		public String voucherType;
		public String voucherId;
		public String pAccount;
		public String boxId;
		public String expiDate;
		public String cvn2;
		public String dealerCode;
		public String authNo;
		public String msgAuthCode;
		/**
		 * The message type starts as an empty string rather than a fixed code as in the other
		 * requests, so the caller must assign one where the call needs it.
		 */
		public String msgType = "";
		public String customerId = SessionStore.getUserId();
		public String operator;


		@Override
		public int[] getRequestingMsg() {
			return new int[] {R.string.umsmpospi_mpos_handing};
		}

		@Override
		public String getFunctionCode() {
			return "81010001";
		}

	}

	public static class RefundResponse extends PayResponse {
	}
}
