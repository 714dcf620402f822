/*
 * Common order reply fields; all are text, and any of them is null when absent from the reply.
 */
package com.chinaums.mposplugin.net.base;

public class OrderResponse extends BaseResponse {
    public String orderId;
    public String orderTime;
    public String memo;
    public String merOrderId;
}
