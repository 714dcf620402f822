/*
 * Callback-style contract for the old login call; the device and app details go along with the
 * credentials.
 */
package com.chinaums.dhjt.api;

import com.chinaums.dhjt.api.net.HttpAsyncConnection;

/**
 * 旧接口：用户登录
 */
public interface UserAPI {

    /**
     * The result reaches the caller through the listener, not a return value.
     */
    void login(String shopName, String username, String password, String osType, String osVersion, String appVersion,
            String phoneType, HttpAsyncConnection.CallbackListener listener);
}
