/*
 * Gives network callbacks default failure and timeout handling that shows a toast, so subclasses
 * only need to implement onSuccess.
 */
package com.chinaums.mposplugin;

import android.content.Context;

import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.net.base.BaseResponse;

public abstract class DefaultNetworkCallback implements NetworkCallback {

    @Override
    public void onFailure(Context context, String resposeCode, String resposeMessage, BaseResponse response) {

        // Shows only the message; the response code and body are not used here.
        DialogUtils.showToast(context, resposeMessage);
    }

    @Override
    public void onTimeout(Context context) {

        DialogUtils.showToast(context, MyApplication.getAppString(R.string.umsmpospi_connect_timeout));
    }

}
