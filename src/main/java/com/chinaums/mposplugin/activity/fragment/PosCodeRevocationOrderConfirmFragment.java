/*
 * A confirmation screen for reversing a POS code-scan payment. When the activity is created, it
 * reads the original TransactionInfo from the arguments and requests the order details. It then
 * appends labelled rows to infoContainer (order ids, amount, memo) and reveals the confirm button
 * once that request ends, whatever its outcome. Pressing confirm builds a cancel request from the
 * fragment arguments and checks location first. On success it switches to the electronic voucher
 * page with a new TransactionInfo marked as a revocation. Timeouts, failures, a missing location
 * and back presses instead finish the page with a result bundle whose "ums_response" entry holds
 * the response JSON.
 */
package com.chinaums.mposplugin.activity.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.chinaums.mposplugin.ScreenUtil;
import com.chinaums.mposplugin.SessionStore;
import com.chinaums.mposplugin.TransactionResultBundles;
import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.app.NetManager;
import com.chinaums.mposplugin.model.SignRemarkInfo;
import com.chinaums.mposplugin.model.TransactionInfo;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.net.action.AcquireCancelAction;
import com.chinaums.mposplugin.net.action.GetOrderInfoAction;
import com.chinaums.mposplugin.net.action.ThirdPartyGetOrderInfoAction;
import com.chinaums.mposplugin.net.base.BaseRequest;
import com.chinaums.mposplugin.net.base.BaseResponse;
import com.chinaums.mposplugin.net.base.PayResponse;
import com.chinaums.mposplugin.util.MySlf4jLog;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * pos扫码撤销确认页。
 * <p>
 * 1.获取撤销码等信息||获取交易信息
 * 2.请求撤销接口
 */
public class PosCodeRevocationOrderConfirmFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Used by the MySlf4jLog debug lines that record how long the cancel request took in each
     * callback.
     */
    protected static final Logger LOGGER = LoggerFactory.getLogger(PosCodeRevocationOrderConfirmFragment.class);

    private Button confirmButton;
    private LinearLayout buttonContainer;

    /**
     * Original transaction taken from the "TransactionInfo" argument in onActivityCreated;
     * getTitle, showOrderInfo, cancelRevocation and the cancel success callback all read it, so it
     * must be set before they run.
     */
    private TransactionInfo transactionInfo;
    private LinearLayout infoContainer;
    /**
     * Debounce flag for the confirm button: onClick clears it and a Timer thread sets it back
     * after 1500 ms.
     */
    private boolean clickEnabled = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.umsmpospi_fragment_order_confirm, container, false);
        return v;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and turned into a user-cancel result, so the host receives a
        // response instead of a plain back navigation.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancelRevocation();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onBackPressed() {
        // Same as the back key: report a user cancel and return true so the base class does not
        // also handle the press.
        cancelRevocation();
        return true;
    }

    @Override
    protected String getTitle() {
        // The title stays empty until onActivityCreated has stored transactionInfo.
        if (transactionInfo != null) {
            return "撤销确认";
        }

        return "";
    }

    @Override
    protected void initView(View v) {
        confirmButton = (Button) v.findViewById(R.id.confirm);

        buttonContainer = (LinearLayout) v.findViewById(R.id.btn_container);

        infoContainer = (LinearLayout) v.findViewById(R.id.container);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // arguments comes from BaseFragment; the value stored under "TransactionInfo" is cast
        // without a type check.
        transactionInfo = (TransactionInfo) arguments.get("TransactionInfo");

        adjustButtonHeight();

        // The confirm button is made visible only in showOrderInfo, which every callback of this
        // request ends in.
        fetchOrderInfo(transactionInfo);

        confirmButton.setOnClickListener(this);
    }

    /**
     * Queries the order by orderId and merOrderId and parses the reply as
     * ThirdPartyGetOrderInfoAction.Response. On success, rows are added in a fixed order (platform
     * order id, merchant order id, amount), each only when its field is non-empty. On timeout or
     * failure no order rows appear, but the memo, prompt and button are still shown from the local
     * info.
     */
    private void fetchOrderInfo(final TransactionInfo info) {
        GetOrderInfoAction.Request req = new GetOrderInfoAction.Request();
        req.orderId = info.orderId;
        req.merOrderId = info.merOrderId;
        req.noDetailInfo = "";

        sendRequest(req, NetManager.TIMEOUT.NORMAL, ThirdPartyGetOrderInfoAction.Response.class,
                true, new DefaultNetworkCallback() {

                    @Override
                    public void onSuccess(Context context, BaseResponse o) {
                        ThirdPartyGetOrderInfoAction.Response resp = (ThirdPartyGetOrderInfoAction.Response) o;

                        if (PluginUtils.isNotEmptyString(resp.orderId)) {
                            SignRemarkInfo it = new SignRemarkInfo(
                                    MyApplication.getAppString(R.string.umsmpospi_ums_orderId), resp.orderId);

                            addInfoRow(infoContainer, it);
                        }

                        if (PluginUtils.isNotEmptyString(resp.merOrderId)) {
                            SignRemarkInfo it = new SignRemarkInfo(
                                    MyApplication.getAppString(R.string.umsmpospi_merchant_orderId), resp.merOrderId);

                            addInfoRow(infoContainer, it);
                        }

                        if (PluginUtils.isNotEmptyString(resp.amount)) {
                            SignRemarkInfo it = new SignRemarkInfo(
                                    MyApplication.getAppString(R.string.umsmpospi_revocation_amount), PluginUtils.formatAmount(resp.amount + "", 1) + "元");

                            addInfoRow(infoContainer, it);
                        }

                        // Memo rows and the prompt are appended after the order rows, so they
                        // always appear at the bottom.
                        showOrderInfo(info);
                    }

                    @Override
                    public void onTimeout(Context context) {
                        showOrderInfo(info);
                    }

                    @Override
                    public void onFailure(Context context, String responseCode, String responseMsg,
                                          BaseResponse errorResponse) {
                        showOrderInfo(info);
                    }
                });
    }

    /**
     * Shows the memo either as one row or, when it parses as key=value pairs, as a header row with
     * no value followed by one row per pair. It then appends the prompt and reveals the button.
     * Example: memo "a=1&b=2" gives the memo header, then rows a→1 and b→2; memo "hello" gives a
     * single row memo→hello.
     */
    private void showOrderInfo(TransactionInfo info) {
        if (PluginUtils.isNotEmptyString(info.memo)) {
            if (isKeyValueMemo(info.memo)) {
                SignRemarkInfo memo = new SignRemarkInfo(MyApplication.getAppString(R.string.umsmpospi_memo), null);

                addInfoRow(infoContainer, memo);

                String[] strings = info.memo.split("\\&");
                for (int i = 0; i < strings.length; i++) {

                    // Splits on the first '=' so a value may itself contain '='. For "k=x=y" the
                    // name is "k" and the value is "x=y". isKeyValueMemo has already ensured each
                    // segment has a non-empty name before its first '='.
                    int p = strings[i].indexOf("=");
                    String name = strings[i].substring(0, p);
                    String value = strings[i].substring(p + 1);

                    SignRemarkInfo it = new SignRemarkInfo(name, value);

                    addInfoRow(infoContainer, it);
                }
            } else {
                SignRemarkInfo memo = new SignRemarkInfo(MyApplication.getAppString(R.string.umsmpospi_memo), info.memo);

                addInfoRow(infoContainer, memo);
            }
        }


        // The prompt is created with the host activity as context and always comes after the memo
        // rows.
        TextView tv = new TextView(activity);
        tv.setText(R.string.umsmpospi_revocation_prompt);
        infoContainer.addView(tv);


        confirmButton.setVisibility(View.VISIBLE);
    }

    /**
     * Accepts a memo only if every '&'-separated segment has a non-empty name and a non-empty text
     * after its first '='. Examples: "a=1=2" passes; "a=", "=b" and "&a=1" fail, because each
     * yields a segment that splits into fewer than two parts or has an empty name.
     */
    private boolean isKeyValueMemo(String memo) {
        // A trailing '&' must be rejected here because String.split drops trailing empty strings,
        // so "a=1&" would otherwise look like the single valid pair "a=1".
        if (memo.indexOf("&&") != -1 || memo.lastIndexOf("&") == memo.length() - 1) {
            return false;
        } else {
            String[] strings = memo.split("\\&");

            for (int i = 0; i < strings.length; i++) {
                String[] value = strings[i].split("=");
                if (value.length < 2) {
                    return false;
                } else {
                    // The value is checked as everything after the first '=', not value[1],
                    // matching how showOrderInfo later extracts it.
                    if (!PluginUtils.isNotEmptyString(value[0])
                            || !PluginUtils.isNotEmptyString(strings[i].substring(strings[i].indexOf("=") + 1, strings[i].length()))) {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    /**
     * Sets the button bar height as a fraction of the screen height: 9.23% when the screen is
     * wider than tall, 6.83% otherwise. For a 1920 px-tall portrait screen, (int)(1920 * 0.0683)
     * gives 131 px. It also sets the button label.
     */
    private void adjustButtonHeight() {
        ViewGroup.LayoutParams params = buttonContainer.getLayoutParams();

        if (ScreenUtil.getScreenHeight() < ScreenUtil.getScreenWidth()) { // 横屏
            params.height = (int) (ScreenUtil.getScreenHeight() * 0.0923);
        } else { // 竖屏
            params.height = (int) (ScreenUtil.getScreenHeight() * 0.0683);


        }

        buttonContainer.setLayoutParams(params);

        confirmButton.setText(R.string.umsmpospi_revocation_confirm);
    }

    /**
     * Builds the user-cancel result: platform APP, main code BUSNESS_ERROR, sub code CANCEL_BACK.
     * The response JSON takes its transaction kind from the original transactionInfo, whose
     * resultDesc is overwritten with the cancel message before it is copied into the result
     * bundle.
     */
    public void cancelRevocation() {
        Bundle mBundle = new Bundle();
        transactionInfo.resultDesc = MyApplication.getAppString(R.string.umsmpospi_revokeSwipeCard);

        ResponseParam response = new ResponseParam();
        response.sub_code_platform = Const.SUB_CODE_PLATFORM.APP.getCode();

        String p = TransactionResultBundles.buildResponseJson(Const.Transaction.parseTransaction(transactionInfo.transactionType),
                response, null,
                Const.MAIN.BUSNESS_ERROR.getCode(),
                Const.MAIN.BUSNESS_ERROR.getMsg(),
                Const.SUB.CANCEL_BACK.getCode(),
                MyApplication.getAppString(R.string.umsmpospi_revokeSwipeCard));
        mBundle.putString("ums_response", p);

        finishWithResult(TransactionResultBundles.fillResultBundle(transactionInfo, mBundle));
    }

    /**
     * The item layout is assumed to hold the name TextView as child 0 and the value TextView as
     * child 1. An empty or null name or value leaves that view's layout text unchanged. Sizes come
     * from dimension resources applied in pixels, with a larger one on pads.
     */
    private void addInfoRow(LinearLayout container, SignRemarkInfo it) {
        LinearLayout infoView = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.umsmpospi_order_confirm_item, null);
        TextView rowName = (TextView) infoView.getChildAt(0);
        if (PluginUtils.isNotEmptyString(it.name)) {
            rowName.setText(it.name);
        }
        TextView rowValue = (TextView) infoView.getChildAt(1);
        if (PluginUtils.isNotEmptyString(it.value)) {
            rowValue.setText(it.value);
        }

        if (AppConfig.isPad) {
            float textSize = MyApplication.getAppContext().getResources().getDimension(R.dimen.umsmpospi_pad_big_size);
            rowName.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            rowValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        } else {
            float textSize = MyApplication.getAppContext().getResources().getDimension(R.dimen.umsmpospi_normal_text_size);
            rowName.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            rowValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

        // Highlighting matches on the label text only, so any row named exactly like the
        // revocation amount label, including a memo key, is drawn bold blue.
        if (MyApplication.getAppString(R.string.umsmpospi_revocation_amount).equals(it.name)) {
            rowName.setTextColor(getResources().getColor(R.color.umsmpospi_blue));
            rowName.getPaint().setFakeBoldText(true);

            rowValue.setTextColor(getResources().getColor(R.color.umsmpospi_blue));
            rowValue.getPaint().setFakeBoldText(true);
        }

        container.addView(infoView);
    }

    @Override
    public void onClick(View v) {
        // A second click within 1500 ms of an accepted one is ignored, which keeps a double tap
        // from sending two cancel requests.
        if (!clickEnabled) {
            return;
        }

        clickEnabled = false;
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                clickEnabled = true;
            }
        }, 1500L);

        // Order ids and cancelCode come from the fragment arguments, not from transactionInfo; a
        // missing cancelCode becomes an empty string.
        String orderId = arguments.getString("orderId");
        String merOrderId = arguments.getString("merOrderId");

        String cancelCode = arguments.getString("cancelCode", "");

        requestRevocation(orderId, merOrderId, cancelCode);
    }

    /**
     * 是否缺少位置信息和手机定位设置等判断。
     *
     * @param baseRequest 请求参数
     * @return true位置信息正常可进行下次交易流程，false位置信息异常不可进行下次交易流程。
     */
    private boolean checkLocation(BaseRequest baseRequest) {
        // Reads a per-merchant-terminal preference that defaults to "-1". The request is blocked
        // only when delGps is false, sourceLocation is null or blank, and the preference is
        // exactly "0". In that case a location fetch is started for later use, and the current
        // flow ends with a CANCEL_OTHER result.
        String isAllowLocNull = (String) PreferenceUtil.get(MyApplication.getAppContext(),
                MyApplication.getMerchantTermKey(), "-1");
        LogUtil2.log("hasLocationInRequestParam：" + baseRequest.sourceLocation + " isAllowLocNull=" + isAllowLocNull);
        if (!AppConfig.delGps
                && (baseRequest.sourceLocation == null || "".equals(baseRequest.sourceLocation.trim()))
                && "0".equals(isAllowLocNull)) {
            LocationHolder.getInstance().requestLocation(new LocationReceiver());

            finishWithResult(Const.SUB_CODE_PLATFORM.APP.getCode(),
                    Const.MAIN.BUSNESS_ERROR.getCode(),
                    Const.MAIN.BUSNESS_ERROR.getMsg(),
                    Const.SUB.CANCEL_OTHER.getCode(),
                    MyApplication.getAppString(R.string.umsmpospi_noLocation));
            return false;
        }

        return true;
    }

    private void requestRevocation(String orderId, String merOrderId, String cancelCode) {
        AcquireCancelAction.Request request = new AcquireCancelAction.Request();


        // The location check runs right after the request is constructed, before any field below
        // is set, so it sees whatever sourceLocation the request starts with.
        if (!checkLocation(request)) {
            return;
        }

        request.orderId = orderId;
        request.merOrderId = merOrderId;
        request.operator = transactionInfo.operator;
        request.cancelCode = cancelCode;
        request.msgType = "51000541";

        // 38—软POS刷码
        request.saleType = "38";
        request.secuityCode = SessionStore.getMerchantInfo().secuityCode;
        request.remark = transactionInfo.memo;

        // signFormat is set to "html" only when EnvironmentDetector reports the package as
        // installed; otherwise it is left unset.
        if (EnvironmentDetector.isUposInstalled(MyApplication.getAppContext(), true)) {
            request.signFormat = "html";
        }

        // 需要返回签购数据
        request.needSaleSlip = "1";
        // 需要验签
        request.needVerifySign = "1";
        // 需要返回结果特征数据
        request.needResultFeatures = "1";


        // Captured once so each callback can log the elapsed time through
        // PluginUtils.elapsedTimeMessage.
        final long startTime = System.currentTimeMillis();
        // Uses the VERY_SLOW timeout class, while the order query uses NORMAL.
        sendRequest(request, NetManager.TIMEOUT.VERY_SLOW, PayResponse.class, true,
                new DefaultNetworkCallback() {
                    @Override
                    public void onSuccess(Context context, BaseResponse baseResponse) {
                        PayResponse payResponse = (PayResponse) baseResponse;

                        // Success builds a fresh TransactionInfo from the response. The sign
                        // mobile number and email are copied from the original into both info and
                        // its payResponse, so the voucher page receives them.
                        TransactionInfo info = new TransactionInfo();
                        info.payResponse = payResponse;

                        info.payResponse.phoneNumber = transactionInfo.signMobileNo;
                        info.payResponse.emailNumber = transactionInfo.signEmailNo;

                        info.signMobileNo = transactionInfo.signMobileNo;
                        info.signEmailNo = transactionInfo.signEmailNo;

                        info.orderId = payResponse.orderId;

                        // payResponse.amount must be a decimal integer string; otherwise
                        // Long.parseLong throws inside this callback.
                        info.amount = Long.parseLong(payResponse.amount);

                        // 交易类型
                        info.transactionType = 4;
                        info.title = getResources().getString(R.string.umsmpospi_recovation);

                        MySlf4jLog.debug(LOGGER, "PosCodeRevocationFragment->扫码撤销交易请求：成功。" + PluginUtils.elapsedTimeMessage(startTime));

                        info.isRevocation = true;//撤销状态，用于区分该交易是否是撤销交易

                        // Voucher page display flags are taken from the arguments and default to
                        // true when absent.
                        info.isShowEVoucherPage = arguments.getBoolean("isShowEVoucherPage", true);
                        info.isShowPrintButton = arguments.getBoolean("isShowPrintButton", true);
                        info.isAutoFillEmailOrPhone = arguments.getBoolean("isAutoFillEmailOrPhone", true);

                        LogUtil2.log("Pos通支付扫码撤销成功！" + transactionInfo.amount);

                        Bundle bundle = new Bundle();
                        bundle.putParcelable("TransactionInfo", info);
                        // Success does not finish the fragment; control moves to the electronic
                        // voucher page, which receives info.
                        switchPage("page_electric_voucher", bundle, PageSwitcherConst.AnimType.NONE);
                    }

                    @Override
                    public void onTimeout(Context context) {
                        super.onTimeout(context);
                        MySlf4jLog.debug(LOGGER, "PosCodeRevocationFragment->扫码撤销交易请求：超时。" + PluginUtils.elapsedTimeMessage(startTime));
                        LogUtil2.log("Pos通支付扫码撤销超时");
                        Bundle responseBundle = new Bundle();
                        responseBundle.putString("cancelStatus", "timeout");
                        responseBundle.putString("printStatus", "fail");
                        responseBundle.putString("signatureStatus", "fail");
                        responseBundle.putString("resultInfo", getResources().getString(R.string.umsmpospi_tradeTimeOut));

                        // A timeout is reported as NETWORK_ERROR with sub code FAIL_NETWORK_T and
                        // the trade timeout text.
                        finishWithResult(Const.SUB_CODE_PLATFORM.APP.getCode(),
                                Const.MAIN.NETWORK_ERROR.getCode(),
                                Const.MAIN.NETWORK_ERROR.getMsg(),
                                Const.SUB.FAIL_NETWORK_T.getCode(),
                                MyApplication.getAppString(R.string.umsmpospi_tradeTimeOut));
                    }

                    @Override
                    public void onFailure(Context context, String code,
                                          String msg, BaseResponse baseResponse) {
                        super.onFailure(context, code, msg, baseResponse);
                        MySlf4jLog.debug(LOGGER, "PosCodeRevocationFragment->扫码撤销交易请求,失败：" +
                                " errorCode=" + code + " errorMsg=" + msg + PluginUtils.elapsedTimeMessage(startTime));
                        LogUtil2.log("Pos通支付扫码撤销失败");
                        Bundle responseBundle = new Bundle();
                        responseBundle.putString("cancelStatus", "fail");
                        responseBundle.putString("printStatus", "fail");
                        responseBundle.putString("signatureStatus", "fail");
                        responseBundle.putString("resultInfo", msg);

                        // A non-empty code means the server answered, so its code and message are
                        // passed through with platform REMOTE. An empty code is reported exactly
                        // like a timeout.
                        if (PluginUtils.isNotEmptyString(code)) {
                            finishWithResult(Const.SUB_CODE_PLATFORM.REMOTE.getCode(),
                                    Const.MAIN.BUSNESS_ERROR.getCode(),
                                    Const.MAIN.BUSNESS_ERROR.getMsg(),
                                    code,
                                    msg);
                        } else {
                            finishWithResult(Const.SUB_CODE_PLATFORM.APP.getCode(),
                                    Const.MAIN.NETWORK_ERROR.getCode(),
                                    Const.MAIN.NETWORK_ERROR.getMsg(),
                                    Const.SUB.FAIL_NETWORK_T.getCode(),
                                    MyApplication.getAppString(R.string.umsmpospi_tradeTimeOut));
                        }
                    }
                });
    }

    /**
     * Builds a minimal TransactionInfo (type 4, resultDesc set to sub_msg) rather than using the
     * original, and puts the response JSON under "ums_response". BUSNESS_ERROR then fills the
     * result bundle and NETWORK_ERROR fills the timeout status. Any other main code leaves only
     * "ums_response", though callers here pass only those two.
     */
    private void finishWithResult(String sub_code_platform,
                                  String main_code,
                                  String main_msg,
                                  String sub_code,
                                  String sub_msg) {
        TransactionInfo info = new TransactionInfo();
        info.transactionType = 4;
        info.resultDesc = sub_msg;

        Bundle mBundle = new Bundle();
        ResponseParam response = new ResponseParam();
        response.sub_code_platform = sub_code_platform;
        String p = TransactionResultBundles.buildResponseJson(Const.Transaction.parseTransaction(info.transactionType),
                response, null, main_code, main_msg, sub_code, sub_msg);

        mBundle.putString("ums_response", p);

        switch (Const.MAIN.parseMAIN(main_code)) {
            case BUSNESS_ERROR:
                mBundle = TransactionResultBundles.fillResultBundle(info, mBundle);
                break;
            case NETWORK_ERROR:
                mBundle = TransactionResultBundles.fillTimeoutStatusWithInfo(mBundle, info.transactionType, info.resultDesc);
                break;
        }
        finishWithResult(mBundle);
    }
}
