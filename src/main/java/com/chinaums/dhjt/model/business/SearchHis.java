/*
 * Holds one waybill search entry: identity fields, receiver, amount as a BigDecimal and an extras
 * byte array.
 */
package com.chinaums.dhjt.model.business;

import java.math.BigDecimal;

/**
 * 运单查询历史
 */
public class SearchHis {
    private String itemId;
    private String shopId;
    private String signType;
    private String receiver;
    private BigDecimal money;
    private byte[] extras;

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getShopId() {
        return shopId;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    public String getSignType() {
        return signType;
    }

    public void setSignType(String signType) {
        this.signType = signType;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public BigDecimal getMoney() {
        return money;
    }

    public void setMoney(BigDecimal money) {
        this.money = money;
    }

    /**
     * Returns the stored array itself, not a copy, so changes made by the caller show in this
     * object.
     */
    public byte[] getExtras() {
        return extras;
    }

    public void setExtras(byte[] extras) {
        this.extras = extras;
    }

    /**
     * 同一商户、同一签收方式下的同一运单视为同一条历史
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SearchHis)) {
            return false;
        }
        SearchHis other = (SearchHis) o;
        // receiver, money and extras are ignored, so entries differing only there are equal; a
        // null field equals a null field.
        return eq(itemId, other.itemId) && eq(shopId, other.shopId) && eq(signType, other.signType);
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Hashing on itemId alone stays consistent with equals, since equal entries share itemId.
        // E.g. the same waybill under two shops gives two unequal entries with the same hash.
        return itemId == null ? 0 : itemId.hashCode();
    }
}
