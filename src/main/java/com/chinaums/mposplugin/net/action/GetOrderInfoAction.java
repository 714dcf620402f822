/*
 * Order-status query under function code 81010002 and message type 11000025. The Request fills
 * customer, merchant and terminal ids from SessionStore at construction. The Response adds state,
 * amounts, server time and a list of transaction detail rows to OrderResponse.
 */
package com.chinaums.mposplugin.net.action;

import com.chinaums.mposplugin.SessionStore;
import com.chinaums.mposplugin.model.TransactionDetailResultInfo;
import com.chinaums.mposplugin.net.base.BaseRequest;
import com.chinaums.mposplugin.net.base.OrderResponse;

import java.util.List;

//订单状态查询
public class GetOrderInfoAction {
    public static class Request extends BaseRequest {
        public String orderId;
        public String customerId = SessionStore.getUserId();
        public String billsMID = SessionStore.getMerchantInfo().merchantId;//账单系统商户号
        public String billsTID = SessionStore.getMerchantInfo().termId;//账单商户终端号
        public String noDetailInfo = "0";
        public String msgType = "11000025";
        public String merOrderId;//原商户订单号

        @Override
        public String getFunctionCode() {
            return "81010002";
        }
    }

    public static class Response extends OrderResponse {
        public String orderState;
        public String totalAmount;
        public String amount;
        public String orderAmt;
        public String serverTime;
        /**
         * Nothing here initializes resultSet, so it stays null until filled from a response.
         */
        public List<TransactionDetailResultInfo> resultSet;
    }
}
