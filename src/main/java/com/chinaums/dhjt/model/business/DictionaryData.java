/*
 * Turns code values into display text or upload codes.
 */
package com.chinaums.dhjt.model.business;

/**
 * 字典数据：运单状态与支付方式代码
 */
public class DictionaryData {

    /**
     * 运单状态代码转为显示文字：03/09 已支付，04/08 未支付
     */
    public static String getItemStatus(String status) {
        if ("03".equals(status) || "09".equals(status)) {
            return "已支付";
        } else if ("04".equals(status) || "08".equals(status)) {
            return "未支付";
        }
        // Null and any other code fall through to 未知.
        return "未知";
    }

    /**
     * 支付类型转为上送的支付方式代码：1 刷卡(02)，2 现金(01)
     */
    public static String getPayTypeCodeByType(int type) {
        switch (type) {
            case 1:
                return "02";
            case 2:
                return "01";
            default:
                // Other type values, including 0, give an empty string.
                return "";
        }
    }
}
