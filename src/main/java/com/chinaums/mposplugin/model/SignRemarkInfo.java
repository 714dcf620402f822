/*
 * Carries one labelled value for a sign slip, with equality and hashing based on id alone, so
 * collections treat items with the same id as one.
 */
package com.chinaums.mposplugin.model;

/**
 * 签购单明细项：id为字段标识，name为显示名；同一id即同一项
 */
public class SignRemarkInfo {
    public String id;
    public String name;
    public String value;
    public String isMemoFlag;
    public String fontStyle;

    public SignRemarkInfo() {
    }

    public SignRemarkInfo(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public SignRemarkInfo(String name, String value, String id) {
        this(name, value);
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        // Requires a non-null id on this object; items without an id never compare equal to
        // another item.
        return o instanceof SignRemarkInfo && id != null && id.equals(((SignRemarkInfo) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
