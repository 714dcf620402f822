/*
 * Holds one status query reply; code is numeric while status stays a string.
 */
package com.chinaums.dhjt.beans;

/**
 * 代付状态查询(P093)结果：status 0 成功，1 未知，2 失败；timestamp 为毫秒
 */
public class PrepareStatusQueryResult {
    public int code;
    public String msg;
    public String timestamp;
    public String transid;
    public String status;
}
