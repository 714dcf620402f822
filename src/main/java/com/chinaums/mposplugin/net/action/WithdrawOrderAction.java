/*
 * Adds only orderTime to the fields inherited from PayResponse.
 */
package com.chinaums.mposplugin.net.action;

import com.chinaums.mposplugin.net.base.PayResponse;

/**
 * 取钞下单的应答：订单号、下单时间及红包码
 */
public class WithdrawOrderAction {

    public static class WithdrawOrderResponse extends PayResponse {
        public String orderTime;
    }
}
