package com.chinaums.mposplugin.net.action;

import com.chinaums.mposplugin.SessionStore;
import com.chinaums.mposplugin.net.base.BaseRequest;
import com.chinaums.mposplugin.net.base.PayResponse;

public class ForeignCardCancelAction {
    /**
     * 交易类型
     * 1.消费撤销（21）
     * 2.预授权完成撤销（29）
     */
    public static class Request extends BaseRequest {
        /**
         * The merchant id, terminal id and security code are captured from the session when the
         * object is built. If the session changes later, this request keeps the old values.
         */
        public String billsMID = SessionStore.getMerchantInfo().merchantId;//商户号
        public String billsTID = SessionStore.getMerchantInfo().termId;//收单终端设备号
        public String merOrderId;
        public String orderId;
        public String amount;
        public String currencyCode = "156";
        public String customerId = SessionStore.getUserId();
        /**
         * The card type defaults to "00", which is two characters, although the comment lists
         * one-digit codes 0 and 1.
         */
        public String cardType = "00";//0消费卡，1预存卡
        /**
         * The field comments here mark platformSeqId, refId and authNo as required for reversal
         * and cancel, and nothing in this class sets them.
         */
        public String platformSeqId;//平台流水号；冲正和撤销时必须传
        public String msgType = "21000059";
        public String icCardData;
        public String icCardSn;
        public String icCardDataKsn;
        public String boxId;//设备编号
        public String dealerCode;//受理方式
        public String orderSource;//订单来源；分终端类型：0：POS 1：IPP 2：IVR 8：PC网页（互联网） 9：WAP手机网站（互联网） A：手机APP（互联网） F：固定电话-IVR  M：MIS柜面系统（营业厅） Q：QT（信管平台） I：互联网 Z：中转网银；12 TC上送
        public String refId;//31 TC上送 原交易参考号 ；冲正和撤销时必须传
        public String operator;//操作员
        public String remark;//用户自定义域
        public String authNo;//39 TC上送 授权号码；冲正和撤销时必须传
        public String authRandomNum;//随机数；安全控件交易上送
        public String authData;//推送；安全控件交易上送
        public String userName;//用户姓名
        public String saleType;
        public String track2DataKsn;//加密轨道二
        public String track2;//刷卡
        public String trackKsn;
        public String pinKsn;
        public String pAccount;//主账号（银行卡号）
        public String personIdData;//加密个人身份信息（明文：身份证号码）
        public String personIdDataKsn;//个人身份信息加密轨道号
        public String expiDate;//有效期
        public String cvn2;//卡片验证码CVN2
        public String msgAuthCode;
        public String voucherType;//证件类型
        public String voucherNo;//证件号码
        public String voucherId;//证件号
        public String needSaleSlip;//是否需要签购单图片
        public String signFormat;//报文加密格式 报文加密格式： 00：密文存储； 01：明文存储； 02: 范围内以SM4算法加密存储
        public String needResultFeatures;//签购单图片特征串； 只返回图片的MD5值。
        public String orgCode;//机构代码
        public String needVerifySign;
        public String secuityCode = SessionStore.getMerchantInfo().secuityCode;

        /**
         * This uses the same function code as the other payment requests, and the server tells it
         * apart by msgType.
         */
        @Override
        public String getFunctionCode() {
            return "81010001";
        }
    }

    /**
     * This response carries the channel ids and the platform serial number on top of the common
     * payment response fields.
     */
    public static class Response extends PayResponse {
        public String cardType;//0消费卡，1预存卡
        public String channelMerchantId;//渠道商户号
        public String channelTermId;//渠道终端号
        public String platformSeqId;//平台流水号
    }
}
