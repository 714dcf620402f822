/*
 * Maps an order-query response into resParam.data, combining top-level response fields with the
 * response's key/value resultSet. payState, orderId, merOrderId, txnType, authNo and bankCardId
 * prefer the top-level value and fall back to the resultSet entry when that value fails
 * isNotEmptyString. billsMID, billsTID, totalAmount, discount, orgId, voucherNo, refId,
 * merchantId, termId, dealDate and signatureStatus come only from resultSet keys. The card number
 * is masked, and the filled resParam is returned.
 */
package com.chinaums.mposplugin.model.param.response;

import com.chinaums.mposplugin.PluginUtils;
import com.chinaums.mposplugin.model.TransactionDetailResultInfo;
import com.chinaums.mposplugin.model.param.IResponse;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.net.action.ThirdPartyGetOrderInfoAction;

import java.util.HashMap;
import java.util.Map;

public class QueryOrderDetialResponse implements IResponse<ThirdPartyGetOrderInfoAction.Response> {

    @Override
    public ResponseParam setResponseParam(ThirdPartyGetOrderInfoAction.Response response, ResponseParam resParam) {
        // A null response returns resParam unchanged.
        if (response == null) {
            return resParam;
        }

        Map<String, String> kvMap = new HashMap<>();
        // resultSet is iterated without a null check, so a non-null response must carry a non-null
        // list. A repeated key keeps its last value.
        for (TransactionDetailResultInfo transactionDetailResultInfo : response.resultSet) {
            kvMap.put(transactionDetailResultInfo.key, transactionDetailResultInfo.value);
        }
        // For example, payState null with a resultSet entry "payState" = "A" stores "A". If both
        // are absent, the stored value is whatever nullToEmpty returns for null.
        String payState = PluginUtils.nullToEmpty(response.payState);
        if (!PluginUtils.isNotEmptyString(payState)) {
            payState = PluginUtils.nullToEmpty(kvMap.get("payState"));
        }
        resParam.data.payStatus = PluginUtils.nullToEmpty(payState);
        resParam.data.billsMID = PluginUtils.nullToEmpty(kvMap.get("billsMID"));
        resParam.data.billsMercName = PluginUtils.nullToEmpty(response.billsMercName);
        // billsMercBranchName is taken from response.merchantName, not from a field of the same
        // name.
        resParam.data.billsMercBranchName = PluginUtils.nullToEmpty(response.merchantName);
        resParam.data.billsTID = PluginUtils.nullToEmpty(kvMap.get("billsTID"));
        resParam.data.deviceId = PluginUtils.nullToEmpty(response.deviceId);
        String orderId = PluginUtils.nullToEmpty(response.orderId);
        if (!PluginUtils.isNotEmptyString(orderId)) {
            orderId = PluginUtils.nullToEmpty(kvMap.get("orderId"));
        }
        resParam.data.orderId = PluginUtils.nullToEmpty(orderId);
        String merOrderId = PluginUtils.nullToEmpty(response.merOrderId);
        if (!PluginUtils.isNotEmptyString(merOrderId)) {
            merOrderId = PluginUtils.nullToEmpty(kvMap.get("merOrderId"));
        }
        resParam.data.merOrderId = PluginUtils.nullToEmpty(merOrderId);
        // totalAmount and discount are copied from the "amount" and "discount" entries as text,
        // with no arithmetic.
        resParam.data.totalAmount = PluginUtils.nullToEmpty(kvMap.get("amount"));
        resParam.data.amount = PluginUtils.nullToEmpty(response.amount);
        resParam.data.discount = PluginUtils.nullToEmpty(kvMap.get("discount"));
        String transType = PluginUtils.nullToEmpty(response.txnType);
        if (!PluginUtils.isNotEmptyString(transType)) {
            transType = PluginUtils.nullToEmpty(kvMap.get("txnType"));
        }
        resParam.data.transType = PluginUtils.nullToEmpty(transType);
        resParam.data.currencyCode = PluginUtils.nullToEmpty(response.currencyCode);
        resParam.data.operator = PluginUtils.nullToEmpty(response.Operator);
        resParam.data.cardType = PluginUtils.nullToEmpty(response.cardType);
        // The resultSet key is "originId". Likewise, voucherNo reads "posSeqId", dealDate reads
        // "platTime" and signatureStatus reads "signState".
        resParam.data.orgId = PluginUtils.nullToEmpty(kvMap.get("originId"));
        String authNo = PluginUtils.nullToEmpty(response.authNo);
        if (!PluginUtils.isNotEmptyString(authNo)) {
            authNo = PluginUtils.nullToEmpty(kvMap.get("authNo"));
        }
        resParam.data.authNo = PluginUtils.nullToEmpty(authNo);
        resParam.data.acqNo = PluginUtils.nullToEmpty(response.acqNo);
        resParam.data.issNo = PluginUtils.nullToEmpty(response.issNo);
        String pAccount = PluginUtils.nullToEmpty(response.bankCardId);
        if (!PluginUtils.isNotEmptyString(pAccount)) {
            pAccount = PluginUtils.nullToEmpty(kvMap.get("bankCardId"));
        }
        // The card number is masked whether it came from response.bankCardId or from the
        // "bankCardId" entry.
        resParam.data.pAccount = PluginUtils.nullToEmpty(PluginUtils.maskCardNumber(pAccount));
        resParam.data.cardOrgCode = PluginUtils.nullToEmpty(response.cardOrgCode);
        resParam.data.issBankName = PluginUtils.nullToEmpty(response.issBankName);
        resParam.data.processCode = PluginUtils.nullToEmpty(response.processCode);
        resParam.data.voucherNo = PluginUtils.nullToEmpty(kvMap.get("posSeqId"));
        resParam.data.voucherDate = PluginUtils.nullToEmpty(response.voucherDate);
        resParam.data.voucherTime = PluginUtils.nullToEmpty(response.voucherTime);
        resParam.data.liqDate = PluginUtils.nullToEmpty(response.liqDate);
        resParam.data.refId = PluginUtils.nullToEmpty(kvMap.get("refId"));
        resParam.data.merchantId = PluginUtils.nullToEmpty(kvMap.get("merchantId"));
        resParam.data.termId = PluginUtils.nullToEmpty(kvMap.get("termId"));
        resParam.data.batchNo = PluginUtils.nullToEmpty(response.batchNo);
        resParam.data.dealDate = PluginUtils.nullToEmpty(kvMap.get("platTime"));
        resParam.data.refersystemid = PluginUtils.nullToEmpty(response.refersystemid);
        resParam.data.signatureStatus = PluginUtils.nullToEmpty(kvMap.get("signState"));
        resParam.data.serviceCode = PluginUtils.nullToEmpty(response.serviceCode);
        resParam.data.refersystemid = PluginUtils.nullToEmpty(response.refersystemid);
        // fullPAccount is stored in data unmasked, next to the masked pAccount.
        resParam.data.fullPAccount = PluginUtils.nullToEmpty(response.fullPAccount);
        return resParam;
    }
}
