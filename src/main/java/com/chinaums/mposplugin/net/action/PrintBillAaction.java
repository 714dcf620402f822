/*
 * Pairs a paged transaction-list request with a response that carries order fields, success totals
 * per payment category and a list of detail records. At construction the request fills the
 * merchant id, terminal id and customer id from SessionStore and fixes the language, order source
 * and message type. It leaves paging, filters and contact fields to the caller, and
 * getFunctionCode names the call. The response keeps every amount and count as a string and builds
 * its toString by hand.
 */
package com.chinaums.mposplugin.net.action;

import com.chinaums.mposplugin.SessionStore;
import com.chinaums.mposplugin.model.TransactionDetailResultInfo;
import com.chinaums.mposplugin.net.base.BaseRequest;
import com.chinaums.mposplugin.net.base.NormalResponse;

import java.util.List;

public class PrintBillAaction {

    public static class Request extends BaseRequest {
        /**
         * This is a snapshot of the session's merchant and terminal ids taken when the request is
         * constructed. Merchant info must be loaded first, since a null result here would throw
         * NullPointerException. Later session changes do not reach an existing request.
         */
        public String billsMID = SessionStore.getMerchantInfo().merchantId;

        public String billsTID = SessionStore.getMerchantInfo().termId;

        public String lang = "zh_CN";

        public String orderSource = "ANDROID";

        public String ip;

        public String mobile;

        /**
         * Paging values are primitive ints, so an unset page index or size is 0 rather than null,
         * unlike the string paging fields in QueryOrderDetialAction.
         */
        public int pageIndex;

        public int pageSize;

        /**
         * QueryOrderDetialAction's request returns the same function code but sets a different
         * message type.
         */
        public String msgType = "71000572";

        public String customerId = SessionStore.getUserId();

        /**
         * Defaults to the string "0"; nothing in this class changes it.
         */
        public String riskClientId = "0";

        public String operType;

        public String umsPhoneNo;

        public String orderId;

        public String orderType;

        public String orderState;


        public String sourceVersion;

        public String signFormat;

        public String saleType;

        public String employee;

        @Override
        public String getFunctionCode() {
            // The signature verification, device binding, merchant info and order detail requests
            // in this package return the same string.
            return "81010004";
        }

    }


    /**
     * Extends NormalResponse. Amounts, counts and page numbers are all held as strings, so any
     * arithmetic on them needs parsing first.
     */
    public static class Response extends NormalResponse {

        public String orderId; //渠道订单号
        public String memo; //备注
        public String currencyCode; //货币代码
        public String merchantId; //商户编号
        public String operType;   //1 查询当天成功订单；3 取消 4 查询一个月
        public String issBankName;//发卡行名称
        public String authNo;     //授权码
        public String cardType;   //卡片种类
        public String billsMID;   //渠道商户代码
        public String txnType;
        public String refId;      //检索参考号
        public String batchNo;    //批次号
        public String liqDate;   //清算日期
        public String billsTID; //渠道终端代码
        public String pAccount; //应答账号
        public String amount; //交易总金额
        public String termId; //终端编号
        public String processCode; //交易处理码
        public String expireDate;  //银行卡有效期
        public String dealDate; //交易日期
        public String voucherNo;

        public String voucherTime; //交易时间
        public String voucherDate; //交易日期
        public String serviceCode; //服务点输入方式
        public String issNo; //发卡行代码
        public String acqNo; //收单机构代码
        public String industryInfo; //特殊域
        public String icCardData; //IC卡数据域
        public String icCardDataKsn; //IC加密序列号
        public String billsMercName; //渠道商户名称
        public String userActionId; //行为序列号
        public String customerId; //用户id
        public String totalAmount; //交易总金额
        public String pageNo; //当前页码
        public String totalAmountSuccess; //交易总成功金额
        public String totalCountSuccess; //交易总成功笔数
        public String totalCount; //交易总笔数
        public String resOrderCount; //返回订单笔数
        /**
         * This is a string rather than a boolean, so callers compare its text, "true" or "false"
         * per the note, instead of testing a flag.
         */
        public String rESULT; // true表示成功，false表示失败
        public String elcvoucherPictureUrl; //电子凭证图片的地址url
        public String paperSalesSlipDetail; //签名小票的salesSlip中details，json字符串

        public String totalCountSuccessForCardAcquire; //刷卡成功笔数
        public String totalCountSuccessForPosTongAcquire; //POS通支付成功笔数
        public String totalCountSuccessForPreAuth; //预授权成功笔数
        public String totalCountSuccessForPreAuthComplete; //预授权完成成功笔数
        public String totalAmountSuccessForCardAcquire; //刷卡成功金额
        public String totalAmountSuccessForPosTongAcquire; //POS通支付成功金额
        public String totalAmountSuccessForPreAuth; //预授权成功金额
        public String totalAmountSuccessForPreAuthComplete; //预授权完成成功金额

        /**
         * toString prints this list through the list's own toString.
         */
        public List<TransactionDetailResultInfo> details;

        @Override
        public String toString() {
            // Builds the text by hand and inserts a newline at a few points to split the output.
            // Quoted string fields are followed by the unquoted details list. elcvoucherPictureUrl
            // and the per-category success totals are not included, so a new field appears only if
            // it is added here.
            return "Response{" +
                    "orderId='" + orderId + '\'' +
                    ", memo='" + memo + '\'' +
                    ", currencyCode='" + currencyCode + '\'' +
                    ", merchantId='" + merchantId + '\'' +
                    ", operType='" + operType + '\'' +
                    ", issBankName='" + issBankName + '\'' +
                    ", authNo='" + authNo + '\'' +
                    ", cardType='" + cardType + '\'' +
                    ", billsMID='" + billsMID + '\'' +
                    ", txnType='" + txnType + '\'' +
                    "\n, refId='" + refId + '\'' +
                    ", batchNo='" + batchNo + '\'' +
                    ", liqDate='" + liqDate + '\'' +
                    ", billsTID='" + billsTID + '\'' +
                    ", pAccount='" + pAccount + '\'' +
                    ", amount='" + amount + '\'' +
                    ", termId='" + termId + '\'' +
                    ", processCode='" + processCode + '\'' +
                    ", expireDate='" + expireDate + '\'' +
                    "\n, dealDate='" + dealDate + '\'' +
                    ", voucherNo='" + voucherNo + '\'' +
                    ", voucherTime='" + voucherTime + '\'' +
                    ", voucherDate='" + voucherDate + '\'' +
                    ", serviceCode='" + serviceCode + '\'' +
                    ", issNo='" + issNo + '\'' +
                    ", acqNo='" + acqNo + '\'' +
                    ", industryInfo='" + industryInfo + '\'' +
                    "\n, icCardData='" + icCardData + '\'' +
                    ", icCardDataKsn='" + icCardDataKsn + '\'' +
                    ", billsMercName='" + billsMercName + '\'' +
                    ", userActionId='" + userActionId + '\'' +
                    ", customerId='" + customerId + '\'' +
                    ", totalAmount='" + totalAmount + '\'' +
                    ", pageNo='" + pageNo + '\'' +
                    "\n, totalAmountSuccess='" + totalAmountSuccess + '\'' +
                    ", totalCountSuccess='" + totalCountSuccess + '\'' +
                    ", totalCount='" + totalCount + '\'' +
                    ", resOrderCount='" + resOrderCount + '\'' +
                    ", rESULT='" + rESULT + '\'' +
                    "\n, paperSalesSlipDetail='" + paperSalesSlipDetail + '\'' +
                    ", details=" + details +
                    '}';
        }
    }
}
