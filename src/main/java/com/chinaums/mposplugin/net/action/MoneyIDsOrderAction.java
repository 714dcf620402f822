/*
 * Order-creation request under function code 81010003 and message type 69903554. It takes
 * employee, order id, description and guanzihao from the caller and secuityCode from the session.
 * The Response returns the packet code in packetNo.
 */
package com.chinaums.mposplugin.net.action;

import com.chinaums.mposplugin.SessionStore;
import com.chinaums.mposplugin.net.base.NormalResponse;
import com.chinaums.mposplugin.net.base.OrderRequest;

//硬件红包零兑现创建订单
public class MoneyIDsOrderAction {

    public static class MoneyIDsOrderRequest extends OrderRequest {
        public String employee;
        public String merOrderId;
        public String merOrderDesc;
        public String guanzihao;
        public String msgType = "69903554";
        public String secuityCode = SessionStore.getMerchantInfo().secuityCode;

        @Override
        public String getFunctionCode() {
            return "81010003";
        }
    }

    public static class Response extends NormalResponse {
        public String packetNo;//红包码
    }
}
