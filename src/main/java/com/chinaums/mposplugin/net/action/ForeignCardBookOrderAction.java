/*
 * Order-booking request under function code 81010003 with message type 61000542. The caller sets
 * the order and contact fields, while secuityCode is copied from the session's merchant info when
 * the Request is built.
 */
package com.chinaums.mposplugin.net.action;

import com.chinaums.mposplugin.SessionStore;
import com.chinaums.mposplugin.net.base.OrderRequest;
import com.chinaums.mposplugin.net.base.OrderResponse;

public class ForeignCardBookOrderAction {
    public static class Request extends OrderRequest {
        public String operator;//收银员
        public String merOrderId;//商户订单号
        public String merOrderDesc;//短信内容
        public String signType;//数字签名方式
        public String phoneNumber;//手机号
        public String email;//电子邮箱
        public String remark;//用户自定义域
        public String extension;//拓展字段
        public String msgType = "61000542";
        public String secuityCode = SessionStore.getMerchantInfo().secuityCode;//安全码
        public String noDetailInfo;//不需要详细信息

        @Override
        public String getFunctionCode() {
            return "81010003";
        }

    }

    /**
     * Empty subclass of OrderResponse, giving this call its own response type.
     */
    public static class Response extends OrderResponse {

    }
}
