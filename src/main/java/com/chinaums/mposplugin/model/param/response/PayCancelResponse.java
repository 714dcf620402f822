/*
 * Maps a payment-cancel reply into responseParam. Remarks from the nested
 * QuerySalesSlipDetailResponse are gathered into a local map, and any dealDate and dealTime
 * remarks are also written back into response.dealDate. Reply fields are then copied into
 * responseParam.data through nullToEmpty, using the map only as a fallback for acqNo. The card and
 * phone numbers are masked, the device id is added when a merchant number is present, the voucher
 * address comes from the session trade number, and the pay serial number goes into extra.
 */
package com.chinaums.mposplugin.model.param.response;

import com.chinaums.mposplugin.PluginUtils;
import com.chinaums.mposplugin.ScreenUtil;
import com.chinaums.mposplugin.SessionStore;
import com.chinaums.mposplugin.model.SignRemarkInfo;
import com.chinaums.mposplugin.model.param.IResponse;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.net.base.PayResponse;

import java.util.HashMap;
import java.util.Map;

public class PayCancelResponse implements IResponse<PayResponse> {

    @Override
    public ResponseParam setResponseParam(PayResponse response, ResponseParam responseParam) {
        // A null reply returns the given responseParam unchanged.
        if (response == null) {
            return responseParam;
        }
        // Keyed by remark id; a repeated id keeps the last value.
        Map<String, String> remark = new HashMap<>();
        if (response.QuerySalesSlipDetailResponse != null
                && response.QuerySalesSlipDetailResponse.remarks != null
                && response.QuerySalesSlipDetailResponse.remarks.size() > 0) {

            for (SignRemarkInfo remarkInfo : response.QuerySalesSlipDetailResponse.remarks) {
                // Remark order matters: a dealDate remark replaces response.dealDate, and a
                // dealTime remark appends a space plus its value, so "D1" then "T1" yields "D1
                // T1".
                if ("dealDate".equals(remarkInfo.id)) {
                    response.dealDate = remarkInfo.value;
                }
                if ("dealTime".equals(remarkInfo.id)) {
                    response.dealDate = response.dealDate + " " + remarkInfo.value;
                }
                remark.put(remarkInfo.id, remarkInfo.value);
            }
        }

        String acqNo = response.acqNo;
        // Only acqNo falls back to the remarks here; if no acqNo remark exists, the map gives
        // null.
        if (!PluginUtils.isNotEmptyString(acqNo)) {
            acqNo = remark.get("acqNo");
        }
        responseParam.data.acqNo = PluginUtils.nullToEmpty(acqNo);// 收单行编号

        responseParam.data.billsMID = PluginUtils.nullToEmpty(response.billsMID);// 商户编号
        responseParam.data.billsMercName = PluginUtils.nullToEmpty(response.billsMercName);// 商户名称
        responseParam.data.billsMercBranchName = PluginUtils.nullToEmpty(response.billsMercBranchName);// 分店名称
        responseParam.data.billsTID = PluginUtils.nullToEmpty(response.billsTID);// 终端编号

        // Without a non-empty billsMID, deviceId is left as it was in responseParam.data.
        if (PluginUtils.isNotEmptyString(response.billsMID)) {
            responseParam.data.deviceId = PluginUtils.nullToEmpty(ScreenUtil.getDeviceId());// 设置设备号
        }
        responseParam.data.orderId = PluginUtils.nullToEmpty(response.orderId);// 订单号
        responseParam.data.merOrderId = PluginUtils.nullToEmpty(response.merOrderId);// 商户订单号

        responseParam.data.amount = PluginUtils.nullToEmpty(response.amount);// 交易金额
        responseParam.data.currencyCode = PluginUtils.nullToEmpty(response.currencyCode);// 货币代码
        responseParam.data.operator = PluginUtils.nullToEmpty(response.operator);// 操作员
        responseParam.data.cardType = PluginUtils.nullToEmpty(response.cardType);// 卡类型
        responseParam.data.orgId = PluginUtils.nullToEmpty(response.orgId);// 机构号
        responseParam.data.authNo = PluginUtils.nullToEmpty(response.authNo);//授权码
        responseParam.data.issNo = PluginUtils.nullToEmpty(response.issNo);// 发卡行编号
        responseParam.data.pAccount = PluginUtils.nullToEmpty(PluginUtils.maskCardNumber(response.pAccount));// 卡号

        // Unlike the merchant acquiring handler, cardOrgCode and issBankName are taken only from
        // the reply, never from the remarks.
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
        // Picks up the value merged in by the remark loop, if any.
        responseParam.data.dealDate = PluginUtils.nullToEmpty(response.dealDate);// 交易日期
        responseParam.data.phoneNumber = PluginUtils.nullToEmpty(PluginUtils.isNotEmptyString(response.phoneNumber) ? PluginUtils.maskPhoneNumber(response.phoneNumber) : null);//手机号码
        responseParam.extra.paySerialNum = PluginUtils.nullToEmpty(response.paySerialNum);// 融合支付流水号
        // Concatenated as trade number, refId, "&voucherNo=" plus voucherNo, then
        // "&settlementDate=" plus liqDate; for example, "T", "R1", "V2", "L3" give
        // "TR1&voucherNo=V2&settlementDate=L3".
        responseParam.data.elcvoucherPictureUrl = SessionStore.getTradeNo() + PluginUtils.nullToEmpty(response.refId) + "&voucherNo=" + PluginUtils.nullToEmpty(response.voucherNo) + "&settlementDate=" + PluginUtils.nullToEmpty(response.liqDate);//电子签购单地址
        return responseParam;
    }
}
