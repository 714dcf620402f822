/*
 * Turns a merchant acquiring reply into responseParam, filling gaps from slip remarks. It first
 * folds the id/value remarks of the nested QuerySalesSlipDetailResponse into a local map,
 * rewriting response.dealDate along the way. It then copies reply fields into responseParam.data
 * through nullToEmpty, falling back to the map for acqNo, cardOrgCode and issBankName when the
 * reply value is empty. It also derives a discount, adds the device id when a merchant number is
 * present, builds the voucher address from the session trade number, and puts the pay serial
 * number into extra.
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

public class MerchantAuqireResponse implements IResponse<PayResponse> {

    @Override
    public ResponseParam setResponseParam(PayResponse response, ResponseParam responseParam) {
        // A null reply returns responseParam as passed, with no field written.
        if (response == null) {
            return responseParam;
        }

        // Maps remark id to value; a later entry with the same id replaces an earlier one. The map
        // stays empty when there is no slip detail or no remarks.
        Map<String, String> remark = new HashMap<>();
        if (response.QuerySalesSlipDetailResponse != null
                && response.QuerySalesSlipDetailResponse.remarks != null
                && response.QuerySalesSlipDetailResponse.remarks.size() > 0) {

            for (SignRemarkInfo remarkInfo : response.QuerySalesSlipDetailResponse.remarks) {
                // This mutates the caller's PayResponse. A dealDate remark replaces dealDate, and
                // a dealTime remark appends a space and its value to whatever dealDate holds at
                // that moment, so "D1" then "T1" gives "D1 T1". The result depends on remark
                // order.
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
        // When the reply's acqNo is not a non-empty string per PluginUtils, the remark value is
        // used instead; remark.get gives null if there is no acqNo remark.
        if (!PluginUtils.isNotEmptyString(acqNo)) {
            acqNo = remark.get("acqNo");
        }
        responseParam.data.acqNo = PluginUtils.nullToEmpty(acqNo);// 收单行编号

        responseParam.data.billsMID = PluginUtils.nullToEmpty(response.billsMID);// 商户编号
        responseParam.data.billsMercName = PluginUtils.nullToEmpty(response.billsMercName);// 商户名称
        responseParam.data.billsMercBranchName = PluginUtils.nullToEmpty(response.billsMercBranchName);// 分店名称
        responseParam.data.billsTID = PluginUtils.nullToEmpty(response.billsTID);// 终端编号

        // deviceId is written only when billsMID is non-empty; otherwise the field keeps whatever
        // value responseParam.data already had.
        if (PluginUtils.isNotEmptyString(response.billsMID)) {
            responseParam.data.deviceId = PluginUtils.nullToEmpty(ScreenUtil.getDeviceId());// 设置设备号
        }
        responseParam.data.orderId = PluginUtils.nullToEmpty(response.orderId);// 订单号
        responseParam.data.merOrderId = PluginUtils.nullToEmpty(response.merOrderId);// 商户订单号

        responseParam.data.amount = PluginUtils.nullToEmpty(response.amount);// 交易金额
        responseParam.data.totalAmount = PluginUtils.nullToEmpty(response.totalMoney);// 总金额
        // Discount is total minus paid amount, e.g. totalMoney "1000" and amount "800" give "200".
        // Both must be integer strings: an empty, non-numeric or out-of-int-range value leaves the
        // discount empty.
        try {
            int amount = Integer.parseInt(PluginUtils.nullToEmpty(response.totalMoney)) - Integer.parseInt(PluginUtils.nullToEmpty(response.amount));
            responseParam.data.discount = String.valueOf(amount);
        } catch (NumberFormatException e) {
            responseParam.data.discount = "";
        }

        responseParam.data.currencyCode = PluginUtils.nullToEmpty(response.currencyCode);// 货币代码
        responseParam.data.operator = PluginUtils.nullToEmpty(response.operator);// 操作员
        responseParam.data.cardType = PluginUtils.nullToEmpty(response.cardType);// 卡类型
        responseParam.data.orgId = PluginUtils.nullToEmpty(response.orgId);// 机构号
        responseParam.data.authNo = PluginUtils.nullToEmpty(response.authNo);//授权码
        responseParam.data.issNo = PluginUtils.nullToEmpty(response.issNo);// 发卡行编号
        // The card number is masked first, and the masked result is then passed through
        // nullToEmpty.
        responseParam.data.pAccount = PluginUtils.nullToEmpty(PluginUtils.maskCardNumber(response.pAccount));// 卡号

        // cardOrgCode and issBankName use the same fallback to the remark map as acqNo.
        String cardOrgCode = response.cardOrgCode;
        if (!PluginUtils.isNotEmptyString(cardOrgCode)) {
            cardOrgCode = remark.get("cardOrgCode");
        }
        responseParam.data.cardOrgCode = PluginUtils.nullToEmpty(cardOrgCode);// 卡组织代码

        String issBankName = response.issBankName;
        if (!PluginUtils.isNotEmptyString(issBankName)) {
            issBankName = remark.get("issBankName");
        }
        responseParam.data.issBankName = PluginUtils.nullToEmpty(issBankName);// 发卡行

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
        // Reads response.dealDate after the remark loop, so it carries any date and time merged
        // from the remarks.
        responseParam.data.dealDate = PluginUtils.nullToEmpty(response.dealDate);// 交易日期
        responseParam.data.expireDate = PluginUtils.nullToEmpty(response.expireDate);// 卡片有效期
        // Masking runs only on a non-empty phone number; otherwise null is handed to nullToEmpty.
        responseParam.data.phoneNumber = PluginUtils.nullToEmpty(PluginUtils.isNotEmptyString(response.phoneNumber) ? PluginUtils.maskPhoneNumber(response.phoneNumber) : null);//手机号码
        responseParam.data.elcvoucherPictureUrl = SessionStore.getTradeNo() + PluginUtils.nullToEmpty(response.refId) + "&voucherNo=" + PluginUtils.nullToEmpty(response.voucherNo) + "&settlementDate=" + PluginUtils.nullToEmpty(response.liqDate);//电子签购单地址

        // The pay serial number goes into responseParam.extra, not data, so extra must also be
        // non-null.
        responseParam.extra.paySerialNum = PluginUtils.nullToEmpty(response.paySerialNum);//融合支付流水号

        return responseParam;
    }
}
