package com.chinaums.mposplugin.model;

/**
 * Plain holder; amount and time fields are strings as received, and nothing here parses them.
 */
public class TradeInfo {
	public String orderId; // 交易订单号
	public String orderState; // 交易状态
	public String orderTime; // 订单时间
	public String amount; // 交易金额
	public String operType; // 交易类型
	public String mobileNo; // 交易手机号
	public String billNo; // 交易帐单号
	public String payTime; // 操作时间
	public String productName; // 产品名
	public String payType; // 支付工具
	public String bankCardNo; // 绑定的卡号
}
