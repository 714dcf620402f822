/*
 * Holds one goods line as text. Every field, including quantity, price and discount, is a String
 * stored exactly as passed, with no parsing, range check or null check. The class has setters
 * only; nothing here reads the values back.
 */
package com.chinaums.mposplugin.model;

public class GoodsInfo {
    private String goodsId;
    private String goodsName;
    private String quantity;
    private String price;
    private String goodsCategory;
    private String unit;
    private String discount;
    private String body;

    public void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setGoodsCategory(String goodsCategory) {
        this.goodsCategory = goodsCategory;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
