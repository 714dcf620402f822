/*
 * Pairs a PayRequest that adds platformSeqId with a NormalResponse carrying the platform sequence
 * id, channel merchant and terminal ids, and card type.
 */
package com.chinaums.mposplugin.net.action;

import com.chinaums.mposplugin.net.base.NormalResponse;
import com.chinaums.mposplugin.net.base.PayRequest;

public class ForeignCardPayAction {
    public static class Request extends PayRequest {
        public String platformSeqId;//平台流水号
    }

    public static class Response extends NormalResponse {
        public String platformSeqId;
        public String channelMerchantId;//渠道商户号
        public String channelTermId;//渠道终端号
        public String cardType;//0消费卡，1预存卡
    }
}
