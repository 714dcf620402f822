/*
 * Copies a pay response straight into resParam.data with no remark fallback. Each copied field is
 * the response field of the same name, with pAccount and phoneNumber masked. deviceId is added
 * only when billsMID is present, and elcvoucherPictureUrl is built for every non-null response.
 */
package com.chinaums.mposplugin.model.param.response;

import com.chinaums.mposplugin.PluginUtils;
import com.chinaums.mposplugin.ScreenUtil;
import com.chinaums.mposplugin.SessionStore;
import com.chinaums.mposplugin.model.param.IResponse;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.net.base.PayResponse;

public class RefoundResponse implements IResponse<PayResponse> {

    @Override
    public ResponseParam setResponseParam(PayResponse response, ResponseParam resParam) {
        // A null response returns resParam unchanged. Otherwise resParam.data must exist.
        if (response == null) {
            return resParam;
        }

        resParam.data.billsMID = PluginUtils.nullToEmpty(response.billsMID);
        resParam.data.billsMercName = PluginUtils.nullToEmpty(response.billsMercName);
        resParam.data.billsMercBranchName = PluginUtils.nullToEmpty(response.billsMercBranchName);
        resParam.data.billsTID = PluginUtils.nullToEmpty(response.billsTID);
        // deviceId is written only for a non-empty billsMID. Otherwise resParam's existing
        // deviceId is kept.
        if (PluginUtils.isNotEmptyString(response.billsMID)) {
            resParam.data.deviceId = PluginUtils.nullToEmpty(ScreenUtil.getDeviceId());
        }
        resParam.data.orderId = PluginUtils.nullToEmpty(response.orderId);
        resParam.data.merOrderId = PluginUtils.nullToEmpty(response.merOrderId);
        resParam.data.amount = PluginUtils.nullToEmpty(response.amount);
        resParam.data.currencyCode = PluginUtils.nullToEmpty(response.currencyCode);
        resParam.data.operator = PluginUtils.nullToEmpty(response.operator);
        resParam.data.cardType = PluginUtils.nullToEmpty(response.cardType);
        resParam.data.orgId = PluginUtils.nullToEmpty(response.orgId);
        resParam.data.authNo = PluginUtils.nullToEmpty(response.authNo);
        resParam.data.acqNo = PluginUtils.nullToEmpty(response.acqNo);
        resParam.data.issNo = PluginUtils.nullToEmpty(response.issNo);
        // Only the masked card number reaches data.pAccount.
        resParam.data.pAccount = PluginUtils.nullToEmpty(PluginUtils.maskCardNumber(response.pAccount));
        resParam.data.cardOrgCode = PluginUtils.nullToEmpty(response.cardOrgCode);
        resParam.data.issBankName = PluginUtils.nullToEmpty(response.issBankName);
        resParam.data.processCode = PluginUtils.nullToEmpty(response.processCode);
        resParam.data.voucherNo = PluginUtils.nullToEmpty(response.voucherNo);
        resParam.data.voucherDate = PluginUtils.nullToEmpty(response.voucherDate);
        resParam.data.voucherTime = PluginUtils.nullToEmpty(response.voucherTime);
        resParam.data.liqDate = PluginUtils.nullToEmpty(response.liqDate);
        resParam.data.serviceCode = PluginUtils.nullToEmpty(response.serviceCode);
        resParam.data.refId = PluginUtils.nullToEmpty(response.refId);
        resParam.data.merchantId = PluginUtils.nullToEmpty(response.merchantId);
        resParam.data.termId = PluginUtils.nullToEmpty(response.termId);
        resParam.data.batchNo = PluginUtils.nullToEmpty(response.batchNo);
        resParam.data.dealDate = PluginUtils.nullToEmpty(response.dealDate);
        // Masking runs only on a non-empty phone number. Otherwise null goes to nullToEmpty.
        resParam.data.phoneNumber = PluginUtils.nullToEmpty(PluginUtils.isNotEmptyString(response.phoneNumber)
                ? PluginUtils.maskPhoneNumber(response.phoneNumber) : null);
        // No condition guards this value, so it is set even when voucherNo is empty. For example,
        // refId "123", voucherNo "456" and liqDate "789" give the session trade number followed by
        // "123&voucherNo=456&settlementDate=789".
        resParam.data.elcvoucherPictureUrl =
                SessionStore.getTradeNo() +
                        PluginUtils.nullToEmpty(response.refId) +
                        "&voucherNo=" + PluginUtils.nullToEmpty(response.voucherNo) +
                        "&settlementDate=" + PluginUtils.nullToEmpty(response.liqDate);
        return resParam;
    }
}
