package com.chinaums.commondhjt.bean;

import java.io.Serializable;

public class HistoryBean extends BaseHistoryBean implements Serializable {
    public String amount;
    public String vouch_no;
    public String card_no;
    public String memo;
    public String trans_time;
    public String trans_type;
    public String sign_type;
}
