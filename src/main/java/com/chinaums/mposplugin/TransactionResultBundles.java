/*
 * Fills Android Bundles with the status keys reported for a transaction, chosen by an integer
 * transaction type or, in one method, an error code. It also turns response parameters into JSON.
 * Each status fill method writes a type-specific set of keys with one outcome value: success,
 * fail, timeout or cancel. For print and signature the value is either unPrint and unUpload or the
 * outcome word. The method then sets resultInfo and returns the same Bundle it was given.
 * createResultBundle and fillResultBundle send a TransactionInfo down the fail-with-info path, and
 * fillResponseDetails and fillResponseSummary copy fields from its payResponse.
 */
package com.chinaums.mposplugin;

import android.os.Bundle;

import com.chinaums.mposplugin.model.TransactionInfo;
import com.chinaums.mposplugin.model.param.DataFactory;
import com.chinaums.mposplugin.model.param.IResponse;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.net.base.PayResponse;
import com.google.gson.GsonBuilder;

import org.apache.commons.lang3.StringUtils;

/**
 * 用于填充交易结果Bundle对象内容，并提供转换为响应JSON字符串的方法
 *
 */
public class TransactionResultBundles {

    /**
     * Writes "success" under the status key that matches transactionType, then sets resultInfo to
     * "success". Types 5 to 8 also set resultStatus, and types 7 and 8 additionally mark
     * signatureStatus as unUpload. Any unlisted type, including 0 or a negative value, goes to
     * default and gets only resultStatus. The bundle is changed in place and returned.
     */
    public static Bundle fillSuccessStatus(Bundle bundle, int transactionType) {
        switch (transactionType) {
            // Types 1, 2 and 11 share one branch that sets only payStatus. Any print or signature
            // keys already in the bundle are left as they were.
            case 1:
            case 2:
            case 11:
                bundle.putString("payStatus", "success");
                break;
            // Type 3 reports only through printStatus.
            case 3:
                bundle.putString("printStatus", "success");
                break;
            // Types 4 and 12 share the cancelStatus key.
            case 4:
            case 12:
                bundle.putString("cancelStatus", "success");
                break;
            case 5:
                bundle.putString("resultStatus", "success");
                bundle.putString("preAuthStatus", "success");
                break;
            case 6:
                bundle.putString("preAuthFinStatus", "success");
                bundle.putString("resultStatus", "success");
                break;
            // Even on success, types 7 and 8 record the signature as unUpload, while types 5 and 6
            // leave signatureStatus untouched.
            case 7:
                bundle.putString("preAuthCancelStatus", "success");
                bundle.putString("resultStatus", "success");
                bundle.putString("signatureStatus", "unUpload");
                break;
            case 8:
                bundle.putString("preAuthFinCancelStatus", "success");
                bundle.putString("resultStatus", "success");
                bundle.putString("signatureStatus", "unUpload");
                break;
            case 9:
                bundle.putString("resultStatus", "success");
                break;
            // Types 10 and 22 share refundStatus.
            case 10:
            case 22:
                bundle.putString("refundStatus", "success");
                break;
            // Type 13 sets payStatus like 1, 2 and 11 but sits in its own branch.
            case 13:
                bundle.putString("payStatus", "success");
                break;
            case 16:
                bundle.putString("resultStatus", "success");
                break;
            // An unlisted type such as 17 gets only resultStatus=success, the same keys that 9 and
            // 16 get.
            default:
                bundle.putString("resultStatus", "success");
                break;
        }
        // This runs after the switch, so every type ends with resultInfo=success.
        // fillSuccessStatusWithInfo replaces it afterwards.
        bundle.putString("resultInfo", "success");
        return bundle;

    }


    /**
     * Runs fillSuccessStatus first and then overwrites its resultInfo of "success" with info.
     * Doing it in the reverse order would lose info. Example: type 3 with info "ok" leaves
     * printStatus=success and resultInfo=ok. A null info is stored as null.
     */
    public static Bundle fillSuccessStatusWithInfo(Bundle bundle, int transactionType, String info) {
        Bundle b = fillSuccessStatus(bundle, transactionType);
        b.putString("resultInfo", info);
        return b;
    }

    /**
     * Writes fail under the type's main status key and, for most types, marks printStatus as
     * unPrint and signatureStatus as unUpload. resultInfo is then always set to fail. Types 9 and
     * 16 and any unlisted type set only resultStatus, and type 9 also blanks cardNum.
     */
    public static Bundle fillFailStatus(Bundle bundle, int transactionType) {
        switch (transactionType) {
            case 1:
            case 2:
            case 11:
                bundle.putString("payStatus", "fail");
                bundle.putString("printStatus", "unPrint");
                bundle.putString("signatureStatus", "unUpload");
                break;
            // Type 3 has no status key of its own on failure; only print and signature are marked.
            case 3:
                bundle.putString("printStatus", "unPrint");
                bundle.putString("signatureStatus", "unUpload");
                break;
            case 4:
            case 12:
                bundle.putString("printStatus", "unPrint");
                bundle.putString("cancelStatus", "fail");
                bundle.putString("signatureStatus", "unUpload");
                break;
            case 5:
                bundle.putString("printStatus", "unPrint");
                bundle.putString("resultStatus", "fail");
                bundle.putString("preAuthStatus", "fail");
                bundle.putString("signatureStatus", "unUpload");
                break;
            case 6:
                bundle.putString("preAuthFinStatus", "fail");
                bundle.putString("resultStatus", "fail");
                bundle.putString("printStatus", "unPrint");
                bundle.putString("signatureStatus", "unUpload");
                break;
            case 7:
                bundle.putString("preAuthCancelStatus", "fail");
                bundle.putString("resultStatus", "fail");
                bundle.putString("signatureStatus", "unUpload");
                bundle.putString("printStatus", "unPrint");
                break;
            case 8:
                bundle.putString("preAuthFinCancelStatus", "fail");
                bundle.putString("resultStatus", "fail");
                bundle.putString("signatureStatus", "unUpload");
                bundle.putString("printStatus", "unPrint");
                break;
            case 9:
                bundle.putString("resultStatus", "fail");
                // cardNum is put as an empty string rather than removed, so readers find the key
                // present but blank.
                bundle.putString("cardNum", "");
                break;
            case 10:
            case 22:
                bundle.putString("printStatus", "unPrint");
                bundle.putString("refundStatus", "fail");
                bundle.putString("signatureStatus", "unUpload");
                break;
            case 13:
                bundle.putString("payStatus", "fail");
                bundle.putString("printStatus", "unPrint");
                bundle.putString("signatureStatus", "unUpload");
                break;
            case 16:
                bundle.putString("resultStatus", "fail");
                break;
            // Unlisted types fail with only resultStatus; pay, print and signature keys are left
            // unchanged.
            default:
                bundle.putString("resultStatus", "fail");
                break;
        }
        bundle.putString("resultInfo", "fail");
        return bundle;
    }

    /**
     * 添加返回信息
     */

    public static Bundle fillFailStatusWithInfo(Bundle bundle, int transactionType, String info) {
        // Unlike fillFailStatus, the print and signature keys get fail rather than unPrint or
        // unUpload, and the caller's info becomes resultInfo instead of the word fail. Type 3 has
        // no branch here. Unlisted types add nothing but resultInfo.
        switch (transactionType) {
            case 1:
            case 2:
            case 11:
            // Type 17 is grouped with 1, 2 and 11 here; the success, plain fail and timeout
            // methods have no branch for it.
            case 17:
                bundle.putString("payStatus", "fail");
                bundle.putString("printStatus", "fail");
                bundle.putString("signatureStatus", "fail");
                break;
            case 4:
            case 12:
                bundle.putString("printStatus", "fail");
                bundle.putString("cancelStatus", "fail");
                bundle.putString("signatureStatus", "fail");
                break;
            case 5:
                bundle.putString("printStatus", "fail");
                bundle.putString("resultStatus", "fail");
                bundle.putString("preAuthStatus", "fail");
                bundle.putString("signatureStatus", "fail");
                break;
            case 6:
                bundle.putString("preAuthFinStatus", "fail");
                bundle.putString("resultStatus", "fail");
                bundle.putString("printStatus", "fail");
                bundle.putString("signatureStatus", "fail");
                break;
            case 7:
                bundle.putString("preAuthCancelStatus", "fail");
                bundle.putString("resultStatus", "fail");
                bundle.putString("printStatus", "fail");
                bundle.putString("signatureStatus", "fail");
                break;
            case 8:
                bundle.putString("preAuthFinCancelStatus", "fail");
                bundle.putString("resultStatus", "fail");
                bundle.putString("printStatus", "fail");
                bundle.putString("signatureStatus", "fail");
                break;
            case 9:
                bundle.putString("resultStatus", "fail");
                bundle.putString("cardNum", "");
                break;
            case 10:
            case 22:
                bundle.putString("printStatus", "fail");
                bundle.putString("refundStatus", "fail");
                bundle.putString("signatureStatus", "fail");
                break;
            case 13:
                bundle.putString("payStatus", "fail");
                bundle.putString("printStatus", "fail");
                bundle.putString("signatureStatus", "fail");
                break;
            // Type 14 has no break and falls through into case 15. Both end with a single
            // resultStatus=fail entry, because the repeated puts overwrite the same key.
            case 14:
                bundle.putString("resultStatus", "fail");
            case 15:
                bundle.putString("resultStatus", "fail");
                bundle.putString("resultStatus", "fail");
                break;
            case 16:
                bundle.putString("resultStatus", "fail");
                break;
            // Unlike fillFailStatus, the default branch here sets no status key at all.
            default:
                break;
        }
        // info is stored as given. createResultBundle and fillResultBundle pass an empty string
        // when resultDesc is null or empty.
        bundle.putString("resultInfo", info);
        return bundle;
    }

    /**
     * Uses timeout for the type's main status key while print and signature become unPrint and
     * unUpload, and sets resultInfo to the caller's info. Types 9, 14 and 15 report fail instead
     * of timeout. Types 3, 16 and 17, and any unlisted value, add only resultInfo.
     */
    public static Bundle fillTimeoutStatusWithInfo(Bundle bundle, int transactionType, String info) {
        switch (transactionType) {

            case 1:
            case 2:
            case 11:
                bundle.putString("payStatus", "timeout");
                bundle.putString("printStatus", "unPrint");
                bundle.putString("signatureStatus", "unUpload");
                break;
            case 10:
            case 22:
                bundle.putString("printStatus", "unPrint");
                bundle.putString("refundStatus", "timeout");
                bundle.putString("signatureStatus", "unUpload");
                break;
            case 4:
            case 12:
                bundle.putString("printStatus", "unPrint");
                bundle.putString("cancelStatus", "timeout");
                bundle.putString("signatureStatus", "unUpload");
                break;
            case 5:
                bundle.putString("printStatus", "unPrint");
                bundle.putString("resultStatus", "timeout");
                bundle.putString("preAuthStatus", "timeout");
                bundle.putString("signatureStatus", "unUpload");

                break;
            case 6:
                bundle.putString("preAuthFinStatus", "timeout");
                bundle.putString("resultStatus", "timeout");
                bundle.putString("printStatus", "unPrint");
                bundle.putString("signatureStatus", "unUpload");

                break;
            // Types 7 and 8 set no printStatus on timeout, so any value already in the bundle
            // stays.
            case 7:
                bundle.putString("preAuthCancelStatus", "timeout");
                bundle.putString("resultStatus", "timeout");
                bundle.putString("signatureStatus", "unUpload");
                break;
            case 8:
                bundle.putString("preAuthFinCancelStatus", "timeout");
                bundle.putString("resultStatus", "timeout");
                bundle.putString("signatureStatus", "unUpload");
                break;
            // Type 9 reports fail, not timeout, and blanks cardNum, the same as in its fail
            // branches.
            case 9:
                bundle.putString("resultStatus", "fail");
                bundle.putString("cardNum", "");
                break;
            case 13:
                bundle.putString("payStatus", "timeout");
                bundle.putString("printStatus", "unPrint");
                bundle.putString("signatureStatus", "unUpload");
                break;
            case 14:
                bundle.putString("resultStatus", "fail");
                bundle.putString("resultStatus", "fail");

                break;
            case 15:
                bundle.putString("resultStatus", "fail");
                break;
            default:
                break;
        }
        bundle.putString("resultInfo", info);
        return bundle;
    }

    /**
     * Builds a fresh Bundle and fills it through fillFailStatusWithInfo, using resultDesc as the
     * info text. A null mTransactionInfo throws NullPointerException when resultDesc is read.
     */
    public static Bundle createResultBundle(TransactionInfo mTransactionInfo) {
        String info = "";
        // isNotEmpty is false for both null and "", so in either case info stays "" and resultInfo
        // is never null here.
        if (StringUtils.isNotEmpty(mTransactionInfo.resultDesc)) {
            info = mTransactionInfo.resultDesc;
        }

        Bundle b = new Bundle();

        return fillFailStatusWithInfo(b, mTransactionInfo.transactionType, info);
    }

    /**
     * Works like createResultBundle but writes into the caller's bundle, so keys the fail branch
     * does not touch survive. For example, a payStatus set earlier is kept for type 16.
     */
    public static Bundle fillResultBundle(TransactionInfo mTransactionInfo, Bundle bundle) {
        String info = "";

        if (StringUtils.isNotEmpty(mTransactionInfo.resultDesc)) {
            info = mTransactionInfo.resultDesc;
        }
        return fillFailStatusWithInfo(bundle, mTransactionInfo.transactionType, info);
    }


    /**
     * Stamps the transaction's function type and the main and sub codes and messages onto
     * responseParam, changing it in place. The IResponse that DataFactory creates for this
     * transaction then combines it with request_param.
     */
    public static String buildResponseJson(Const.Transaction transaction, ResponseParam responseParam, Object request_param, String main_code, String main_msg, String sub_code, String sub_msg) {

        responseParam.business_id = transaction.getFunctionType();

        //主返回码
        responseParam.main_code = main_code;
        //主返回码说明文字描述
        responseParam.main_msg = main_msg;
        //子返回码
        responseParam.sub_code = sub_code;
        //子返回码描述
        responseParam.sub_msg = sub_msg;

        IResponse iResponse = DataFactory.create(transaction);

        // HTML escaping is off, so characters such as < and & appear literally in the JSON.
        // Because serializeNulls is not enabled, null fields are left out of the output.
        String responseJson = new GsonBuilder().disableHtmlEscaping().create().toJson(iResponse.setResponseParam(request_param, responseParam));

        return responseJson;

    }



    /**
     * Copies payResponse fields into the bundle, turning nulls into empty strings with nullToEmpty
     * and masking the card and phone numbers. Type 16 is diverted to fillResponseSummary.
     * payResponse must be non-null, and the casts for cardType and respCode throw
     * ClassCastException if it is not a PayResponse.
     */
    public static Bundle fillResponseDetails(Bundle b, TransactionInfo mTransactionInfo) {

        if (mTransactionInfo.transactionType == 16) {
            return fillResponseSummary(b, mTransactionInfo);
        }

        // Key case matters: this method writes Operator and Amount with capitals, while
        // fillResponseSummary writes operator and amount.
        b.putString("Operator", PluginUtils.nullToEmpty(mTransactionInfo.payResponse.operator));
        b.putString("orgId", PluginUtils.nullToEmpty(mTransactionInfo.payResponse.orgId));
        b.putString("authNo", PluginUtils.nullToEmpty(mTransactionInfo.payResponse.authNo));
        b.putString("acqNo", PluginUtils.nullToEmpty(mTransactionInfo.payResponse.acqNo));
        b.putString("issNo", PluginUtils.nullToEmpty(mTransactionInfo.payResponse.issNo));
        b.putString("merOrderId", PluginUtils.nullToEmpty(mTransactionInfo.payResponse.merOrderId));
        b.putString("orderId", PluginUtils.nullToEmpty(mTransactionInfo.payResponse.orderId));
        b.putString("cardType", PluginUtils.nullToEmpty(((PayResponse) mTransactionInfo.payResponse).cardType));
        // pAccount is passed straight to maskCardNumber without nullToEmpty, so a null is handled
        // however that helper handles it.
        b.putString("pAccount", PluginUtils.maskCardNumber(mTransactionInfo.payResponse.pAccount));
        b.putString("processCode", PluginUtils.nullToEmpty(mTransactionInfo.payResponse.processCode));
        b.putString("Amount", PluginUtils.nullToEmpty(mTransactionInfo.payResponse.amount));
        b.putString("voucherNo", PluginUtils.nullToEmpty(mTransactionInfo.payResponse.voucherNo));
        b.putString("voucherDate", PluginUtils.nullToEmpty(mTransactionInfo.payResponse.voucherDate));
        b.putString("voucherTime", PluginUtils.nullToEmpty(mTransactionInfo.payResponse.voucherTime));
        b.putString("liqDate", PluginUtils.nullToEmpty(mTransactionInfo.payResponse.liqDate));
        b.putString("serviceCode", PluginUtils.nullToEmpty(mTransactionInfo.payResponse.serviceCode));
        b.putString("refId", PluginUtils.nullToEmpty(mTransactionInfo.payResponse.refId));
        b.putString("refersystemid", PluginUtils.nullToEmpty(mTransactionInfo.payResponse.refersystemid));
        b.putString("respCode", PluginUtils.nullToEmpty(((PayResponse) mTransactionInfo.payResponse).respCode));
        b.putString("respInfo", PluginUtils.nullToEmpty(mTransactionInfo.payResponse.respInfo));

        b.putString("termId", PluginUtils.nullToEmpty(mTransactionInfo.payResponse.termId));
        b.putString("merchantId", PluginUtils.nullToEmpty(mTransactionInfo.payResponse.merchantId));
        b.putString("currencyCode", PluginUtils.nullToEmpty(mTransactionInfo.payResponse.currencyCode));
        b.putString("batchNo", PluginUtils.nullToEmpty(mTransactionInfo.payResponse.batchNo));
        b.putString("cardOrgCode", PluginUtils.nullToEmpty(mTransactionInfo.payResponse.cardOrgCode));
        b.putString("billsMID", PluginUtils.nullToEmpty(mTransactionInfo.payResponse.billsMID));
        b.putString("billsMercName", PluginUtils.nullToEmpty(mTransactionInfo.payResponse.billsMercName));
        b.putString("billsMercBranchName", PluginUtils.nullToEmpty(mTransactionInfo.payResponse.billsMercBranchName));
        b.putString("billsTID", PluginUtils.nullToEmpty(mTransactionInfo.payResponse.billsTID));
        b.putString("txnType", PluginUtils.nullToEmpty(mTransactionInfo.payResponse.txnType));
        b.putString("dealDate", PluginUtils.nullToEmpty(mTransactionInfo.payResponse.dealDate));
        b.putString("issBankName", PluginUtils.nullToEmpty(mTransactionInfo.payResponse.issBankName));
        // The phone number is masked first, and the masked result is then null-guarded.
        b.putString("phoneNumber", PluginUtils.nullToEmpty(PluginUtils.maskPhoneNumber(mTransactionInfo.payResponse.phoneNumber)));
        b.putString("paySerialNum", PluginUtils.nullToEmpty(mTransactionInfo.payResponse.paySerialNum));
        b.putString("elcvoucherPictureUrl", PluginUtils.nullToEmpty(mTransactionInfo.payResponse.elcvoucherPictureUrl));

        // Only type 5 also gets fullPAccount, which skips the masking, and expireDate.
        if (mTransactionInfo.transactionType == 5) {
            b.putString("fullPAccount", PluginUtils.nullToEmpty(mTransactionInfo.payResponse.fullPAccount));
            b.putString("expireDate", PluginUtils.nullToEmpty(mTransactionInfo.payResponse.expireDate));
        }
        return b;
    }

    /**
     * Writes a reduced set of payResponse fields under lower-case operator and amount keys. It is
     * reached from fillResponseDetails for type 16. The same null guards, masking and PayResponse
     * cast apply here.
     */
    public static Bundle fillResponseSummary(Bundle b, TransactionInfo mTransactionInfo) {

        b.putString("operator", PluginUtils.nullToEmpty(mTransactionInfo.payResponse.operator));

        b.putString("merOrderId", PluginUtils.nullToEmpty(mTransactionInfo.payResponse.merOrderId));
        b.putString("orderId", PluginUtils.nullToEmpty(mTransactionInfo.payResponse.orderId));
        b.putString("pAccount", PluginUtils.maskCardNumber(mTransactionInfo.payResponse.pAccount));
        b.putString("amount", PluginUtils.nullToEmpty(mTransactionInfo.payResponse.amount));

        b.putString("respCode", PluginUtils.nullToEmpty(((PayResponse) mTransactionInfo.payResponse).respCode));
        b.putString("respInfo", PluginUtils.nullToEmpty(mTransactionInfo.payResponse.respInfo));

        b.putString("billsMID", PluginUtils.nullToEmpty(mTransactionInfo.payResponse.billsMID));
        b.putString("billsTID", PluginUtils.nullToEmpty(mTransactionInfo.payResponse.billsTID));
        b.putString("dealDate", PluginUtils.nullToEmpty(mTransactionInfo.payResponse.dealDate));


        return b;
    }

    /**
     * Mirrors fillFailStatusWithInfo branch for branch but writes cancel in place of fail,
     * including for the print and signature keys. Type 9 still blanks cardNum. Type 3 and unlisted
     * types set only resultInfo.
     */
    public static Bundle fillCancelStatusWithInfo(Bundle bundle, int transactionType, String info) {
        switch (transactionType) {
            case 1:
            case 2:
            case 11:
            case 17:
                bundle.putString("payStatus", "cancel");
                bundle.putString("printStatus", "cancel");
                bundle.putString("signatureStatus", "cancel");
                break;
            case 4:
            case 12:
                bundle.putString("printStatus", "cancel");
                bundle.putString("cancelStatus", "cancel");
                bundle.putString("signatureStatus", "cancel");
                break;
            case 5:
                bundle.putString("printStatus", "cancel");
                bundle.putString("resultStatus", "cancel");
                bundle.putString("preAuthStatus", "cancel");
                bundle.putString("signatureStatus", "cancel");
                break;
            case 6:
                bundle.putString("preAuthFinStatus", "cancel");
                bundle.putString("resultStatus", "cancel");
                bundle.putString("printStatus", "cancel");
                bundle.putString("signatureStatus", "cancel");
                break;
            case 7:
                bundle.putString("preAuthCancelStatus", "cancel");
                bundle.putString("resultStatus", "cancel");
                bundle.putString("printStatus", "cancel");
                bundle.putString("signatureStatus", "cancel");
                break;
            case 8:
                bundle.putString("preAuthFinCancelStatus", "cancel");
                bundle.putString("resultStatus", "cancel");
                bundle.putString("printStatus", "cancel");
                bundle.putString("signatureStatus", "cancel");
                break;
            case 9:
                bundle.putString("resultStatus", "cancel");
                bundle.putString("cardNum", "");
                break;
            case 10:
            case 22:
                bundle.putString("printStatus", "cancel");
                bundle.putString("refundStatus", "cancel");
                bundle.putString("signatureStatus", "cancel");
                break;
            case 13:
                bundle.putString("payStatus", "cancel");
                bundle.putString("printStatus", "cancel");
                bundle.putString("signatureStatus", "cancel");
                break;
            // As in the fail method, 14 falls through into 15, leaving one resultStatus=cancel
            // entry.
            case 14:
                bundle.putString("resultStatus", "cancel");
            case 15:
                bundle.putString("resultStatus", "cancel");
                bundle.putString("resultStatus", "cancel");
                break;
            case 16:
                bundle.putString("resultStatus", "cancel");
                break;
            default:
                break;
        }
        bundle.putString("resultInfo", info);
        return bundle;
    }

    /**
     * Picks keys by an error code rather than a transaction type, marks each chosen key as fail,
     * and then sets resultInfo to info. Codes 1017 and 1024 use the refund keys, 1001 and 1012 the
     * pay keys, and 1004 the cancel keys. Codes 1010, 1011, 1013 and 1014 use the preAuth keys. An
     * unlisted code such as 1008 changes only resultInfo.
     */
    public static Bundle fillErrorStatusWithInfo(Bundle bundle, int errorCode, String info) {

        switch (errorCode) {
            case 1017:
            case 1024:
                bundle.putString("printStatus", "fail");
                bundle.putString("refundStatus", "fail");
                bundle.putString("signatureStatus", "fail");
                break;

            // These six codes share one branch that sets only resultStatus.
            case 1002:
            case 1005:
            case 1006:
            case 1007:
            case 1009:
            case 1020:
                bundle.putString("resultStatus", "fail");
                break;

            // Code 1003 marks print and signature only, with no main status key.
            case 1003:
                bundle.putString("printStatus", "fail");
                bundle.putString("signatureStatus", "fail");
                break;
            case 1004:
                bundle.putString("printStatus", "fail");
                bundle.putString("cancelStatus", "fail");
                bundle.putString("signatureStatus", "fail");
                break;
            case 1010:
                bundle.putString("printStatus", "fail");
                bundle.putString("signatureStatus", "fail");
                bundle.putString("resultStatus", "fail");
                bundle.putString("preAuthStatus", "fail");
                break;
            case 1011:
                bundle.putString("preAuthFinStatus", "fail");
                bundle.putString("resultStatus", "fail");
                bundle.putString("printStatus", "fail");
                bundle.putString("signatureStatus", "fail");
                break;
            case 1013:
                bundle.putString("preAuthCancelStatus", "fail");
                bundle.putString("resultStatus", "fail");
                bundle.putString("signatureStatus", "fail");
                bundle.putString("printStatus", "fail");
                break;
            case 1014:
                bundle.putString("preAuthFinCancelStatus", "fail");
                bundle.putString("resultStatus", "fail");
                bundle.putString("signatureStatus", "fail");
                bundle.putString("printStatus", "fail");
                break;

            case 1001:
            case 1012:
                bundle.putString("printStatus", "fail");
                bundle.putString("payStatus", "fail");
                bundle.putString("signatureStatus", "fail");
                break;
            default:
                break;

        }

        // resultInfo is written for every code, including unlisted ones.
        bundle.putString("resultInfo", info);
        return bundle;
    }
}
