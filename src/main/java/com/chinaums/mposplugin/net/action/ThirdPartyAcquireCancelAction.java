/*
 * Builds a cancel request for a card payment and returns a plain PayResponse. The request has the
 * card, track, PIN and order fields of RefundRequest plus a fixed message type. Merchant, terminal
 * and customer ids are read from SessionStore when the request is constructed.
 */
package com.chinaums.mposplugin.net.action;

import com.chinaums.mposplugin.SessionStore;
import com.chinaums.mposplugin.net.base.BaseRequest;
import com.chinaums.mposplugin.net.base.PayResponse;

/**
 * [产线支付网关冲正]
 */

public class ThirdPartyAcquireCancelAction {

	/**
	 * Unlike RefundRequest, it has no secuityCode field and no getRequestingMsg override, so any
	 * progress message comes from BaseRequest.
	 */
	public static class Request extends BaseRequest {
		public String billsMID = SessionStore.getMerchantInfo().merchantId;
		public String billsTID = SessionStore.getMerchantInfo().termId;
		public String amount; // 交易金额
		/**
		 * The currency code defaults to "156". Apart from this field, msgType and the session ids,
		 * every field is left null for the caller to fill.
		 */
		public String currencyCode = "156"; // 货币代码
		public String remark; // 备注
		public String msgType = "51000540";
		public String refId; // 参考号
		public String track2; // 二磁道数据
		public String track2DataKsn; // 2磁道加密ksn
		public String trackKsn;
		public String saleType;
		public String userName;
		public String icCardSn;
		public String voucherType;
		public String voucherId;
		public String pAccount;// 卡号
		public String authData; // 凭证
		public String authRandomNum; // 随机数
		public String boxId; // boxid
		public String expiDate; // 过期时间
		public String cvn2; // cvn2
		public String dealerCode;
		public String icCardData; // icCardData
		public String icCardDataKsn; // icCardDataKsn
		public String merOrderId; // 商户订单号
		public String pinKsn;
		public String orderId; // 订单号
		public String orderSource;
		public String msgAuthCode;
		public String personIdData;
		public String personIdDataKsn;
		public String voucherNo; // 流水号
		public String authNo; // 授权码
		public String operator;
		public String customerId = SessionStore.getUserId();

		@Override
		public String getFunctionCode() {
			return "81010001";
		}

	}

	public static class Response extends PayResponse {
	}
}
