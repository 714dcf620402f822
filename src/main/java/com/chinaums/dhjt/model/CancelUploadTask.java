/*
 * Runnable that uploads one cancelled bill. run builds the form fields from msg through
 * UploadParamsHelper and posts them with an UploadCallback that gets the same msg, handler and
 * flag.
 */
package com.chinaums.dhjt.model;

import com.chinaums.dhjt.GlobalData;
import com.chinaums.dhjt.api.net.HttpAsyncConnection;
import com.chinaums.dhjt.service.BaseHandler;
import com.chinaums.dhjt.service.UploadParamsHelper;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Posts one cancelled bill to GlobalData.UrlBase. The reply is handled by UploadCallback.
 */
public class CancelUploadTask implements Runnable {

    private JSONObject msg;
    private BaseHandler autoHandler;
    private boolean flag;

    /**
     * Shorthand that passes flag as false.
     */
    public CancelUploadTask(JSONObject msg, BaseHandler autoHandler) {
        this(msg, autoHandler, false);
    }

    public CancelUploadTask(JSONObject msg, BaseHandler autoHandler, boolean flag) {
        this.msg = msg;
        this.autoHandler = autoHandler;
        this.flag = flag;
    }

    @Override
    public void run() {
        List<NameValuePair> list = UploadParamsHelper.newInstance().buildUploadParams("1", "2", msg);
        // The callback is also given "2", the same value passed as the second argument of
        // buildUploadParams.
        UploadCallback callback = new UploadCallback(msg, "2", autoHandler, flag);
        new HttpAsyncConnection().post(GlobalData.UrlBase, list, callback);
    }
}
