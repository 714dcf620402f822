/*
 * Exchange-rate query under function code 81010001 and message type 21000542. The Request sends
 * the order id with fixed defaults for query type, sale type, security fields and box id. The
 * Response returns the rate, actual amount, markup rate, decimal length and channel ids.
 */
package com.chinaums.mposplugin.net.action;

import com.chinaums.mposplugin.SessionStore;
import com.chinaums.mposplugin.net.base.NormalResponse;
import com.chinaums.mposplugin.net.base.OrderRequest;

public class ForeignCardQueryERAction {
    /**
     * 货币代码 currencyCode 直接传值 "156"
     */
    public static class Request extends OrderRequest {
        public String orderId;
        public String msgType = "21000542";

        public String queryExchangeRateType = "00";
        public String saleType = "0";
        /**
         * authData, authRandomNum, trackKsn, boxId and track2DataKsn are string literals in the
         * initializers, so every Request carries these same values unless the caller assigns new
         * ones before sending.
         */
        public String authData = "C62633A5C46AE5F569F7C13F70AFC3CA";
        public String authRandomNum = "2017033114452500";
        public String trackKsn = "1000000000000153";

        public String boxId = "00011006150000579442";
        public String currencyCode = "156";
        public String track2DataKsn = "4FC30D0BBCB9924F900AC1936BBB005E57041D39B09253148AD1A6273BC2DFC1AB92453D9DB0CE76E098111A70C2A1B2074BC9825D8F3EB062D39C23968F76A3";
        /**
         * Unlike the literals above, secuityCode is read from SessionStore when the Request is
         * constructed.
         */
        public String secuityCode = SessionStore.getMerchantInfo().secuityCode;
        public String personIdDataKsn;
        @Override
        public String getFunctionCode() {
            return "81010001";
        }
    }

    public static class Response extends NormalResponse {
        /**
         * 1	消费
         * 2	预授权
         */
        public String easterCardPayTransType;//信银交易类型
        public String platformSeqId;//支付平台流水号
        public String currencyCode;
        public String exchangeRate;//汇率
        public String actualTransAmt;//交易金额/计费金额
        public String currencyUpRate;//货币上浮率
        public String channelMerchantId;//渠道商户号
        public String channelTermId;//渠道终端号
        public String decimalLength;//小数点位数
        /**
         * Lists the nine response fields by hand, so a field added to Response won't appear in the
         * output unless it is added here too.
         */
        @Override
        public String toString() {
            return "Response{" +
                    "easterCardPayTransType='" + easterCardPayTransType + '\'' +
                    ", platformSeqId='" + platformSeqId + '\'' +
                    ", currencyCode='" + currencyCode + '\'' +
                    ", exchangeRate='" + exchangeRate + '\'' +
                    ", actualTransAmt='" + actualTransAmt + '\'' +
                    ", currencyUpRate='" + currencyUpRate + '\'' +
                    ", channelMerchantId='" + channelMerchantId + '\'' +
                    ", channelTermId='" + channelTermId + '\'' +
                    ", decimalLength='" + decimalLength + '\'' +
                    '}';
        }
    }
}
