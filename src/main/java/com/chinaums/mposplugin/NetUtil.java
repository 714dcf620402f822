/*
 * Checks whether an address answers an HTTP HEAD request, with five-second connect and read
 * limits. A non-empty net.check.url config value replaces the given URL.
 */
package com.chinaums.mposplugin;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络诊断：通讯出错后探测外网是否可达，结果只记入日志。
 * 配置项net.check.url存在时探测该地址。
 */
public class NetUtil {

    public static boolean pingUrl(String url) {
        String target = ConfigManager.getConfig("net.check.url");
        if (target == null || target.length() == 0) {
            target = url;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(target).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("HEAD");
            // Any status code, even 404 or 500, counts as reachable; only an exception such as a
            // timeout or a malformed URL returns false.
            int code = connection.getResponseCode();
            LogUtil2.info("网络探测 " + target + " 应答码 " + code);
            return true;
        } catch (Exception e) {
            LogUtil2.warn("网络探测 " + target + " 失败：" + e.getLocalizedMessage());
            return false;
        } finally {
            // Runs on both paths so the connection is released whether the probe succeeded or
            // threw.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
