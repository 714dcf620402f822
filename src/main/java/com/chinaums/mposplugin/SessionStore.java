/*
 * Process-wide singleton holding login session state: token, user, devices, merchant, session ids,
 * trade number and sign remarks. Being logged in means only that user info is set; MessageCodec
 * and PacketDecoder use this to choose stored or order-derived keys. Most getters substitute a new
 * empty object, list or string for a null field.
 */
package com.chinaums.mposplugin;

import android.content.Context;

import com.chinaums.mposplugin.model.DeviceInfo;
import com.chinaums.mposplugin.model.MerchantInfo;
import com.chinaums.mposplugin.model.SignRemarkInfo;
import com.chinaums.mposplugin.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class SessionStore implements PluginModule {

    private static SessionStore instance;

    private String token = "";

    private UserInfo userInfo;
    private List<DeviceInfo> deviceInfos;

    private MerchantInfo merchantInfo;
    private String sessionId;
    private String sessionSeq;
    private String tradeNo;
    private List<SignRemarkInfo> signRemarks;

    private SessionStore() {
    }

    public static synchronized SessionStore getInstance() {
        if (instance == null) {
            instance = new SessionStore();
        }
        return instance;
    }

    public static String getSessionSeq() {
        return getInstance().sessionSeq;
    }

    public static void setSessionSeq(String sessionSeq) {
        getInstance().sessionSeq = sessionSeq;
    }

    /**
     * Read into every request header by MessageCodec and overwritten from every response header by
     * PacketDecoder.
     */
    public static String getToken() {
        return getInstance().token;
    }

    public static void setToken(String token) {
        getInstance().token = token;
    }

    public static UserInfo getUserInfo() {
        if (getInstance().userInfo == null) {
            return new UserInfo();
        }
        return getInstance().userInfo;
    }

    /**
     * Resets only the token, user, session id, devices and merchant. Session sequence, trade
     * number and sign remarks survive, and context is not used.
     */
    public static void clearSession(Context context) {
        getInstance().token = "";
        getInstance().userInfo = null;
        getInstance().sessionId = "";
        getInstance().deviceInfos = null;
        getInstance().merchantInfo = null;
    }

    public static boolean isLoggedIn() {
        return getInstance().userInfo != null;
    }

    /**
     * Without a user, a fixed default id is returned instead of null.
     */
    public static String getUserId() {
        if (getInstance().userInfo == null) {
            return "PLUG00000001";
        }
        return getInstance().userInfo.usrsysid;
    }

    public static void setDeviceInfos(List<DeviceInfo> deviceInfos) {
        getInstance().deviceInfos = deviceInfos;
        // Also persisted through ScreenUtil, which getDeviceInfos reads back.
        ScreenUtil.saveDeviceInfos(deviceInfos);
    }

    /**
     * Returns an empty list until a list has been set; after that, each call reloads the field
     * from ScreenUtil and returns a second ScreenUtil read.
     */
    public static List<DeviceInfo> getDeviceInfos() {
        if (getInstance().deviceInfos == null) {
            return new ArrayList<>();
        }
        getInstance().deviceInfos = ScreenUtil.getDeviceInfos();
        return ScreenUtil.getDeviceInfos();
    }

    public static void setMerchantInfo(MerchantInfo merchantInfo) {
        getInstance().merchantInfo = merchantInfo;
        // merchantInfo must not be null, because its merchant and terminal ids are copied to
        // ScreenUtil.
        ScreenUtil.setBillsMid(merchantInfo.merchantId);
        ScreenUtil.setBillsTid(merchantInfo.termId);
    }

    public static MerchantInfo getMerchantInfo() {
        if (getInstance().merchantInfo == null) {
            return new MerchantInfo();
        }
        return getInstance().merchantInfo;
    }

    public static void setTradeNo(String tradeNo) {
        getInstance().tradeNo = tradeNo;
    }

    public static String getTradeNo() {
        if (getInstance().tradeNo == null) {
            return "";
        }
        return getInstance().tradeNo;
    }

    /**
     * Copies entries into one internal list that is reused across calls, so later additions or
     * removals on the caller's list do not show. Null or empty input leaves the list empty.
     */
    public static void setSignRemarks(List<SignRemarkInfo> signRemarks) {
        if (getInstance().signRemarks == null) {
            getInstance().signRemarks = new ArrayList<>();
        } else {
            getInstance().signRemarks.clear();
        }

        if (signRemarks != null && signRemarks.size() != 0) {
            getInstance().signRemarks.addAll(signRemarks);
        }
    }

    public static List<SignRemarkInfo> getSignRemarks() {
        if (getInstance().signRemarks == null) {
            return new ArrayList<>();
        }
        return getInstance().signRemarks;
    }

    @Override
    public void onAttach(Context context, String moduleName) {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onReset(Context context) {

    }

}
