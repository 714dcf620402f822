/*
 * Merchant-info call under function code 81010004 and message type 11000542. The Request
 * identifies the customer, merchant and terminal from SessionStore. The Response carries the
 * merchant's state, audit and contract status, devices, limits, signature settings and
 * verification elements.
 */
package com.chinaums.mposplugin.net.action;

import com.chinaums.mposplugin.SessionStore;
import com.chinaums.mposplugin.model.AvsMerchantInfo;
import com.chinaums.mposplugin.model.DeviceInfo;
import com.chinaums.mposplugin.model.LimitAmountInfo;
import com.chinaums.mposplugin.model.VerifyElements;
import com.chinaums.mposplugin.net.base.BaseRequest;
import com.chinaums.mposplugin.net.base.NormalResponse;

import java.util.HashMap;
import java.util.List;

public class GetMerchantInfoAction {
    public static class Request extends BaseRequest {
        public String customerId = SessionStore.getUserId();
        public String billsMID = SessionStore.getMerchantInfo().merchantId;//商户号
        public String billsTID = SessionStore.getMerchantInfo().termId;
        public String msgType = "11000542";
        public String appTypeId;
        public String sign;
        public String signValue;

        @Override
        public String getFunctionCode() {
            return "81010004";
        }
    }

    public static class Response extends NormalResponse {
        /**
         * Held as a raw String-to-Object map, so its entries aren't typed and readers must cast
         * each value.
         */
        public HashMap<String, Object> qPassPayParams;
        public String merchantState;
        public String secuityCode = "";
        public String merchantId;
        //商户合同状态，0：待签订；1：已签订；2：修订中；3：已变更；4：已解约；5：无需往ISS
        public String merAuditStatus;
        public String merchantName;
        public String merAuditResult;//0:审核中 1:不通过 2:通过
        public String memo;
        public String deviceCount;
        //设备列表
        public List<DeviceInfo> deviceList;
        public String customerId;
        public String merchantType;
        public String merchantLevel;
        /**
         * isSupportSignatureLess and supportSignatureLessAmount are strings, so any numeric
         * comparison of the amount must parse it first.
         */
        public String isSupportSignatureLess;
        public String supportSignatureLessAmount;
        public String isAllowLocNull;
        /**
         * A single LimitAmountInfo object, not a list, despite the field's name.
         */
        public LimitAmountInfo limitAmountList;
        public List<AvsMerchantInfo> avsMerchantList;
        public List<VerifyElements> verifyElementsList;
        public String subInst;
        public String protocolId;
        public String paperSign;//"0":	需要纸质签字，"1":	全部都不需要签字
        public String termId;
        public String commonSignUrl;//H5签名基URL
    }
}
