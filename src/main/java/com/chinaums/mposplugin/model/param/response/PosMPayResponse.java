/*
 * Copies a POS payment reply field by field into responseParam.data, passing each value through
 * nullToEmpty and masking the card and phone numbers first. There is no remark lookup: every value
 * comes straight from the PayResponse. It also records the device id when a merchant number is
 * present, the total amount alongside the paid amount, the voucher address built from the session
 * trade number, and the pay serial number in responseParam.extra.
 */
package com.chinaums.mposplugin.model.param.response;

import com.chinaums.mposplugin.PluginUtils;
import com.chinaums.mposplugin.ScreenUtil;
import com.chinaums.mposplugin.SessionStore;
import com.chinaums.mposplugin.model.param.IResponse;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.net.base.PayResponse;

public class PosMPayResponse implements IResponse<PayResponse> {

    @Override
    public ResponseParam setResponseParam(PayResponse response, ResponseParam responseParam) {
        // A null reply writes nothing and returns responseParam as given.
        if (response == null) {
            return responseParam;
        }

        responseParam.data.billsMID = PluginUtils.nullToEmpty(response.billsMID);// 商户编号
        responseParam.data.billsMercName = PluginUtils.nullToEmpty(response.billsMercName);// 商户名称
        responseParam.data.billsMercBranchName = PluginUtils.nullToEmpty(response.billsMercBranchName);// 分店名称
        responseParam.data.billsTID = PluginUtils.nullToEmpty(response.billsTID);// 终端编号

        // deviceId comes from ScreenUtil rather than the reply and is set only for a non-empty
        // billsMID; otherwise the earlier value stays.
        if (PluginUtils.isNotEmptyString(response.billsMID)) {
            responseParam.data.deviceId = PluginUtils.nullToEmpty(ScreenUtil.getDeviceId());// 设置设备号
        }
        responseParam.data.orderId = PluginUtils.nullToEmpty(response.orderId);// 订单号
        responseParam.data.merOrderId = PluginUtils.nullToEmpty(response.merOrderId);// 商户订单号

        responseParam.data.amount = PluginUtils.nullToEmpty(response.amount);// 交易金额
        // totalMoney is copied as the total amount, but no discount is derived from it here.
        responseParam.data.totalAmount = PluginUtils.nullToEmpty(response.totalMoney);// 总金额
        responseParam.data.currencyCode = PluginUtils.nullToEmpty(response.currencyCode);// 货币代码
        responseParam.data.operator = PluginUtils.nullToEmpty(response.operator);// 操作员
        responseParam.data.cardType = PluginUtils.nullToEmpty(response.cardType);// 卡类型
        responseParam.data.orgId = PluginUtils.nullToEmpty(response.orgId);// 机构号
        responseParam.data.authNo = PluginUtils.nullToEmpty(response.authNo);//授权码
        responseParam.data.acqNo = PluginUtils.nullToEmpty(response.acqNo);// 收单行编号
        responseParam.data.issNo = PluginUtils.nullToEmpty(response.issNo);// 发卡行编号
        // Masking happens before nullToEmpty, so the stored card number is the masked form.
        responseParam.data.pAccount = PluginUtils.nullToEmpty(PluginUtils.maskCardNumber(response.pAccount));// 卡号

        responseParam.data.cardOrgCode = PluginUtils.nullToEmpty(response.cardOrgCode);// 卡组织代码
        responseParam.data.issBankName = PluginUtils.nullToEmpty(response.issBankName);// 发卡行

        responseParam.data.processCode = PluginUtils.nullToEmpty(response.processCode);// 处理码
        responseParam.data.voucherNo = PluginUtils.nullToEmpty(response.voucherNo);// 凭证号
        responseParam.data.voucherDate = PluginUtils.nullToEmpty(response.voucherDate);// 凭证日期
        responseParam.data.voucherTime = PluginUtils.nullToEmpty(response.voucherTime);// 凭证时间
        responseParam.data.liqDate = PluginUtils.nullToEmpty(response.liqDate);// 清算日期
        responseParam.data.serviceCode = PluginUtils.nullToEmpty(response.serviceCode);// 服务码
        responseParam.data.refId = PluginUtils.nullToEmpty(response.refId);// 参考号
        responseParam.data.merchantId = PluginUtils.nullToEmpty(response.merchantId);// 商户号
        responseParam.data.termId = PluginUtils.nullToEmpty(response.termId);// 终端号
        responseParam.data.batchNo = PluginUtils.nullToEmpty(response.batchNo);// 批次号
        responseParam.data.dealDate = PluginUtils.nullToEmpty(response.dealDate);// 交易日期
        // maskPhoneNumber is called only for a non-empty number; an empty one becomes null before
        // nullToEmpty.
        responseParam.data.phoneNumber = PluginUtils.nullToEmpty(PluginUtils.isNotEmptyString(response.phoneNumber) ? PluginUtils.maskPhoneNumber(response.phoneNumber) : null);//手机号码
        // For example, trade number "T", refId "R1", voucherNo "V2" and liqDate "L3" give
        // "TR1&voucherNo=V2&settlementDate=L3"; only the three reply parts go through nullToEmpty.
        responseParam.data.elcvoucherPictureUrl = SessionStore.getTradeNo() + PluginUtils.nullToEmpty(response.refId) + "&voucherNo=" + PluginUtils.nullToEmpty(response.voucherNo) + "&settlementDate=" + PluginUtils.nullToEmpty(response.liqDate);//电子签购单地址

        // Stored in extra, so responseParam.extra must be non-null as well as data.
        responseParam.extra.paySerialNum = PluginUtils.nullToEmpty(response.paySerialNum);//融合支付流水号
        return responseParam;
    }
}
