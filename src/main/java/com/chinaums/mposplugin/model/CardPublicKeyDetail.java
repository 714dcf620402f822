/*
 * Plain holder of an indexed key/value entry with a type string and create, update and expiry date
 * strings.
 */
package com.chinaums.mposplugin.model;

public class CardPublicKeyDetail {
    public String index;
    public String key;
    public String value;
    public String type;
    public String createDate;
    public String updateDate;
    public String expireDate;
}
