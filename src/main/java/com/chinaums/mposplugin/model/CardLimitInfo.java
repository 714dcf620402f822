/*
 * Single limit entry that pairs a name with its value, both kept as strings.
 */
package com.chinaums.mposplugin.model;

/**
 * 限额信息
 */
public class CardLimitInfo {
    public String value;
    public String name;
}
