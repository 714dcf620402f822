/*
 * Fills responseParam.data from a pre-authorisation cancel reply. Remarks are read from
 * response.remarks itself, not from a nested slip detail, into a local id-to-value map. That map
 * is the fallback for acqNo, merchant name, branch name, operator and merchant order id whenever
 * the reply's own value is empty. All other fields are copied from the reply through nullToEmpty,
 * with card and phone numbers masked. This handler builds no voucher address, fills nothing in
 * extra, and leaves response.dealDate as received.
 */
package com.chinaums.mposplugin.model.param.response;

import com.chinaums.mposplugin.PluginUtils;
import com.chinaums.mposplugin.ScreenUtil;
import com.chinaums.mposplugin.model.SignRemarkInfo;
import com.chinaums.mposplugin.model.param.IResponse;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.net.base.PayResponse;

import java.util.HashMap;
import java.util.Map;

public class PreAuthCancelResponse implements IResponse<PayResponse> {

    @Override
    public ResponseParam setResponseParam(PayResponse response, ResponseParam responseParam) {
        // A null reply returns responseParam as passed.
        if (response == null) {
            return responseParam;
        }
        // A repeated remark id keeps the last value; unlike the cancel and acquiring handlers,
        // dealDate and dealTime remarks are not merged into response.dealDate.
        Map<String, String> remark = new HashMap<>();
        if (response.remarks != null && response.remarks.size() > 0) {
            for (SignRemarkInfo remarkInfo : response.remarks) {
                remark.put(remarkInfo.id, remarkInfo.value);
            }
        }

        String acqNo = response.acqNo;
        // Each fallback below follows the same rule: a reply value that is not a non-empty string
        // per PluginUtils is replaced by the remark with the same id. A missing remark gives null
        // to nullToEmpty.
        if (!PluginUtils.isNotEmptyString(acqNo)) {
            acqNo = remark.get("acqNo");
        }
        responseParam.data.acqNo = PluginUtils.nullToEmpty(acqNo);// 收单行编号

        String billsMercName = response.billsMercName;
        if (!PluginUtils.isNotEmptyString(billsMercName)) {
            billsMercName = remark.get("billsMercName");
        }
        responseParam.data.billsMercName = PluginUtils.nullToEmpty(billsMercName);// 商户名

        String billsMercBranchName = response.billsMercBranchName;
        if (!PluginUtils.isNotEmptyString(billsMercBranchName)) {
            billsMercBranchName = remark.get("billsMercBranchName");
        }
        responseParam.data.billsMercBranchName = PluginUtils.nullToEmpty(billsMercBranchName);// 分商户名

        String operator = response.operator;
        if (!PluginUtils.isNotEmptyString(operator)) {
            operator = remark.get("operator");
        }
        responseParam.data.operator = PluginUtils.nullToEmpty(operator);// 操作员

        String merOrderId = response.merOrderId;
        if (!PluginUtils.isNotEmptyString(merOrderId)) {
            merOrderId = remark.get("merOrderId");
        }
        responseParam.data.merOrderId = PluginUtils.nullToEmpty(merOrderId);// 商户订单号

        // billsMID and billsTID have no remark fallback.
        responseParam.data.billsMID = PluginUtils.nullToEmpty(response.billsMID);// 商户编号
        responseParam.data.billsTID = PluginUtils.nullToEmpty(response.billsTID);// 终端编号

        // deviceId is written only when billsMID is non-empty.
        if (PluginUtils.isNotEmptyString(response.billsMID)) {
            responseParam.data.deviceId = PluginUtils.nullToEmpty(ScreenUtil.getDeviceId());// 设置设备号
        }
        responseParam.data.orderId = PluginUtils.nullToEmpty(response.orderId);// 订单号
        responseParam.data.amount = PluginUtils.nullToEmpty(response.amount);// 交易金额
        responseParam.data.currencyCode = PluginUtils.nullToEmpty(response.currencyCode);// 货币代码
        responseParam.data.cardType = PluginUtils.nullToEmpty(response.cardType);// 卡类型
        responseParam.data.orgId = PluginUtils.nullToEmpty(response.orgId);// 机构号
        responseParam.data.authNo = PluginUtils.nullToEmpty(response.authNo);//授权码
        responseParam.data.issNo = PluginUtils.nullToEmpty(response.issNo);// 发卡行编号
        responseParam.data.pAccount = PluginUtils.nullToEmpty(PluginUtils.maskCardNumber(response.pAccount));// 卡号

        // cardOrgCode and issBankName come only from the reply here, never from the remarks.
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
        // dealDate is the reply's value untouched, with no time appended.
        responseParam.data.dealDate = PluginUtils.nullToEmpty(response.dealDate);// 交易日期
        // Masking runs only on a non-empty phone number.
        responseParam.data.phoneNumber = PluginUtils.nullToEmpty(PluginUtils.isNotEmptyString(response.phoneNumber) ? PluginUtils.maskPhoneNumber(response.phoneNumber) : null);//手机号码
        return responseParam;
    }
}
