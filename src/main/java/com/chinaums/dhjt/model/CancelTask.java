/*
 * Builds the request bundle for cancelling one earlier payment and gets it signed. Only then does
 * it hand the bundle to UmsPayManager, with a VoidOrderResultListener that receives the outcome.
 * The order data and item id given to the constructor are passed on to that listener unchanged.
 */
package com.chinaums.dhjt.model;

import android.content.Context;
import android.os.Bundle;

import com.chinaums.commondhjt.utils.CommonUtils;
import com.chinaums.commondhjt.utils.SignUtil;
import com.chinaums.dhjt.DHJTApplication;
import com.chinaums.dhjt.GlobalData;
import com.chinaums.mposplugin.aar.UmsPayManager;

import org.json.JSONObject;

/**
 * 撤销本机的一笔刷卡/扫码支付：签名后由支付插件撤销，结果交VoidOrderResultListener处理
 */
public class CancelTask {

    private final Context context;
    private final JSONObject data;
    private final String itemId;

    public CancelTask(Context context, JSONObject data, String itemId) {
        this.context = context;
        this.data = data;
        this.itemId = itemId;
    }

    public void voidOrder(boolean showProgress) {
        final Bundle bundle = new Bundle();
        // Merchant and terminal ids come from the order data when present and fall back to the
        // GlobalData mpos values otherwise.
        bundle.putString("billsMID", data.optString("billsMID", GlobalData._shopID_for_mpos));
        bundle.putString("billsTID", data.optString("billsTID", GlobalData._mobileID_for_mpos));
        bundle.putString("orderId", data.optString("orderid"));
        bundle.putString("operator", CommonUtils.substring(GlobalData._employeeID, 12));
        // Paytype 88 selects POSMPAY; any other value, including a missing one, selects BANKCARD.
        bundle.putString("payType", "88".equals(data.optString("paytype")) ? "POSMPAY" : "BANKCARD");
        if (showProgress) {
            DHJTApplication.showProgress(context, "", "正在撤销...");
        }
        SignUtil.getUtil().sign(bundle, new SignUtil.Callback() {
            @Override
            public void callBack(String sign) {
                DHJTApplication.hideProgress();
                // sign and functionType are put only inside this callback, after the signature has
                // come back.
                bundle.putString("sign", sign);
                bundle.putString("functionType", "ums.trade.pay.cancel.3swpkouq");
                UmsPayManager.getInstance().umspay(context, bundle, new VoidOrderResultListener(context, data, itemId));
            }

            @Override
            public void onFail(String errorMsg, Throwable e) {
                GlobalData.showHintDialog(context, "撤销失败：" + errorMsg);
            }
        });
    }
}
