/*
 * Turns the server's reply to an upload into a message for the handler. It hides the progress
 * indicator and adds the upload type to the original message. It then reads the reply's JSON
 * "code". A code of 0 posts the message as what 5. Any other result posts what 6, with an
 * "uploadErr" text added.
 */
package com.chinaums.dhjt.model;

import android.os.Message;

import com.chinaums.dhjt.DHJTApplication;
import com.chinaums.dhjt.api.net.HttpAsyncConnection;
import com.chinaums.dhjt.service.BaseHandler;
import com.chinaums.commondhjt.utils.MyLog;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadCallback implements HttpAsyncConnection.CallbackListener {

    private static final String TAG = "UploadCallback";

    private JSONObject msg = null;
    private BaseHandler autoHandler = null;
    private String uploadType = null;
    private String errMsg = null;

    public UploadCallback(JSONObject msg, String billType, BaseHandler autoHandler, boolean isAutoPrint) {
        this.msg = msg;
        this.uploadType = billType;
        this.autoHandler = autoHandler;
    }

    @Override
    public void callBack(String result) {
        MyLog.d(TAG, "callBack result" + result);
        DHJTApplication.hideProgress();
        // The default failure text is reset on each reply. If the reply is not JSON or lacks an
        // integer "code", code stays -1 and this text is sent.
        errMsg = "通知失败";
        int code = -1;
        try {
            // "uploadType" is added before parsing, so the message carries it on both the what 5
            // and what 6 paths.
            msg.put("uploadType", uploadType);
            JSONObject jsonObject = new JSONObject(result);
            code = jsonObject.getInt("code");
            errMsg = jsonObject.optString("msg", "通知失败");

        } catch (JSONException e1) {
            MyLog.log(e1);
        } finally {
            // Because this is in finally, the handler always gets exactly one message, even when
            // parsing throws.
            if (code == 0) {
                Message.obtain(autoHandler, 5, msg).sendToTarget();
            } else {
                try {
                    msg.put("uploadErr", errMsg);
                } catch (JSONException e) {
                    MyLog.log(e);
                } finally {

                    // The inner finally still posts what 6 if adding "uploadErr" fails.
                    Message.obtain(autoHandler, 6, msg).sendToTarget();
                }
            }
        }

    }

}
