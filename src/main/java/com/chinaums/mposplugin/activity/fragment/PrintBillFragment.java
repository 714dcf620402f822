/*
 * Drives a single receipt print on a card reader and returns the outcome to the caller as a result
 * bundle. After the activity exists, connectDevice either shows the setup dialog (no driver
 * chosen) or connects over Bluetooth on a worker thread, with this fragment registered as the
 * driver's delegate. The driver's callbacks then run in a fixed order: onDeviceConnected starts
 * the animation and asks for the KSN, onReturnKsn records deviceId and sends the print command,
 * and onReturnPrintInfoResult maps the outcome to a JSON response and finishes the page. A
 * disconnect at any point raises the setup dialog, and the shared disconnected flag stops a late
 * FAIL result from finishing the page on top of it.
 */
package com.chinaums.mposplugin.activity.fragment;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.chinaums.dnyfrgm.base.BaseFragment;
import com.chinaums.dnyfrgm.fw.PageSwitcherConst;
import com.chinaums.mposplugin.Const;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.PluginUtils;
import com.chinaums.mposplugin.DialogUtils;
import com.chinaums.mposplugin.LogUtil2;
import com.chinaums.mposplugin.TransactionResultBundles;
import com.chinaums.mposplugin.model.DriverInfo;
import com.chinaums.mposplugin.model.TransactionInfo;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.ScreenUtil;
import com.chinaums.mposplugin.DriverInfoHolder;
import com.chinaums.mposplugin.util.MySlf4jLog;
import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.chinaums.umsswipe.api.UMSSwipeICCDelegate;

import java.util.ArrayList;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the whole driver delegate interface, but only the connection, KSN and print-result
 * callbacks do any work; the rest are empty because printing never triggers them.
 */
public class PrintBillFragment extends BaseFragment implements UMSSwipeICCDelegate
{
    protected final static Logger LOG = LoggerFactory.getLogger(PrintBillFragment.class);

    private TextView hintText;
    private ImageView posImage;
    private AnimationDrawable loadingDrawable;
    private ValueAnimator animator;
    /**
     * Text suffixes cycled by the hint animation; all three are three characters wide, so the hint
     * text keeps the same length as the dots change.
     */
    private String[] dotFrames = { ".  ", ".. ", "..." };

    /**
     * Created when the fragment is constructed and bound to that thread's looper; it only carries
     * the delayed FAIL result.
     */
    private Handler handler = new Handler();
    /**
     * Set by the connect and disconnect callbacks and read by the delayed FAIL runnable, which
     * finishes only while this is still false.
     */
    private boolean disconnected = false;

    /**
     * Captured once when the fragment is constructed, so every later call in this fragment goes to
     * the driver that was current at that moment.
     */
    final DriverInfo driverInfo = DriverInfoHolder.getCurrentDriver();

    /**
     * Null until onReturnKsn runs; the OK branch copies it into the response and into ScreenUtil.
     */
    private String deviceId; // 打印成功后使用

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.umsmpospi_fragment_printbill, container, false);
    }

    @Override
    public void initView(View contentView)
    {
        hintText = (TextView) contentView.findViewById(R.id.tv_print_hint);
        posImage = (ImageView) contentView.findViewById(R.id.iv_pos);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Connecting here, not in initView, ensures activity is set before the worker thread calls
        // activity.runOnUiThread.
        connectDevice();
    }

    /**
     * 在子线程中连接刷卡器
     */
    private void connectDevice()
    {
        // A negative id means no driver has been set up; the method stops before starting any
        // thread and offers the setup page instead.
        if (driverInfo.driverId < 0)
        {
            showSetupDialog(R.string.umsmpospi_selectMachineType);
            return;
        }

        // Sleep and startBluetooth run off the UI thread so the main thread stays responsive while
        // the reader connects.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // 延时后再连接
                    Thread.sleep(300);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                // 设置驱动监听器
                driverInfo.driver.setUMSSwipeDelegate(PrintBillFragment.this);

                // showLoading touches views, so it is posted to the UI thread from this worker
                // thread.
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showLoading(MyApplication.getAppString(R.string.umsmpospi_machineConnecting), false, getPageName());
                    }
                });

                // 开始连接刷卡器
                driverInfo.driver.startBluetooth(driverInfo.driverName, driverInfo.driverIdentifier);
            }
        }).start();
    }

    /**
     * 连接失败时出现的对话框
     * 
     * @param msg
     */
    private void showSetupDialog(int msg)
    {
        // Two outcomes: confirm opens the device settings page, and cancel ends the print flow
        // with a cancel result. The same dialog serves both the "no driver" case and a lost
        // connection, with only the message differing.
        showConfirmDialog(MyApplication.getAppString(msg), MyApplication.getAppString(R.string.umsmpospi_setup), MyApplication.getAppString(R.string.umsmpospi_cancel), new Runnable()
        {
            @Override
            // 继续"-->设置界面"
            public void run()
            {
                // Writes into the fragment's existing arguments bundle, so the settings page also
                // receives whatever the caller passed in, including the print message.
                arguments.putString("PLUGIN_TYPE", "printTicket");

                TransactionInfo info = new TransactionInfo();
                info.transactionType = 20;
                arguments.putParcelable("TransactionInfo", info);

                switchPage("page_device_setting", arguments, PageSwitcherConst.AnimType.NONE);
            }
        }, new Runnable()
        {
            @Override
            public void run()
            {
                // Cancel result: resultStatus is "cancel", the main code is BUSNESS_ERROR, the sub
                // code is CANCEL_BACK, and the sub-code source is APP because the user chose it,
                // not the device.
                Bundle resultBundle = new Bundle();
                resultBundle.putString("resultStatus", "cancel");
                resultBundle.putString("resultInfo", MyApplication.getAppString(R.string.umsmpospi_oper_cancel));

                // 生成交易返回参数
                ResponseParam resultParam = new ResponseParam();
                resultParam.sub_code_platform = Const.SUB_CODE_PLATFORM.APP.getCode();

                String responseJson = TransactionResultBundles.buildResponseJson(// 主交易
                        Const.Transaction.UMS_DEVICE_PRINT,
                        // 交易返回参数
                        resultParam,
                        // 上送P51域值
                        null,
                        // 主交易返回码
                        Const.MAIN.BUSNESS_ERROR.getCode(),
                        // 主交易返回信息
                        Const.MAIN.BUSNESS_ERROR.getMsg(),
                        // 子交易返回码
                        Const.SUB.CANCEL_BACK.getCode(),
                        // 子交易返回信息
                        MyApplication.getAppString(R.string.umsmpospi_oper_cancel));

                resultBundle.putString("ums_response", responseJson);

                finishWithResult(resultBundle);
            }
        }, getPageName());
    }

    private void startAnimation()
    {
        // Assumes the ImageView's drawable, set by the layout, is an AnimationDrawable; the cast
        // throws if it is not.
        loadingDrawable = (AnimationDrawable) posImage.getDrawable();
        loadingDrawable.start();
        // The animator is built only once and restarted on later connects, so listeners do not
        // pile up.
        if (animator == null)
        {
            // Cycles the values 0 to 3 once per second; index % 3 maps them to frames 0, 1, 2, 0,
            // so the value 3 shows the single dot again (".  "), and the shift from 3 back to 0
            // gives no visible jump.
            animator = ValueAnimator.ofInt(0, 3).setDuration(1000);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {

                @Override
                public void onAnimationUpdate(ValueAnimator animation)
                {
                    int index = (Integer) animation.getAnimatedValue();
                    // The animator can still tick after the fragment is detached; getResources
                    // would throw then, so updates are skipped.
                    if (isAdded())
                    {
                        String string = getResources().getString(R.string.umsmpospi_bill_printing);
                        hintText.setText(string + dotFrames[index % dotFrames.length]);
                    }
                }
            });
        }
        animator.start();
    }

    @Override
    protected String getTitle()
    {
        return "打印";
    }

    @Override
    public Context getDriverContext() throws Exception
    {
        // The driver uses the hosting activity as its Android context for the Bluetooth
        // connection.
        return activity;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Both animations are null-checked because they only exist once onDeviceConnected has run;
        // stopping them here keeps the infinite animator from outliving the view.
        if (animator != null)
        {
            animator.cancel();
        }
        if (loadingDrawable != null)
        {
            loadingDrawable.stop();
        }
        LogUtil2.log("PrintBillFragment=>>onDestroyView()。。。");
    }

    // --------------------------------------------------------------------------
    // 以下打印流程的回调
    // --------------------------------------------------------------------------

    @Override
    public void onReturnKsn(Hashtable<String, String> ksnResult)
    {
        // The KSN callback is the point where the device is known to be ready; deviceId is kept
        // for the success response.
        deviceId = ksnResult.get("deviceId");

        // 给设备发送打印指令
        String params = arguments.getString("message");
        // Sends the "message" string from the fragment arguments as the print content; the result
        // arrives later in onReturnPrintInfoResult.
        driverInfo.driver.printInfo(1, params);
    }

    @Override
    public void onError(UMSSwipeBasic.ErrorCode error, String message)
    {
    }

    @Override
    public void onDeviceConnected()
    {
        // Clears the flag so a FAIL result from a connection made again after a drop is not
        // suppressed.
        disconnected = false;

        DialogUtils.dismissLoading();
        startAnimation(); // 开始播放动画
        // Asks for the KSN instead of printing at once; printing starts from onReturnKsn.
        driverInfo.driver.getKsn();
    }

    @Override
    public void onDeviceDisconnected()
    {
        // Set before the dialog is shown so that a FAIL runnable still pending within its 200 ms
        // sees it and does nothing.
        disconnected = true;

        DialogUtils.dismissLoading();
        showSetupDialog(R.string.umsmpospi_connectedSwipeMachineFail);
    }

    @Override
    public void onWaitingForCard()
    {
    }

    /**
     * 打印信息回调
     */
    @Override
    public void onReturnPrintInfoResult(UMSSwipeBasic.PrintInfoResult printInfoResult)
    {
        // A null result is handled as FAIL, so it goes through the delayed, disconnect-aware
        // branch and never reaches the switch as null.
        if (printInfoResult == null)
        {
            MySlf4jLog.debug(LOG, "PBF printInfoResult=" + printInfoResult);
            printInfoResult = UMSSwipeBasic.PrintInfoResult.FAIL;
        }

        // 释放刷卡驱动
        PluginUtils.resetSwipeDriver(driverInfo);

        // Final so the delayed FAIL runnable can fill them in after this method has returned.
        final Bundle resultBundle = new Bundle();
        final ResponseParam resultParam = new ResponseParam();

        // OK, NOT_SUPPORTED and NO_PAPER finish at once; only FAIL waits. The two immediate
        // failures differ from each other only in message text and both use sub code FAIL_POS_N
        // with source DEVICE.
        switch (printInfoResult)
        {
            // Success is the only case that puts data into resultParam (deviceId) and uses SUCCESS
            // for both the main and sub codes.
            case OK:// 打印成功
                showToast(MyApplication.getAppString(R.string.umsmpospi_print_success), getPageName());
                resultBundle.putString("resultStatus", "success");
                resultBundle.putString("resultInfo", MyApplication.getAppString(R.string.umsmpospi_print_success));

                ScreenUtil.setDeviceId(deviceId);

                // 交易返回参数
                resultParam.data.deviceId = deviceId;

                // 子交易返回码来源
                resultParam.sub_code_platform = Const.SUB_CODE_PLATFORM.APP.getCode();

                // 生成交易结果
                String responseJson = TransactionResultBundles.buildResponseJson(
                        // 主交易
                        Const.Transaction.UMS_DEVICE_PRINT,
                        // 交易返回参数
                        resultParam,
                        // 上送P51域值
                        null,
                        // 主交易返回码
                        Const.MAIN.SUCCESS.getCode(),
                        // 主交易返回信息
                        Const.MAIN.SUCCESS.getMsg(),
                        // 子交易返回码
                        Const.SUB.SUCCESS.getCode(),
                        // 子交易返回信息
                        Const.SUB.SUCCESS.getMsg());
                resultBundle.putString("ums_response", responseJson);

                DialogUtils.dismissLoading();
                finishWithResult(resultBundle);
                break;
            // The reader reports it cannot print; the page finishes with a fail status and the
            // not-supported message.
            case NOT_SUPPORTED:// 不支持
                showToast(MyApplication.getAppString(R.string.umsmpospi_notsupport), getPageName());
                resultBundle.putString("resultStatus", "fail");
                resultBundle.putString("resultInfo", MyApplication.getAppString(R.string.umsmpospi_notsupport));

                // 打印失败标识
                resultParam.sub_code_platform = Const.SUB_CODE_PLATFORM.DEVICE.getCode();

                // 生成交易结果
                responseJson = TransactionResultBundles.buildResponseJson(
                        // 主交易
                        Const.Transaction.UMS_DEVICE_PRINT,
                        // 交易返回参数
                        resultParam,
                        // 上送P51域值
                        null,
                        // 主交易返回码
                        Const.MAIN.BUSNESS_ERROR.getCode(),
                        // 主交易返回信息
                        Const.MAIN.BUSNESS_ERROR.getMsg(),
                        // 子交易返回码
                        Const.SUB.FAIL_POS_N.getCode(),
                        // 子交易返回信息
                        MyApplication.getAppString(R.string.umsmpospi_notsupport));
                resultBundle.putString("ums_response", responseJson);

                DialogUtils.dismissLoading();
                finishWithResult(resultBundle);
                break;
            // Same response shape as NOT_SUPPORTED, only with the no-paper message.
            case NO_PAPER:// 缺纸
                showToast(MyApplication.getAppString(R.string.umsmpospi_nopaper), getPageName());
                resultBundle.putString("resultStatus", "fail");
                resultBundle.putString("resultInfo", MyApplication.getAppString(R.string.umsmpospi_nopaper));

                // 打印失败标识
                resultParam.sub_code_platform = Const.SUB_CODE_PLATFORM.DEVICE.getCode();

                // 生成交易结果
                responseJson = TransactionResultBundles.buildResponseJson(
                        // 主交易
                        Const.Transaction.UMS_DEVICE_PRINT,
                        // 交易返回参数
                        resultParam,
                        // 上送P51域值
                        null,
                        // 主交易返回码
                        Const.MAIN.BUSNESS_ERROR.getCode(),
                        // 主交易返回信息
                        Const.MAIN.BUSNESS_ERROR.getMsg(),
                        // 子交易返回码
                        Const.SUB.FAIL_POS_N.getCode(),
                        // 子交易返回信息
                        MyApplication.getAppString(R.string.umsmpospi_nopaper));
                resultBundle.putString("ums_response", responseJson);

                DialogUtils.dismissLoading();
                finishWithResult(resultBundle);
                break;
            // A disconnect can also show up as FAIL. Waiting 200 ms lets onDeviceDisconnected run
            // first, so the user sees the setup dialog instead of the page finishing with a fail
            // result.
            case FAIL:// 打印失败
                // 延时200ms，期间未断开连接才返回失败结果
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // If the device dropped during the wait, nothing is finished here, and the
                        // dialog from onDeviceDisconnected decides the outcome.
                        if (!disconnected)
                        {
                            resultBundle.putString("resultStatus", "fail");
                            resultBundle.putString("resultInfo", MyApplication.getAppString(R.string.umsmpospi_printfail));

                            // 打印失败标识
                            resultParam.sub_code_platform = Const.SUB_CODE_PLATFORM.DEVICE.getCode();

                            // 生成交易结果
                            String responseJson = TransactionResultBundles.buildResponseJson(
                                    // 主交易
                                    Const.Transaction.UMS_DEVICE_PRINT,
                                    // 交易返回参数
                                    resultParam,
                                    // 上送P51域值
                                    null,
                                    // 主交易返回码
                                    Const.MAIN.BUSNESS_ERROR.getCode(),
                                    // 主交易返回信息
                                    Const.MAIN.BUSNESS_ERROR.getMsg(),
                                    // 子交易返回码
                                    Const.SUB.FAIL_POS_N.getCode(),
                                    // 子交易返回信息
                                    MyApplication.getAppString(R.string.umsmpospi_printfail));
                            resultBundle.putString("ums_response", responseJson);

                            DialogUtils.dismissLoading();
                            finishWithResult(resultBundle);
                        }
                    }
                }, 200);
                break;
        }
    }

    /**
     * The remaining callbacks belong to card transactions, PIN entry, firmware and plug detection;
     * printing never uses them, so they are left empty.
     */
    @Override
    public void onPowerDown()
    {
    }

    @Override
    public void onRequestOnlineProcess(Hashtable<String, String> return1)
    {
    }

    @Override
    public void onRequestSelectApplication(ArrayList<String> applications)
    {
    }

    @Override
    public void onReturnApduResult(boolean success, String responseApdu, int sw1sw2)
    {
    }

    @Override
    public void onReturnAuthenticateDeviceResult(String authenticateDeviceInfo, String tag)
    {
    }

    @Override
    public void onReturnCheckCardResult(UMSSwipeBasic.CheckCardResult checkCardResult, Hashtable<String, String> decodeData)
    {
    }

    @Override
    public void onReturnCheckDeviceResult(boolean checkDeviceResult)
    {
    }

    @Override
    public void onReturnConfirmDCCAgreementResult(String transactionInfo)
    {
    }

    @Override
    public void onReturnDeviceInfo(Hashtable<String, String> deviceInfo)
    {
    }

    @Override
    public void onReturnGetOfflineTransactionInfoResult(Hashtable<String, String> return1)
    {
    }

    @Override
    public void onReturnGetOfflineTransactionsResult(int totalNumber, ArrayList<Hashtable<String, String>> transactionInfo)
    {
    }

    @Override
    public void onReturnOfflineInquiry(Hashtable<String, Object> inquiryReturn)
    {
    }

    @Override
    public void onReturnPAN(String pan)
    {
    }

    @Override
    public void onReturnPINResult(UMSSwipeBasic.PINResult pinResult, String pinBlock, String pinKsn)
    {
    }

    @Override
    public void onReturnPowerOffIccResult(boolean success)
    {
    }

    @Override
    public void onReturnPowerOnIccResult(boolean success, String ksn, String atr, int atrLen)
    {
    }

    @Override
    public void onReturnTransactionResult(UMSSwipeBasic.TransactionResult transactionResult, Hashtable<String, String> return1)
    {
    }

    @Override
    public void onReturnUpdateAIDResult(boolean success)
    {
    }

    @Override
    public void onReturnUpdateRIDResult(boolean success)
    {
    }

    @Override
    public void onReturnUpgradeFirmwareProgress(UMSSwipeBasic.UpgradeFirmwareInfo progress, String percent)
    {
    }

    @Override
    public void onStartPboc()
    {
    }

    @Override
    public void onBatteryLow(UMSSwipeBasic.BatteryStatus batteryStatus)
    {
    }

    @Override
    public void onDisplayText(String message)
    {
    }

    @Override
    public void onDevicePlugged()
    {
    }

    @Override
    public void onDeviceUnplugged()
    {
    }

    @Override
    public void onNoDeviceDetected()
    {
    }

}
