package com.chinaums.commondhjt.bean;

public class QueryHistoryBean {
    public String itemid;
    public String trans_date;
    public String start_date;
    public String end_date;
    public String pageno;
    public String countperpage;
}
