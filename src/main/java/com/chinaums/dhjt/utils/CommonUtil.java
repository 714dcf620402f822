/*
 * Helpers for persisting login fields, looking up this app's package and reading the paid amount
 * from an order JSON.
 */
package com.chinaums.dhjt.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.chinaums.dhjt.GlobalData;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtil {

    /**
     * 记住密码时保存登录信息，否则清空
     */
    public static void saveLoginData(boolean remember, String shopname, String account, String password) {
        // Each value is written with its own synchronous commit through SharedPrefrenceUtils,
        // whose settings must already be assigned.
        SharedPrefrenceUtils.setBooleanValue("remember_pwd", remember);
        SharedPrefrenceUtils.setStringValue(GlobalData.LocalDataName_AutoLoginAccount, account);
        SharedPrefrenceUtils.setStringValue(GlobalData.LocalDataName_AutoLoginPassword, password);
        SharedPrefrenceUtils.setStringValue(GlobalData.LocalDataName_AutoLoginShopName, shopname);
    }

    public static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Null when the package manager cannot find this app's own package, so callers must
            // check.
            return null;
        }
    }

    /**
     * 实收金额：有actualmoney取actualmoney，否则取money
     */
    public static BigDecimal getPayMoney(JSONObject obj) throws JSONException {
        // A null or empty actualmoney falls back to money; e.g. {"actualmoney":"","money":"12.50"}
        // gives 12.50, and a missing money field throws JSONException.
        if (!obj.isNull("actualmoney") && obj.getString("actualmoney").length() > 0) {
            return new BigDecimal(obj.getString("actualmoney"));
        }
        return new BigDecimal(obj.getString("money"));
    }

    public static String getPayMoney(String billdata) {
        try {
            // BigDecimal keeps the scale, so "12.50" comes back as "12.50"; text that is not JSON,
            // or lacks money, is returned unchanged.
            return getPayMoney(new JSONObject(billdata)).toString();
        } catch (JSONException e) {
            return billdata;
        }
    }
}
