package com.chinaums.commondhjt.service;

import android.content.ContentValues;
import android.content.Context;

import com.chinaums.commondhjt.model.ClientCallback;
import com.chinaums.commondhjt.model.ServerParams;
import com.chinaums.commondhjt.net.HttpAsyncConnection;
import com.chinaums.commondhjt.utils.MyLog;
import com.chinaums.commondhjt.utils.SPUtils;

import org.json.JSONObject;

/**
 * 登录
 */
public class ClientDao {

    private Context mCtx;

    public ClientDao(Context ctx) {
        mCtx = ctx;
    }

    public void logging(ContentValues cv, ClientCallback cb) {
        login(cv, cb, false);
    }

    public void loginSZ(ContentValues cv, ClientCallback cb, boolean needSerialNum) {
        login(cv, cb, needSerialNum);
    }

    private void login(final ContentValues cv, final ClientCallback cb, boolean needSerialNum) {
        ContentValues params = ServerParams.getInstance().createUnCheckParams(mCtx, "login");
        params.putAll(cv);
        if (needSerialNum) {
            params.put("serialnum", ServerParams.IMEI);
        }
        new HttpAsyncConnection().post(ServerParams.getInstance().getUrl(), params, new HttpAsyncConnection.CallbackListener() {
            @Override
            public void callBack(String content) {
                try {
                    JSONObject obj = new JSONObject(content);
                    if (obj.optInt("code", -1) == 0) {
                        saveLoginData(cv, obj);
                        cb.success(content);
                    } else {
                        cb.fail(content);
                    }
                } catch (Exception e) {
                    MyLog.log(e);
                    cb.fail(content);
                }
            }

            @Override
            public void onFail(String url, Throwable exception) {
                cb.onNetError();
            }
        });
    }

    private void saveLoginData(ContentValues cv, JSONObject obj) {
        ServerParams params = ServerParams.getInstance();
        params._employeeID = obj.optString("employeeid");
        params._shopID_for_mpos = obj.optString("shopid");
        params._mobileID_for_mpos = obj.optString("termid");
        params._siteName = obj.optString("sitename");
        params.logisticsName = obj.optString("logisticsName");
        params.authList = obj.optString("authList");

        SPUtils server = new SPUtils("DHJTServer", mCtx);
        server.putBoolean("isNotFirst", true);
        server.putString("lastAccount", cv.getAsString("account"));
        server.putString("lastShopname", cv.getAsString("shopname"));
        server.putString("lastEmployeeID", params._employeeID);
        server.putLong("TimeNow", System.currentTimeMillis());

        SPUtils sp = new SPUtils(params._employeeID, mCtx);
        sp.putString("shopname", cv.getAsString("shopname"));
        sp.putString("account", cv.getAsString("account"));
        sp.putString("mobile", obj.optString("mobile"));
        sp.putString("siteid", obj.optString("siteid"));
        sp.putString("sitename", params._siteName);
        sp.putString("logisticname", params.logisticsName);
        sp.putString("authList", params.authList);
        sp.putString("shopid", params._shopID_for_mpos);
        sp.putString("termid", params._mobileID_for_mpos);
    }
}
