/*
 * Plain holder of merchant, terminal and protocol ids, plus a merchant type and state, all as
 * strings.
 */
package com.chinaums.mposplugin.model;

public class AvsMerchantInfo {
    public String merchantId;
    public String termId;
    public String protocolId;
    public String merchantType;
    public String merchantState;
}
