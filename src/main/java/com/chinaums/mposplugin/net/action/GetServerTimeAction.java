/*
 * Server-time request under function code 81000001 that carries no fields of its own; the response
 * exposes the time in a field named ServerTime, with a capital S.
 */
package com.chinaums.mposplugin.net.action;

import com.chinaums.mposplugin.net.base.BaseRequest;
import com.chinaums.mposplugin.net.base.NormalResponse;

public class GetServerTimeAction {
    //获取服务器时间对账
    public static class GetServerTimeRequest extends BaseRequest {
        @Override
        public String getFunctionCode() {
            return "81000001";
        }

    }

    public static class GetServerTimeResponse extends NormalResponse {
        public String ServerTime;
    }
}
