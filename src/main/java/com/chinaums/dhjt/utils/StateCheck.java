/*
 * Signing and merging share one check that shows a hint dialog naming the waybill and its status
 * text before returning false.
 */
package com.chinaums.dhjt.utils;

import android.app.Activity;

import com.chinaums.dhjt.GlobalData;
import com.chinaums.dhjt.model.business.DictionaryData;

import org.json.JSONObject;

/**
 * 运单状态检查：只有未支付(04)的运单可以签收或合单
 */
public class StateCheck {

    public static boolean stateSuccess(Activity activity, JSONObject order) {
        return check(activity, order, "不能签收");
    }

    public static boolean stateMergeSuccess(Activity activity, JSONObject order) {
        return check(activity, order, "不能合单");
    }

    private static boolean check(Activity activity, JSONObject order, String refused) {
        // optString yields "" for a missing status, which fails the check like any other value
        // that is not "04".
        String status = order.optString("status");
        if ("04".equals(status)) {
            return true;
        }
        GlobalData.showHintDialog(activity, "运单" + order.optString("itemid") + "状态为" + DictionaryData.getItemStatus(status) + "，" + refused);
        return false;
    }
}
