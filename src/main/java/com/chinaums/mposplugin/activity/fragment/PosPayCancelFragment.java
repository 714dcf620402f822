/*
 * Routes a payment cancellation by the arguments it is opened with: a non-empty "voucherNo" sends
 * a cancel request at once, otherwise a non-empty "cancelCode" opens the order-confirm page, and
 * with neither it opens the revocation page. The request path first runs a location gate that can
 * end the fragment with a failure bundle, then fills the request from the TransactionInfo held in
 * the field. The network callbacks either store the server response in that same TransactionInfo
 * and open the electronic voucher page, or fall back to the confirm page or finish with a result
 * bundle whose "ums_response" JSON comes from buildResponseJson.
 */
package com.chinaums.mposplugin.activity.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.chinaums.dnyfrgm.base.BaseFragment;
import com.chinaums.dnyfrgm.fw.PageSwitcherConst;
import com.chinaums.mposplugin.AppConfig;
import com.chinaums.mposplugin.Const;
import com.chinaums.mposplugin.DefaultNetworkCallback;
import com.chinaums.mposplugin.EnvironmentDetector;
import com.chinaums.mposplugin.LocationHolder;
import com.chinaums.mposplugin.LocationReceiver;
import com.chinaums.mposplugin.LogUtil2;
import com.chinaums.mposplugin.PluginUtils;
import com.chinaums.mposplugin.PreferenceUtil;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.SessionStore;
import com.chinaums.mposplugin.TransactionResultBundles;
import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.app.NetManager;
import com.chinaums.mposplugin.model.TransactionInfo;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.net.action.AcquireCancelAction;
import com.chinaums.mposplugin.net.base.BaseRequest;
import com.chinaums.mposplugin.net.base.BaseResponse;
import com.chinaums.mposplugin.net.base.PayResponse;
import com.chinaums.mposplugin.util.MySlf4jLog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PosPayCancelFragment extends BaseFragment {
    protected static final Logger logger = LoggerFactory.getLogger(PosPayCancelFragment.class);
    /**
     * Set from the "TransactionInfo" argument in onActivityCreated; requestCancel reads it and the
     * success callback mutates it, so it must be set before any request is sent.
     */
    private TransactionInfo transactionInfo;

    /**
     * No views are bound; the fragment only dispatches a request or switches pages.
     */
    @Override
    protected void initView(View view) {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        transactionInfo = (TransactionInfo) arguments.get("TransactionInfo");
        // The "" default makes a missing key and an empty value take the same branch.
        if (!TextUtils.isEmpty(arguments.getString("voucherNo", ""))) {
            requestCancel();
        } else if (TextUtils.isEmpty(arguments.getString("voucherNo", "")) && !TextUtils.isEmpty(arguments.getString
                ("cancelCode", ""))) {
            // The arguments are forwarded unchanged, so the confirm page receives the same
            // cancelCode and TransactionInfo.
            switchPage("page_mobile_pay_revocation_order_confirm", arguments, PageSwitcherConst.AnimType
                    .NONE);
        } else {
            switchPage("page_mobile_pay_revocation", arguments, PageSwitcherConst.AnimType.NONE);
        }
    }

    /**
     * Blocks the request only when all three hold: GPS handling is not disabled in AppConfig, the
     * request's sourceLocation is null or blank after trim, and the preference stored under the
     * merchant-terminal key equals "0". The "-1" default means an unset preference never blocks.
     * Example: delGps false, sourceLocation "  ", preference "0" gives false; the same with
     * preference "1" gives true.
     */
    private boolean checkLocationAllowed(final BaseRequest baseRequestParam) {
        String isAllowLocNull = (String) PreferenceUtil.get(MyApplication.getAppContext(), MyApplication
                .getMerchantTermKey(), "-1");
        LogUtil2.info("hasLocationInRequestParam：" + baseRequestParam.sourceLocation + " " +
                "isAllowLocNull=" + isAllowLocNull);
        if (!AppConfig.delGps && (baseRequestParam.sourceLocation == null || "".equals(baseRequestParam
                .sourceLocation.trim())) && "0".equals(isAllowLocNull)) {
            // A location request is started before failing, and the fragment then finishes with a
            // business-error bundle carrying the no-location message.
            LocationHolder.getInstance().requestLocation(new LocationReceiver());
            handleFailure(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(),
                    Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.CANCEL_OTHER.getCode(), MyApplication
                            .getAppString(R.string.umsmpospi_noLocation));
            return false;
        }
        return true;
    }

    private void requestCancel() {
        AcquireCancelAction.Request request = new AcquireCancelAction.Request();
        // The gate runs on a freshly built request, so sourceLocation holds only what the Request
        // type sets itself.
        if (!checkLocationAllowed(request)) {
            return;
        }
        request.orderId = transactionInfo.orderId;
        request.merOrderId = transactionInfo.merOrderId;
        // Concatenation turns the numeric amount into its decimal text, e.g. 100 becomes "100".
        request.amount = transactionInfo.amount + "";
        request.remark = transactionInfo.memo;
        request.operator = transactionInfo.operator;
        request.voucherNo = transactionInfo.voucherNo;
        LogUtil2.info("####%%%%传入的凭证号到撤销函数" + transactionInfo.voucherNo);
        request.msgType = "51000541";
        request.saleType = "38";
        request.secuityCode = SessionStore.getMerchantInfo().secuityCode;
        // signFormat is set only when the detector reports the app installed; otherwise it keeps
        // the request's default.
        if (EnvironmentDetector.isUposInstalled(MyApplication.getAppContext(), true)) {
            request.signFormat = "html";
        }
        request.needSaleSlip = "1";
        request.needVerifySign = "1";
        request.needResultFeatures = "1";
        // Captured once so every callback can log the elapsed time of this request.
        final long startTime = System.currentTimeMillis();
        NetManager.sendRequest(activity, request, NetManager.TIMEOUT.VERY_SLOW, AcquireCancelAction.Response.class,
                new DefaultNetworkCallback() {
                    @Override
                    public void onSuccess(Context context, BaseResponse baseResponse) {
                        MySlf4jLog.debug(logger, "PosCodeRevocationFragment->凭证号撤销交易请求：成功。" +
                                PluginUtils.elapsedTimeMessage(startTime));
                        // The cast relies on the response parsed as AcquireCancelAction.Response
                        // being a PayResponse.
                        PayResponse payResponse = (PayResponse) baseResponse;
                        transactionInfo.payResponse = payResponse;
                        // The server's amount replaces the one that was sent; a null or
                        // non-numeric value throws NumberFormatException.
                        transactionInfo.amount = Long.parseLong(payResponse.amount);
                        transactionInfo.isRevocation = true;
                        transactionInfo.isShowPrintButton = arguments.getBoolean("isShowPrintButton", true);
                        transactionInfo.isAutoFillEmailOrPhone = arguments.getBoolean("isAutoFillEmailOrPhone", true);
                        LogUtil2.info("Pos通支付凭证号撤销成功！" + transactionInfo.amount);
                        // A new bundle is used, so only TransactionInfo reaches the voucher page,
                        // not the other arguments.
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("TransactionInfo", transactionInfo);
                        switchPage("page_electric_voucher", bundle, PageSwitcherConst.AnimType.NONE);
                    }

                    @Override
                    public void onFailure(Context context, String errorCode, String errorMsg, BaseResponse
                            baseResponse) {
                        MySlf4jLog.debug(logger, "PosCodeRevocationFragment->凭证号撤销交易请求,失败： errorCode=" +
                                errorCode + " errorMsg=" + errorMsg + PluginUtils.elapsedTimeMessage(startTime));
                        LogUtil2.info("Pos通支付凭证号撤销失败");
                        // When a cancel code was supplied, a failure does not finish the fragment;
                        // it reopens the order-confirm page with the original arguments.
                        if (!TextUtils.isEmpty(arguments.getString("cancelCode", ""))) {
                            switchPage("page_mobile_pay_revocation_order_confirm", arguments, PageSwitcherConst
                                    .AnimType.NONE);
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putString("cancelStatus", "fail");
                            bundle.putString("printStatus", "fail");
                            bundle.putString("signatureStatus", "fail");
                            bundle.putString("resultInfo", errorMsg);
                            String jsonString;
                            // A non-empty errorCode is reported as a remote business error with
                            // the server's code and message; an empty one is reported as an
                            // app-side network error with the timeout text, e.g. errorCode "" with
                            // any errorMsg yields the FAIL_NETWORK_T sub-code.
                            if (PluginUtils.isNotEmptyString(errorCode)) {
                                jsonString = buildResponseJson(Const.Transaction.UMS_TRADE_PAY_CANCEL, Const.SUB_CODE_PLATFORM.REMOTE.getCode(),
                                        Const.MAIN.BUSNESS_ERROR.getCode(),
                                        Const.MAIN.BUSNESS_ERROR.getMsg(),
                                        errorCode,
                                        errorMsg);
                            } else {
                                jsonString = buildResponseJson(Const.Transaction.UMS_TRADE_PAY_CANCEL, Const.SUB_CODE_PLATFORM.APP.getCode(),
                                        Const.MAIN.NETWORK_ERROR.getCode(),
                                        Const.MAIN.NETWORK_ERROR.getMsg(),
                                        Const.SUB.FAIL_NETWORK_T.getCode(),
                                        getResources().getString(R.string.umsmpospi_tradeTimeOut));
                            }
                            bundle.putString("ums_response", jsonString);
                            finishWithResult(bundle);
                        }
                    }

                    @Override
                    public void onTimeout(Context context) {
                        MySlf4jLog.debug(logger, "PosCodeRevocationFragment->凭证号撤销交易请求：超时。" +
                                PluginUtils.elapsedTimeMessage(startTime));
                        LogUtil2.info("Pos通支付凭证号撤销超时");
                        // Same fallback as onFailure; only the finishing bundle differs, marking
                        // cancelStatus "timeout" and always using the network-error JSON.
                        if (!TextUtils.isEmpty(arguments.getString("cancelCode", ""))) {
                            switchPage("page_mobile_pay_revocation_order_confirm", arguments, PageSwitcherConst
                                    .AnimType.NONE);
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putString("cancelStatus", "timeout");
                            bundle.putString("printStatus", "fail");
                            bundle.putString("signatureStatus", "fail");
                            bundle.putString("resultInfo", getResources().getString(R.string.umsmpospi_tradeTimeOut));
                            String jsonString = buildResponseJson(Const.Transaction.UMS_TRADE_PAY_CANCEL, Const.SUB_CODE_PLATFORM.APP.getCode(),
                                    Const.MAIN.NETWORK_ERROR.getCode(),
                                    Const.MAIN.NETWORK_ERROR.getMsg(),
                                    Const.SUB.FAIL_NETWORK_T.getCode(),
                                    getResources().getString(R.string.umsmpospi_tradeTimeOut));
                            bundle.putString("ums_response", jsonString);
                            finishWithResult(bundle);
                        }
                    }
                });
    }

    @Override
    protected String getTitle() {
        return null;
    }

    /**
     * Builds the response JSON with a fresh ResponseParam where only sub_code_platform is set,
     * passing null for the third argument.
     */
    private String buildResponseJson(Const.Transaction transaction, String sub_code_platform, String main_code_platform,
                                     String main_msg, String sub_code, String sub_msg) {
        ResponseParam responseParam = new ResponseParam();
        responseParam.sub_code_platform = sub_code_platform;

        return TransactionResultBundles.buildResponseJson(transaction, responseParam, null,
                main_code_platform, main_msg, sub_code, sub_msg);
    }

    /**
     * Finishes the fragment with a failure bundle built for transaction type 10 whose result
     * description is sub_msg.
     */
    private void handleFailure(String sub_code_platform, String main_code_platform,
                               String main_msg, String sub_code, String sub_msg) {
        TransactionInfo info = new TransactionInfo();
        info.transactionType = 10;
        info.resultDesc = sub_msg;
        Bundle bundle = new Bundle();
        bundle.putString("ums_response", buildResponseJson(Const.Transaction.parseTransaction(info
                .transactionType), sub_code_platform, main_code_platform, main_msg, sub_code, sub_msg));
        // Network errors get the timeout status fields and business errors get the standard result
        // fields; any other main code finishes with only "ums_response" in the bundle.
        switch (Const.MAIN.parseMAIN(main_code_platform)) {
            case NETWORK_ERROR:
                bundle = TransactionResultBundles.fillTimeoutStatusWithInfo(bundle, info.transactionType, info.resultDesc);
                break;
            case BUSNESS_ERROR:
                bundle = TransactionResultBundles.fillResultBundle(info, bundle);
                break;
        }
        finishWithResult(bundle);
    }
}
