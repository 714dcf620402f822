/*
 * Order-creation request under function code 81010003 with message type 61000500, the same
 * function code the other OrderRequest order-creation classes here use; operator defaults to
 * "001".
 */
package com.chinaums.mposplugin.net.action;

import com.chinaums.mposplugin.net.base.OrderRequest;
import com.chinaums.mposplugin.net.base.OrderResponse;

public class AcquireOrderAction {
    public static class Request extends OrderRequest {
        public String orgId;//服务机构
        public String operator = "001";
        public String merOrderId;
        public String msgType = "61000500";

        @Override
        public String getFunctionCode() {
            return "81010003";
        }

    }

    public static class Response extends OrderResponse {

    }
}
