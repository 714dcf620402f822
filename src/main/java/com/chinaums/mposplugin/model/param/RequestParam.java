/*
 * Models the parsed ums_request JSON. Field names follow the JSON keys exactly, including the
 * snake_case ones, because a field-name based JSON parser matches keys to fields. The nested Data
 * holds order and amount values and ExtendParams holds display and card flags. Both expose getters
 * only, so their values come from parsing rather than from setters.
 */
package com.chinaums.mposplugin.model.param;

import java.util.Map;

/**
 * ums_request的JSON：business_id即functionType；data与extend_params的字符串字段按同名键放入请求Bundle
 */
public class RequestParam {
    public String business_id;
    /**
     * Stored as the received text.
     */
    public String sign;
    /**
     * data and extend_params stay null when the JSON lacks those keys, so callers must check them
     * before calling getters.
     */
    public Data data;
    public ExtendParams extend_params;

    /**
     * All fields are Strings, so amounts such as amount and finAmount keep the sender's exact
     * text. For example, "100" stays "100", with no unit conversion or numeric check.
     */
    public static class Data {
        private String billsMID;
        private String billsTID;
        private String merOrderId;
        private String orderId;
        private String amount;
        private String payType;
        private String memo;
        private String operator;
        private String consumerPhone;
        private String consumerEmail;
        private String merOrderDesc;
        private String originOrderId;
        private String originMerOrderId;
        private String originAuthNo;
        private String finAmount;
        private String refundChannel;
        private String message;
        private String couponType;
        private String couponNo;
        private String serialNum;
        private String orgCode;
        private String instalmentNum;

        /**
         * Each getter returns the parsed value unchanged, and null when the key was absent.
         */
        public String getBillsMID() {
            return billsMID;
        }

        public String getBillsTID() {
            return billsTID;
        }

        public String getMerOrderId() {
            return merOrderId;
        }

        public String getOrderId() {
            return orderId;
        }

        public String getAmount() {
            return amount;
        }

        public String getPayType() {
            return payType;
        }

        public String getMemo() {
            return memo;
        }

        public String getOperator() {
            return operator;
        }

        public String getConsumerPhone() {
            return consumerPhone;
        }

        public String getConsumerEmail() {
            return consumerEmail;
        }

        public String getMerOrderDesc() {
            return merOrderDesc;
        }

        public String getOriginOrderId() {
            return originOrderId;
        }

        public String getOriginMerOrderId() {
            return originMerOrderId;
        }

        public String getOriginAuthNo() {
            return originAuthNo;
        }

        public String getFinAmount() {
            return finAmount;
        }

        public String getRefundChannel() {
            return refundChannel;
        }

        public String getMessage() {
            return message;
        }

        public String getCouponType() {
            return couponType;
        }

        public String getCouponNo() {
            return couponNo;
        }

        public String getSerialNum() {
            return serialNum;
        }

        public String getOrgCode() {
            return orgCode;
        }

        public String getInstalmentNum() {
            return instalmentNum;
        }
    }

    /**
     * Flags are Strings, not booleans, so whatever text the sender used, such as "true" or "1", is
     * kept as is and interpreted elsewhere.
     */
    public static class ExtendParams {
        private String isShowOrderInfo;
        private String isShowEVoucherPage;
        private String isShowPrintButton;
        private String isShowSignPage;
        private String isAutoFillEmailOrPhone;
        private String isShowPosRefundCode;
        private String isiStore;
        private String isUseBankcard;
        private String isUseSZHB;
        private String ciphertextFlag;
        private String checkCardFlag;
        private String isInstalment;
        private String isSupportDebitCard;
        /**
         * A single String, so any list of card types stays in whatever encoding the sender used.
         */
        private String unsupportedCardType;
        private String saleSlipFavorite;
        private String needSignPic;
        /**
         * extension is the only public field here and the only one that is not a String. It is a
         * free key-value map read directly rather than through a getter, and it is null when
         * absent.
         */
        public Map<String, String> extension;

        public String getIsShowOrderInfo() {
            return isShowOrderInfo;
        }

        public String getIsShowEVoucherPage() {
            return isShowEVoucherPage;
        }

        public String getIsShowPrintButton() {
            return isShowPrintButton;
        }

        public String getIsShowSignPage() {
            return isShowSignPage;
        }

        public String getIsAutoFillEmailOrPhone() {
            return isAutoFillEmailOrPhone;
        }

        public String getIsShowPosRefundCode() {
            return isShowPosRefundCode;
        }

        public String getIsiStore() {
            return isiStore;
        }

        public String getIsUseBankcard() {
            return isUseBankcard;
        }

        public String getIsUseSZHB() {
            return isUseSZHB;
        }

        public String getCiphertextFlag() {
            return ciphertextFlag;
        }

        public String getCheckCardFlag() {
            return checkCardFlag;
        }

        public String getIsInstalment() {
            return isInstalment;
        }

        public String getIsSupportDebitCard() {
            return isSupportDebitCard;
        }

        public String getUnsupportedCardType() {
            return unsupportedCardType;
        }

        public String getSaleSlipFavorite() {
            return saleSlipFavorite;
        }

        public String getNeedSignPic() {
            return needSignPic;
        }
    }
}
