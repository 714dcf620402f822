/*
 * Builds the login form from the shop name, account credentials and device details and posts it
 * asynchronously, so the listener gets the server reply on the main thread.
 */
package com.chinaums.dhjt.api.impl;

import com.chinaums.dhjt.GlobalData;
import com.chinaums.dhjt.api.BaseAPI;
import com.chinaums.dhjt.api.UserAPI;
import com.chinaums.dhjt.api.net.HttpAsyncConnection;
import com.chinaums.dhjt.utils.Tools;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UserApiImpl extends BaseAPI implements UserAPI {

    @Override
    public void login(String shopName, String username, String password, String osType, String osVersion, String appVersion,
            String phoneType, HttpAsyncConnection.CallbackListener listener) {

        // createParams comes from BaseAPI and starts the list for the login action before the
        // fields below are appended.
        List<NameValuePair> list = createParams("login");
        list.add(new BasicNameValuePair("shopname", shopName));
        list.add(new BasicNameValuePair("account", username));
        // The password field carries the value returned by Tools.md5, not the raw argument.
        list.add(new BasicNameValuePair("password", Tools.md5(password)));
        list.add(new BasicNameValuePair("osType", osType));
        list.add(new BasicNameValuePair("osVersion", osVersion));
        list.add(new BasicNameValuePair("appVersion", appVersion));
        list.add(new BasicNameValuePair("phoneType", phoneType));
        HttpAsyncConnection connection = new HttpAsyncConnection();
        connection.post(GlobalData.UrlBase, list, listener);
    }
}
