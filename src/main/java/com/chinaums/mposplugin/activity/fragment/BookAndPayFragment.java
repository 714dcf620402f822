/*
 * Drives a payment once an order has been placed: it fills the order request from the fragment's
 * arguments, then sends the user on to the next page based on the pay type and the merchant's
 * verification elements, or fails with a result bundle. POSMPAY orders go through a GPS check and
 * then either a mobile payment with a serial number or a scanner activity. CSCANB starts a
 * separate path as soon as the activity is created: GPS check, a QR-code request, and a switch to
 * the QR page. Both GPS paths open the location settings and rerun their checks from
 * onActivityResult. Every failure ends in sendResult, which builds the response bundle and
 * finishes.
 */
package com.chinaums.mposplugin.activity.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chinaums.dnyfrgm.fw.PageSwitcherConst;
import com.chinaums.mposplugin.Const;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.activity.UmsMposActivity;
import com.chinaums.mposplugin.SessionStore;
import com.chinaums.mposplugin.DefaultNetworkCallback;
import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.app.NetManager;
import com.chinaums.mposplugin.PluginUtils;
import com.chinaums.mposplugin.EnvironmentDetector;
import com.chinaums.mposplugin.DialogUtils;
import com.chinaums.mposplugin.LogUtil2;
import com.chinaums.mposplugin.TransactionResultBundles;
import com.chinaums.mposplugin.AppConfig;
import com.chinaums.mposplugin.model.MerchantInfo;
import com.chinaums.mposplugin.model.TransactionInfo;
import com.chinaums.mposplugin.model.VerifyElements;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.net.action.GetQrCodeAction;
import com.chinaums.mposplugin.net.action.ThirdPartyBookOrderAction;
import com.chinaums.mposplugin.net.base.BaseResponse;
import com.chinaums.mposplugin.util.MySlf4jLog;
import com.chinaums.mposplugin.LocationHolder;
import com.google.zxing.client.activity.LandscapeMipcaActivityCapture;
import com.google.zxing.client.activity.MipcaActivityCapture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Overrides the order hooks of its base fragment. The verification flags declared at the end of
 * the class keep their values between calls to handleOrderResponse.
 */
public class BookAndPayFragment extends AbstractBookAnOrderFragment {

    /**
     * Separate from any logger in the base class; used for the debug lines around scanning and QR
     * requests.
     */
    protected static final Logger logger2 = LoggerFactory.getLogger(BookAndPayFragment.class);

    /**
     * Set only on the POSMPAY path, from the "serialNum" argument with "" as the default. An empty
     * value sends startScanOrPay to the scanner, and any other value sends it to mobilePay.
     */
    private String serialNum;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // The base class must finish its setup first, because the check below reads the arguments
        // bundle.
        super.onActivityCreated(savedInstanceState);

        // Matched case-insensitively, and a missing payType reads as "", so only an explicit
        // CSCANB argument starts the QR-code flow here.
        if("CSCANB".equalsIgnoreCase(arguments.getString("payType", ""))) {
            checkLocationForQrCode();
        }
    }

    @Override
    protected void prepareOrderRequest(ThirdPartyBookOrderAction.Request request, Bundle args) {
        // The amount is passed through as the raw string; it is parsed to a number only later, in
        // buildMobileInfo and buildPayBundle.
        request.amount = this.arguments.getString("amount");
        // Each of hg1 to hg3 is copied only when it is non-empty, so a missing or "" argument
        // leaves the request field at whatever value it already holds.
        if (!TextUtils.isEmpty(this.arguments.getString("hg1"))) {
            request.hg1 = this.arguments.getString("hg1");
        }
        if (!TextUtils.isEmpty(this.arguments.getString("hg2"))) {
            request.hg2 = this.arguments.getString("hg2");
        }
        if (!TextUtils.isEmpty(this.arguments.getString("hg3"))) {
            request.hg3 = this.arguments.getString("hg3");
        }
        // Prepaid-card orders use their own message type and also need orgCode; every other pay
        // type keeps the request's default msgType.
        if ("PREPAIDCARD".equalsIgnoreCase(this.arguments.getString("payType"))) { // 预付卡下单
            request.msgType = "10021365";
            request.orgCode = this.arguments.getString("orgCode");
        }
        // Packs the arguments into a single extension string on the request.
        request.extension = PluginUtils.buildExtensionString(this.arguments);
    }

    @Override
    protected void handleOrderResponse(ThirdPartyBookOrderAction.Response response, Bundle args) {
        // The order id and time are written into args before any page switch, so buildPayBundle
        // and the next page can read them from the same bundle.
        args.putString("orderId", response.orderId);
        args.putString("orderTime", response.orderTime);

        // POSMPAY skips the verification-element handling entirely and goes straight to the GPS
        // and scan/pay step.
        if ("POSMPAY".equalsIgnoreCase(args.getString("payType", ""))) {
            this.serialNum = this.arguments.getString("serialNum", "");
            startScanOrPay();
        } else {
            // 根据商户注册的验证要素去显示页面
            MerchantInfo mInfo = SessionStore.getMerchantInfo();
            // Becomes true if the merchant has any active element other than acctNo; that decides
            // between the swipe page and the verification handling further down.
            boolean isVerifyAuth = false;

            // A null list means no elements apply: isVerifyAuth stays false and the order goes to
            // the swipe page unless order info is to be shown.
            if (mInfo.verifyElementsList != null) {
                for (VerifyElements elements : mInfo.verifyElementsList) {
                    // An element counts as active only when isVaild is exactly "1". For an active
                    // acctNo in ciphertext mode, a ciphertext must be supplied; otherwise the map
                    // keeps the "1" flag itself.
                    if ("1".equals(elements.isVaild) && "acctNo".equals(elements.name)) {
                        if (this.arguments.getBoolean("ciphertextFlag", false)) {
                            if (TextUtils.isEmpty(this.arguments.getString("acctNoCiphertext"))) {
                                acctNoValid = false;
                                // An empty or missing account ciphertext ends the flow with a
                                // parameter-error result, and nothing else in this method runs.
                                sendResult(Const.SUB_CODE_PLATFORM.APP.getCode(),
                                        Const.MAIN.PARAM_ERROR.getCode(),
                                        Const.MAIN.PARAM_ERROR.getMsg(),
                                        Const.SUB.PARAM_ERROR_F.getCode(),
                                        getResources().getString(R.string.umsmpospi_verifyCardNo_Error));
                                return;
                            } else {
                                acctNoValid = true;
                            }
                            // In ciphertext mode the map holds the ciphertext under the element
                            // name, not the validity flag.
                            mInfo.verifyElementsMap.put(elements.name, this.arguments.getString("acctNoCiphertext"));
                        } else {
                            mInfo.verifyElementsMap.put(elements.name, elements.isVaild);
                        }
                    }
                    if ("1".equals(elements.isVaild) && !"acctNo".equals(elements.name)) {
                        isVerifyAuth = true;
                    }
                }
            }

            // Showing the order info takes precedence over every verification rule; the confirm
            // page gets the fully built pay bundle.
            if (args.getBoolean("isShowOrderInfo", false)) {
                switchPage("page_order_confirm", buildPayBundle(args), PageSwitcherConst.AnimType.NONE);
            } else {
                // The swipe page is reached directly when no non-account element is active, or for
                // POSMPAY or prepaid cards, whatever the elements say.
                if (!isVerifyAuth || "POSMPAY".equalsIgnoreCase(
                        args.getString("payType", "")) || "PREPAIDCARD".equalsIgnoreCase(this.arguments.getString("payType"))) {
                    switchPage("page_swipe_card", buildPayBundle(args), PageSwitcherConst.AnimType.NONE);
                } else {
                    // In ciphertext mode the active acctName, certNo and phone elements are
                    // checked here against their ciphertext arguments instead of on a separate
                    // authentication page.
                    if (this.arguments.getBoolean("ciphertextFlag", false)) {
                        for (VerifyElements elements : mInfo.verifyElementsList) {
                            if ("1".equals(elements.isVaild)) {
                                // Each of the three names follows the same rule as acctNo above:
                                // an empty ciphertext sends a parameter error with its own message
                                // and returns, and a present one is stored in verifyElementsMap.
                                if ("acctName".equals(elements.name)) {
                                    if (TextUtils.isEmpty(this.arguments.getString("acctNameCiphertext"))) {
                                        acctNameValid = false;
                                        sendResult(Const.SUB_CODE_PLATFORM.APP.getCode(),
                                                Const.MAIN.PARAM_ERROR.getCode(),
                                                Const.MAIN.PARAM_ERROR.getMsg(),
                                                Const.SUB.PARAM_ERROR_F.getCode(),
                                                getResources().getString(R.string.umsmpospi_verifyName_error));
                                        return;
                                    } else {
                                        acctNameValid = true;
                                    }
                                    mInfo.verifyElementsMap.put(elements.name, this.arguments.getString("acctNameCiphertext"));
                                }
                                if ("certNo".equals(elements.name)) {
                                    if (TextUtils.isEmpty(this.arguments.getString("certNoCiphertext"))) {
                                        certNoValid = false;
                                        sendResult(Const.SUB_CODE_PLATFORM.APP.getCode(),
                                                Const.MAIN.PARAM_ERROR.getCode(),
                                                Const.MAIN.PARAM_ERROR.getMsg(),
                                                Const.SUB.PARAM_ERROR_F.getCode(),
                                                getResources().getString(R.string.umsmpospi_verifyICCardNo_Error));
                                        return;
                                    } else {
                                        certNoValid = true;
                                    }
                                    mInfo.verifyElementsMap.put(elements.name, this.arguments.getString("certNoCiphertext"));
                                }
                                if ("phone".equals(elements.name)) {
                                    if (TextUtils.isEmpty(this.arguments.getString("phoneCiphertext"))) {
                                        phoneValid = false;
                                        sendResult(Const.SUB_CODE_PLATFORM.APP.getCode(),
                                                Const.MAIN.PARAM_ERROR.getCode(),
                                                Const.MAIN.PARAM_ERROR.getMsg(),
                                                Const.SUB.PARAM_ERROR_F.getCode(),
                                                getResources().getString(R.string.umsmpospi_verifyPhoneNo_Error));
                                        return;
                                    } else {
                                        phoneValid = true;
                                    }
                                    mInfo.verifyElementsMap.put(elements.name, this.arguments.getString("phoneCiphertext"));
                                }
                            }
                        }
                        // The flags start as true, so an element the merchant does not require
                        // never blocks the swipe page. Example: if only acctName is active and its
                        // ciphertext is present, all four flags are true.
                        allVerified = acctNoValid && acctNameValid && certNoValid && phoneValid;
                        // If any flag is false nothing is switched here; the method simply ends.
                        if (allVerified) {
                            switchPage("page_swipe_card", buildPayBundle(args), PageSwitcherConst.AnimType.NONE);
                        }
                    } else {
                        // Without ciphertexts, the verification data must be typed in on the
                        // authentication page.
                        switchPage("page_authentication", buildPayBundle(args), PageSwitcherConst.AnimType.NONE);
                    }
                }
            }
        }
    }

    /**
     * Opens the QR scanner activity, passing the mobile transaction info built from the arguments.
     */
    private void submitBookOrder() {
        Intent intent = new Intent();
        MySlf4jLog.debug(logger2, "##当前的设备是否是pad，Env.isPadVersion = " + AppConfig.isPad);
        // Pad devices get the landscape version of the scanner; all others get the portrait one.
        if (AppConfig.isPad) {
            intent.setClass(activity, LandscapeMipcaActivityCapture.class);
        } else {
            intent.setClass(activity, MipcaActivityCapture.class);
        }
        intent.putExtra("TransactionInfo", buildMobileInfo());
        ((UmsMposActivity) activity).startActivityForResult(intent, 4096);
    }

    /**
     * Needs GPS before either mobile path continues. If GPS is already on, it goes straight to
     * mobilePay or the scanner; if not, the user is asked to enable it.
     */
    private void startScanOrPay() {
        if(!EnvironmentDetector.isGpsEnabled(getActivity())) {
            // The first Runnable runs on confirm and the second on cancel; the last argument is
            // the page name the dialog belongs to.
            showConfirmDialog(
                    MyApplication.getAppString(R.string.umsmpospi_to_open_gps_title),
                    MyApplication.getAppString(R.string.umsmpospi_to_open_gps),
                    MyApplication.getAppString(R.string.umsmpospi_cancel_open_gps),
                    new Runnable() {
                        @Override
                        public void run() {
                            // The activity can be gone by the time the user answers, and in that
                            // case nothing happens.
                            if (activity != null) {
                                // GPS is checked again because the user may have enabled it while
                                // the dialog was open.
                                if (EnvironmentDetector.isGpsEnabled(activity)) {
                                    LogUtil2.log("定位信息：" + LocationHolder.getLocationString() + "，地址：" + LocationHolder.getAddress());
                                    // Same choice as the direct branch below: an empty serialNum
                                    // opens the scanner, and a non-empty one pays with that serial
                                    // number.
                                    if ("".equals(serialNum)) {
                                        submitBookOrder();
                                    } else {
                                        ((UmsMposActivity) activity).mobilePay(serialNum, buildMobileInfo(), 4);
                                    }
                                } else {
                                    LocationManager manager = (LocationManager) activity
                                            .getSystemService(Context.LOCATION_SERVICE);
                                    // If the GPS provider is off, the location settings are opened
                                    // with request code 20. onActivityResult then calls this
                                    // method again, which repeats until GPS is on or the user
                                    // cancels.
                                    if (!(manager.isProviderEnabled(LocationManager.GPS_PROVIDER))) {
                                        showToast("请开启定位！", getPageName());
                                        Intent intent = new Intent(
                                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        startActivityForResult(intent, 20);
                                    } else {
                                        // The provider is reported as enabled but GPS still is not
                                        // usable, so the order fails with a no-GPS business error
                                        // instead of looping through settings.
                                        showToast("该设备无定位模块!", getPageName());
                                        DialogUtils.dismissLoading();
                                        sendResult(Const.SUB_CODE_PLATFORM.APP.getCode(),
                                                Const.MAIN.BUSNESS_ERROR.getCode(),
                                                Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.WITHOUT_GPS.getCode(),
                                                Const.SUB.WITHOUT_GPS.getMsg());
                                    }
                                }
                            }
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            // Cancelling the dialog ends the order with a location-failure
                            // business error.
                            DialogUtils.dismissLoading();
                            sendResult(Const.SUB_CODE_PLATFORM.APP.getCode(),
                                    Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(),
                                    Const.SUB.FAIL_LOCATION.getCode(), Const.SUB.FAIL_LOCATION.getMsg());
                        }
                    },
                    getPageName());
        } else {
            if (!"".equals(serialNum)) {
                ((UmsMposActivity) activity).mobilePay(serialNum, buildMobileInfo(), 4);
            } else {
                submitBookOrder();
            }
        }
    }

    @Override
    protected void handleOrderFailure(BaseResponse response, final String errorCode, final String errorMsg, Bundle args) {
        // A non-empty error code is treated as a server-side business error and passed through
        // with its own code and message. An empty one becomes an app-side network error with a
        // fixed sub-code and the given message.
        if(PluginUtils.isNotEmptyString(errorCode)) {
            this.sendResult(
                    Const.SUB_CODE_PLATFORM.REMOTE.getCode(),
                    Const.MAIN.BUSNESS_ERROR.getCode(),
                    Const.MAIN.BUSNESS_ERROR.getMsg(),
                    errorCode, errorMsg);
        } else {
            this.sendResult(
                    Const.SUB_CODE_PLATFORM.APP.getCode(),
                    Const.MAIN.NETWORK_ERROR.getCode(),
                    Const.MAIN.NETWORK_ERROR.getMsg(),
                    Const.SUB.FAIL_NETWORK_N.getCode(),
                    errorMsg);
        }
    }

    @Override
    protected void handleOrderTimeout(Bundle args) {
        // A timeout uses the same network-error codes as the no-code failure case, with a fixed
        // connection-timeout message.
        this.sendResult(
                Const.SUB_CODE_PLATFORM.APP.getCode(),
                Const.MAIN.NETWORK_ERROR.getCode(),
                Const.MAIN.NETWORK_ERROR.getMsg(),
                Const.SUB.FAIL_NETWORK_N.getCode(),
                MyApplication.getAppString(R.string.umsmpospi_connect_timeout));
    }

    /**
     * Builds the result bundle for every failure in this class and finishes the page with it.
     */
    private void sendResult(String sub_code_platform, String main, String main_msg, String code, String msg) {
        TransactionInfo info = new TransactionInfo();
        // The transaction type is fixed here, so the response JSON and the filled bundle always
        // describe the same type whatever path failed.
        info.transactionType = 2;
        info.resultDesc = msg;

        Bundle result = new Bundle();

        ResponseParam param = new ResponseParam();
        param.sub_code_platform = sub_code_platform;
        // The response JSON is always stored under "ums_response", before the main code adds any
        // type-specific fields.
        result.putString("ums_response", TransactionResultBundles.buildResponseJson(
                Const.Transaction.parseTransaction(info.transactionType),
                param,
                null,
                main, main_msg, code, msg));
        // NETWORK_ERROR results get timeout status fields and BUSNESS_ERROR results get the
        // standard result fields. Any other main code, such as PARAM_ERROR from the verification
        // checks, keeps only the JSON.
        switch (Const.MAIN.parseMAIN(main)) {
            case NETWORK_ERROR:
                result = TransactionResultBundles.fillTimeoutStatusWithInfo(result,
                        info.transactionType, info.resultDesc);
                break;
            case BUSNESS_ERROR:
                result = TransactionResultBundles.fillResultBundle(info, result);
                break;
            default:
                break;
        }
        finishWithResult(result);
    }

    /**
     * Builds the TransactionInfo for the scanner and for mobilePay. Fields set below overwrite
     * anything the passed object already holds.
     */
    private TransactionInfo buildMobileInfo() {
        TransactionInfo mobileInfo = new TransactionInfo();
        // With isiStore set, the TransactionInfo passed in the arguments is modified and reused
        // instead of a fresh one.
        if (arguments.getBoolean("isiStore", false)) {
            mobileInfo = (TransactionInfo)this.arguments.get("TransactionInfo");
        }
        mobileInfo.title = getResources().getString(R.string.umsmpospi_mobile_aquire);
        mobileInfo.transactionType = 13;
        mobileInfo.memo = this.arguments.getString("memo");
        mobileInfo.saleSlipFavorite = this.arguments.getString("saleSlipFavorite");
        mobileInfo.isShowEVoucherPage = this.arguments.getBoolean("isShowEVoucherPage", true);
        // The raw value is turned into a string first, so a Boolean true or the string "true" (in
        // any case) gives true. A missing key becomes "null" and gives false.
        mobileInfo.isShowPosRefundCode = Boolean.parseBoolean(String.valueOf(this.arguments.get("isShowPosRefundCode")));
        mobileInfo.merOrderId = this.arguments.getString("merOrderId");
        mobileInfo.signMobileNo = this.arguments.getString("consumerPhone", "");
        mobileInfo.signEmailNo = this.arguments.getString("consumerEmail");
        // The amount is parsed as an int, so an amount string like "1200" becomes 1200. A null or
        // non-numeric amount makes parseInt throw NumberFormatException.
        mobileInfo.amount = Integer.parseInt(this.arguments.getString("amount"));
        return mobileInfo;
    }

    /**
     * Adds a card-payment TransactionInfo to the given args and returns that same bundle, not a
     * copy.
     */
    private Bundle buildPayBundle(Bundle args) {
        TransactionInfo info = new TransactionInfo();
        // IC cards are supported and reversal is turned off for every pay type built here.
        info.supportICCard = true;
        info.supportReversal = false;

        info.unsupportedCardType = args.getString("unsupportedCardType", "");
        info.orderId = args.getString("orderId");

        // The branch is chosen by payType: prepaid card, foreign card, or ordinary card payment.
        // Foreign card keeps the ordinary message type but leaves transactionType unset.
        if("PREPAIDCARD".equalsIgnoreCase(this.arguments.getString("payType"))) { // 预付卡消费前调用
            info.msgType = "20021365";
            info.orgCode = args.getString("orgCode");
            info.title = MyApplication.getAppString(R.string.umsmpospi_prepaycard_aquire);
            info.transactionType = 11;
        } else if ("FOREIGNCARD".equalsIgnoreCase(args.getString("payType"))) {
            info.msgType = "21000540";
            info.title = MyApplication.getAppString(R.string.umsmpospi_foreigncard_aquire);
        } else {
            String instalmentNum = this.arguments.getString("instalmentNum");
            LogUtil2.log("分期期数1--》" + this.arguments.getString("instalmentNum"));
            // Any instalmentNum argument, even an empty one, selects the instalment message type;
            // only a missing key gives the ordinary one.
            if (instalmentNum != null) {
                info.msgType = "21000620";
            } else {
                info.msgType = "21000540";
            }
            info.title = MyApplication.getAppString(R.string.umsmpospi_mechant_aquire);
            info.transactionType = 2;
        }
        info.siginTitle = MyApplication.getAppString(R.string.umsmpospi_electric_pay);
        info.saleSlipFavorite = args.getString("saleSlipFavorite");
        info.isShowEVoucherPage = args.getBoolean("isShowEVoucherPage", true);
        info.merOrderId = args.getString("merOrderId");
        info.hint = MyApplication.getAppString(R.string.umsmpospi_pay_with_ic_hint);
        info.memo = args.getString("memo");
        // Unlike buildMobileInfo, the amount is parsed as a long here; the same string is also
        // stored unparsed in orderState.
        info.amount = Long.parseLong(this.arguments.getString("amount"));
        info.orderState = this.arguments.getString("amount");
        info.isShowPrintButton = args.getBoolean("isShowPrintButton", true);
        info.isAutoFillEmailOrPhone = args.getBoolean("isAutoFillEmailOrPhone", true);
        info.signMobileNo = this.arguments.getString("consumerPhone");
        info.signEmailNo = this.arguments.getString("consumerEmail");
        info.operator = this.arguments.getString("operator");
        // The ciphertext flag and all four ciphertexts are copied onto the transaction, so the
        // next page gets the same values that handleOrderResponse checked.
        info.ciphertextFlag = this.arguments.getBoolean("ciphertextFlag", false);
        info.acctNoCiphertext = this.arguments.getString("acctNoCiphertext");
        info.acctNameCiphertext = this.arguments.getString("acctNameCiphertext");
        info.certNoCiphertext = this.arguments.getString("certNoCiphertext");
        info.phoneCiphertext = this.arguments.getString("phoneCiphertext");
        info.checkCardFlag = this.arguments.getBoolean("checkCardFlag", false);
        // Stored under "TransactionInfo" in the same args that receive orderId and orderTime.
        args.putParcelable("TransactionInfo", info);
        return args;
    }

    /**
    * @Title: requestQrCode
    * @Description:
    *  获取二维码字符串
    * @return: void
    */
    private void requestQrCode() {
        // The QR request is filled only from the fragment's arguments; missing keys leave the
        // request fields null.
        GetQrCodeAction.Request request = new GetQrCodeAction.Request();

        request.amount      = arguments.getString("amount");
        request.billsMID    = arguments.getString("billsMID");
        request.billsTID    = arguments.getString("billsTID");
        request.merOrderId  = arguments.getString("merOrderId");
        request.employee    = arguments.getString("operator");
        request.remark      = arguments.getString("memo");
        // 设置信息
        if(arguments.getBoolean("isUseSZHB", false)) {
            request.msgType = "11001674";
        } else {
            request.msgType = "11001673";
        }

        // Captured once, so all three callbacks log the time elapsed since the request was sent.
        long startTime = System.currentTimeMillis();

        sendRequest(request, NetManager.TIMEOUT.NORMAL, GetQrCodeAction.Response.class, true, new DefaultNetworkCallback() {
            @Override
            public void onSuccess(Context context, BaseResponse response) {
                GetQrCodeAction.Response qrCodeResponse = (GetQrCodeAction.Response)response;

                // The response fields are written into the fragment's own arguments bundle, which
                // is then handed as-is to the QR display page.
                arguments.putString("billQRCode", qrCodeResponse.billQRCode);
                arguments.putString("billNo", qrCodeResponse.billNo);
                arguments.putString("billDate", qrCodeResponse.billDate);
                arguments.putString("orderId", qrCodeResponse.orderId);
                arguments.putString("merOrderId", qrCodeResponse.merOrderId);
                arguments.putString("currencyCode", qrCodeResponse.currencyCode);
                arguments.putString("billsMercName", qrCodeResponse.billsMercName);
                arguments.putString("operator", arguments.getString("operator"));
                if(arguments.getBoolean("isUseSZHB", false)) {
                    arguments.putBoolean("isSZHB", true);
                } else {
                    arguments.putBoolean("isSZHB", false);
                }

                MySlf4jLog.debug(logger2, "##获取二维码字符串：成功。"
                        + " billQRCode=" + qrCodeResponse.billQRCode
                        + PluginUtils.elapsedTimeMessage(startTime));
                DialogUtils.dismissLoading();
                // From API 21 on, the status bar and header are recolored for the QR page before
                // switching. This assumes the header views linear_head, head_back and head_title
                // exist in the activity.
                if (Build.VERSION.SDK_INT>=21){
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    getActivity().getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.cscanb_title_bg));
                    LinearLayout linearLayout = (LinearLayout)getActivity().findViewById(R.id.linear_head);
                    linearLayout.setBackgroundColor(getResources().getColor(R.color.cscanb_title_bg));
                    ((ImageView)getActivity().findViewById(R.id.head_back)).setImageResource(R.drawable.umsmpospi_back_button_qian);
                    TextView textView = (TextView) getActivity().findViewById(R.id.head_title);
                    textView.setTextColor(Color.WHITE);
                }
                switchPage("page_qr_code_present", arguments, PageSwitcherConst.AnimType.NONE);
            }

            @Override
            public void onFailure(Context context, final String errorCode, final String errorMsg, BaseResponse response) {
                MySlf4jLog.debug(logger2, "##获取二维码字符串：失败。"
                        + " errorCode=" + errorCode + " errorMsg=" + errorMsg
                        + PluginUtils.elapsedTimeMessage(startTime));
                DialogUtils.dismissLoading();
                // Failures reuse the order failure mapping, so a QR error with a code is reported
                // as a remote business error and one without a code as a network error.
                handleOrderFailure(response, errorCode, errorMsg, arguments);
            }

            @Override
            public void onTimeout(Context context) {
                DialogUtils.dismissLoading();
                MySlf4jLog.debug(logger2, "##获取二维码字符串：超时。"
                        + PluginUtils.elapsedTimeMessage(startTime));
                // A timeout gives the same network-error result as an order timeout.
                handleOrderTimeout(arguments);
            }
        });
    }

    /**
     *@Title: checkLocationForQrCode 
     * 为生成二维码获取定位权限，并发送订单请求获取二维码
     */
    private void checkLocationForQrCode(){
        // Same GPS check as startScanOrPay, but it continues to requestQrCode and uses request
        // code 21 for the settings screen.
        if(!EnvironmentDetector.isGpsEnabled(getActivity())){
            showConfirmDialog(
                    MyApplication.getAppString(R.string.umsmpospi_to_open_gps_title),
                    MyApplication.getAppString(R.string.umsmpospi_to_open_gps),
                    MyApplication.getAppString(R.string.umsmpospi_cancel_open_gps),
                    new Runnable() {
                        @Override
                        public void run() {
                            if(activity!=null) {
                                if(EnvironmentDetector.isGpsEnabled(activity)){
                                    LogUtil2.log("定位信息：" + LocationHolder.getLocationString()+"，地址："+LocationHolder.getAddress());
                                    requestQrCode();
                                }else {
                                    LocationManager manager = (LocationManager) activity
                                            .getSystemService(Context.LOCATION_SERVICE);
                                    if (!(manager.isProviderEnabled( LocationManager.GPS_PROVIDER))) {
                                        showToast("请开启定位！", getPageName());
                                        Intent intent = new Intent(
                                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        // Request code 21 makes onActivityResult run this check
                                        // again after the user returns from settings.
                                        startActivityForResult( intent, 21);
                                    } else {
                                        showToast("该设备无定位模块!", getPageName());
                                        DialogUtils.dismissLoading();
                                        // The provider is enabled but GPS is still not usable, so
                                        // the flow ends with the no-GPS result.
                                        sendResult(Const.SUB_CODE_PLATFORM.APP.getCode(),
                                                Const.MAIN.BUSNESS_ERROR.getCode(),
                                                Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.WITHOUT_GPS.getCode(),
                                                Const.SUB.WITHOUT_GPS.getMsg());
                                    }
                                }
                            }
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            // Cancelling ends the QR flow with a location-failure business error.
                            DialogUtils.dismissLoading();
                            sendResult(Const.SUB_CODE_PLATFORM.APP.getCode(),
                                    Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(),
                                    Const.SUB.FAIL_LOCATION.getCode(), Const.SUB.FAIL_LOCATION.getMsg());
                        }
                    },
                    getPageName());
        }else{
            requestQrCode();
        }
    }

    @Override
    public void onActivityResult(int requestcode, int resultCode, Intent data) {

        // The result code is not checked; returning from location settings always reruns the
        // matching GPS check, which decides again from the device state.
        super.onActivityResult(requestcode, resultCode, data);
        switch (requestcode) {
            // 20 comes from startScanOrPay and 21 from checkLocationForQrCode; other codes are
            // left to the base class.
            case 20:
                startScanOrPay();
                break;
            case 21:
                checkLocationForQrCode();
                break;
            default:
                break;
        }

    }
 

    /**
     * Set by the ciphertext checks in handleOrderResponse and read only there.
     */
    private boolean allVerified = false;
    /**
     * Each flag starts as true, so an element that is not active counts as passed. One is set to
     * false only just before a parameter-error result ends the flow.
     */
    private boolean acctNoValid = true;
    private boolean acctNameValid = true;
    private boolean certNoValid = true;
    private boolean phoneValid = true;
 
}
