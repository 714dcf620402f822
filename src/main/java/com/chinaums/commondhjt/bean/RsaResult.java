package com.chinaums.commondhjt.bean;

public class RsaResult {
    public String code;
    public String msg;
    public String timestamp;
    public String params;
    public String signature;
}
