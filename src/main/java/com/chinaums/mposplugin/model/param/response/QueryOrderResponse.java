/*
 * Maps an order-query response into resParam.data, combining top-level fields with a map built
 * from the response's key/value resultSet. Several fields take the top-level value and fall back
 * to the map, others come only from the map, and totalAmount and discount are derived from the
 * "totalAmt" entry and response.amount. Card and phone numbers are masked. elcvoucherPictureUrl is
 * built from the session trade number, refId, posSeqId and liqDate, or left empty, depending on
 * voucherNo and transType.
 */
package com.chinaums.mposplugin.model.param.response;

import com.chinaums.mposplugin.PluginUtils;
import com.chinaums.mposplugin.SessionStore;
import com.chinaums.mposplugin.model.TransactionDetailResultInfo;
import com.chinaums.mposplugin.model.param.IResponse;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.net.action.ThirdPartyGetOrderInfoAction;

import java.util.HashMap;
import java.util.Map;

public class QueryOrderResponse implements IResponse<ThirdPartyGetOrderInfoAction.Response> {

    @Override
    public ResponseParam setResponseParam(ThirdPartyGetOrderInfoAction.Response response, ResponseParam resParam) {
        // A null response returns resParam unchanged.
        if (response == null) {
            return resParam;
        }

        Map<String, String> kvMap = new HashMap<>();
        // resultSet must be non-null for a non-null response, since the loop does not check it.
        // Duplicate keys keep the last value.
        for (TransactionDetailResultInfo transactionDetailResultInfo : response.resultSet) {
            kvMap.put(transactionDetailResultInfo.key, transactionDetailResultInfo.value);
        }
        //payState为空时从kvMap中取值
        String payState = PluginUtils.nullToEmpty(response.payState);
        if (!PluginUtils.isNotEmptyString(payState)) {
            payState = PluginUtils.nullToEmpty(kvMap.get("payState"));
        }
        resParam.data.payStatus = PluginUtils.nullToEmpty(payState);
        resParam.data.billsMID = PluginUtils.nullToEmpty(kvMap.get("billsMID"));
        resParam.data.billsMercName = PluginUtils.nullToEmpty(response.billsMercName);
        // The branch name is read from response.merchantName.
        resParam.data.billsMercBranchName = PluginUtils.nullToEmpty(response.merchantName);
        resParam.data.billsTID = PluginUtils.nullToEmpty(kvMap.get("billsTID"));
        resParam.data.deviceId = PluginUtils.nullToEmpty(response.deviceId);
        //orderId为空时从kvMap中取值
        String orderId = PluginUtils.nullToEmpty(response.orderId);
        if (!PluginUtils.isNotEmptyString(orderId)) {
            orderId = PluginUtils.nullToEmpty(kvMap.get("orderId"));
        }
        resParam.data.orderId = PluginUtils.nullToEmpty(orderId);
        //merOrderId为空时从kvMap中取
        String merOrderId = PluginUtils.nullToEmpty(response.merOrderId);
        if (!PluginUtils.isNotEmptyString(merOrderId)) {
            merOrderId = PluginUtils.nullToEmpty(kvMap.get("merOrderId"));
        }
        resParam.data.merOrderId = PluginUtils.nullToEmpty(merOrderId);
        // String.valueOf on a missing "totalAmt" entry yields the text "null" rather than null, so
        // formatAmount always receives a String.
        resParam.data.totalAmount = PluginUtils.nullToEmpty(PluginUtils.formatAmount(String.valueOf(kvMap.get("totalAmt")), 0));
        resParam.data.amount = PluginUtils.nullToEmpty(response.amount);
        // discount equals total minus the paid amount; for example, total 1000 and amount 950 give
        // 50. When either value is empty or does not parse as an int, discount is set to an empty
        // string.
        try {
            // value1 repeats the formatAmount call used for totalAmount, so discount is computed
            // from the same total that was stored. The difference is not clamped: total 900 and
            // amount 950 give "-50". Parsing accepts only whole numbers, so an amount such as
            // "9.50" throws and leaves discount empty.
            int value1 = Integer.parseInt(PluginUtils.nullToEmpty(PluginUtils.formatAmount(String.valueOf(kvMap.get("totalAmt")), 0)));
            int value2 = Integer.parseInt(PluginUtils.nullToEmpty(response.amount));
            resParam.data.discount = String.valueOf(value1 - value2);
        } catch (NumberFormatException e) {
            resParam.data.discount = "";
        }
        //transType为空时从kvMap中取值
        String transType = PluginUtils.nullToEmpty(response.txnType);
        if (!PluginUtils.isNotEmptyString(transType)) {
            transType = PluginUtils.nullToEmpty(kvMap.get("txnType"));
        }
        resParam.data.transType = PluginUtils.nullToEmpty(transType);
        resParam.data.currencyCode = PluginUtils.nullToEmpty(response.currencyCode);
        resParam.data.operator = PluginUtils.nullToEmpty(response.Operator);
        resParam.data.cardType = PluginUtils.nullToEmpty(response.cardType);
        // orgId comes from the "originId" key, not from the response.
        resParam.data.orgId = PluginUtils.nullToEmpty(kvMap.get("originId"));
        //authNo为空时从kvMap中取
        String authNo = PluginUtils.nullToEmpty(response.authNo);
        if (!PluginUtils.isNotEmptyString(authNo)) {
            authNo = PluginUtils.nullToEmpty(kvMap.get("authNo"));
        }
        resParam.data.authNo = PluginUtils.nullToEmpty(authNo);
        resParam.data.acqNo = PluginUtils.nullToEmpty(response.acqNo);
        resParam.data.issNo = PluginUtils.nullToEmpty(response.issNo);
        //pAccount为空时从kvMap中取值
        String pAccount = PluginUtils.nullToEmpty(response.bankCardId);
        if (!PluginUtils.isNotEmptyString(pAccount)) {
            pAccount = PluginUtils.nullToEmpty(kvMap.get("bankCardId"));

        }
        // Masking applies equally to the top-level bankCardId and to the map fallback.
        resParam.data.pAccount = PluginUtils.nullToEmpty(PluginUtils.maskCardNumber(pAccount));
        resParam.data.cardOrgCode = PluginUtils.nullToEmpty(response.cardOrgCode);
        resParam.data.issBankName = PluginUtils.nullToEmpty(response.issBankName);
        resParam.data.processCode = PluginUtils.nullToEmpty(response.processCode);
        // voucherNo is taken from the "posSeqId" entry, and this stored value decides below
        // whether elcvoucherPictureUrl is built.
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

        // The phone number is read only from the "phoneNumber" map entry and is masked only when
        // non-empty.
        resParam.data.phoneNumber = PluginUtils.nullToEmpty(PluginUtils.isNotEmptyString(kvMap.get("phoneNumber")) ?
                PluginUtils.maskPhoneNumber(kvMap.get("phoneNumber")) : null);
        resParam.data.fullPAccount = PluginUtils.nullToEmpty(response.fullPAccount);

        // The link is built only when voucherNo is non-empty and transType does not contain
        // "PREAUTH". contains is case-sensitive, so "preauth" in lower case would still get a
        // link.
        if (!resParam.data.voucherNo.equals("") && !resParam.data.transType.contains("PREAUTH")) {
            // refId here comes from the response, while data.refId came from the map. For example,
            // refId "123", posSeqId "456" and liqDate "789" give the trade number followed by
            // "123&voucherNo=456&settlementDate=789".
            resParam.data.elcvoucherPictureUrl =
                    SessionStore.getTradeNo() +
                            PluginUtils.nullToEmpty(response.refId) +
                            "&voucherNo=" + PluginUtils.nullToEmpty(kvMap.get("posSeqId")) +
                            "&settlementDate=" + PluginUtils.nullToEmpty(response.liqDate);
        } else {
            resParam.data.elcvoucherPictureUrl = "";
        }

        return resParam;
    }
}
