/*
 * Base for order requests that carry amount, merchant and terminal ids, all under one fixed
 * function code.
 */
package com.chinaums.mposplugin.net.base;

public abstract class OrderRequest extends BaseRequest {
    public String amount;
    public String billsMID;
    public String billsTID;

    @Override
    public String getFunctionCode() {
        return "81010003";
    }
}
