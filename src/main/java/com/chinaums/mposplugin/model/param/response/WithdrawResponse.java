/*
 * Copies the outcome of a cash withdrawal from the pay response into the plugin's response data.
 * It copies operator, order ids, masked card number, amount, response info, merchant and terminal
 * ids, and deal date. Each field is converted from null to empty.
 */
package com.chinaums.mposplugin.model.param.response;

import com.chinaums.mposplugin.PluginUtils;
import com.chinaums.mposplugin.model.param.IResponse;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.net.base.PayResponse;

/**
 * 取现交易response
 */
public class WithdrawResponse implements IResponse<PayResponse> {
    @Override
    public ResponseParam setResponseParam(PayResponse basePayResponse, ResponseParam responseParam) {
        // With no pay response, nothing is copied and any data fields set earlier are kept as they
        // are.
        if (basePayResponse == null) {
            return responseParam;
        }
        responseParam.data.operator = PluginUtils.nullToEmpty(basePayResponse.operator);
        responseParam.data.merOrderId = PluginUtils.nullToEmpty(basePayResponse.merOrderId);
        responseParam.data.orderId = PluginUtils.nullToEmpty(basePayResponse.orderId);
        // The card number is masked first and then null-guarded, so a null pAccount still ends up
        // as an empty value if maskCardNumber passes the null through.
        responseParam.data.pAccount = PluginUtils.nullToEmpty(PluginUtils.maskCardNumber(basePayResponse.pAccount));
        responseParam.data.amount = PluginUtils.nullToEmpty(basePayResponse.amount);
        responseParam.data.respInfo = PluginUtils.nullToEmpty(basePayResponse.respInfo);
        responseParam.data.billsMID = PluginUtils.nullToEmpty(basePayResponse.billsMID);
        responseParam.data.billsTID = PluginUtils.nullToEmpty(basePayResponse.billsTID);
        responseParam.data.dealDate = PluginUtils.nullToEmpty(basePayResponse.dealDate);
        return responseParam;
    }
}
