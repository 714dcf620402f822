/*
 * Base for parsed replies: holds the error code and text and decides success from the code.
 */
package com.chinaums.mposplugin.net.base;

import com.google.gson.GsonBuilder;

/**
 * 应答报文基类：errCode为空或"00"表示业务成功
 */
public class BaseResponse {
    public String errCode;
    public String errInfo;

    public boolean hasError() {
        // For example, null, "" and "00" give false, while "01" gives true.
        return errCode != null && errCode.length() > 0 && !"00".equals(errCode);
    }

    public String getErrorCode() {
        return errCode;
    }

    public String getErrorMsg() {
        return errInfo;
    }

    public static <T> T fromJsonString(String json, Class<T> clazz) {
        return new GsonBuilder().create().fromJson(json, clazz);
    }
}
