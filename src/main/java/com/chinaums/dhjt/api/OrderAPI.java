/*
 * Callback-style contract for the old quick sign-off query.
 */
package com.chinaums.dhjt.api;

import com.chinaums.dhjt.api.net.HttpAsyncConnection;

/**
 * 旧接口：快速签收下单查询
 */
public interface OrderAPI {

    void quickQuery(String shopId, String itemId, String money, HttpAsyncConnection.CallbackListener listener);
}
