/*
 * Hosts the plugin's pages as fragments in one activity and hands a result Bundle back to the
 * caller. onCreate reads extra_args, finds the function code in FIRST_PAGES, fills a
 * TransactionInfo and opens the first page, fetching merchant info first when a sign or merchant
 * number is present. switchPage and goBack move through the fragment back stack, and the current
 * page gets the first chance at back and key events. Scanned payment codes arrive in
 * onActivityResult and go to mobilePay. Every path ends in returnResult, which passes the Bundle
 * to a registered result listener or to UmsPayManager's listener.
 */
package com.chinaums.mposplugin.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.chinaums.dnyfrgm.base.BaseFragment;
import com.chinaums.mposplugin.AppConfig;
import com.chinaums.mposplugin.Const;
import com.chinaums.mposplugin.DefaultNetworkCallback;
import com.chinaums.mposplugin.DialogUtils;
import com.chinaums.mposplugin.EnvConfigurator;
import com.chinaums.mposplugin.PluginUtils;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.SessionStore;
import com.chinaums.mposplugin.TransactionResultBundles;
import com.chinaums.mposplugin.aar.UmsPayManager;
import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.app.NetManager;
import com.chinaums.mposplugin.model.MerchantInfo;
import com.chinaums.mposplugin.model.TransactionInfo;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.net.action.GetMerchantInfoAction;
import com.chinaums.mposplugin.net.base.BaseResponse;
import com.chinaums.mposplugin.net.base.PayRequest;
import com.chinaums.mposplugin.net.base.PayResponse;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 插件页面宿主：按 functioncode 打开首个页面，页面间切换，结果交给调用方
 */
public class UmsMposActivity extends AutoOrientationActivity {
    public static String seq = "0";
    /**
     * Public and static, so it outlives the activity; each onCreate overwrites it with extra_args'
     * functionType, defaulting to "".
     */
    public static String functionCode = "";

    /** functioncode, 首个页面, TransactionInfo.transactionType */
    private static final String[][] FIRST_PAGES = {
            {"1002", "page_query_order", "24"},
            {"1003", "page_resupply_voucher", "3"},
            {"1004", "page_mobile_pay_cancel", "4"},
            {"1005", "page_print_bill", "20"},
            {"1006", "page_check_version_update", "1006"},
            {"1007", "page_device_setting", "18"},
            {"1009", "page_get_device_info", "19"},
            {"1010", "page_pre_auth", "5"},
            {"1011", "page_pre_auth_complete", "6"},
            {"1012", "page_book_and_pay", "1"},
            {"1013", "page_swipe_card", "7"},
            {"1014", "page_swipe_card", "8"},
            {"1016", "page_swipe_card", "9"},
            {"1017", "page_refund", "10"},
            {"1018", "page_query_balance", "14"},
            {"1019", "page_query_print", "15"},
            {"1020", "page_withdraw_order", "16"},
            {"1021", "page_foreign_card_book_order", "17"},
            {"1025", "page_query_order_detial", "23"}
    };

    /**
     * Built in onCreate after the function code is found; finishWithError and goBack read its
     * transactionType, and it stays null when the code is unknown.
     */
    private TransactionInfo transactionInfo;
    private View titleBar;
    private View backButton;
    private TextView titleText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the activity is already finishing after super.onCreate, no layout or page is set up.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.umsmpospi_activity_mpos);
        titleBar = findViewById(R.id.linear_head);
        titleText = (TextView) findViewById(R.id.head_title);
        backButton = findViewById(R.id.head_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page may handle the title close itself; otherwise the button acts like the
                // hardware back key.
                BaseFragment page = currentPage();
                if (page == null || !page.onTitleClose()) {
                    onBackPressed();
                }
            }
        });

        Bundle args = getIntent().getBundleExtra("extra_args");
        // A missing functioncode defaults to 1000, which matches no row and ends with the
        // invalid-API error.
        int code = args.getInt("functioncode", 1000);
        functionCode = args.getString("functionType", "");
        String[] firstPage = null;
        // The loop does not break, so a later row with the same code would win; every code appears
        // once.
        for (String[] row : FIRST_PAGES) {
            if (row[0].equals(String.valueOf(code))) {
                firstPage = row;
            }
        }
        if (firstPage == null) {
            // Unknown codes return an error immediately, before transactionInfo is created.
            returnResult(TransactionResultBundles.fillErrorStatusWithInfo(new Bundle(), code,
                    getString(R.string.umsmpospi_invalid_api)));
            return;
        }
        transactionInfo = new TransactionInfo();
        // The table's third column becomes the transaction type, so code 1017 gives type 10.
        transactionInfo.transactionType = Integer.parseInt(firstPage[2]);
        transactionInfo.title = Const.Transaction.parseTransaction(code).getDiscrible();
        transactionInfo.orderId = args.getString("orderId");
        transactionInfo.merOrderId = args.getString("merOrderId");
        transactionInfo.billsMID = args.getString("billsMID");
        transactionInfo.billsTID = args.getString("billsTID");
        transactionInfo.operator = args.getString("operator");
        transactionInfo.memo = args.getString("memo");
        transactionInfo.amount = PluginUtils.parseLongOrZero(args.getString("amount"));
        // 预授权撤销、完成撤销与取现没有预订页面，像各预订页面一样受理IC卡
        transactionInfo.supportICCard = code == 1013 || code == 1014 || code == 1020;
        if (code == 1013 || code == 1014) {
            // 预授权撤销/完成撤销直接刷卡：原预授权的订单号、授权码
            transactionInfo.orderId = args.getString("originOrderId");
            transactionInfo.merOrderId = args.getString("originMerOrderId", transactionInfo.merOrderId);
            transactionInfo.authNo = args.getString("originAuthNo");
            transactionInfo.msgType = code == 1013 ? "29905543" : "29906543";
        }
        // The TransactionInfo is stored in args itself, so every page opened with args or a copy
        // of it receives it.
        args.putParcelable("TransactionInfo", transactionInfo);
        // On recreation the fragment manager restores pages itself; opening the first page again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            // Example: code 1017 with refundChannel "bscanc" opens page_pos_pay_refund_book_order
            // instead of page_refund.
            boolean posRefund = code == 1017 && "BSCANC".equalsIgnoreCase(args.getString("refundChannel"));
            String pageId = posRefund ? "page_pos_pay_refund_book_order" : firstPage[1];
            // Only the key's presence counts, so even an empty sign triggers the merchant lookup.
            if (args.containsKey("sign") || args.containsKey("billsMID")) {
                loadMerchant(args, pageId);
            } else {
                switchPage(pageId, args, false);
            }
        }
    }

    /**
     * 带签名（sign）或商户号的交易：先（凭调用方的签名）向前置查询商户信息并登记到会话，再进入首个页面；
     * 签名覆盖的数据（signValue）是调用方传入的非空文本参数
     */
    private void loadMerchant(final Bundle args, final String pageId) {
        GetMerchantInfoAction.Request request = new GetMerchantInfoAction.Request();
        request.billsMID = args.getString("billsMID");
        request.billsTID = args.getString("billsTID");
        request.sign = args.getString("sign");
        JSONObject signValue = new JSONObject();
        // Only non-empty String extras enter signValue, so the int functioncode and the
        // TransactionInfo stored above are left out, as are sign and functionType.
        for (String key : args.keySet()) {
            Object value = args.get(key);
            if (value instanceof String && ((String) value).length() > 0 && !"sign".equals(key) && !"functionType".equals(key)) {
                try {
                    // A key that put() rejects is left out and the loop continues.
                    signValue.put(key, value);
                } catch (JSONException ignored) {
                }
            }
        }
        request.signValue = signValue.toString();
        NetManager.sendRequest(this, request, NetManager.TIMEOUT.NORMAL, GetMerchantInfoAction.Response.class, true, new DefaultNetworkCallback() {
            @Override
            public void onSuccess(Context context, BaseResponse response) {
                Gson gson = new Gson();
                // The response is turned into MerchantInfo by a JSON round trip, copying fields
                // that share names; the caller's merchant and terminal numbers then override.
                MerchantInfo merchant = gson.fromJson(gson.toJson(response), MerchantInfo.class);
                merchant.merchantId = args.getString("billsMID");
                merchant.termId = args.getString("billsTID");
                // Registered before the first page opens, so that page and mobilePay can read
                // merchant data such as secuityCode from SessionStore.
                SessionStore.setMerchantInfo(merchant);
                switchPage(pageId, args, false);
            }

            @Override
            public void onFailure(Context context, String errorCode, String errorMsg, BaseResponse response) {
                // A non-empty error code means the server answered with a business error; an empty
                // one is treated as a network failure with FAIL_NETWORK_N.
                boolean remote = PluginUtils.isNotEmptyString(errorCode);
                finishWithError(remote ? Const.SUB_CODE_PLATFORM.REMOTE : Const.SUB_CODE_PLATFORM.APP,
                        remote ? Const.MAIN.BUSNESS_ERROR : Const.MAIN.NETWORK_ERROR,
                        remote ? errorCode : Const.SUB.FAIL_NETWORK_N.getCode(), errorMsg);
            }

            @Override
            public void onTimeout(Context context) {
                // A timeout is reported like a network failure, with the connect-timeout message.
                finishWithError(Const.SUB_CODE_PLATFORM.APP, Const.MAIN.NETWORK_ERROR, Const.SUB.FAIL_NETWORK_N.getCode(),
                        getString(R.string.umsmpospi_connect_timeout));
            }
        });
    }

    /**
     * Ends the transaction with an error: ums_response carries the codes, network errors use the
     * timeout status and others fill the bundle from transactionInfo after resultDesc is set.
     */
    private void finishWithError(Const.SUB_CODE_PLATFORM platform, Const.MAIN main, String subCode, String info) {
        Bundle result = new Bundle();
        ResponseParam param = new ResponseParam();
        param.sub_code_platform = platform.getCode();
        result.putString("ums_response", TransactionResultBundles.buildResponseJson(
                Const.Transaction.parseTransaction(transactionInfo.transactionType), param, null,
                main.getCode(), main.getMsg(), subCode, info));
        transactionInfo.resultDesc = info;
        returnResult(main == Const.MAIN.NETWORK_ERROR
                ? TransactionResultBundles.fillTimeoutStatusWithInfo(result, transactionInfo.transactionType, info)
                : TransactionResultBundles.fillResultBundle(transactionInfo, result));
    }

    @Override
    protected void setOrientation(int orientation) {
        // The orientation argument is not used; pads are fixed to landscape and phones to portrait
        // until applyPage sets a page's own orientation.
        setRequestedOrientation(AppConfig.isPad ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private BaseFragment currentPage() {
        // Earlier pages are hidden rather than removed, so this finds the most recently added
        // fragment in the container.
        return (BaseFragment) getFragmentManager().findFragmentById(R.id.umsmpospi_page_container);
    }

    /**
     * 打开页面表中的页面；当前页面留在返回栈里，closeCurrent 时先关掉它
     */
    public void switchPage(String pageId, Bundle bundle, boolean closeCurrent) {
        FragmentManager manager = getFragmentManager();
        // Read before any pop, so it tells whether the page being replaced was the only one.
        boolean onlyPage = manager.getBackStackEntryCount() == 0;
        if (closeCurrent && manager.getBackStackEntryCount() > 0) {
            // With closeCurrent and a back stack, popping first brings back the previous page,
            // which is then hidden under the new one, so back skips the closed page.
            manager.popBackStackImmediate();
        }
        // Page rows hold the fragment class name at index 1, orientation at 2 and the title-bar
        // flag at 3.
        String[] page = EnvConfigurator.getInstance().findPage(pageId);
        BaseFragment fragment = (BaseFragment) Fragment.instantiate(this, page[1], bundle);
        BaseFragment current = currentPage();
        FragmentTransaction transaction = manager.beginTransaction();
        if (current != null && closeCurrent && onlyPage) {
            // Closing the only page removes it without a back-stack entry, so back from the new
            // page cancels the transaction.
            transaction.remove(current);
        } else if (current != null) {
            // The entry restores the hidden page on pop; it is named after the incoming pageId.
            transaction.hide(current).addToBackStack(pageId);
        }
        // Each fragment is tagged with its pageId, which onActivityResult reads back;
        // commitAllowingStateLoss lets network callbacks switch pages after state is saved.
        transaction.add(R.id.umsmpospi_page_container, fragment, pageId).commitAllowingStateLoss();
    }

    /**
     * 页面显示时按页面表设定方向和标题栏
     */
    public void applyPage(String pageId) {
        String[] page = EnvConfigurator.getInstance().findPage(pageId);
        setRequestedOrientation("LANDSCAPE".equals(page[2]) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Only the exact text "true" shows the title bar, and "LANDSCAPE" is matched
        // case-sensitively.
        titleBar.setVisibility("true".equals(page[3]) ? View.VISIBLE : View.GONE);
        // Shows the back button again, undoing setBackVisible(false) left by an earlier page.
        backButton.setVisibility(View.VISIBLE);
    }

    public void setBackVisible(boolean visible) {
        // INVISIBLE keeps the button's space, so the title does not shift.
        backButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Titles set on the activity are shown in the activity's own title bar.
        titleText.setText(title);
    }

    public void showConfirmDialog(String message, String confirmLabel, String cancelLabel,
                                  Runnable confirmCallback, Runnable cancelCallback, String pageName) {
        DialogUtils.showConfirmDialog(this, message, confirmLabel, cancelLabel, confirmCallback, cancelCallback);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        BaseFragment page = currentPage();
        // The current page gets the key first; only unhandled keys reach the default handling.
        if (page != null && page.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        BaseFragment page = currentPage();
        // Back does nothing when the page consumed it or has back disabled.
        if (page != null && (page.onBackPressed() || !page.isBackEnabled())) {
            return;
        }
        goBack();
    }

    /**
     * 回到上一个页面；已是首个页面时以“用户取消”结束
     */
    public void goBack() {
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            // popBackStack is asynchronous; the hidden previous page shows again once it runs.
            getFragmentManager().popBackStack();
            return;
        }
        // With no back stack the user is on the first page, so leaving ends the transaction as
        // cancelled with CANCEL_BACK.
        String info = getString(R.string.umsmpospi_oper_cancel);
        Bundle result = new Bundle();
        result.putString("resultStatus", "cancel");
        TransactionResultBundles.fillCancelStatusWithInfo(result, transactionInfo.transactionType, info);
        ResponseParam param = new ResponseParam();
        param.sub_code_platform = Const.SUB_CODE_PLATFORM.APP.getCode();
        result.putString("ums_response", TransactionResultBundles.buildResponseJson(
                Const.Transaction.parseTransaction(transactionInfo.transactionType), param, null,
                Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(),
                Const.SUB.CANCEL_BACK.getCode(), info));
        returnResult(result);
    }

    /**
     * B扫C：以顾客付款码（授权码）支付本单，结果交给 page_posmpay_result；
     * visibility 为结果页“重新扫码”按钮的可见性（View.VISIBLE / View.INVISIBLE）
     */
    public void mobilePay(String payCode, final TransactionInfo info, final int visibility) {
        final Bundle args = getIntent().getBundleExtra("extra_args");
        PayRequest request = new PayRequest();
        request.msgType = "21000541";
        request.saleType = "38";
        // Falls back to the caller's orderId when the TransactionInfo has none.
        request.orderId = info.orderId != null ? info.orderId : args.getString("orderId");
        request.merOrderId = info.merOrderId;
        // The amount is sent as the plain long, so 1000 becomes "1000".
        request.amount = String.valueOf(info.amount);
        request.authNo = payCode;
        request.operator = args.getString("operator");
        request.remark = info.memo;
        // Reads merchant info from SessionStore, which loadMerchant fills before the first page.
        request.secuityCode = SessionStore.getMerchantInfo().secuityCode;
        NetManager.sendRequest(this, request, NetManager.TIMEOUT.VERY_SLOW, PayResponse.class, true, new DefaultNetworkCallback() {
            @Override
            public void onSuccess(Context context, BaseResponse response) {
                info.payResponse = (PayResponse) response;
                // On success the order id from the server replaces the one sent.
                info.orderId = info.payResponse.orderId;
                showMobilePayResult(args, info, visibility, true, null, null);
            }

            @Override
            public void onFailure(Context context, String errorCode, String errorMsg, BaseResponse response) {
                showMobilePayResult(args, info, visibility, false, errorCode, errorMsg);
            }

            @Override
            public void onTimeout(Context context) {
                // A timeout is shown as a failure with an empty error code and the trade-timeout
                // message.
                showMobilePayResult(args, info, visibility, false, "", getString(R.string.umsmpospi_tradeTimeOut));
            }
        });
    }

    /**
     * 扫码页（4096）的结果：扫到的付款码（CAPTURERESULT）即付款；空码表示改为手输，转到 page_mobile_pay；
     * 下单后直接扫码时取消扫码即取消交易，其余页面打开的扫码取消后留在原页面
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the scan request code 4096 is handled; other results pass through untouched.
        if (requestCode != 4096) {
            return;
        }
        // A null intent leaves both code and info null, so only the cancel branch can apply.
        String code = data == null ? null : data.getStringExtra("CAPTURERESULT");
        TransactionInfo info = data == null ? null : (TransactionInfo) data.getParcelableExtra("TransactionInfo");
        // The tag is the pageId given in switchPage, so it names the page that launched the scan.
        String pageId = currentPage() == null ? null : currentPage().getTag();
        // A scanned code pays at once, and the result page shows its rescan button.
        if (resultCode == RESULT_OK && PluginUtils.isNotEmptyString(code)) {
            mobilePay(code, info, View.VISIBLE);
        } else if (resultCode == RESULT_OK && info != null && !"page_mobile_pay".equals(pageId)) {
            // A copy keeps the manual-entry TransactionInfo out of the activity's own extra_args.
            Bundle bundle = new Bundle(getIntent().getBundleExtra("extra_args"));
            bundle.putParcelable("TransactionInfo", info);
            switchPage("page_mobile_pay", bundle, false);
        } else if (resultCode != RESULT_OK && "page_book_and_pay".equals(pageId)) {
            goBack();
        }
    }

    private void showMobilePayResult(Bundle args, TransactionInfo info, int visibility, boolean success, String errorCode, String errInfo) {
        // Copies args so the result flags stay out of the caller's bundle; the result page is
        // pushed on top of the current one.
        Bundle bundle = new Bundle(args);
        bundle.putParcelable("TransactionInfo", info);
        bundle.putBoolean("success", success);
        bundle.putString("errorCode", errorCode);
        bundle.putString("errInfo", errInfo);
        bundle.putInt("visibility", visibility);
        switchPage("page_posmpay_result", bundle, false);
    }

    /**
     * 结果交给调用方：经 MposService 调起时给它登记的 ResultListener，否则给 umspay 的监听
     */
    public void returnResult(Bundle result) {
        // Any loading dialog is closed first, whichever path delivers the result.
        DialogUtils.dismissLoading();
        if (MyApplication.hasResultListener()) {
            // On this path the activity is not finished here; returning the result is left to
            // MyApplication.
            MyApplication.returnResult(result, this);
            return;
        }
        finish();
        // The activity is finished before the listener runs, and functioncode is taken out of the
        // result it receives.
        result.remove("functioncode");
        UmsPayManager.getInstance().getUmsPayListener().onReturnResult(result);
    }
}
