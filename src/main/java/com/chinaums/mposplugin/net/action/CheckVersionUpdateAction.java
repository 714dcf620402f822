/*
 * Version check. The Request reports channel id, device type, mode and the app version split into
 * three parts under function code 20020001. The Response returns the server's version data, such
 * as the download path and md5.
 */
package com.chinaums.mposplugin.net.action;

import com.chinaums.mposplugin.ConfigManager;
import com.chinaums.mposplugin.net.base.BaseRequest;
import com.chinaums.mposplugin.net.base.BaseResponse;

public class CheckVersionUpdateAction {
    public static class Request extends BaseRequest {
        public String productId = ConfigManager.getChannelId();
        public String clientOS = ConfigManager.getDeviceType();
        public String type = ConfigManager.getMode();
        /**
         * Splits getVersionName() on literal dots, so "2.5.1" gives majorVersion "2", subVersion
         * "5" and minVersion "1". A name with fewer than three parts throws
         * ArrayIndexOutOfBoundsException while the Request is constructed.
         */
        public String majorVersion = ConfigManager.getVersionName().split("\\.")[0];
        public String subVersion = ConfigManager.getVersionName().split("\\.")[1];//产品版本
        public String minVersion = ConfigManager.getVersionName().split("\\.")[2];

        @Override
        public String getFunctionCode() {
            return "20020001";
        }
    }

    public static class Response extends BaseResponse {
        public String status;
        public String versionInfo;
        public String productId;
        public String clientOS;//客户端操作系统
        public String type;//升级环境 test、public
        public String minVersion;//最小子版本号
        public String subVersion;//子版本号
        public String md5;
        public String majorVersion;//主版本号
        public String downloadPath;

        /**
         * The error code is the status field, and hasError below returns false for every response,
         * so the outcome has to be read from status.
         */
        @Override
        public String getErrorCode() {
            return status;
        }

        @Override
        public String getErrorMsg() {
            return "";
        }

        @Override
        public boolean hasError() {
            return false;
        }
    }
}
