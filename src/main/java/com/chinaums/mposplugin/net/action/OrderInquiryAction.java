/*
 * Order inquiry under function code 81010002 and message type 11000505. The Request names the
 * order, the session's ids and sales-slip options. The Response adds order and signature state,
 * total amount, a signature-picture flag and paper slip details to PayResponse.
 */
package com.chinaums.mposplugin.net.action;

import com.chinaums.mposplugin.ConfigManager;
import com.chinaums.mposplugin.SessionStore;
import com.chinaums.mposplugin.model.SignRemarkInfo;
import com.chinaums.mposplugin.net.base.BaseRequest;
import com.chinaums.mposplugin.net.base.PayResponse;
import com.google.gson.annotations.SerializedName;

import java.util.List;

//订单查询
public class OrderInquiryAction {
    public static class OrderInquiryRequest extends BaseRequest {
        public String customerId = SessionStore.getUserId();
        public String orderId;
        public String saleType = "";
        public String msgType = "11000505";
        public String orderSource = ConfigManager.getDeviceType();
        public String billsMID = SessionStore.getMerchantInfo().merchantId;//账单商户编号
        public String billsTID = SessionStore.getMerchantInfo().termId;//账单系统生成的收单终端编号
        /**
         * Every inquiry defaults to electronic slips only, with needSignPic "1"; a caller wanting
         * paper slips changes salesSlipType before sending.
         */
        public String salesSlipType = "0";//指定查询类型：0-电子，1-纸质，2-电子和纸质都查询
        public String needSignPic = "1";
        public String signFormat = "";

        @Override
        public String getFunctionCode() {
            return "81010002";
        }

        /**
         * Gson writes and reads this list under the key salesSlipDetails, so renaming the Java
         * field does not change the message.
         */
        @SerializedName("salesSlipDetails")
        public List<SignRemarkInfo> remarks;
    }

    public static class OrderInquiryResponse extends PayResponse {
        public String state;
        public String signState;
        public String totalAmount;

        public String hasSignPic;
        @SerializedName("paperSalesSlipDetails")
        public List<String> paperSalesSlipDetails;
    }
}
