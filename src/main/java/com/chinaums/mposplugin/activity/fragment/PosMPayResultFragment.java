/*
 * Shows the result page after a scan payment and turns the user's choice into a result bundle that
 * goes to finishWithResult. Every step branches on the "payType" argument. For "CSCANB" the page
 * is filled straight from argument strings in onCreateView, and confirm builds a success response
 * from those same arguments. For other pay types the page reads the "success" flag and a
 * TransactionInfo argument. On success it queries the order receipt, fills rows from its remarks,
 * and on confirm uploads the signature before reporting success; on failure the user can scan
 * again or give up. Clicks are throttled by a flag that a timer resets after 1500 ms.
 */
package com.chinaums.mposplugin.activity.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chinaums.dnyfrgm.base.BaseFragment;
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
import com.chinaums.mposplugin.Md5Util;
import com.chinaums.mposplugin.LogUtil2;
import com.chinaums.mposplugin.TransactionResultBundles;
import com.chinaums.mposplugin.EleSignBroadcaster;
import com.chinaums.mposplugin.AppConfig;
import com.chinaums.mposplugin.model.SignRemarkInfo;
import com.chinaums.mposplugin.model.TransactionInfo;
import com.chinaums.mposplugin.model.UploadEleSignInfo;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.net.action.OrderInquiryAction;
import com.chinaums.mposplugin.net.action.SendReceiptSignAction;
import com.chinaums.mposplugin.net.base.BaseResponse;
import com.chinaums.mposplugin.net.base.PayResponse;
import com.chinaums.mposplugin.ConfigManager;
import com.chinaums.mposplugin.util.MySlf4jLog;
import com.google.zxing.client.activity.LandscapeMipcaActivityCapture;
import com.google.zxing.client.activity.MipcaActivityCapture;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * View fields are found in initView only for the non-CSCANB path. CSCANB rows go straight into the
 * layout inflated by onCreateView, and confirmButton is the only field that path sets, and only on
 * success.
 */
public class PosMPayResultFragment extends BaseFragment implements View.OnClickListener {

    protected static final Logger logger = LoggerFactory.getLogger(PosMPayResultFragment.class);

    private TextView amountView;
    private Button confirmButton;
    private TextView giveUpView;
    private TextView errorInfoView;
    private LinearLayout resultContainer;
    /**
     * Assigned in onActivityCreated from the "TransactionInfo" argument only when payType is not
     * CSCANB, so it stays null on the CSCANB path. The receipt, upload and result code all read
     * its payResponse.
     */
    private TransactionInfo transactionInfo;
    /**
     * Built from the receipt remarks: the dealDate value, then a space and the dealTime value.
     * With dealDate "D" and dealTime "T" it becomes "D T". If no dealDate remark arrives, Java
     * string concatenation turns a null field into "null T".
     */
    private String dealDateTime;

    /**
     * Cleared by every click that passes the check and set back to true by a timer task 1500 ms
     * later. Any further click in that window returns at once, whichever view was tapped.
     */
    private boolean clickAllowed = true;

    /**
     * Picks the layout. CSCANB with transactionStatus "TRADE_SUCCESS" gets the success layout
     * filled here from arguments; any other CSCANB status gets the failure layout with nothing
     * filled. Other pay types choose by the "success" boolean, which defaults to false, and leave
     * filling to initView and loadResult.
     */
    @Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                    final Bundle savedInstanceState) {
        View layout = null;

        if ("CSCANB".equalsIgnoreCase(arguments.getString("payType"))) {
            if ("TRADE_SUCCESS".equals(arguments.getString("transactionStatus"))) {
                MySlf4jLog.debug(logger, "C扫B进入成功结果页");
                layout =
                                inflater.inflate(R.layout.umsmpospi_pos_code_result_s, container,
                                                false);
                confirmButton = (Button)layout.findViewById(R.id.confirm);
                confirmButton.setVisibility(View.VISIBLE);

                // This local shadows the amountView field, so the field stays null on the CSCANB
                // path.
                final TextView amountView = (TextView)layout.findViewById(R.id.amount);
                DecimalFormat df = new DecimalFormat("0.00");
                // totalAmount is in cents: "1234" gives 12.34 and shows as "12.34", and "5" shows
                // as "0.05". A null or non-numeric string makes Double.parseDouble throw, and the
                // page is not built.
                final String amount =
                                df.format(Double.parseDouble(arguments.getString("totalAmount")) / 100.0);
                amountView.setText(amount);

                // payTime is split at its first space into date and time, so "D T" gives date "D"
                // and time "T". Without a space, indexOf returns -1 and substring(0, -1) throws
                // StringIndexOutOfBoundsException.
                String dateTime = arguments.getString("payTime");
                dateTime = dateTime.substring(0, dateTime.indexOf(" "));
                String Time =
                                arguments.getString("payTime").substring(
                                                arguments.getString("payTime").indexOf(" ") + 1);

                LinearLayout resultLayout = (LinearLayout)layout.findViewById(R.id.container);
                addResultRow(resultLayout, getActivity().getString(R.string.umsmpospi_merchantName),
                                arguments.getString("billsMercName"), false);
                addResultRow(resultLayout, getActivity().getString(R.string.umsmpospi_bills_mid),
                                arguments.getString("merchantId"), false);
                addResultRow(resultLayout, getActivity().getString(R.string.umsmpospi_terminal_no),
                                arguments.getString("termId"), false);

                // The operator row appears only when that argument is present; every other row is
                // added even if its value is null, and then it shows the layout's default text.
                if(arguments.getString("operator") != null){
                    addResultRow(resultLayout,
                            getActivity().getString(R.string.umsmpospi_operator), arguments.getString("operator"),
                            false);
                }
                addResultRow(resultLayout,
                                getActivity().getString(R.string.umsmpospi_merchant_orderId),
                                arguments.getString("merOrderId"), false);
                addResultRow(resultLayout, getActivity().getString(R.string.umsmpospi_trans_type),
                                arguments.getString("transType"), false);
                addResultRow(resultLayout,
                                getActivity().getString(R.string.umsmpospi_trans_reference),
                                arguments.getString("transactionCode"), false);
                addResultRow(resultLayout, getActivity().getString(R.string.umsmpospi_trade_date),
                                dateTime, false);
                addResultRow(resultLayout, getActivity().getString(R.string.umsmpospi_trade_time),
                                Time, false);
                // targetSys is shown as a localized wallet name when getPayTypeName knows the
                // code, and as the raw code otherwise.
                addResultRow(resultLayout, getActivity().getString(R.string.umsmpospi_pay_type),
                                getPayTypeName(arguments.getString("targetSys")), false);

            } else {
                MySlf4jLog.debug(logger, "C扫B进入失败结果页：支付失败");
                layout =
                                inflater.inflate(R.layout.umsmpospi_pos_code_result_f, container,
                                                false);
            }

        } else {

            MySlf4jLog.debug(logger, "B扫C进入扫码结果页，支付结果是否为成功："
                            + arguments.getBoolean("success", false));

            if (arguments.getBoolean("success", false)) {
                layout =
                                inflater.inflate(R.layout.umsmpospi_pos_code_result_s, container,
                                                false);
            } else {
                layout =
                                inflater.inflate(R.layout.umsmpospi_pos_code_result_f, container,
                                                false);
            }
        }
        return layout;
    }

    @Override public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 什么都不做，保证用户无法直接返回上一页面
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Falls back to the fixed title whenever transactionInfo is null. That holds on the CSCANB
     * path and before onActivityCreated assigns the field.
     */
    @Override protected String getTitle() {
        if (transactionInfo != null) {
            return transactionInfo.title;
        }
        return "扫码收款";
    }

    /**
     * CSCANB returns early because onCreateView already wired its views. Both non-CSCANB layouts
     * keep their action button in confirmButton (id confirm on success, scan_again on failure), so
     * onClick can test a single field.
     */
    @Override protected void initView(final View root) {
        if ("CSCANB".equalsIgnoreCase(arguments.getString("payType"))) {
            return;
        }

        final boolean success =
                        arguments.getBoolean("success", false);
        // The id must match the layout that onCreateView inflated for the same "success" flag, or
        // findViewById returns null here.
        confirmButton = (Button)root.findViewById(success ? R.id.confirm : R.id.scan_again);
        if (success) {
            resultContainer = (LinearLayout)root.findViewById(R.id.container);
            amountView = (TextView)root.findViewById(R.id.amount);
        } else {
            giveUpView = (TextView)root.findViewById(R.id.give_up);
            errorInfoView = (TextView)root.findViewById(R.id.errorInfo);
            // The caller may pass View.INVISIBLE to hide the scan-again button. Any other value
            // leaves it as is, and loadResult then sets it VISIBLE.
            int visibilityValue = arguments.getInt("visibility", View.VISIBLE);
            if (View.INVISIBLE == visibilityValue) {
                confirmButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * transactionInfo must be set before loadResult runs, because the success branch of loadResult
     * reads transactionInfo.payResponse at once. loadResult also relies on the views that initView
     * found.
     */
    @Override public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!"CSCANB".equalsIgnoreCase(arguments.getString("payType"))) {
            transactionInfo = (TransactionInfo)arguments.get("TransactionInfo");
        }
        loadResult();
    }

    /**
     * Fetches the receipt for the order and appends its rows to resultContainer. The confirm
     * button is shown only after the receipt has loaded, so the user cannot finish before then.
     */
    private void queryOrderDetail(final String orderId) {

        // The receipt is requested by order id, along with the sign remarks kept in SessionStore
        // for this session.
        OrderInquiryAction.OrderInquiryRequest request =
                        new OrderInquiryAction.OrderInquiryRequest();
        request.orderId = orderId;

        // The html sign format is requested only when the UPOS check passes; otherwise the request
        // keeps its default format.
        if (EnvironmentDetector.isUposInstalled(MyApplication.getAppContext(), true)) {
            request.signFormat = "html";
        }

        // The request gets its own ArrayList holding the session's remarks, so it does not share
        // the list object returned by SessionStore.
        List<SignRemarkInfo> signRemarks = new ArrayList<>();
        signRemarks.addAll(SessionStore.getSignRemarks());

        request.remarks = signRemarks;

        // A SLOW timeout is used. Success fills the page; failure and timeout both offer a dialog
        // to retry the query or to skip it and go straight to the signature upload.
        sendRequest(request, NetManager.TIMEOUT.SLOW, OrderInquiryAction.OrderInquiryResponse.class, true,
                        new DefaultNetworkCallback() {

                            @Override public void onSuccess(final Context context,
                                            final BaseResponse msg) {

                                MySlf4jLog.debug(logger, "签购单加载成功");

                                OrderInquiryAction.OrderInquiryResponse respose =
                                                (OrderInquiryAction.OrderInquiryResponse)msg;

                                try {

                                    // A non-empty merOrderId already on payResponse replaces the
                                    // one in the receipt response.
                                    if (transactionInfo.payResponse != null
                                                    && PluginUtils.isNotEmptyString(transactionInfo.payResponse.merOrderId)) {
                                        respose.merOrderId = transactionInfo.payResponse.merOrderId;
                                    }

                                    amountView
                                                    .setText(PluginUtils.formatAmount(respose.amount, 1));
                                    // 商户编号和终端号的数据皆从remarks中解析
                                    transactionInfo.payResponse.phoneNumber = respose.phoneNumber;

                                    // Each loop scans the whole remarks list for one id. Rows
                                    // therefore always appear in the order merchantName,
                                    // merchantId, termId, operator, issNo, transType,
                                    // instalmentNum, voucherNo, dealDate, dealTime, whatever the
                                    // order in the response. A duplicated id adds one row per
                                    // copy. When remarks are null or empty this branch is skipped,
                                    // so the confirm button is not made visible here.
                                    if (respose.remarks != null && respose.remarks.size() > 0) {
                                        for (int i = 0; i < respose.remarks.size(); i++) {
                                            SignRemarkInfo sri = respose.remarks.get(i);
                                            if ("merchantName".equals(sri.id)) {
                                                // The merchant name is stored as both the bills
                                                // merchant name and the branch name on payResponse.
                                                transactionInfo.payResponse.billsMercName =
                                                                sri.value;
                                                transactionInfo.payResponse.billsMercBranchName =
                                                                sri.value;
                                                addResultRow(resultContainer, sri.name, sri.value,
                                                                true);
                                            }
                                        }
                                        for (int i = 0; i < respose.remarks.size(); i++) {
                                            SignRemarkInfo sri = respose.remarks.get(i);
                                            if ("merchantId".equals(sri.id)) {
                                                addResultRow(resultContainer, sri.name, sri.value,
                                                                true);
                                            }
                                        }
                                        for (int i = 0; i < respose.remarks.size(); i++) {
                                            SignRemarkInfo sri = respose.remarks.get(i);
                                            if ("termId".equals(sri.id)) {
                                                addResultRow(resultContainer, sri.name, sri.value,
                                                                true);
                                            }
                                        }
                                        for (int i = 0; i < respose.remarks.size(); i++) {
                                            SignRemarkInfo sri = respose.remarks.get(i);
                                            // Empty operator values are skipped, so no blank row
                                            // appears and payResponse.operator keeps its previous
                                            // value.
                                            if ("operator".equals(sri.id) && sri.value.length() > 0) {
                                                transactionInfo.payResponse.operator = sri.value;
                                                addResultRow(resultContainer, sri.name, sri.value,
                                                                true);
                                            }
                                        }
                                        for (int i = 0; i < respose.remarks.size(); i++) {
                                            SignRemarkInfo sri = respose.remarks.get(i);
                                            if ("issNo".equals(sri.id)) {
                                                // The issNo remark's value is stored in issBankName
                                                // as well as shown.
                                                transactionInfo.payResponse.issBankName = sri.value;
                                                addResultRow(resultContainer, sri.name, sri.value,
                                                                true);
                                            }
                                        }
                                        for (int i = 0; i < respose.remarks.size(); i++) {
                                            SignRemarkInfo sri = respose.remarks.get(i);
                                            if ("transType".equals(sri.id)) {
                                                addResultRow(resultContainer, sri.name, sri.value,
                                                                true);
                                            }
                                        }
                                        for (int i = 0; i < respose.remarks.size(); i++) {
                                            SignRemarkInfo sri = respose.remarks.get(i);
                                            // An instalment row appears only when the instalment
                                            // number is non-empty.
                                            if ("instalmentNum".equals(sri.id)
                                                            && sri.value.length() > 0) {
                                                addResultRow(resultContainer, sri.name, sri.value,
                                                                true);
                                            }
                                        }
                                        for (int i = 0; i < respose.remarks.size(); i++) {
                                            SignRemarkInfo sri = respose.remarks.get(i);
                                            if ("voucherNo".equals(sri.id)) {
                                                addResultRow(resultContainer, sri.name, sri.value,
                                                                true);
                                            }
                                        }
                                        for (int i = 0; i < respose.remarks.size(); i++) {
                                            SignRemarkInfo sri = respose.remarks.get(i);
                                            if ("dealDate".equals(sri.id)) {
                                                addResultRow(resultContainer, sri.name, sri.value,
                                                                true);
                                                dealDateTime = sri.value;
                                            }
                                        }
                                        for (int i = 0; i < respose.remarks.size(); i++) {
                                            SignRemarkInfo sri = respose.remarks.get(i);
                                            // dealTime is the last row, so it gets no divider
                                            // below it.
                                            if ("dealTime".equals(sri.id)) {
                                                addResultRow(resultContainer, sri.name, sri.value,
                                                                false);
                                                dealDateTime =
                                                                dealDateTime + " "
                                                                                + sri.value;
                                            }
                                        }
                                        // paySerialNum is kept on payResponse only and is never
                                        // shown as a row.
                                        for (int i = 0; i < respose.remarks.size(); i++) {
                                            SignRemarkInfo sri = respose.remarks.get(i);
                                            if ("paySerialNum".equals(sri.id)) {
                                                transactionInfo.payResponse.paySerialNum =
                                                                sri.value;
                                            }
                                        }
                                        // dealDate on payResponse is replaced by the combined date
                                        // and time string, and that string is what later goes into
                                        // the result bundle.
                                        transactionInfo.payResponse.dealDate = dealDateTime;

                                        // 加载签购单完成后，才显示下一步的按钮
                                        confirmButton.setVisibility(View.VISIBLE);
                                    }
                                } catch (Exception e) {
                                    // Any exception while filling the page is logged. A toast
                                    // appears only in the online environment, and the confirm
                                    // button is shown so the user can still finish.
                                    MySlf4jLog.error(logger, e);
                                    confirmButton.setVisibility(View.VISIBLE);
                                    if (ConfigManager.isOnlineEnv()) {
                                        Toast.makeText(activity, "接收数据出现问题了吗!", Toast.LENGTH_LONG)
                                                        .show();
                                    }
                                }
                            }

                            // Loading is dismissed before the dialog. Its positive action retries
                            // with transactionInfo.orderId, whereas loadResult queried with
                            // payResponse.orderId. The negative action skips the receipt and
                            // uploads the signature, which then reports success.
                            @Override
                            public void onFailure(final Context context, final String errorCode,
                                            final String msg, final BaseResponse response) {
                                DialogUtils.dismissLoading();
                                MySlf4jLog.debug(logger, "签购单加载失败" + " errorMsg=" + msg);
                                showConfirmDialog(
                                                MyApplication.getAppString(R.string.umsmpospi_ElectricVoucher_error_pos),
                                                MyApplication.getAppString(R.string.umsmpospi_ElectricVoucher_get),
                                                MyApplication.getAppString(R.string.umsmpospi_ElectricVoucher_cancel),
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // The dialog action is posted to the UI thread, so
                                                        // the new query and the view updates in its callback
                                                        // run there whatever thread calls the action.
                                                        activity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                queryOrderDetail(transactionInfo.orderId);
                                                            }
                                                        });
                                                    }
                                                }, new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        activity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                uploadSignature();
                                                            }
                                                        });

                                                    }
                                                }, getPageName());
                            }

                            // A timeout is handled like a failure: the same retry-or-skip dialog
                            // is shown.
                            @Override public void onTimeout(final Context context) {
                                DialogUtils.dismissLoading();
                                MySlf4jLog.debug(logger, "签购单加载超时");
                                showConfirmDialog(
                                                MyApplication.getAppString(R.string.umsmpospi_ElectricVoucher_error_pos),
                                                MyApplication.getAppString(R.string.umsmpospi_ElectricVoucher_get),
                                                MyApplication.getAppString(R.string.umsmpospi_ElectricVoucher_cancel),
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        activity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                queryOrderDetail(transactionInfo.orderId);
                                                            }
                                                        });
                                                    }
                                                }, new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        activity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                uploadSignature();
                                                            }
                                                        });

                                                    }
                                                }, getPageName());
                            }

                        });

    }

    /**
     * Copies order data from payResponse and signature data from transactionInfo into an
     * UploadEleSignInfo, then sends part of it as a SendReceiptSignAction request. Every outcome
     * ends in buildPosSuccessResult, so a failed upload never changes the reported pay status. On
     * failure or timeout the full container is also passed to EleSignBroadcaster.
     */
    private void uploadSignature() {

        UploadEleSignInfo container = new UploadEleSignInfo(0);

        container.orderId = transactionInfo.payResponse.orderId;
        container.salesSlip = transactionInfo.payResponse.salesSlip;
        container.remarks = transactionInfo.payResponse.remarks;
        container.needSendSms = "1";
        container.notUpdateSignState = "0";
        container.signFile = transactionInfo.signFile;
        container.signAndRandomNumMD5Data = transactionInfo.signAndRandomNumMD5Data;
        container.verifySignNumber = transactionInfo.verifySignNumber;
        container.orderState = transactionInfo.orderState;

        SendReceiptSignAction.Request request = new SendReceiptSignAction.Request();
        // signData is set to the empty string before hashing, so the signature hash below is taken
        // over that value, not over signFile.
        container.signData = "";
        container.transactionType = transactionInfo.transactionType;

        // Either branch replaces the hash copied from transactionInfo earlier. A null
        // verifySignNumber sends no hash at all.
        if (container.verifySignNumber == null) {
            container.signAndRandomNumMD5Data = null;
        } else {
            //此处md5要做两次，第一次对签名转成的字串，第二次对第一次的结果加上validateCode
            String signMD5 = Md5Util.md5(container.signData);
            String signatureAndnumberMD5 = Md5Util.md5(signMD5 + container.verifySignNumber);
            container.signAndRandomNumMD5Data = signatureAndnumberMD5;
        }
        // Only some fields go into the network request. signFile, orderState, transactionType and
        // verifySignNumber stay on the container, which is what gets broadcast if the upload
        // fails.
        request.signAndRandomNumMD5Data = container.signAndRandomNumMD5Data;
        request.orderId = container.orderId;
        request.signData = container.signData;
        request.salesSlip = container.salesSlip;
        request.remarks = container.remarks;
        request.needSendSms = container.needSendSms;
        request.notUpdateSignState = container.notUpdateSignState;

        // Counts this send on the container. startTime lets each callback log how long the upload
        // took.
        container.requestCount++;
        final long startTime = System.currentTimeMillis();
        NetManager.sendRequest(getActivity(), request, NetManager.TIMEOUT.NORMAL, SendReceiptSignAction.Response.class, true, false, new DefaultNetworkCallback() {

            @Override
            public void onSuccess(final Context context, final BaseResponse m) {
                MySlf4jLog.debug(logger, "##POS通上送签名过程成功。"
                        + PluginUtils.elapsedTimeMessage(startTime));

                buildPosSuccessResult();
            }

            @Override
            public void onFailure(final Context context, final String errorCode, final String msg,
                                  final BaseResponse response) {

                MySlf4jLog.debug(logger, "##POS通上送签名过程失败。 " + "errorCode=" + errorCode
                        + " errorMsg=" + msg + PluginUtils.elapsedTimeMessage(startTime));

                // The container still holds all signature fields at this point, so the broadcast
                // carries more than the failed request did.
                EleSignBroadcaster.getInstance().sendEleSignInfo(MyApplication.getAppContext(), container);

                buildPosSuccessResult();
            }

            @Override
            public void onTimeout(final Context context) {

                MySlf4jLog.debug(logger, "##POS通上送签名过程超时。" + PluginUtils.elapsedTimeMessage(startTime));

                EleSignBroadcaster.getInstance().sendEleSignInfo(MyApplication.getAppContext(), container);

                buildPosSuccessResult();
            }
        });

    }

    /**
     * Delegates to the host activity. Any exception is logged and swallowed, so no dialog appears;
     * after a failed receipt query neither retry nor upload then runs, and the page stays as it
     * is.
     */
    @Override protected void showConfirmDialog(final String msg, final String positiveText,
                    final String negtiveText, final Runnable positiveAction,
                    final Runnable negtiveAction, final String pageName) {
        try {
            getHostActivity().showConfirmDialog(msg, positiveText, negtiveText, positiveAction,
                            negtiveAction, pageName);
        } catch (Exception e) {
            LogUtil2.log("basefragment showConfirmDialogFromPage 失败 msg=" + e.getMessage());
            MySlf4jLog.error(logger, e);
        }
    }

    /**
     * The title bar is refreshed each time the fragment becomes visible again; onResume does the
     * same for the resume case.
     */
    @Override public void onHiddenChanged(final boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            updateTitleBar(false, getPageName());
        }
    }

    @Override public void onResume() {
        super.onResume();
        updateTitleBar(false, getPageName());
    }

    /**
     * Non-CSCANB success shows the paid amount and starts the receipt query. Non-CSCANB failure
     * shows errInfo, wires the give-up link, and shows scan-again unless "visibility" is
     * View.INVISIBLE. CSCANB does nothing here except attach the confirm listener.
     */
    private void loadResult() {
        if (!"CSCANB".equalsIgnoreCase(arguments.getString("payType"))) {
            if (arguments.getBoolean("success", false)) {
                amountView.setText(PluginUtils.formatAmount(transactionInfo.payResponse.amount, 1));
                queryOrderDetail(transactionInfo.payResponse.orderId);
            } else {
                errorInfoView.setText(arguments.getString("errInfo"));
                giveUpView.setOnClickListener(this);
                if (View.INVISIBLE != arguments.getInt("visibility", View.VISIBLE)) {
                    confirmButton.setVisibility(View.VISIBLE);
                }
            }
        }

        // the C-scan-B failure page has no confirm button
        if (confirmButton != null) {
            // The listener is attached even while the button is still hidden, so it works as soon
            // as the receipt loads.
            confirmButton.setOnClickListener(this);
        }
    }

    /**
     * Adds one key/value row to the given container and, when hasDivider is set, a 1-px-high empty
     * view after it. An empty key or value leaves that TextView's layout default.
     */
    private void addResultRow(final LinearLayout resultContainer, final String key,
                    final String value, final boolean hasDivider) {
        // The row is inflated with no parent, so its layout params are set by hand below.
        LinearLayout item =
                        (LinearLayout)LayoutInflater.from(activity).inflate(
                                        R.layout.umsmpospi_pos_pay_result_item, null);
        TextView tv_key = (TextView)item.findViewById(R.id.key);
        if (PluginUtils.isNotEmptyString(key)) {
            tv_key.setText(key);
        }

        TextView tv_value = (TextView)item.findViewById(R.id.value);
        if (PluginUtils.isNotEmptyString(value)) {
            tv_value.setText(value);
        }

        // On a pad the row height is 2.5 times the font size in pixels, so a 24 px font gives a 60
        // px row. On a phone the height is a fixed 120 px with weight 1.
        if (AppConfig.isPad) {

            float fontSize =
                            MyApplication.getAppContext().getResources().getDimension(
                                            R.dimen.umsmpospi_pad_nomal_size);

            tv_key.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            tv_value.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

            LinearLayout.LayoutParams params =
                            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int)(fontSize * 2.5));
            item.setLayoutParams(params);
        } else {

            float fontSize =
                            MyApplication.getAppContext().getResources().getDimension(
                                            R.dimen.umsmpospi_normal_text_size);

            tv_key.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            tv_value.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

            LinearLayout.LayoutParams params =
                            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 120, 1.0f);
            item.setLayoutParams(params);
        }

        resultContainer.addView(item);
        if (hasDivider) {
            TextView divider = new TextView(getActivity());
            divider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 1));
            resultContainer.addView(divider);
        }
    }

    /**
     * Every accepted click starts the 1500 ms lockout first, even one on a view this method
     * ignores. Confirm then branches by pay type and the success flag, and give-up is checked on
     * its own afterwards.
     */
    @Override public void onClick(final View v) {
        if (!clickAllowed) {
            return;
        }
        clickAllowed = false;
        // 开启一个定时任务，一段时间后恢复点击效果
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                clickAllowed = true;
            }
        }, 1500L);

        if (v == confirmButton) {

            if (!"CSCANB".equalsIgnoreCase(arguments.getString("payType"))) {
                if (arguments.getBoolean("success", false)) {
                    MySlf4jLog.debug(logger, "B扫C点击确认给成功回调");
                    // Confirm on the success page uploads the signature, and that upload then
                    // finishes the page.
                    uploadSignature();
                } else {
                    MySlf4jLog.debug(logger, "B扫C点击重新扫描");
                    // The TransactionInfo is marked as coming from this page and given the
                    // errorCode argument before it goes into the intent for the capture screen.
                    transactionInfo.fromPosMPayResult = true;
                    transactionInfo.errorCode = arguments.getString("errorCode");

                    Intent intent = new Intent();
                    if (AppConfig.isPad) {
                        // The landscape capture screen is used on a pad and the normal one
                        // otherwise.
                        intent.setClass(activity, LandscapeMipcaActivityCapture.class);
                    } else {
                        intent.setClass(activity, MipcaActivityCapture.class);
                    }

                    intent.putExtra("TransactionInfo", transactionInfo);
                    ((UmsMposActivity) activity).startActivityForResult(intent, 4096);
                }
            } else {
                MySlf4jLog.debug(logger, "C扫B点击确认给成功回调");

                buildCscanbSuccessResult();
            }

        }
        if (!"CSCANB".equalsIgnoreCase(arguments.getString("payType"))) {
            if (v == giveUpView) {
                MySlf4jLog.debug(logger, "B扫C点击放弃支付给失败回调");
                buildPosFailureResult(arguments.getString("errInfo"));
            }
        }
    }

    /**
     * Writes the status keys into the arguments bundle itself and finishes with it, so the result
     * also carries every original argument. The PayResponse amount is the raw totalAmount string,
     * in cents, not the divided value shown on screen.
     */
    private void buildCscanbSuccessResult() {
        arguments.putString("payStatus", "success");
        arguments.putString("signatureStatus", "nrupload");
        arguments.putString("printStatus", "unPrint");
        arguments.putString("resultInfo", "success");

        ResponseParam param = new ResponseParam();
        PayResponse response = new PayResponse();

        response.orderId = arguments.getString("orderId");
        response.currencyCode = arguments.getString("currencyCode");
        response.authNo = arguments.getString("authNo");
        response.batchNo = arguments.getString("batchNo");
        response.billsMercName = arguments.getString("billsMercName");
        response.billsMID = arguments.getString("billsMID");
        response.billsTID = arguments.getString("billsTID");
        response.liqDate = arguments.getString("liqDate");
        response.pAccount = arguments.getString("pAccount");
        response.refId = arguments.getString("refId");
        response.termId = arguments.getString("termId");
        response.voucherDate = arguments.getString("voucherDate");
        response.voucherNo = arguments.getString("voucherNo");
        response.voucherTime = arguments.getString("voucherTime");
        response.amount = arguments.getString("totalAmount");
        response.dealDate = arguments.getString("payTime");
        response.merchantId = arguments.getString("merchantId");
        response.transactionCode = arguments.getString("transactionCode");
        response.targetSys = arguments.getString("targetSys");
        response.merOrderId = arguments.getString("merOrderId");

        param.sub_code_platform = Const.SUB_CODE_PLATFORM.APP.getCode();

        String responseData =
                        TransactionResultBundles.buildResponseJson(
                                        Const.Transaction.UMS_TRADE_CSCANB,
                                        param,
                                        response,
                                        Const.MAIN.SUCCESS.getCode(),
                                        Const.MAIN.SUCCESS.getMsg(),
                                        Const.SUB.SUCCESS_N_N_N.getCode(),
                                        Const.SUB.SUCCESS_N_N_N.getMsg());

        arguments.putString("ums_response", responseData);
        finishWithResult(arguments);
    }

    /**
     * Sends a timeout result when errMsg equals the localized trade-timeout string, and a
     * business-error result otherwise. A null errMsg makes equals throw NullPointerException.
     */
    private void buildPosFailureResult(final String errMsg) {
        Bundle bundle = new Bundle();

        ResponseParam param = new ResponseParam();
        param.sub_code_platform = Const.SUB_CODE_PLATFORM.APP.getCode();

        String responseData = null;
        //若为超时失败，该处走超时逻辑
        if (errMsg.equals(MyApplication.getAppString(R.string.umsmpospi_tradeTimeOut))) {
            bundle.putString("payStatus", "timeout");
            responseData =
                            TransactionResultBundles.buildResponseJson(
                                            Const.Transaction.UMS_TRADE_POS,
                                            param,
                                            null,
                                            Const.MAIN.NETWORK_ERROR.getCode(),
                                            Const.MAIN.NETWORK_ERROR.getMsg(),
                                            Const.SUB.FAIL_NETWORK_T.getCode(),
                                            errMsg);

        } else {
            //若为失败，该处走失败逻辑
            bundle.putString("payStatus", "fail");
            // With a non-empty errorCode the platform becomes REMOTE and that code is the sub
            // code, so "X1" reports sub code "X1". Without one, the platform stays APP with the
            // FAIL_NETWORK_N sub code.
            String errCode = arguments.getString("errorCode");
            if(PluginUtils.isNotEmptyString(errCode)){
                param.sub_code_platform = Const.SUB_CODE_PLATFORM.REMOTE.getCode();
            }
            String subcode = PluginUtils.isNotEmptyString(errCode)? errCode: Const.SUB.FAIL_NETWORK_N.getCode();

            responseData =
                          TransactionResultBundles.buildResponseJson(
                                                 Const.Transaction.UMS_TRADE_POS,
                                                 param,
                                                 null,
                                                 Const.MAIN.BUSNESS_ERROR.getCode(),
                                                 Const.MAIN.BUSNESS_ERROR.getMsg(),
                                                 subcode,
                                                 errMsg);
        }

        bundle.putString("signatureStatus", "unUpload");
        bundle.putString("printStatus", "unPrint");
        bundle.putString("resultInfo", errMsg);
        bundle.putString("ums_response", responseData);
        finishWithResult(bundle);
    }

    /**
     * Details are copied into the bundle only when payResponse exists. The refund code comes from
     * mchntOrderId and is added only when isShowPosRefundCode is set.
     */
    private void buildPosSuccessResult() {
        Bundle bundle = new Bundle();
        if (transactionInfo.payResponse != null) {
            TransactionResultBundles.fillResponseDetails(bundle, transactionInfo);
        }

        bundle.putString("payStatus", "success");
        bundle.putString("signatureStatus", "unUpload");
        bundle.putString("printStatus", "unPrint");
        bundle.putString("resultInfo", "success");
        ResponseParam param = new ResponseParam();

        PayResponse response = transactionInfo.payResponse != null ? transactionInfo.payResponse : null;
        if (transactionInfo.isShowPosRefundCode) {
            param.extra.refundCode = PluginUtils.nullToEmpty(response.mchntOrderId);
        }

        param.sub_code_platform = Const.SUB_CODE_PLATFORM.APP.getCode();

        String responseData = TransactionResultBundles.buildResponseJson(
                        Const.Transaction.UMS_TRADE_POS,
                        param,
                        response,
                        Const.MAIN.SUCCESS.getCode(),
                        Const.MAIN.SUCCESS.getMsg(),
                        Const.SUB.SUCCESS_N_N_N.getCode(),
                        Const.SUB.SUCCESS_N_N_N.getMsg());
        bundle.putString("ums_response", responseData);
        finishWithResult(bundle);
    }

    /**
     * Exact, case-sensitive matches turn known codes into localized names. null gives "", and an
     * unknown code such as "XYZ" is returned as "XYZ".
     */
    private String getPayTypeName(final String targetSys) {
        if (targetSys == null) {
            return "";
        }
        if ("ACP".equals(targetSys)) {
            return getActivity().getString(R.string.umsmpospi_mposQRCodePagePayTypeACP);
        }
        if ("Alipay 1.0".equals(targetSys)) {
            return getActivity().getString(R.string.umsmpospi_mposQRCodePagePayTypeAlipay1);
        }
        if ("Alipay 2.0".equals(targetSys)) {
            return getActivity().getString(R.string.umsmpospi_mposQRCodePagePayTypeAlipay2);
        }
        if ("BaiDu".equals(targetSys)) {
            return getActivity().getString(R.string.umsmpospi_mposQRCodePagePayTypeBaiDu);
        }
        if ("BestPay".equals(targetSys)) {
            return getActivity().getString(R.string.umsmpospi_mposQRCodePagePayTypeBestPay);
        }
        if ("COMM".equals(targetSys)) {
            return getActivity().getString(R.string.umsmpospi_mposQRCodePagePayTypeCOMM);
        }
        if ("JD".equals(targetSys)) {
            return getActivity().getString(R.string.umsmpospi_mposQRCodePagePayTypeJD);
        }
        if ("QMF".equals(targetSys)) {
            return getActivity().getString(R.string.umsmpospi_mposQRCodePagePayTypeQMF);
        }
        if ("QmfWebPay".equals(targetSys)) {
            return getActivity().getString(R.string.umsmpospi_mposQRCodePagePayTypeQmfWebPay);
        }
        if ("SF".equals(targetSys)) {
            return getActivity().getString(R.string.umsmpospi_mposQRCodePagePayTypeSF);
        }
        if ("UnionPay".equals(targetSys)) {
            return getActivity().getString(R.string.umsmpospi_mposQRCodePagePayTypeUnionPay);
        }
        if ("WXPay".equals(targetSys)) {
            return getActivity().getString(R.string.umsmpospi_mposQRCodePagePayTypeWXPay);
        }
        if ("YQB".equals(targetSys)) {
            return getActivity().getString(R.string.umsmpospi_mposQRCodePagePayTypeYQB);
        }
        if ("DCEP".equals(targetSys)) {
            return getActivity().getString(R.string.umsmpospi_mposQRCodePagePayTypeDCEP);
        }
        return targetSys;
    }

    @Override public boolean isBackEnabled() {
        return true;
    }
}
