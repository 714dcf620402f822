/*
 * Base for every outgoing request. Subclasses supply a function code and add public fields, and
 * toJsonString serializes the runtime object, so subclass and inherited fields are all included.
 */
package com.chinaums.mposplugin.net.base;

import com.chinaums.mposplugin.LocationHolder;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.ScreenUtil;
import com.google.gson.GsonBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 请求报文基类：公有字段即报文字段
 */
public abstract class BaseRequest {
    /**
     * Defaults to an empty string, so it is always written. riskInfo stays null, and Gson by
     * default leaves null fields out, until a caller assigns it, for example with buildRiskInfo's
     * result.
     */
    public String sourceLocation = "";
    public String riskInfo;

    public abstract String getFunctionCode();

    /**
     * 加载提示文字：{发送中, 等待中, 接收中}
     */
    public int[] getRequestingMsg() {
        return new int[]{R.string.umsmpospi_netRequesting, R.string.umsmpospi_netWaiting, R.string.umsmpospi_netReceiving};
    }

    public boolean validate() {
        return true;
    }

    /**
     * 风控信息：会话标识、设备号与位置
     */
    public String buildRiskInfo(String sessionSeq) {
        Map<String, String> risk = new LinkedHashMap<String, String>();
        // A null sessionSeq becomes "", and the LinkedHashMap keeps the keys in this order in the
        // JSON.
        risk.put("sessionSeq", sessionSeq == null ? "" : sessionSeq);
        risk.put("deviceId", ScreenUtil.getDeviceImei());
        risk.put("location", LocationHolder.getLocationString());
        // HTML escaping is off, so characters such as < or = are written as is rather than as
        // unicode escapes.
        return new GsonBuilder().disableHtmlEscaping().create().toJson(risk);
    }

    public String toJsonString() {
        return new GsonBuilder().disableHtmlEscaping().create().toJson(this);
    }
}
