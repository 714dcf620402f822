/*
 * Obtains the identifier of the card reader currently chosen in DriverInfoHolder and returns it as
 * the page result. Once the activity exists, a negative driver id leads straight to a prompt that
 * offers the device settings page. Otherwise a swipe delegate is installed, a loading dialog is
 * shown and a Bluetooth connection is started. The delegate's callbacks run in a chain: a connect
 * triggers getKsn, and onReturnKsn finishes with the deviceId. A disconnect, or cancelling the
 * prompt, instead ends in the settings page or a cancel result.
 */
package com.chinaums.mposplugin.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.chinaums.dnyfrgm.base.BaseFragment;
import com.chinaums.dnyfrgm.fw.PageSwitcherConst;
import com.chinaums.mposplugin.Const;
import com.chinaums.mposplugin.DialogUtils;
import com.chinaums.mposplugin.DriverInfoHolder;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.TransactionResultBundles;
import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.model.DriverInfo;
import com.chinaums.mposplugin.model.TransactionInfo;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.umsswipe.drivers.UMSSwipeDelegateAdaptor;

import java.util.Hashtable;

public class GetDeviceIdFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.umsmpospi_fragment_default, container, false);
        return view;
    }

    @Override
    protected void initView(View view) {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        startDeviceConnection();
    }

    private void startDeviceConnection() {
        final DriverInfo driverInfo = DriverInfoHolder.getCurrentDriver();
        // A negative driverId means no reader type has been chosen, so no connection is tried and
        // the user is asked to pick one in settings.
        if(driverInfo.driverId < 0) {
            showSetupPrompt(R.string.umsmpospi_selectMachineType);
        } else {
            // The delegate is set before startBluetooth below so that the connect, disconnect and
            // KSN callbacks of this connection reach this fragment.
            driverInfo.driver.setUMSSwipeDelegate(new UMSSwipeDelegateAdaptor() {
                @Override
                public void onDeviceConnected() {
                    // Connecting only requests the KSN; the device id comes back later through
                    // onReturnKsn.
                    driverInfo.driver.getKsn();
                }

                @Override
                public void onDeviceDisconnected() {
                    // Clears the connecting dialog shown before startBluetooth, so the setup
                    // prompt is not hidden behind it.
                    DialogUtils.dismissLoading();
                    showSetupPrompt(R.string.umsmpospi_connectedSwipeMachineFail);
                }

                @Override
                public void onReturnKsn(Hashtable<String, String> data) {
                    DialogUtils.dismissLoading();

                    Bundle bundle = new Bundle();
                    bundle.putString("resultStatus", "success");
                    // Hashtable.get returns null when the driver omits the "deviceId" key, and
                    // that null is stored as is.
                    bundle.putString("deviceId", data.get("deviceId"));
                    bundle.putString("resultInfo", "success");

                    ResponseParam param = new ResponseParam();
                    param.sub_code_platform = Const.SUB_CODE_PLATFORM.APP.getCode();
                    param.data.deviceId = data.get("deviceId");
                    // The same deviceId is also put into the JSON response with success main and
                    // sub codes, so callers reading either the plain keys or "ums_response" get
                    // one value.
                    bundle.putString("ums_response", TransactionResultBundles.buildResponseJson(Const.Transaction.UMS_DEVICE_GET_ID, param,
                            null, Const.MAIN.SUCCESS.getCode(), Const.MAIN.SUCCESS.getMsg(),
                            Const.SUB.SUCCESS.getCode(), Const.SUB.SUCCESS.getMsg()));
                    finishWithResult(bundle);
                }
            });
            // Shown after the delegate is installed and before the connection starts;
            // onDeviceDisconnected and onReturnKsn both dismiss it.
            showLoading(MyApplication.getAppString(R.string.umsmpospi_machineConnecting),
                    false, getPageName());

            driverInfo.driver.startBluetooth(driverInfo.driverName, driverInfo.driverIdentifier);
        }
    }

    private void showSetupPrompt(int messageResID) {
        // Both outcomes leave the page: confirming opens device settings, and cancelling finishes
        // with a cancel result.
        showConfirmDialog(MyApplication.getAppString(messageResID),
                MyApplication.getAppString(R.string.umsmpospi_setup),
                MyApplication.getAppString(R.string.umsmpospi_cancel),
                new Runnable() {
                    @Override
                    public void run() {
                        // Writes into the fragment's own arguments bundle, marking the request as
                        // getDeviceId and attaching a fresh TransactionInfo of type 19, and then
                        // hands that bundle to the settings page.
                        arguments.putString("PLUGIN_TYPE", "getDeviceId");
                        TransactionInfo t = new TransactionInfo();
                        t.transactionType = 19;
                        arguments.putParcelable("TransactionInfo", t);
                        switchPage("page_device_setting", arguments, PageSwitcherConst.AnimType.NONE);

                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        // 用户取消：返回业务失败结果
                        Bundle bundle = new Bundle();
                        bundle.putString("resultStatus", "cancel");
                        bundle.putString("resultInfo", MyApplication.getAppString(R.string.umsmpospi_oper_cancel));

                        ResponseParam param = new ResponseParam();
                        param.sub_code_platform = Const.SUB_CODE_PLATFORM.APP.getCode();
                        // Unlike the success path, no deviceId is set; the response carries the
                        // business-error main code with the CANCEL_BACK sub code and the
                        // operation-cancelled text.
                        bundle.putString("ums_response", TransactionResultBundles.buildResponseJson(Const.Transaction.UMS_DEVICE_GET_ID, param,
                                null, Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(),
                                Const.SUB.CANCEL_BACK.getCode(), MyApplication.getAppString(R.string.umsmpospi_oper_cancel)));
                        finishWithResult(bundle);
                    }
                },
                getPageName());
    }

    @Override
    protected String getTitle() {
        return "";
    }
}
