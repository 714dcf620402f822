/*
 * Fills the caller's ResponseParam from a pay response for a pre-authorization completion, writing
 * resParam.data one field at a time and returning the same object. A map built from the response's
 * remarks supplies acqNo, billsMercName, billsMercBranchName, operator and merOrderId when the
 * top-level field fails PluginUtils.isNotEmptyString. Card and phone numbers are masked before
 * they are stored.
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

public class PreAuthComplete implements IResponse<PayResponse> {

    @Override
    public ResponseParam setResponseParam(PayResponse response, ResponseParam resParam) {
        // A null response returns resParam untouched. Otherwise resParam and resParam.data are
        // dereferenced without checks, so the caller must supply both.
        if (response == null) {
            return resParam;
        }

        Map<String, String> remarksMap = new HashMap<>();
        if (response.remarks != null && response.remarks.size() > 0) {
            // Remark ids become map keys, and for a duplicate id the later remark wins because put
            // replaces the earlier value. With null or empty remarks the map stays empty, so every
            // fallback lookup below yields null.
            for (SignRemarkInfo signRemarkInfo : response.remarks) {
                remarksMap.put(signRemarkInfo.id, signRemarkInfo.value);
            }
        }
        //acqNo为空时从remark中取
        String acqNo = response.acqNo;
        // The remark value is used as is, even when it is absent too. For example, acqNo null plus
        // a remark with id "acqNo" and value "12" stores "12". The next four fields follow the
        // same pattern.
        if (!PluginUtils.isNotEmptyString(response.acqNo)) {
            acqNo = remarksMap.get("acqNo");
        }
        resParam.data.acqNo = PluginUtils.nullToEmpty(acqNo);
        //billsMercName为空时从remark中取值
        String billsMercName = response.billsMercName;
        if (!PluginUtils.isNotEmptyString(response.billsMercName)) {
            billsMercName = remarksMap.get("billsMercName");
        }
        resParam.data.billsMercName = PluginUtils.nullToEmpty(billsMercName);
        //billsMercBranchName为空时从remark中取值
        String billsMercBranchName = response.billsMercBranchName;
        if (!PluginUtils.isNotEmptyString(response.billsMercBranchName)) {
            billsMercBranchName = remarksMap.get("billsMercBranchName");
        }
        resParam.data.billsMercBranchName = PluginUtils.nullToEmpty(billsMercBranchName);
        //operator为空时从remark中取值
        String operator = response.operator;
        if (!PluginUtils.isNotEmptyString(response.operator)) {
            operator = remarksMap.get("operator");
        }
        resParam.data.operator = PluginUtils.nullToEmpty(operator);
        //merOrderId为空时从remark中取值
        String merOrderId = response.merOrderId;
        if (!PluginUtils.isNotEmptyString(response.merOrderId)) {
            merOrderId = remarksMap.get("merOrderId");
        }
        resParam.data.merOrderId = PluginUtils.nullToEmpty(merOrderId);
        resParam.data.billsMID = PluginUtils.nullToEmpty(response.billsMID);
        resParam.data.billsTID = PluginUtils.nullToEmpty(response.billsTID);
        // deviceId is written only when billsMID passes the check. Otherwise resParam keeps
        // whatever deviceId it already held.
        if (PluginUtils.isNotEmptyString(response.billsMID)) {
            resParam.data.deviceId = PluginUtils.nullToEmpty(ScreenUtil.getDeviceId());
        }
        resParam.data.orderId = PluginUtils.nullToEmpty(response.orderId);
        resParam.data.amount = PluginUtils.nullToEmpty(response.amount);
        resParam.data.currencyCode = PluginUtils.nullToEmpty(response.currencyCode);
        resParam.data.cardType = PluginUtils.nullToEmpty(response.cardType);
        resParam.data.orgId = PluginUtils.nullToEmpty(response.orgId);
        resParam.data.authNo = PluginUtils.nullToEmpty(response.authNo);
        resParam.data.issNo = PluginUtils.nullToEmpty(response.issNo);
        // Only the masked form of pAccount is stored, because maskCardNumber runs before
        // nullToEmpty.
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
        // maskPhoneNumber is called only for a non-empty value. An empty or null phone number
        // passes null into nullToEmpty instead.
        resParam.data.phoneNumber = PluginUtils.nullToEmpty(PluginUtils.isNotEmptyString(response.phoneNumber)
                ? PluginUtils.maskPhoneNumber(response.phoneNumber) : null);
        return resParam;
    }
}
