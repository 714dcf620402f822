/*
 * Receives the outcome of a network request: a response on success, a code, message and response
 * on failure, or a timeout with only the Context.
 */
package com.chinaums.mposplugin;

import android.content.Context;

import com.chinaums.mposplugin.net.base.BaseResponse;

public interface NetworkCallback {
    public void onSuccess(Context context, BaseResponse response);

    public void onFailure(Context context, String resposeCode, String resposeMessage, BaseResponse response);

    public void onTimeout(Context context);

}
