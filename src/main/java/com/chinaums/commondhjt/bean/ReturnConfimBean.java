package com.chinaums.commondhjt.bean;

public class ReturnConfimBean {
    public String employeeid;
    public String itemid;
    public String money;
    public String paytype;
    public String cardno;
    public String refno;
    public String posno;
    public String paydatetime;
    public String date;
    public String orig_itemid;
    public String seqno;
}
