/*
 * Asks the update server whether a different app version exists. checkVersion builds form fields
 * signed with an MD5 mac over fixed fields plus keyStr and posts them asynchronously with OkHttp.
 * The reply is parsed on OkHttp's thread, then handed to the main thread through runOnUiThread.
 * There checkMac verifies the reply's own mac before the listener hears anything. Network failures
 * are only printed, and the listener is not told.
 */
package com.chinaums.dhjt.utils;

import android.os.AsyncTask;

import com.chinaums.commondhjt.model.ServerParams;
import com.chinaums.commondhjt.utils.MD5Tool;
import com.chinaums.commondhjt.utils.TextUtils;
import com.chinaums.dhjt.beans.VersionBean;
import com.google.gson.Gson;
import com.welvilio.agent.android.instrumentation.OkHttpInstrumentation;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class XGBUtil {

    /**
     * keyID is sent both as channelName inside data and as shop_name; keyStr is never sent and
     * only enters the two mac computations.
     */
    public static void checkVersion(final String keyID, final String keyStr, final String versionName, final NewVersionListener listener) {
        final Map<String, String> dataMap = new HashMap<>();
        dataMap.put("version", versionName);
        dataMap.put("platform", "1");
        dataMap.put("channelName", keyID);
        // TreeMap iterates keys in sorted order, so form fields go out alphabetically; the mac
        // uses its own fixed order.
        final TreeMap<String, String> treeMap = new TreeMap<>();
        treeMap.put("device_type", "android");
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        String time = format.format(System.currentTimeMillis());
        treeMap.put("request_time", time);
        treeMap.put("trans_type", "VSUP");
        treeMap.put("shop_name", keyID);
        // HashMap key order is not fixed, so the JSON may vary between runs, but the one string is
        // used for both the mac and the form field, so they agree.
        treeMap.put("data", new Gson().toJson(dataMap));

        // Plain concatenation with no separators: request_time, device_type, trans_type, data,
        // shop_name, then keyStr.
        String mac = MD5Tool.encode(treeMap.get("request_time") + treeMap.get("device_type") +treeMap.get("trans_type") + treeMap.get("data") +treeMap.get("shop_name")+ keyStr);
        OkHttpClient okHttpClient = new OkHttpClient.Builder().build();
        FormBody.Builder formBuilder = new FormBody.Builder();
        for (String key : treeMap.keySet()) {
            formBuilder.add(key, treeMap.get(key));
        }
        formBuilder.add("mac", mac);
        Request request = new Request.Builder().post(formBuilder.build()).url(ServerParams.getInstance().getSetting("XgbUrl")).build();
        OkHttpInstrumentation.newCall3(okHttpClient, request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Runs on OkHttp's background thread; a body that is not JSON throws and is
                    // reported through onError with the exception message.
                    final JSONObject obj = new JSONObject(response.body().string());
                    final String response_code = obj.optString("response_code");
                    final String msg = obj.optString("response_msg");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The mac is checked before the response code, so a reply without a
                            // matching mac reports a failure even when it carries an error code.
                            if (!checkMac(obj, keyStr)) {
                                listener.onError("Mac校验失败");
                                return;
                            }
                            if ("00".equals(response_code)) {
                                try {
                                    String data = obj.optString("data");
                                    // Empty data, or the literal text "null", ends without any
                                    // callback.
                                    if (TextUtils.isEmpty(data) || "null".equals(data)) return;
                                    VersionBean versionBean = new Gson().fromJson(data, VersionBean.class);
                                    // Any string difference from versionName triggers
                                    // onNewVersion; an equal version gives no callback.
                                    if (!versionName.equals(versionBean.newVersion)) {
                                        listener.onNewVersion(versionBean);
                                    }
                                } catch (Exception e) {
                                    if (listener != null) {
                                        listener.onError("版本更新数据解析失败");
                                    }
                                }
                            } else {
                                if (listener != null) {
                                    listener.onError(msg);
                                }
                            }
                        }
                    });
                } catch (final Exception e) {
                    e.printStackTrace();
                    if (listener != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(e.getMessage());
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Recomputes MD5 over response_code, response_msg, data and checkKey joined with no
     * separators; optString turns missing fields into "". Returns false for an empty or mismatched
     * mac, and on any exception.
     */
    public static boolean checkMac(JSONObject jsonObject,String checkKey){
        try {
            String response_code = jsonObject.optString("response_code");
            String response_msg = jsonObject.optString("response_msg");
            String data = jsonObject.optString("data");
            String mac = jsonObject.optString("mac");

            if (android.text.TextUtils.isEmpty(mac))return false;

            String macTemp = MD5Tool.encode(response_code+response_msg+data+checkKey);

            if (macTemp.equals(mac))return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * doInBackground does nothing; the work runs in onPostExecute, which AsyncTask delivers on the
     * main thread.
     */
    private static void runOnUiThread(final Runnable runnable) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                runnable.run();
            }
        }.execute();
    }

    public interface NewVersionListener {
        void onNewVersion(VersionBean bean);

        void onError(String msg);
    }
}
