/*
 * Runs one upload off the caller's thread. It builds the request parameters from the message and
 * posts them to GlobalData.UrlBase. An UploadCallback then passes the outcome back to the handler.
 */
package com.chinaums.dhjt.model;

import com.chinaums.dhjt.GlobalData;
import com.chinaums.dhjt.api.net.HttpAsyncConnection;
import com.chinaums.dhjt.service.BaseHandler;
import com.chinaums.dhjt.service.UploadParamsHelper;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class UploadTask implements Runnable {

    private static final String TAG = "UploadTask";

    private JSONObject msg = null;
    private BaseHandler autoHandler = null;
    /**
     * Passed on to UploadCallback as its isAutoPrint argument. It stays false with the
     * two-argument constructor.
     */
    private boolean flag = false;

    public UploadTask(JSONObject msg, BaseHandler autoHandler) {
        this.msg = msg;
        this.autoHandler = autoHandler;
    }

    public UploadTask(JSONObject msg, BaseHandler autoHandler, boolean flag) {
        this.msg = msg;
        this.autoHandler = autoHandler;
        this.flag = flag;
    }

    @Override
    public void run() {
        List<NameValuePair> list = UploadParamsHelper.newInstance().buildUploadParams("1", "1", msg);
        // The bill type "1" given here is what the callback writes into the message as
        // "uploadType".
        UploadCallback callback = new UploadCallback(msg, "1", autoHandler, flag);
        new HttpAsyncConnection().post(GlobalData.UrlBase, list, callback);
    }

}
