/*
 * Lets the user cancel a payment by its voucher number, either typed in or sent on after a scan.
 * initView wires the voucher field, the confirm button, the scan button and the back button. A
 * length watcher enables the confirm button, and validateAndSubmit then checks the text again
 * before sendCancelRequest. On success, the server response is stored in transactionInfo and the
 * page switches to the electronic voucher page. Failure, timeout, the back key and a cancelled
 * scan all end the page through finishWithResult, with a bundle whose "ums_response" entry holds a
 * JSON result. transactionInfo is taken from the arguments in onActivityCreated and must be set
 * before any click or network callback uses it.
 */
package com.chinaums.mposplugin.activity.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.chinaums.dnyfrgm.base.BaseFragment;
import com.chinaums.dnyfrgm.fw.PageSwitcherConst;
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
import com.chinaums.mposplugin.AppConfig;
import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.app.NetManager;
import com.chinaums.mposplugin.model.TransactionInfo;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.net.action.AcquireCancelAction;
import com.chinaums.mposplugin.net.base.BaseRequest;
import com.chinaums.mposplugin.net.base.BaseResponse;
import com.chinaums.mposplugin.net.base.PayResponse;
import com.chinaums.mposplugin.util.MySlf4jLog;
import com.chinaums.dhjt.view.textview.ClearEditText;
import com.google.zxing.client.activity.LandscapeMipcaActivityCapture;
import com.google.zxing.client.activity.MipcaActivityCapture;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PosCodeRevocationFragment extends BaseFragment implements View.OnClickListener {

    protected static final Logger logger = LoggerFactory.getLogger(PosCodeRevocationFragment.class);
    /**
     * 入参
     */
    private TransactionInfo transactionInfo;

    //凭证号撤销
    private ClearEditText couponNumberEdit;
    //标题
    private TextView titleView;

    //三个主要按钮 确定  后退 扫码
    private View confirmButton;
    private View backButton;
    private View scanButton;

    /**
     * onActivityResult handles a result only when its request code equals this value; results for
     * any other code go only to super.
     */
    final public int scanRequestCode = 19;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.umsmpospi_fragment_coupon_check, container, false);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The previous page must put a TransactionInfo under this key, because sendCancelRequest,
        // the scan intent and the scan result handling all dereference this field.
        transactionInfo = (TransactionInfo) arguments.get("TransactionInfo");
    }

    @Override
    protected String getTitle() {
        return getResources().getString(R.string.umsmpospi_recovation);
    }

    @Override
    protected void initView(View view) {
        backButton = view.findViewById(R.id.head_back);
        // The header views are null-checked, so a layout may leave them out. The voucher field,
        // confirm button and scan button are used without checks, so the layout must contain them.
        if (backButton != null) {
            backButton.setOnClickListener(this);
        }
        titleView = (TextView) view.findViewById(R.id.head_title);
        if (titleView != null) {
            titleView.setText(R.string.umsmpospi_recovation);
        }
        //初始化控件信息
        couponNumberEdit = (ClearEditText) view.findViewById(R.id.coupon_number_et);
        confirmButton = view.findViewById(R.id.negotiation_confirm);
        confirmButton.setOnClickListener(this);
        scanButton = view.findViewById(R.id.toScan);
        scanButton.setOnClickListener(this);
        //校验输入信息
        initInputWatcher();
    }

    private void initInputWatcher() {
        // This runs after confirmButton is assigned, because the watcher calls setEnabled on that
        // field.
        addInputWatcher(couponNumberEdit);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key and onBackPressed both end the page through cancelTransaction, and
            // returning true marks the event as handled.
            return cancelTransaction();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onBackPressed() {
        return cancelTransaction();
    }

    /**
     * Builds a user-cancel result: print and signature are "fail", cancelStatus is "cancel", and
     * the JSON carries BUSNESS_ERROR with CANCEL_BACK. It then finishes the page and always
     * returns true.
     */
    private boolean cancelTransaction() {
        Bundle bundle = new Bundle();
        bundle.putString("printStatus", "fail");
        bundle.putString("cancelStatus", "cancel");
        bundle.putString("signatureStatus", "fail");
        bundle.putString("resultInfo", MyApplication.getAppString(R.string.umsmpospi_user_cancel_trans));
        ResponseParam response = new ResponseParam();
        response.sub_code_platform = Const.SUB_CODE_PLATFORM.APP.getCode();
        //包装response为JSON格式
        bundle.putString("ums_response", TransactionResultBundles.buildResponseJson(Const.Transaction.UMS_TRADE_PAY_CANCEL, response, null,
                Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(),
                Const.SUB.CANCEL_BACK.getCode(), MyApplication.getAppString(R.string.umsmpospi_user_cancel_trans)));
        finishWithResult(bundle);
        return true;
    }

    private void addInputWatcher(final EditText code) {
        code.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString();
                int number = s.toString().replace(" ", "").length();
                // Typing a 31st non-space character gives number = 31, so the last character is
                // deleted and the text is put back with the cursor at its end.
                if (number > 30) {
                    s.delete(s.length() - 1, s.length());
                    int selectionStart = s.length();
                    couponNumberEdit.setText(s);
                    couponNumberEdit.setSelection(selectionStart);
                }
                // Confirm is enabled only when str has 6 to 30 characters. For example, "12345"
                // disables it and "123456" enables it. str was read before any deletion above, so
                // it holds the text as it was entered.
                if (!PluginUtils.isNotEmptyString(str) || str.length() < 6) {
                    confirmButton.setEnabled(false);
                } else {
                    if (!PluginUtils.isNotEmptyString(str) || str.length() > 30) {
                        confirmButton.setEnabled(false);
                    } else {
                        confirmButton.setEnabled(true);
                    }
                }
            }
        });

    }

    /**
     * Returns false, and has already sent an error result, when a location is required but
     * missing. Either condition lets the request through: AppConfig.delGps is set, or
     * the merchant-terminal preference is anything other than "0". That includes the "-1" default
     * when the preference is unset.
     */
    private boolean checkLocationAllowed(BaseRequest request) {
        String isAllowLocationNull = (String) PreferenceUtil.get(
                MyApplication.getAppContext(), MyApplication.getMerchantTermKey(), "-1");
        LogUtil2.log("hasLocationInRequestParam："+request.sourceLocation + " isAllowLocNull=" + isAllowLocationNull);
        if (!AppConfig.delGps) {
            if ((request.sourceLocation == null || StringUtils.EMPTY.equals(request.sourceLocation.trim())) &&
                    "0".equals(isAllowLocationNull)) {
                // Before refusing, a location request is started with a new LocationReceiver.
                // sendErrorResult then finishes the page with the no-location message.
                LocationHolder.getInstance().requestLocation(
                        new LocationReceiver());

                sendErrorResult(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(),
                        Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.CANCEL_OTHER.getCode(),
                        MyApplication.getAppString(R.string.umsmpospi_noLocation));
                return false;
            }
        }
        return true;
    }


    /**
     * The location check runs on the newly built request before any field is filled, so it sees
     * only the sourceLocation that the Request constructor sets. If the check fails, nothing is
     * sent.
     */
    private void sendCancelRequest() {
        AcquireCancelAction.Request request = new AcquireCancelAction.Request();
        if (!checkLocationAllowed(request)) {
            return;
        }
        request.orderId = transactionInfo.orderId;
        request.merOrderId = transactionInfo.merOrderId;
        // Concatenating with "" turns the amount into its decimal text for the request.
        request.amount = transactionInfo.amount + "";
        request.remark = transactionInfo.memo; // remark 用传入的 memo
        request.operator = transactionInfo.operator; // operator 用上送的 operator
        // The raw field text is sent as is. validateAndSubmit has already required it to be 1 to
        // 30 ASCII digits.
        request.voucherNo = couponNumberEdit.getText().toString();// voucherNo 用用户输入的信息
        request.msgType = "51000541"; // 固定
        request.saleType = "38"; //固定值
        request.secuityCode = SessionStore.getMerchantInfo().secuityCode;
        // signFormat is set to "html" only when isUposInstalled returns true; otherwise the field
        // keeps the request's own value.
        if (EnvironmentDetector.isUposInstalled(MyApplication.getAppContext(), true)) {
            request.signFormat = "html";
        }
        request.needSaleSlip = "1";
        request.needVerifySign = "1";
        request.needResultFeatures = "1";
        // Each callback uses startTime to log the elapsed time through
        // PluginUtils.elapsedTimeMessage.
        long startTime = System.currentTimeMillis();

        // The VERY_SLOW timeout class applies. Each of the three callbacks ends this page, either
        // by switching to another page or by finishing with a result.
        NetManager.sendRequest(activity, request, NetManager.TIMEOUT.VERY_SLOW,
                AcquireCancelAction.Response.class, new DefaultNetworkCallback() {

                    @Override
                    public void onSuccess(Context context, BaseResponse rsp) {
                        MySlf4jLog.debug(logger, "PosCodeRevocationFragment->凭证号撤销交易请求：成功。" +
                                PluginUtils.elapsedTimeMessage(startTime));//log
                        PayResponse response = (PayResponse) rsp;

                        transactionInfo.payResponse = response;

                        // The amount the server returns replaces the input amount. Long.parseLong
                        // throws NumberFormatException if response.amount is null or not numeric.
                        transactionInfo.amount = Long.parseLong(response.amount);
                        transactionInfo.isRevocation = true;
                        // The display flags come from this page's arguments and default to true
                        // when missing.
                        transactionInfo.isShowPrintButton = arguments.getBoolean("isShowPrintButton", true);
                        transactionInfo.isAutoFillEmailOrPhone = arguments.getBoolean("isAutoFillEmailOrPhone", true);
                        LogUtil2.log("Pos通支付凭证号撤销成功！"+transactionInfo.amount);
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("TransactionInfo", transactionInfo);
                        // The updated transactionInfo, with payResponse set and isRevocation true,
                        // is the only entry passed to the voucher page.
                        switchPage("page_electric_voucher", bundle, PageSwitcherConst.AnimType.NONE);

                    }

                    @Override
                    public void onFailure(Context context, String errorCode, String errorDesc,
                                          BaseResponse rsp) {
                        MySlf4jLog.debug(logger, "PosCodeRevocationFragment->凭证号撤销交易请求,失败：" + " errorCode="
                                + errorCode + " errorMsg=" + errorDesc + PluginUtils.elapsedTimeMessage(startTime));//log

                        LogUtil2.log("Pos通支付凭证号撤销失败");
                        Bundle bundle = new Bundle();
                        bundle.putString("cancelStatus", "fail");
                        bundle.putString("printStatus", "fail");
                        bundle.putString("signatureStatus", "fail");
                        bundle.putString("resultInfo", errorDesc);
                        // An empty errorCode is reported like a timeout: APP platform,
                        // NETWORK_ERROR, FAIL_NETWORK_T and the time-out message. A code such as
                        // "E01" is passed through under the REMOTE platform with BUSNESS_ERROR and
                        // the server's description.
                        if (!PluginUtils.isNotEmptyString(errorCode)) {
                            //包装response为JSON格式
                            bundle.putString("ums_response", buildCancelResponse(
                                    Const.Transaction.UMS_TRADE_PAY_CANCEL,
                                    Const.SUB_CODE_PLATFORM.APP.getCode(),
                                    Const.MAIN.NETWORK_ERROR.getCode(),
                                    Const.MAIN.NETWORK_ERROR.getMsg(),
                                    Const.SUB.FAIL_NETWORK_T.getCode(),
                                    getResources().getString(R.string.umsmpospi_tradeTimeOut)));
                        } else {
                            //包装response为JSON格式
                            bundle.putString("ums_response", buildCancelResponse(
                                    Const.Transaction.UMS_TRADE_PAY_CANCEL,
                                    Const.SUB_CODE_PLATFORM.REMOTE.getCode(),
                                    Const.MAIN.BUSNESS_ERROR.getCode(),
                                    Const.MAIN.BUSNESS_ERROR.getMsg(),
                                    errorCode,
                                    errorDesc));
                        }
                        finishWithResult(bundle);
                    }

                    @Override
                    public void onTimeout(Context context) {
                        MySlf4jLog.debug(logger, "PosCodeRevocationFragment->凭证号撤销交易请求：超时。"
                                + PluginUtils.elapsedTimeMessage(startTime));//log

                        LogUtil2.log("Pos通支付凭证号撤销超时");
                        Bundle bundle = new Bundle();
                        // Unlike onFailure, cancelStatus here is "timeout" and resultInfo is the
                        // time-out text. The JSON is built the same way as in the empty-errorCode
                        // failure case.
                        bundle.putString("cancelStatus", "timeout");
                        bundle.putString("printStatus", "fail");
                        bundle.putString("signatureStatus", "fail");
                        bundle.putString("resultInfo", getResources().getString(R.string.umsmpospi_tradeTimeOut));
                        //包装response为JSON格式
                        bundle.putString("ums_response", buildCancelResponse(
                                Const.Transaction.UMS_TRADE_PAY_CANCEL,
                                Const.SUB_CODE_PLATFORM.APP.getCode(),
                                Const.MAIN.NETWORK_ERROR.getCode(),
                                Const.MAIN.NETWORK_ERROR.getMsg(),
                                Const.SUB.FAIL_NETWORK_T.getCode(),
                                getResources().getString(R.string.umsmpospi_tradeTimeOut)));
                        finishWithResult(bundle);
                    }
                });
    }


    /**
     * Repeats the checks on the text itself, because the watcher tests only its length. "12 34" is
     * rejected because a space is not a digit, and "0012345" passes with its leading zeros kept.
     * The watcher's 6-character minimum is not checked here.
     */
    private void validateAndSubmit() {
        String inputCode = couponNumberEdit.getText().toString();
        if (StringUtils.isEmpty(inputCode)) {
            showMessage(MyApplication.getAppString(R.string.umsmpospi_voucherno_empty), getPageName());
            return;
        }
        if (!inputCode.matches("[0-9]{1,30}")) {
            // 手动输入错误
            showMessage(MyApplication
                            .getAppString(R.string.umsmpospi_voucherno_error),
                    getPageName());
            return;
        }
        sendCancelRequest();
    }

    /**
     * 构造返回结果用的response
     */
    private String buildCancelResponse(Const.Transaction tranType, String subCodePlatform, String mainCode, String mainMsg,
                                       String subCode, String subMsg) {
        // Only sub_code_platform is set on the new ResponseParam. Like cancelTransaction, it
        // passes null as the third argument of buildResponseJson.
        ResponseParam response = new ResponseParam();
        response.sub_code_platform = subCodePlatform;
        //包装response为JSON格式
        return TransactionResultBundles.buildResponseJson(tranType, response, null, mainCode, mainMsg, subCode, subMsg);
    }

    @Override
    public void onClick(View v) {
        LogUtil2.log("onClick");
        // The scan screen is the landscape capture activity when AppConfig.isPad is set and the
        // standard one otherwise. The current transactionInfo goes with it as an extra.
        if (v == scanButton) {
            Intent intent = new Intent();
            if (AppConfig.isPad) {
                intent.setClass(activity, LandscapeMipcaActivityCapture.class);
            } else {
                intent.setClass(activity, MipcaActivityCapture.class);
            }
            intent.putExtra("TransactionInfo", transactionInfo);
            startActivityForResult(intent, scanRequestCode);
        } else if (v == confirmButton) {
            validateAndSubmit();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK scan with a non-empty "result" extra goes to order confirmation. An OK scan with
        // an empty result goes to the code input page. A cancelled scan finishes with an error,
        // and any other result code does nothing.
        if ((requestCode == scanRequestCode) && (resultCode == activity.RESULT_OK)) {
            String cancelCode = data.getStringExtra("result");
            LogUtil2.log("######扫码获取的撤销串码"+cancelCode);
            if (StringUtils.isNotEmpty(cancelCode)) {
                // arguments is changed in place and passed on, so the confirmation page gets every
                // original entry plus cancelCode.
                arguments.putString("cancelCode", cancelCode);
                LogUtil2.log("######判空后的撤销的串码"+cancelCode);
                switchPage("page_mobile_pay_revocation_order_confirm", arguments, PageSwitcherConst.AnimType.NONE);
                //跳转最终确定界面
            } else {
                // The input page reads TransactionInfo from arguments, so the title and memo are
                // set first and the object is put back before the switch. The memo comes from the
                // "memo" argument and replaces any earlier value.
                transactionInfo.title = getResources().getString(R.string.umsmpospi_revocation_code);
                transactionInfo.memo = arguments.getString("memo");
                arguments.putParcelable("TransactionInfo", transactionInfo);
                switchPage("page_mobile_pay_revocation_input_code", arguments, PageSwitcherConst.AnimType.NONE);
                //跳转输入串码界面
            }
        } else if ((requestCode == scanRequestCode) && (resultCode == activity.RESULT_CANCELED)) {
            //返回结果，即为用户手动取消 注销二维码读取界面
            sendErrorResult(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(),
                    Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.CANCEL_BACK.getCode(),
                    getResources().getString(R.string.umsmpospi_user_cancel_trans));
        }
    }

    /**
     * 直接错误包装返回结果
     */
    private void sendErrorResult(String subCodePlatform, String mainCode, String mainMsg, String subCode,
                                 String subMsg) {

        // A new TransactionInfo with transactionType 4 chooses the Transaction passed to
        // buildResponseJson and is also what the fill helpers receive. The caller's
        // transactionInfo is not used.
        TransactionInfo depositInfo = new TransactionInfo();
        depositInfo.transactionType = 4;
        depositInfo.resultDesc = subMsg;
        Bundle bundle = new Bundle();
        ResponseParam response = new ResponseParam();
        response.sub_code_platform = subCodePlatform;
        //包装response为JSON格式
        bundle.putString("ums_response", TransactionResultBundles.buildResponseJson(
                Const.Transaction.parseTransaction(depositInfo.transactionType),
                response, null, mainCode, mainMsg, subCode, subMsg));
        // mainCode decides which status fields are added. BUSNESS_ERROR goes to fillResultBundle,
        // NETWORK_ERROR to fillTimeoutStatusWithInfo, and any other code leaves only
        // "ums_response". Both callers in this class pass BUSNESS_ERROR.
        Const.MAIN code = Const.MAIN.parseMAIN(mainCode);
        switch (code) {
            case BUSNESS_ERROR:
                // The helper's return value replaces the local bundle, so finishWithResult sends
                // whatever bundle the helper returns.
                bundle = TransactionResultBundles.fillResultBundle(depositInfo, bundle);
                break;
            case NETWORK_ERROR:
                bundle = TransactionResultBundles.fillTimeoutStatusWithInfo(bundle, depositInfo.transactionType,
                        depositInfo.resultDesc);
                break;
            default:
        }
        finishWithResult(bundle);
    }
}
