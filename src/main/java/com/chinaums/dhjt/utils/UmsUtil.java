/*
 * Holds one shared instance that packages login credentials with device details and passes them to
 * DHJTManager.logging, which reports the result through the given ClientCallback.
 */
package com.chinaums.dhjt.utils;

import android.content.ContentValues;
import android.os.Build;

import com.chinaums.commondhjt.model.ClientCallback;
import com.chinaums.commondhjt.service.DHJTManager;
import com.chinaums.commondhjt.utils.MD5Tool;

public class UmsUtil {

    private static UmsUtil instance = new UmsUtil();

    private UmsUtil() {

    }

    public static UmsUtil getUtil() {
        return instance;
    }

    public void login(String shopId, String name, String pwd, ClientCallback callback) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("shopname", shopId);
        contentValues.put("account", name);
        // Only MD5Tool.encode of the password is sent, not pwd itself; OS version and model come
        // from Build.
        contentValues.put("password", MD5Tool.encode(pwd));

        contentValues.put("osType", "01");
        contentValues.put("osVersion", Build.VERSION.RELEASE);
        contentValues.put("appVersion", "4.4.5.2");
        contentValues.put("phoneType", Build.MODEL);
        DHJTManager.getInstance().logging(contentValues, callback);
    }

}
