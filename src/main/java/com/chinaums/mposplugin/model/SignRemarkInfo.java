package com.chinaums.mposplugin.model;

/**
 * 签购单明细项：id为字段标识，name为显示名
 */
public class SignRemarkInfo {
    public String id;
    public String name;
    public String value;

    public SignRemarkInfo() {
    }

    public SignRemarkInfo(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
