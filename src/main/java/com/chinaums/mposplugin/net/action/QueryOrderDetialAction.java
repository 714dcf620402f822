/*
 * Declares a detailed order query. At construction the request takes the customer, merchant and
 * terminal ids from SessionStore and leaves the order id, paging and time range to the caller. The
 * response extends OrderResponse with card transaction fields and a list of ToDaysTransactionInfo
 * records.
 */
package com.chinaums.mposplugin.net.action;

import com.chinaums.mposplugin.SessionStore;
import com.chinaums.mposplugin.model.ToDaysTransactionInfo;
import com.chinaums.mposplugin.net.base.BaseRequest;
import com.chinaums.mposplugin.net.base.OrderResponse;

import java.util.List;

/**
 * [查询订单详细]
 */

public class QueryOrderDetialAction {

    public static class Request extends BaseRequest {

        public String customerId = SessionStore.getUserId();

        public String merOrderId;

        /**
         * This is read from the session merchant info at construction; a null merchant info would
         * throw NullPointerException before the caller sets any field.
         */
        public String billsMID = SessionStore.getMerchantInfo().merchantId;

        public String billsTID = SessionStore.getMerchantInfo().termId;

        /**
         * Paging values are strings here, so an unset page index or size stays null rather than 0.
         */
        public String pageIndex;

        public String pageSize;

        public String fromTime;

        public String toTime;

        /**
         * Shares its function code with PrintBillAaction's request; the two differ only in this
         * message type.
         */
        public String msgType = "71000573";

        @Override
        public String getFunctionCode() {
            return "81010004";
        }

    }

    public static class Response extends OrderResponse {

        public String refId;

        public String currencyCode;

        public String merchantId;

        public String batchNo;

        public String authNo;

        public String processCode;

        public String liqDate;

        public String merchantName;

        public String billsMID;

        public String serviceCode;

        public String billsTID;

        public String pAccount;

        public String amount;

        public String termId;

        public String acqNo;

        public String issNo;

        public String voucherNo;

        public String voucherTime;

        public String voucherDate;

        public String icCardData;

        public String pageNo;

        public String RESULT;

        public String resOrderCount;

        public List<ToDaysTransactionInfo> details;

    }
}
