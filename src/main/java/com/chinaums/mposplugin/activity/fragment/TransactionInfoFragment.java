/*
 * Shows a summary of transaction totals and, on request, prints it on a Bluetooth swipe device,
 * then hands a result bundle back to the caller. onActivityCreated reads a TransactionInfo from
 * the arguments and fills two row containers. It may start a device connection at once; otherwise
 * the print button starts one. connectDevice registers this fragment as the driver's delegate and
 * starts Bluetooth; onDeviceConnected checks printer support and sends the "message" argument to
 * print; onReturnPrintInfoResult turns the outcome into a bundle with resultStatus, resultInfo and
 * ums_response. Back, dialog cancel and every handled print outcome end in finishWithResult, each
 * copying the same eight totals from transactionInfo. The disconnected flag links the disconnect
 * callback to the delayed handling of a failed print.
 */
package com.chinaums.mposplugin.activity.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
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
import com.chinaums.mposplugin.Const;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.SessionStore;
import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.PluginUtils;
import com.chinaums.mposplugin.DialogUtils;
import com.chinaums.mposplugin.DensityUtil;
import com.chinaums.mposplugin.LogUtil2;
import com.chinaums.mposplugin.TransactionResultBundles;
import com.chinaums.mposplugin.AppConfig;
import com.chinaums.mposplugin.model.DriverInfo;
import com.chinaums.mposplugin.model.SignRemarkInfo;
import com.chinaums.mposplugin.model.TransactionInfo;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.ScreenUtil;
import com.chinaums.mposplugin.DriverInfoHolder;
import com.chinaums.mposplugin.util.MySlf4jLog;
import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.chinaums.umsswipe.api.UMSSwipeICCDelegate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 查询打印小票
 */
public class TransactionInfoFragment extends BaseFragment implements
        View.OnClickListener,  UMSSwipeICCDelegate {
    /**
     * Used only when a print result arrives as null, to log that before it is treated as a
     * failure.
     */
    protected static final Logger logger = LoggerFactory.getLogger(TransactionInfoFragment.class);
    private Button printButton;
    private LinearLayout btnContainer;

    /**
     * Set true by onDeviceDisconnected and false by onDeviceConnected. The delayed FAIL handler
     * reads it and skips its own result once a disconnect has already shown the setup dialog.
     */
    private boolean disconnected = false;
    /**
     * Delays the FAIL branch of onReturnPrintInfoResult by 200 ms. The no-argument constructor
     * binds it to the looper of the thread that builds the fragment.
     */
    private Handler handler = new Handler();
    /**
     * Holds the header rows: current date, merchant id, terminal id and the optional operator.
     */
    private LinearLayout containerInfo;
    /**
     * Holds the total rows and the dividers between the total groups.
     */
    private LinearLayout printContainer;
    /**
     * Filled from the arguments in onActivityCreated. Nearly every method after that dereferences
     * it without a null check.
     */
    private TransactionInfo transactionInfo;
    /**
     * The ums_response JSON most recently built from a print result.
     */
    private String umsResponse;
    /**
     * Taken once when the fragment is constructed, so a different driver that DriverInfoHolder
     * returns later is not picked up here. Its driverId, driver, driverName and driverIdentifier
     * are read each time connectDevice runs.
     */
    final DriverInfo driverInfo = DriverInfoHolder.getCurrentDriver();
    /**
     * Debounce flag for the print button. It is cleared on click and set again from a Timer thread
     * 1500 ms later.
     */
    private boolean clickEnabled = true;
    /**
     * Shared by the print-result branches. The cancel paths build their own local ResponseParam
     * instead.
     */
    private ResponseParam responseParam = new ResponseParam();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Passing false for attachToRoot leaves adding the view to the container up to the
        // fragment machinery.
        return inflater.inflate(R.layout.umsmpospi_fragment_count_transaction,
                container, false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and turned into a reported cancellation, so the page never just
        // closes without a result.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancelTransaction();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onBackPressed() {
        // Same as the back key: it reports a cancellation and returns true so the default back
        // handling does not run.
        cancelTransaction();
        return true;
    }

    @Override
    protected String getTitle() {
        // Falls back to an empty title while transactionInfo has not been read yet.
        return transactionInfo != null ? transactionInfo.title : "";
    }

    @Override
    protected void initView(View view) {
        // Caches the views used later. printButton and btnContainer must be set before
        // onActivityCreated, which uses them.
        printButton = (Button) view
                .findViewById(R.id.print);
        btnContainer = (LinearLayout) view
                .findViewById(R.id.btn_container);
        containerInfo = (LinearLayout) view.findViewById(R.id.container);
        printContainer = (LinearLayout) view.findViewById(R.id.container_print);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The arguments must carry a TransactionInfo under this key. showTransactionInfo and every
        // result path read its fields right away.
        this.transactionInfo = (TransactionInfo) arguments.get("TransactionInfo"); //data transfer
        // Button bar height is fixed before the rows are added. It depends only on the screen
        // size, not on the data.
        adjustLayoutHeight();
        showTransactionInfo(transactionInfo);

        // The listener is attached only after the rows exist, so the first print click always
        // finds the summary filled in.
        printButton.setOnClickListener(this);
    }

    /**
     * Adds three or four header rows to containerInfo and eight total rows to printContainer.
     * Dividers sit after the overall totals and after the second group; the card and pre-auth
     * groups follow with no divider between them. Amounts go through PluginUtils.formatAmount and
     * get a two-space "元" suffix; counts are shown as given. Finally it may connect to the device
     * without waiting for a click.
     */
    private void showTransactionInfo(TransactionInfo transactionInfo) {
        // The date row shows today's date from the device clock in yyyy-MM-dd, not a date taken
        // from the transaction.
        final String dateStr = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        SignRemarkInfo info = new SignRemarkInfo(MyApplication.getAppString(R.string.umsmpospi_current_date), dateStr);
        addInfoRow(containerInfo, info);

        // Needs SessionStore to already hold merchant info; merchantId and termId come from it
        // directly.
        SignRemarkInfo infoMid = new SignRemarkInfo(MyApplication.getAppString(R.string.umsmpospi_bills_mid), SessionStore.getMerchantInfo().merchantId);
        addInfoRow(containerInfo, infoMid);

        SignRemarkInfo infoTid = new SignRemarkInfo(MyApplication.getAppString(R.string.umsmpospi_bills_tid), SessionStore.getMerchantInfo().termId);
        addInfoRow(containerInfo, infoTid);

        // The operator row is added only when the operator is non-null and non-empty.
        if (!TextUtils.isEmpty(transactionInfo.operator)) {
            SignRemarkInfo operatorInfo = new SignRemarkInfo(MyApplication.getAppString(R.string.umsmpospi_operator), transactionInfo.operator);
            addInfoRow(containerInfo, operatorInfo);
        }
        SignRemarkInfo countInfo = new SignRemarkInfo(MyApplication.getAppString(R.string.umsmpospi_total_count), transactionInfo.totalCount);
        addInfoRow(printContainer, countInfo);

        SignRemarkInfo amountInfo = new SignRemarkInfo(MyApplication.getAppString(R.string.umsmpospi_total_amount), PluginUtils.formatAmount(transactionInfo.totalAmount, 1) + "  元");
        addInfoRow(printContainer, amountInfo);

        // Separates the overall totals from the first channel group below it.
        addDivider(printContainer);

        SignRemarkInfo countOfPayInfo = new SignRemarkInfo(MyApplication.getAppString(R.string.umsmpospi_total_count_of_posmpay), transactionInfo.totalCountSuccessForPosTongAcquire);
        addInfoRow(printContainer, countOfPayInfo);

        SignRemarkInfo amountOfPayInfo = new SignRemarkInfo(MyApplication.getAppString(R.string.umsmpospi_total_amount_of_posmpay), PluginUtils.formatAmount(transactionInfo.totalAmountSuccessForPosTongAcquire, 1) + "  元");
        addInfoRow(printContainer, amountOfPayInfo);

        addDivider(printContainer);

        SignRemarkInfo countOfBankCardInfo = new SignRemarkInfo(MyApplication.getAppString(R.string.umsmpospi_total_count_of_bankcard), transactionInfo.totalCountSuccessForCardAcquire);
        addInfoRow(printContainer, countOfBankCardInfo);

        SignRemarkInfo amountOfBankCardInfo = new SignRemarkInfo(MyApplication.getAppString(R.string.umsmpospi_total_amount_of_bankcard), PluginUtils.formatAmount(transactionInfo.totalAmountSuccessForCardAcquire, 1) + "  元");
        addInfoRow(printContainer, amountOfBankCardInfo);

        SignRemarkInfo countOfPreAuthInfo = new SignRemarkInfo(MyApplication.getAppString(R.string.umsmpospi_total_count_of_preauthcomplete), transactionInfo.totalCountSuccessForPreAuthComplete);
        addInfoRow(printContainer, countOfPreAuthInfo);

        SignRemarkInfo amountOfPreAuthInfo = new SignRemarkInfo(MyApplication.getAppString(R.string.umsmpospi_total_amount_of_preauthcomplete), PluginUtils.formatAmount(transactionInfo.totalAmountSuccessForPreAuthComplete, 1) + "  元");
        addInfoRow(printContainer, amountOfPreAuthInfo);

        // The button is made visible every time, even when printing starts automatically just
        // below.
        printButton.setVisibility(View.VISIBLE);

        // Auto-connect needs both arguments. A missing PAGE_TAG is null and fails isNotEmpty; a
        // missing DEVICE_CONNECT_STATUS reads as false, so the user must press print.
        final String pageType = arguments.getString("PAGE_TAG");
        boolean deviceConnect = arguments.getBoolean("DEVICE_CONNECT_STATUS");
        if( StringUtils.isNotEmpty(pageType) && deviceConnect ){
            connectDevice();
        }
    }

    private void addDivider(LinearLayout printContainer) {
        View divider = new View(getActivity());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 3);
        layoutParams.bottomMargin = DensityUtil.dip2px(getActivity(), 10.0F);
        divider.setLayoutParams(layoutParams);
        divider.setBackgroundColor(getResources().getColor(R.color.umsmpospi_line_between_swipe));
        printContainer.addView(divider);
    }

    /**
     * Treats the screen as landscape when its height is less than its width and sizes the button
     * bar from the height alone. For 1920x1080 landscape, 1080 * 0.0923 = 99.68, which the int
     * cast truncates to 99 px. For 1080x1920 portrait, 1920 * 0.0683 = 131.14, which becomes 131
     * px. A square screen takes the portrait branch.
     */
    private void adjustLayoutHeight() {
        ViewGroup.LayoutParams layoutParams = btnContainer.getLayoutParams();
        if (ScreenUtil.getScreenHeight() < ScreenUtil.getScreenWidth()) {
            layoutParams.height = (int) (ScreenUtil.getScreenHeight() * 0.0923);
        } else {
            layoutParams.height = (int) (ScreenUtil.getScreenHeight() * 0.0683);
        }
        btnContainer.setLayoutParams(layoutParams);
    }

    /**
     * Ends the page as cancelled. It writes resultDesc on the shared transactionInfo, sets
     * resultStatus to "cancel", and builds a business-error response with sub code CANCEL_BACK and
     * platform APP that still carries all current totals.
     */
    public void cancelTransaction() {
        transactionInfo.resultDesc = MyApplication.getAppString(R.string.umsmpospi_revokeSwipeCard);

        final Bundle bundle = new Bundle();
        bundle.putString("resultStatus", "cancel");
        bundle.putString("resultInfo", MyApplication.getAppString(R.string.umsmpospi_revokeSwipeCard));


        // This local variable shadows the field, so a cancel never changes the ResponseParam the
        // print-result branches fill.
        ResponseParam responseParam = new ResponseParam();
        responseParam.data.totalCountSuccess = transactionInfo.totalCount;
        responseParam.data.totalAmountSuccess = transactionInfo.totalAmount;
        responseParam.data.totalCountSuccessForCardAcquire = transactionInfo.totalCountSuccessForCardAcquire;
        responseParam.data.totalAmountSuccessForCardAcquire = transactionInfo.totalAmountSuccessForCardAcquire;
        responseParam.data.totalCountSuccessForPosTongAcquire = transactionInfo.totalCountSuccessForPosTongAcquire;
        responseParam.data.totalAmountSuccessForPosTongAcquire = transactionInfo.totalAmountSuccessForPosTongAcquire;
        responseParam.data.totalCountSuccessForPreAuthComplete = transactionInfo.totalCountSuccessForPreAuthComplete;
        responseParam.data.totalAmountSuccessForPreAuthComplete = transactionInfo.totalAmountSuccessForPreAuthComplete;
        responseParam.sub_code_platform = Const.SUB_CODE_PLATFORM.APP.getCode();

        // Arguments are the transaction type, the totals, a null third value, then the main code
        // and message and the sub code and message.
        bundle.putString("ums_response", TransactionResultBundles.buildResponseJson(Const.Transaction.UMS_DEVICE_QUERY_PRINT, responseParam, null,
                Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(),
                Const.SUB.CANCEL_BACK.getCode(), MyApplication.getAppString(R.string.umsmpospi_revokeSwipeCard)));

        finishWithResult(bundle);
    }

    /**
     * Inflates one two-column row and appends it to the given container. The row layout's first
     * child must be the name TextView and its second the value TextView. A null or empty name or
     * value leaves whatever text the layout defines. getDimension returns pixels, which is why the
     * size is set with COMPLEX_UNIT_PX; pads use the larger dimension.
     */
    private void addInfoRow(LinearLayout container, SignRemarkInfo infoRow) {
        // Because the row is inflated with a null parent, the layout_* attributes of its root are
        // not applied until addView gives it parameters.
        LinearLayout layout = (LinearLayout) LayoutInflater.from(activity).inflate(
                R.layout.umsmpospi_transaction_info_item, null);
        TextView nameTv = (TextView) layout.getChildAt(0);
        if (PluginUtils.isNotEmptyString(infoRow.name)) {
            nameTv.setText(infoRow.name);
        }
        TextView valueTv = (TextView) layout.getChildAt(1);
        if (PluginUtils.isNotEmptyString(infoRow.value)) {
            valueTv.setText(infoRow.value);
        }
        if (AppConfig.isPad) {
            float textSize = MyApplication.getAppContext().getResources().getDimension(R.dimen.umsmpospi_pad_big_size);
            nameTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            valueTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        } else {
            float textSize = MyApplication.getAppContext().getResources().getDimension(R.dimen.umsmpospi_normal_text_size);
            nameTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            valueTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        container.addView(layout);
    }

    @Override
    public void onClick(View v) {
        // Accepts one click and ignores the rest for 1500 ms. Two quick taps start only one
        // Bluetooth connection.
        if (!clickEnabled) {
            return;
        } else {
            clickEnabled = false;
        }

        // Each accepted click creates a new Timer whose TimerTask sets the flag back after 1500
        // ms.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                clickEnabled = true;
            }
        }, 1500);

        connectDevice();
    }

    /**
     * A negative driverId means no swipe device has been chosen; the setup dialog is shown and
     * nothing connects. Otherwise the connection work runs off the UI thread.
     */
    private void connectDevice() {
        if (driverInfo.driverId < 0) {
            showSetupDialog(R.string.umsmpospi_selectMachineType);
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits 300 ms before touching the driver. An interrupt only logs the stack
                    // trace, and the connection goes ahead anyway.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The delegate must be set before startBluetooth so that onDeviceConnected,
                // onDeviceDisconnected and the print result reach this fragment.
                driverInfo.driver.setUMSSwipeDelegate(TransactionInfoFragment.this);

                // Dialogs must be shown on the UI thread, while the Bluetooth start stays on the
                // worker thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoading(MyApplication.getAppString(R.string.umsmpospi_machineConnecting), false,
                                getPageName());
                    }
                });

                driverInfo.driver.startBluetooth(driverInfo.driverName, driverInfo.driverIdentifier);
            }
        }).start();
    }

    /**
     * Shows a confirm dialog with the given message. Confirm sets transactionType to 15, stores it
     * with PLUGIN_TYPE "transactInfo" in the same arguments bundle and switches to the device
     * setting page. Cancel finishes with a "cancel" status, the oper_cancel text as resultInfo,
     * and a CANCEL_BACK response whose message is the revokeSwipeCard text.
     */
    private void showSetupDialog(int msgId) {
        showConfirmDialog(MyApplication.getAppString(msgId), MyApplication.getAppString(R.string.umsmpospi_setup), MyApplication.getAppString(R.string.umsmpospi_cancel), new Runnable() {
                    @Override
                    public void run() {
                        arguments.putString("PLUGIN_TYPE", "transactInfo");
                        // This changes the shared transactionInfo object before it is parceled
                        // into the arguments.
                        transactionInfo.transactionType = 15;
                        arguments.putParcelable("TransactionInfo", transactionInfo);
                        switchPage("page_device_setting", arguments, PageSwitcherConst.AnimType.NONE);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        Bundle bundle = new Bundle();
                        bundle.putString("resultStatus", "cancel");
                        bundle.putString("resultInfo", MyApplication.getAppString(R.string.umsmpospi_oper_cancel));

                        ResponseParam responseParam = new ResponseParam();
                        responseParam.data.totalCountSuccess = transactionInfo.totalCount;
                        responseParam.data.totalAmountSuccess = transactionInfo.totalAmount;
                        responseParam.data.totalCountSuccessForCardAcquire = transactionInfo.totalCountSuccessForCardAcquire;
                        responseParam.data.totalAmountSuccessForCardAcquire = transactionInfo.totalAmountSuccessForCardAcquire;
                        responseParam.data.totalCountSuccessForPosTongAcquire = transactionInfo.totalCountSuccessForPosTongAcquire;
                        responseParam.data.totalAmountSuccessForPosTongAcquire = transactionInfo.totalAmountSuccessForPosTongAcquire;
                        responseParam.data.totalCountSuccessForPreAuthComplete = transactionInfo.totalCountSuccessForPreAuthComplete;
                        responseParam.data.totalAmountSuccessForPreAuthComplete = transactionInfo.totalAmountSuccessForPreAuthComplete;
                        responseParam.sub_code_platform = Const.SUB_CODE_PLATFORM.APP.getCode();

                        bundle.putString("ums_response", TransactionResultBundles.buildResponseJson(Const.Transaction.UMS_DEVICE_QUERY_PRINT, responseParam, null,
                                Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(),
                                Const.SUB.CANCEL_BACK.getCode(), MyApplication.getAppString(R.string.umsmpospi_revokeSwipeCard)));
                        finishWithResult(bundle);
                    }
                }, getPageName());
    }


    /**
     * Gives the driver the host activity as its Context.
     */
    @Override
    public Context getDriverContext() throws Exception {
        return activity;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only logs; it does not release the driver or clear the delegate.
        LogUtil2.log("PrintBillFragment=>>onDestroyView()。。。");
    }

    /**
     * Left empty: this fragment only connects and prints, so no card read is ever waiting.
     */
    @Override
    public void onWaitingForCard() {

    }

    /**
     * Called by the driver once Bluetooth is up. Printer support is read from
     * ScreenUtil.getDriverInfo(), not from the driverInfo field. Without a printer, it offers to
     * switch device or cancel with FAIL_POS_N on the DEVICE platform. With a printer, it replaces
     * the connecting loading with a printing one and sends the job.
     */
    @Override
    public void onDeviceConnected() {
        if (!ScreenUtil.getDriverInfo().driverSupportPrinter) {
            DialogUtils.dismissLoading();
            showConfirmDialog(MyApplication.getAppString(R.string.umsmpospi_electric_sign_msg_noprint),
                    MyApplication.getAppString(R.string.umsmpospi_electric_sign_msg_reequipment),
                    MyApplication.getAppString(R.string.umsmpospi_cancel),
                    new Runnable() {
                        @Override
                        public void run() {
                            // The driver is reset before leaving for the device setting page.
                            PluginUtils.resetSwipeDriver(driverInfo);
                            arguments.putString("PLUGIN_TYPE", "transactInfo");
                            transactionInfo.transactionType = 15;
                            arguments.putParcelable("TransactionInfo", transactionInfo);
                            switchPage("page_device_setting", arguments, PageSwitcherConst.AnimType.NONE);
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            final Bundle bundle = new Bundle();
                            bundle.putString("resultStatus", "cancel");
                            bundle.putString("resultInfo", MyApplication.getAppString(R.string.umsmpospi_electric_sign_msg_noprint));

                            ResponseParam responseParam = new ResponseParam();
                            responseParam.data.totalCountSuccess = transactionInfo.totalCount;
                            responseParam.data.totalAmountSuccess = transactionInfo.totalAmount;
                            responseParam.data.totalCountSuccessForCardAcquire = transactionInfo.totalCountSuccessForCardAcquire;
                            responseParam.data.totalAmountSuccessForCardAcquire = transactionInfo.totalAmountSuccessForCardAcquire;
                            responseParam.data.totalCountSuccessForPosTongAcquire = transactionInfo.totalCountSuccessForPosTongAcquire;
                            responseParam.data.totalAmountSuccessForPosTongAcquire = transactionInfo.totalAmountSuccessForPosTongAcquire;
                            responseParam.data.totalCountSuccessForPreAuthComplete = transactionInfo.totalCountSuccessForPreAuthComplete;
                            responseParam.data.totalAmountSuccessForPreAuthComplete = transactionInfo.totalAmountSuccessForPreAuthComplete;
                            responseParam.sub_code_platform = Const.SUB_CODE_PLATFORM.DEVICE.getCode();

                            bundle.putString("ums_response", TransactionResultBundles.buildResponseJson(Const.Transaction.UMS_DEVICE_QUERY_PRINT, responseParam, null,
                                    Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(),
                                    Const.SUB.FAIL_POS_N.getCode(), MyApplication.getAppString(R.string.umsmpospi_electric_sign_msg_noprint)));
                            finishWithResult(bundle);
                        }
                    }, getPageName());
            // The early return keeps a device without a printer from ever receiving printInfo.
            return;
        }
        // The text to print comes from the caller's "message" argument and is passed on as is,
        // including null when it is absent.
        final String message = arguments.getString("message");
        // Cleared here so a disconnect from an earlier attempt cannot suppress the FAIL result of
        // this print.
        disconnected = false;

        DialogUtils.dismissLoading();
        showLoading(MyApplication.getAppString(R.string.umsmpospi_printbill_printing), false, getPageName());
        // The outcome arrives later through onReturnPrintInfoResult.
        driverInfo.driver.printInfo(1, message);
    }

    @Override
    public void onDeviceDisconnected() {
        // Set before anything else so that a FAIL runnable already posted sees it and stays
        // silent. The setup dialog then becomes the only result shown to the user.
        disconnected = true;
        DialogUtils.dismissLoading();
        showSetupDialog(R.string.umsmpospi_connectedSwipeMachineFail);
    }

    /**
     * Left empty: a print outcome here comes only through onReturnPrintInfoResult or
     * onDeviceDisconnected.
     */
    @Override
    public void onError(UMSSwipeBasic.ErrorCode errorCode, String arg1) {

    }

    /**
     * A null result is treated as FAIL. The driver is reset for every result before the branch is
     * chosen. OK finishes with success codes and the APP platform. NOT_SUPPORTED and NO_PAPER
     * finish at once with FAIL_POS_N, the DEVICE platform and their own message. FAIL is decided
     * 200 ms later. Any value not listed matches no case, so nothing after the reset happens.
     */
    @Override
    public void onReturnPrintInfoResult(UMSSwipeBasic.PrintInfoResult printInfoResult) {
        if (printInfoResult == null) {
            MySlf4jLog.debug(logger, "PBF printInfoResult=" + printInfoResult);
            printInfoResult = UMSSwipeBasic.PrintInfoResult.FAIL;
        }

        PluginUtils.resetSwipeDriver(driverInfo);

        final Bundle bundle = new Bundle();
        // Each finishing branch fills the shared responseParam with the same eight totals. Only
        // the status, codes, platform and message differ between them.
        switch (printInfoResult) {
            case OK:
                showToast(MyApplication.getAppString(R.string.umsmpospi_print_success), getPageName());
                bundle.putString("resultStatus", "success");
                bundle.putString("resultInfo", MyApplication.getAppString(R.string.umsmpospi_print_success));

                responseParam.data.totalCountSuccess = transactionInfo.totalCount;
                responseParam.data.totalAmountSuccess = transactionInfo.totalAmount;
                responseParam.data.totalCountSuccessForCardAcquire = transactionInfo.totalCountSuccessForCardAcquire;
                responseParam.data.totalAmountSuccessForCardAcquire = transactionInfo.totalAmountSuccessForCardAcquire;
                responseParam.data.totalCountSuccessForPosTongAcquire = transactionInfo.totalCountSuccessForPosTongAcquire;
                responseParam.data.totalAmountSuccessForPosTongAcquire = transactionInfo.totalAmountSuccessForPosTongAcquire;
                responseParam.data.totalCountSuccessForPreAuthComplete = transactionInfo.totalCountSuccessForPreAuthComplete;
                responseParam.data.totalAmountSuccessForPreAuthComplete = transactionInfo.totalAmountSuccessForPreAuthComplete;
                responseParam.sub_code_platform = Const.SUB_CODE_PLATFORM.APP.getCode();

                umsResponse = TransactionResultBundles.buildResponseJson(Const.Transaction.UMS_DEVICE_QUERY_PRINT, responseParam, null,
                        Const.MAIN.SUCCESS.getCode(), Const.MAIN.SUCCESS.getMsg(),
                        Const.SUB.SUCCESS.getCode(), Const.SUB.SUCCESS.getMsg());
                bundle.putString("ums_response", umsResponse);

                // Loading is dismissed just before finishing, after the success toast has been
                // queued.
                DialogUtils.dismissLoading();
                finishWithResult(bundle);
                break;
            case NOT_SUPPORTED:
                showToast(MyApplication.getAppString(R.string.umsmpospi_notsupport), getPageName());
                bundle.putString("resultStatus", "fail");
                bundle.putString("resultInfo", MyApplication.getAppString(R.string.umsmpospi_notsupport));

                responseParam.data.totalCountSuccess = transactionInfo.totalCount;
                responseParam.data.totalAmountSuccess = transactionInfo.totalAmount;
                responseParam.data.totalCountSuccessForCardAcquire = transactionInfo.totalCountSuccessForCardAcquire;
                responseParam.data.totalAmountSuccessForCardAcquire = transactionInfo.totalAmountSuccessForCardAcquire;
                responseParam.data.totalCountSuccessForPosTongAcquire = transactionInfo.totalCountSuccessForPosTongAcquire;
                responseParam.data.totalAmountSuccessForPosTongAcquire = transactionInfo.totalAmountSuccessForPosTongAcquire;
                responseParam.data.totalCountSuccessForPreAuthComplete = transactionInfo.totalCountSuccessForPreAuthComplete;
                responseParam.data.totalAmountSuccessForPreAuthComplete = transactionInfo.totalAmountSuccessForPreAuthComplete;
                responseParam.sub_code_platform = Const.SUB_CODE_PLATFORM.DEVICE.getCode();

                umsResponse = TransactionResultBundles.buildResponseJson(Const.Transaction.UMS_DEVICE_QUERY_PRINT, responseParam, null,
                        Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(),
                        Const.SUB.FAIL_POS_N.getCode(), MyApplication.getAppString(R.string.umsmpospi_notsupport));
                bundle.putString("ums_response", umsResponse);

                DialogUtils.dismissLoading();
                finishWithResult(bundle);
                break;
            case NO_PAPER:
                showToast(MyApplication.getAppString(R.string.umsmpospi_nopaper), getPageName());
                bundle.putString("resultStatus", "fail");
                bundle.putString("resultInfo", MyApplication.getAppString(R.string.umsmpospi_nopaper));

                responseParam.data.totalCountSuccess = transactionInfo.totalCount;
                responseParam.data.totalAmountSuccess = transactionInfo.totalAmount;
                responseParam.data.totalCountSuccessForCardAcquire = transactionInfo.totalCountSuccessForCardAcquire;
                responseParam.data.totalAmountSuccessForCardAcquire = transactionInfo.totalAmountSuccessForCardAcquire;
                responseParam.data.totalCountSuccessForPosTongAcquire = transactionInfo.totalCountSuccessForPosTongAcquire;
                responseParam.data.totalAmountSuccessForPosTongAcquire = transactionInfo.totalAmountSuccessForPosTongAcquire;
                responseParam.data.totalCountSuccessForPreAuthComplete = transactionInfo.totalCountSuccessForPreAuthComplete;
                responseParam.data.totalAmountSuccessForPreAuthComplete = transactionInfo.totalAmountSuccessForPreAuthComplete;
                responseParam.sub_code_platform = Const.SUB_CODE_PLATFORM.DEVICE.getCode();

                umsResponse = TransactionResultBundles.buildResponseJson(Const.Transaction.UMS_DEVICE_QUERY_PRINT, responseParam, null,
                        Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(),
                        Const.SUB.FAIL_POS_N.getCode(), MyApplication.getAppString(R.string.umsmpospi_nopaper));
                bundle.putString("ums_response", umsResponse);

                DialogUtils.dismissLoading();
                finishWithResult(bundle);
                break;
            case FAIL:
                // 延迟处理打印失败，以便先收到设备断开的回调
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (disconnected) {
                            // 如果在收到的提前设备断开的反馈，那么直接返回
                            return;
                        }

                        // The bundle and responseParam written here are the ones captured when the
                        // result arrived; the delay does not rebuild them.
                        bundle.putString("resultStatus", "fail");
                        bundle.putString("resultInfo", MyApplication.getAppString(R.string.umsmpospi_printfail));
                        responseParam.data.totalCountSuccess = transactionInfo.totalCount;
                        responseParam.data.totalAmountSuccess = transactionInfo.totalAmount;
                        responseParam.data.totalCountSuccessForCardAcquire = transactionInfo.totalCountSuccessForCardAcquire;
                        responseParam.data.totalAmountSuccessForCardAcquire = transactionInfo.totalAmountSuccessForCardAcquire;
                        responseParam.data.totalCountSuccessForPosTongAcquire = transactionInfo.totalCountSuccessForPosTongAcquire;
                        responseParam.data.totalAmountSuccessForPosTongAcquire = transactionInfo.totalAmountSuccessForPosTongAcquire;
                        responseParam.data.totalCountSuccessForPreAuthComplete = transactionInfo.totalCountSuccessForPreAuthComplete;
                        responseParam.data.totalAmountSuccessForPreAuthComplete = transactionInfo.totalAmountSuccessForPreAuthComplete;
                        responseParam.sub_code_platform = Const.SUB_CODE_PLATFORM.DEVICE.getCode();

                        umsResponse = TransactionResultBundles.buildResponseJson(Const.Transaction.UMS_DEVICE_QUERY_PRINT, responseParam, null,
                                Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(),
                                Const.SUB.FAIL_POS_N.getCode(), MyApplication.getAppString(R.string.umsmpospi_printfail));
                        bundle.putString("ums_response", umsResponse);

                        DialogUtils.dismissLoading();
                        finishWithResult(bundle);
                    }
                }, 200);
                break;
        }
    }




    /**
     * Left empty: no device check is requested from this page.
     */
    @Override
    public void onReturnCheckDeviceResult(boolean arg0) {

    }

    /**
     * Left empty: no APDU is sent from this page.
     */
    @Override
    public void onReturnApduResult(boolean arg0, String arg1, int arg2) {

    }

    /**
     * Left empty: a low battery is not reported here and printing goes on.
     */
    @Override
    public void onBatteryLow(UMSSwipeBasic.BatteryStatus arg0) {

    }

    @Override
    public void onDevicePlugged() {

    }

    /**
     * Left empty: only onDeviceDisconnected sets the disconnected flag, not an unplug.
     */
    @Override
    public void onDeviceUnplugged() {

    }

    @Override
    public void onDisplayText(String arg0) {

    }

    /**
     * Left empty: nothing here dismisses the connecting loading if no device is found.
     */
    @Override
    public void onNoDeviceDetected() {

    }

    @Override
    public void onPowerDown() {

    }

    /**
     * Left empty: no online card transaction runs on this page.
     */
    @Override
    public void onRequestOnlineProcess(Hashtable<String, String> arg0) {

    }

    @Override
    public void onRequestSelectApplication(ArrayList<String> arg0) {

    }

    /**
     * Left empty: no card check is started, so there is no card result to handle.
     */
    @Override
    public void onReturnCheckCardResult(UMSSwipeBasic.CheckCardResult arg0,
                                        Hashtable<String, String> arg1) {

    }

    @Override
    public void onReturnPowerOnIccResult(boolean arg0, String arg1, String arg2,
                                         int arg3) {

    }

    @Override
    public void onReturnPowerOffIccResult(boolean arg0) {

    }

    @Override
    public void onReturnUpdateAIDResult(boolean arg0) {

    }

    @Override
    public void onReturnUpdateRIDResult(boolean arg0) {

    }

    @Override
    public void onStartPboc() {

    }

    /**
     * Left empty: the only outcome this page handles is the print result.
     */
    @Override
    public void onReturnTransactionResult(UMSSwipeBasic.TransactionResult arg0, Hashtable<String, String> arg1) {

    }

    /**
     * Left empty: no PIN entry is requested from this page.
     */
    @Override
    public void onReturnPINResult(UMSSwipeBasic.PINResult arg0, String arg1, String arg2) {

    }

    @Override
    public void onReturnPAN(String arg0) {

    }

    @Override
    public void onReturnKsn(Hashtable<String, String> arg0) {

    }

    /**
     * Left empty: offline transactions are not read here.
     */
    @Override
    public void onReturnGetOfflineTransactionsResult(int arg0,
                                                     ArrayList<Hashtable<String, String>> arg1) {

    }

    @Override
    public void onReturnGetOfflineTransactionInfoResult(Hashtable<String, String> arg0) {

    }

    /**
     * Left empty: no device information is requested from this page.
     */
    @Override
    public void onReturnDeviceInfo(Hashtable<String, String> arg0) {

    }

    @Override
    public void onReturnAuthenticateDeviceResult(String arg0, String arg1) {

    }

    @Override
    public void onReturnOfflineInquiry(Hashtable<String, Object> arg0) {

    }

    /**
     * Left empty: no DCC agreement step is part of printing the summary.
     */
    @Override
    public void onReturnConfirmDCCAgreementResult(String arg0) {

    }

    /**
     * Left empty: firmware upgrade progress is not shown on this page.
     */
    @Override
    public void onReturnUpgradeFirmwareProgress(UMSSwipeBasic.UpgradeFirmwareInfo arg0, String arg1) {

    }
}
