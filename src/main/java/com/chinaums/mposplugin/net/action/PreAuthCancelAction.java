package com.chinaums.mposplugin.net.action;

import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.SessionStore;
import com.chinaums.mposplugin.net.base.BaseRequest;
import com.chinaums.mposplugin.net.base.NormalResponse;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

// 预授权完成取消
public class PreAuthCancelAction {
    public static class PreAuthCancelRequest extends BaseRequest {
        /**
         * The message type starts with "29", the code the cancel comments use for a
         * pre-authorization completion cancel.
         */
        public String msgType = "29905543";//交易报文类型
        /**
         * The merchant and terminal ids are not filled from the session here, so the caller must
         * set them.
         */
        public String billsMID;//账单系统商户号
        public String billsTID;//账单系统生终端设备号
        public String orderId;//商户原消费订单号
        public String merOrderId;//收单商户订单号
        public String remark;//备用字段
        /**
         * Per its comment, the operator is sent empty.
         */
        public String operator;//操作员号,传空
        public String authNo;//授权码
        /**
         * The security code is captured from the session at construction.
         */
        public String secuityCode = SessionStore.getMerchantInfo().secuityCode;//安全控件直接取值 merchantinfo

        @Override
        public String getFunctionCode() {
            return "81010001";
        }

        /**
         * Shows the handling message while the cancel is in flight.
         */
        @Override
        public int[] getRequestingMsg() {
            return new int[]{R.string.umsmpospi_mpos_handing};
        }
    }

    public static class PreAuthCancelResponse extends NormalResponse {
            public String salesSlip;//打印小票内容
            public String orgId;//机构Id 传入
            public String transDate;//日期 yyyyMMdd
            public String transTime;//时间
            public String batchNo;//批次号
            public String platformTransId;//系统平台参考号
            /**
             * The preAuthStatus field uses "0" for a pre-authorization and "1" for a completed
             * pre-authorization.
             */
            public String preAuthStatus;//0-预授权 1-预授权完成
            public String billsMID;//商户编号
            public String billsTID;//账单系统生终端设备号
            public String liqDate;//清算日期
            public String txnType;//交易类型
            public String currencyCode;//币种代码，默认CNY
            public String merchantId;//商户编号
            public String printStatus;//打印状态
            public String cutPaymentSn;//截留流水号
            public String billsMercName;//商户名称
            public String acceptMercName;//收单商户
            public String fullPAccount;//卡号（16进制）
            public String amount;//总金额
            public String issBankName;//发卡行
            public String acqNo;//清算行号
            public String dealTime; //交易时间 HHmmss
            public String dealDate;//交易日期
            public String pAccount;//脱敏后卡号（卡头4+***+后4）
            public String refId;//交易参考号
            public String orderId;//订单号
            public String termId;//终端号
            public String operator;
            public String merOrderId;//商户订单号
            public String authNo;//授权码
            public String respCode;//返回码
            public String acceptTID;//受理终端号
            public String acceptMID;//受理商户号
            public String issNo;//发卡行号
            public String serviceCode;
            public String industryInfo;//行业信息
            public String expireDate;//有效期（脱敏后）
            /**
             * For a completion cancel, resultStatus "0" means the cancel succeeded and "1" means
             * it failed.
             */
            public String resultStatus;//預授權完成：解凍結果	0-解凍成功 1-解凍失敗；預授權完成撤銷：撤銷結果	0-撤銷成功 1-撤銷失敗
            public String resultInfo;//預授權完成：解凍結果 备註
            public String icCardData;//IC卡数据
            public String icCardDataKsn;//IC卡数据KSN
            /**
             * A voucherNo of "0" means the sales slip was produced successfully.
             */
            public String voucherNo;//签购单是否成功  0为成功
            public String voucherDate;//签购单日期 yyyyMMdd
            public String voucherTime;//签购单时间 HHmmss
            public String elcvoucherPictureUrl;//签购单地址

            /**
             * This prints every field through reflection, the card and IC data included.
             */
            @Override
            public String toString() {
                return ReflectionToStringBuilder.toString(this);
            }
    }
}
