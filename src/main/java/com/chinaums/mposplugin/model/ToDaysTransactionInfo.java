package com.chinaums.mposplugin.model;

/**
 * Only orderState marks a cancelled order ("RV"); when unset the order counts as a normal one.
 */
public class ToDaysTransactionInfo {
    public String orderState; //商品交易状态  orderState = RV 表示取消,未设置表示正常交易订单
	public String refId;	//18位交易流水号
	public String orderId;	//系统订单号
	public String authNo;	//授权码
	public String voucherNo;	//凭证号
	public String amount;	//交易金额
	public String bankCardNo;	//银联卡号
	public String merchantName;	//商户名称
	public String orderTime;	//交易时间
	public String txnType;	//交易类型:消费 退货
	public String billNo;	//帐单号
	public String operType;
	public String billsMID;
	public String billsTID;
	public String comments;
	public String employee;
	public String payTime;
	public String merOrderId;
	public String payState;
	public String paySerialNum;
}
