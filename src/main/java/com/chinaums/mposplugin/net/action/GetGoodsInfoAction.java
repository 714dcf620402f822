/*
 * Goods order request under function code 81010004 and message type 71000714. It sends merchant
 * ids from the session, the goods fields and a goods list. The Response returns a memo and the
 * platform order number in goodsTradeNo.
 */
package com.chinaums.mposplugin.net.action;

import com.chinaums.mposplugin.ConfigManager;
import com.chinaums.mposplugin.SessionStore;
import com.chinaums.mposplugin.model.GoodsInfo;
import com.chinaums.mposplugin.net.base.BaseRequest;
import com.chinaums.mposplugin.net.base.NormalResponse;

import java.util.ArrayList;
import java.util.List;

public class GetGoodsInfoAction {
    public static class Request extends BaseRequest {
        public String billsMID = SessionStore.getMerchantInfo().merchantId;//商户号
        public String billsTID = SessionStore.getMerchantInfo().termId;//终端号
        public String merName;//商户名称
        public String price;//金额
        public String quantity;//数量
        public String expireTime;//过期时间
        public String goodsId;//商品Id
        public String goodsName;//商品名称
        public String msgType = "71000714";
        public String orderSource = ConfigManager.getDeviceType();
        /**
         * Starts as an empty ArrayList rather than null, so callers can add GoodsInfo entries
         * without creating the list first.
         */
        public List<GoodsInfo> goodsList = new ArrayList<>();
        public String memberId;
        public String secuityCode = "";
        public String counterNo;

        @Override
        public String getFunctionCode() {
            return "81010004";
        }
    }

    public static class Response extends NormalResponse {
        public String memo;
        public String goodsTradeNo;//平台订单号
    }
}
