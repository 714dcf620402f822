package com.chinaums.commondhjt.bean;

import java.io.Serializable;

public class BaseHistoryBean implements Serializable {
    public String itemid;
    public String employeeid;
    public String mer_id;
    public String term_id;
    public String ums_order_id;
    public String mer_order_id;
    public String ref_no;
    public String seqno;
    public String pay_type;
}
