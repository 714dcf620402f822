/*
 * IC data upload request under function code 81010005 and message type 49904331. It carries the
 * box id, the TC, reversal and script-result IC data with their KSN, and defaults saleType to "10"
 * as ICCardPayAction does.
 */
package com.chinaums.mposplugin.net.action;

import com.chinaums.mposplugin.net.base.NormalResponse;
import com.chinaums.mposplugin.net.base.OrderRequest;

public class ICUploadAction {
    public static class Request extends OrderRequest {
        public String boxId;
        public String icCardDataKsn;
        public String tcIcData;
        public String reversalIcData;
        public String scrRstIcData;
        public String saleType = "10";
        public String orderId;
        public String msgType = "49904331";

        @Override
        public String getFunctionCode() {
            return "81010005";
        }
    }

    public static class Response extends NormalResponse {

    }
}
