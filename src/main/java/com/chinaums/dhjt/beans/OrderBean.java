/*
 * Implements Serializable so it can travel in an Intent or Bundle; every field, money included, is
 * a String.
 */
package com.chinaums.dhjt.beans;

import java.io.Serializable;

/**
 * 代付订单：运单查询(P098)的结果，name/cardno 取自备注"姓名|银行|卡号"
 */
public class OrderBean implements Serializable {
    public String status;
    public String itemid;
    public String tenantname;
    public String money;
    public String memo;
    public String cardno;
    public String name;
    public String seqno;
}
