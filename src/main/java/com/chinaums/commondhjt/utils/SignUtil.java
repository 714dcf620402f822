/*
 * Asks the server to sign a bundle: the bundle is turned into JSON, posted with billsMID to the
 * "sign" endpoint under the base URL from NetCheckUtil, and the reply is parsed. A nonzero errCode
 * is reported through onFail with errInfo; otherwise the "sign" string goes to callBack. Transport
 * failures are passed straight through.
 */
package com.chinaums.commondhjt.utils;

import android.content.ContentValues;
import android.os.Bundle;

import com.chinaums.commondhjt.net.HttpAsyncConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUtil {

    private static SignUtil util = new SignUtil();


    private SignUtil() {
    }

    public static SignUtil getUtil() {
        return util;
    }

    /**
     * Adds nothing to CallbackListener; it only gives callers a shorter name.
     */
    public interface Callback extends HttpAsyncConnection.CallbackListener {
    }


    public void sign(Bundle values, final HttpAsyncConnection.CallbackListener callBack) {
        ContentValues val = new ContentValues();
        // signValue holds the whole filtered bundle as JSON, including billsMID, which is also
        // sent as its own field.
        val.put("signValue", bundleToJson(values).toString());
        val.put("billsMID", values.getString("billsMID"));
        // E.g. a stored ".../expy_mobile_agent/FrontService" gives ".../expy_mobile_agent/sign".
        String url = NetCheckUtil.getUtil().getReleaseUrl() + "sign";
        HttpAsyncConnection conn = new HttpAsyncConnection();
        conn.post(url, null, val, false, new HttpAsyncConnection.CallbackListener() {
            @Override
            public void callBack(String msg) {
                JSONObject o = null;
                try {
                    // A reply that is not JSON goes to onFail with the parser's message.
                    o = new JSONObject(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callBack.onFail(e.getMessage(), e);
                    return;
                }
                // optInt returns 0 when errCode is absent, so such a reply counts as success, and
                // a missing sign arrives as "".
                if (o.optInt("errCode") != 0) {
                    callBack.onFail(o.optString("errInfo"), new RuntimeException(o.optString("errInfo")));
                } else {
                    callBack.callBack(o.optString("sign"));
                }
            }

            @Override
            public void onFail(String codeOrMsg, Throwable e) {
                callBack.onFail(codeOrMsg, e);
            }
        });
    }


    public JSONObject bundleToJson(Bundle bundle) {
        JSONObject o = new JSONObject();
        for (String key : bundle.keySet()) {
            try {
                // Skips null values and values whose string form is empty; the rest are stored as
                // strings, e.g. int 5 becomes "5".
                if (bundle.get(key) != null && bundle.get(key).toString().length() > 0) {
                    o.put(key, "" + bundle.get(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return o;
    }

}
