/*
 * Names the four possible outcomes of cancelling a stored order.
 */
package com.chinaums.dhjt.model;

/**
 * 本地订单(order_table)的撤销状态
 */
public enum OrderStatus {
    CANCEL_SUCCEED, CANCEL_SUCCEED_UPLOAD_FAILED, CANCEL_UNKNOWN, CANCEL_FAILED
}
