/*
 * Copies a scanned-code payment reply into the caller's ResponseParam. Each listed PayResponse
 * string goes through PluginUtils.nullToEmpty into the matching field of responseParam.data, and
 * the same responseParam object is returned.
 */
package com.chinaums.mposplugin.model.param.response;

import com.chinaums.mposplugin.PluginUtils;
import com.chinaums.mposplugin.model.param.IResponse;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.net.base.PayResponse;

public class CScanBPayResponse implements IResponse<PayResponse> {

    @Override
    public ResponseParam setResponseParam(PayResponse response, ResponseParam responseParam) {
        // With no reply, nothing is written and the caller gets back the object it passed in, with
        // whatever data it already held; responseParam is not dereferenced on this path.
        if (response == null) {
            return responseParam;
        }

        // From here on, responseParam and its data object must be non-null, or the first
        // assignment throws a NullPointerException.
        responseParam.data.orderId = PluginUtils.nullToEmpty(response.orderId);// 消费单号
        responseParam.data.currencyCode = PluginUtils.nullToEmpty(response.currencyCode);// 币种
        responseParam.data.authNo = PluginUtils.nullToEmpty(response.authNo);// 授权号
        responseParam.data.batchNo = PluginUtils.nullToEmpty(response.batchNo);// 批次号
        responseParam.data.billsMercName = PluginUtils.nullToEmpty(response.billsMercName);// 商户名称
        responseParam.data.billsMID = PluginUtils.nullToEmpty(response.billsMID);// 商户号
        responseParam.data.billsTID = PluginUtils.nullToEmpty(response.billsTID);// 终端号
        responseParam.data.liqDate = PluginUtils.nullToEmpty(response.liqDate);// 清算日期
        responseParam.data.pAccount = PluginUtils.nullToEmpty(response.pAccount);// 卡号
        responseParam.data.refId = PluginUtils.nullToEmpty(response.refId);// 交易参考号
        responseParam.data.termId = PluginUtils.nullToEmpty(response.termId);// 终端号
        responseParam.data.voucherDate = PluginUtils.nullToEmpty(response.voucherDate);// 凭证日期
        responseParam.data.voucherNo = PluginUtils.nullToEmpty(response.voucherNo);// 支付凭证号
        responseParam.data.voucherTime = PluginUtils.nullToEmpty(response.voucherTime);// 凭证时间
        responseParam.data.amount = PluginUtils.nullToEmpty(response.amount);// 支付金额
        responseParam.data.dealDate = PluginUtils.nullToEmpty(response.dealDate);// 交易日期
        responseParam.data.merchantId = PluginUtils.nullToEmpty(response.merchantId);//商户id
        responseParam.data.transactionCode = PluginUtils.nullToEmpty(response.transactionCode);//交易类型
        responseParam.data.targetSys = PluginUtils.nullToEmpty(response.targetSys);//目标系统
        responseParam.data.merOrderId = PluginUtils.nullToEmpty(response.merOrderId);//商户订单号
        // Whenever a reply is present, the voucher picture address is set to an empty literal
        // here; the other handlers in this package instead build it from the session trade number.
        responseParam.data.elcvoucherPictureUrl = "";//电子签购单地址
        return responseParam;
    }

}
