/*
 * Declares a pre-authorization order request and response: the request adds only its function
 * code, the same string PreAuthorizationRequest returns, and the response adds nothing to
 * NormalResponse.
 */
package com.chinaums.mposplugin.net.action;

import com.chinaums.mposplugin.net.base.BaseRequest;
import com.chinaums.mposplugin.net.base.NormalResponse;

/**
 * 预授权后查询流水
 */
public class PreAuthorizationOrderAction {

    public static class PreAuthorizationOrderRequest extends BaseRequest {

        @Override
        public String getFunctionCode() {
            return "81010003";
        }

    }

    public static class PreAuthorizationOrderResponse extends NormalResponse {
    }
}
