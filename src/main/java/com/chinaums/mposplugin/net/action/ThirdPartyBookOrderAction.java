/*
 * Builds a pre-order request on OrderRequest, adding message type, order, contact, coupon and
 * operator fields plus the merchant security code, and returns a bare OrderResponse.
 */
package com.chinaums.mposplugin.net.action;

import com.chinaums.mposplugin.SessionStore;
import com.chinaums.mposplugin.net.base.OrderRequest;
import com.chinaums.mposplugin.net.base.OrderResponse;

/**
 * [产线支付网关预下单（刷卡）]
 */

public class ThirdPartyBookOrderAction {

	/**
	 * Extends OrderRequest rather than BaseRequest, so it inherits whatever that class declares.
	 * Every field here defaults to null except msgType and secuityCode.
	 */
	public static class Request extends OrderRequest {
		public String msgType = "61000540";
		public String remark;
		public String instalmentNum;
		public String originOrderId;
		public String email;
		public String phoneNumber;
		public String merOrderId;
		public String operator; // 操作员代码
		public String authNo; // 授权码
		public String couponNo;// 券码
		public String couponType;// 券码类型
		public String extension;// 拓展字段
		public String operatorId;
		public String merOrderDesc;// 商户订单描述
		/**
		 * Copied from the session merchant info at construction; a null merchant info would throw
		 * NullPointerException when the request is created.
		 */
		public String secuityCode = SessionStore.getMerchantInfo().secuityCode;// 安全校验码
        /**
         * hg1 智能投保需要
         */
		public String hg1;
        /**
         * hg2 保单生成号
         */
		public String hg2;
        /**
         * hg3 险种ID号
         */
		public String hg3;

		public String orgCode;
		public String noDetailInfo;
		
		@Override
		public String getFunctionCode() {
			return "81010003";
		}

	}

	public static class Response extends OrderResponse {
	}
}
