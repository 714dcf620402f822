/*
 * Error-report request under function code 81010004 and message type 71000049. The device IMEI is
 * read from ScreenUtil when the Request is built, and the caller supplies version, device, OS,
 * error type and log text. The Response returns a memo.
 */
package com.chinaums.mposplugin.net.action;

import com.chinaums.mposplugin.ScreenUtil;
import com.chinaums.mposplugin.net.base.BaseRequest;
import com.chinaums.mposplugin.net.base.NormalResponse;

public class PostErrorInfoAction {
    public static class PostErrorInfoRequest extends BaseRequest {
        public String msgType = "71000049";
        public String imei = ScreenUtil.getDeviceImei();
        public String appVersion;
        public String manufacturer;
        public String phoneModel;
        public String osVersion;
        public String errType;
        public String log;

        @Override
        public String getFunctionCode() {
            return "81010004";
        }
    }

    public static class PostErrorInfoResponse extends NormalResponse {
        public String memo;
    }
}
