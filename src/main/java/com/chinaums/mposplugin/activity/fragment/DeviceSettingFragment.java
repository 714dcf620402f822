/*
 * Lets the user pick a USB or Bluetooth card terminal, connects to it through a swipe driver,
 * authenticates and binds it with the server, and then either returns a result or moves to the
 * next page chosen by the plugin type in the arguments. A click on the Bluetooth or USB button
 * sets connectType, registers the matching broadcast receiver and calls prepareDriver, which leads
 * to Bluetooth discovery or to USB permission handling. A connect attempt first fetches the server
 * time; the driver delegate then chains device info, authentication and the bind request. When the
 * server returns keys, an AID/RID reload follows, stepped by updateIndex and retryCount.
 * finishBinding builds the success bundle after a delay and navigateAfterConnect routes it, while
 * handleCancel builds the cancel result for the back key.
 */
package com.chinaums.mposplugin.activity.fragment;

import android.Manifest;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.chinaums.dnyfrgm.base.BaseFragment;
import com.chinaums.dnyfrgm.fw.PageSwitcherConst;
import com.chinaums.mposplugin.Const;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.SessionStore;
import com.chinaums.mposplugin.DefaultNetworkCallback;
import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.app.NetManager;
import com.chinaums.mposplugin.PluginUtils;
import com.chinaums.mposplugin.EnvironmentDetector;
import com.chinaums.mposplugin.DialogUtils;
import com.chinaums.mposplugin.LogUtil2;
import com.chinaums.mposplugin.TransactionResultBundles;
import com.chinaums.mposplugin.BluetoothDeviceInfo;
import com.chinaums.mposplugin.DeviceListAdapter;
import com.chinaums.mposplugin.model.CardPublicKeyDetail;
import com.chinaums.mposplugin.model.DeviceInfo;
import com.chinaums.mposplugin.model.DriverInfo;
import com.chinaums.mposplugin.model.TransactionInfo;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.net.action.GetServerTimeAction;
import com.chinaums.mposplugin.net.action.ThirdPartyBindDeviceAction;
import com.chinaums.mposplugin.net.action.UpdateDeviceRidOrAidAction;
import com.chinaums.mposplugin.net.base.BaseResponse;
import com.chinaums.mposplugin.ScreenUtil;
import com.chinaums.mposplugin.DriverInfoHolder;
import com.chinaums.mposplugin.util.MySlf4jLog;
import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.chinaums.umsswipe.drivers.UMSSwipeDelegateAdaptor;
import com.chinaums.umsswipe.drivers.UmsSwipeDriverFactory;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 设备配置页面
 *
 */
public class DeviceSettingFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    protected static final Logger logger = LoggerFactory.getLogger(DeviceSettingFragment.class);

    /**
     * getTitle, onClick and onDestroyView all branch on this value, and onDestroyView unregisters
     * only the receiver that matches it, so it has to change together with the receiver
     * registration.
     */
    private int connectType = 0;//连接类型:0 不指定 1 usb连接 2 蓝牙连接
    /**
     * Read from PLUGIN_TYPE in onActivityCreated and again before each server-time request;
     * handleCancel, navigateAfterConnect and the bind failure paths choose their branch by
     * comparing it with fixed strings such as plugin, printSign or deviceConnect.
     */
    private String pluginType = "";//插件类型
    /**
     * Applied as the page title by navigateAfterConnect, only on the plugin path and only when it
     * is not empty.
     */
    private String titleText = "";//标题内容
    private ImageButton bluetoothButton;
    private ImageButton usbButton;
    private ListView deviceListView;
    private ImageButton searchButton;
    private ImageButton researchButton;
    private Button confirmButton;
    private LinearLayout selectLayout;
    private LinearLayout bluetoothLayout;
    private LinearLayout connectingLayout;
    private LinearLayout connectedLayout;
    private ImageView cycleView;
    private TextView headTitle;//标题栏

    /**
     * Holds the discovered Bluetooth devices and the current selection; the confirm button is
     * enabled only while getSelectedDevice returns non-null.
     */
    private DeviceListAdapter deviceAdapter;
    /**
     * Assigned only in registerBluetoothReceiver, so it stays null until the Bluetooth mode has
     * been chosen at least once.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Built inside the server-time success callback and replaced on every connect attempt;
     * releaseDriver, removeBoundDevice, saveBoundDevice and the reset calls all read this latest
     * instance.
     */
    private DriverInfo driverInfo;
    private BluetoothReceiver bluetoothReceiver;
    /**
     * Taken from the arguments; finishBinding and handleCancel read its transactionType to name
     * the transaction in the response JSON.
     */
    private TransactionInfo transactionInfo;

    /**
     * usbManager and usbPermissionIntent are set by searchUsbDevices and reused by UsbReceiver
     * when a device is attached, so they hold values only after a USB search has run.
     */
    private UsbManager usbManager;
    private PendingIntent usbPermissionIntent;
    private UsbReceiver usbReceiver;
    /**
     * Main-thread handler that finishBinding uses for its delayed completion.
     */
    private Handler handler = new Handler();

    /**
     * Set at the very start of finishBinding, before its 3-second delay, so handleCancel consumes
     * back presses from that moment on.
     */
    private boolean bindDone = false;//是否绑定成功

    /**
     * Remaining retries of BluetoothAdapter.enable; it is put back to 10 only after enable
     * succeeds, so an unbroken run of failures makes at most 11 attempts, 100 ms apart.
     */
    private int enableRetries = 10;

    /**
     * Shared by several results: the bind failure and timeout paths set its platform sub code, and
     * finishBinding writes the device id into its data before building the success JSON.
     */
    private ResponseParam responseParam = new ResponseParam();
    private String responseJson = "";

    /**
     * Position in aidList or ridList of the next key to add during a key reload; 0 means the
     * REMOVE_ALL step of the current list has not yet succeeded, which is the only state in which
     * a failure is retried.
     */
    private int updateIndex = 0;//升级索引
    /**
     * Counts failed REMOVE_ALL attempts; it is reset when keys arrive and again after the AID list
     * is finished.
     */
    private int retryCount = 0;//升级失败重试次数
    /**
     * Set from the authentication callback; used as the match key when a stored binding is removed
     * and returned in every result bundle.
     */
    private String deviceId = "";// 设备Id
    /**
     * keyList keeps the server's full list and is sent back as is by updateRidAidKeys; ridList and
     * aidList split it by type so the two reload phases can walk them by index.
     */
    List<CardPublicKeyDetail> keyList = null;
    List<CardPublicKeyDetail> ridList = new ArrayList<>();
    List<CardPublicKeyDetail> aidList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.umsmpospi_fragment_device_setting, container, false);
    }

    /**
     * Returns the selection title while no mode or USB is chosen, and the Bluetooth title once
     * connectType is 2.
     */
    @Override
    protected String getTitle() {
        String headTitle;
        if(connectType == 0 || connectType == 1){
            headTitle = MyApplication.getAppString(R.string.umsmpospi_select);
        }else{
            headTitle = MyApplication.getAppString(R.string.umsmpospi_brush_top_text);
        }

        return headTitle;
    }

    @Override
    protected void initView(View rootView) {
        bluetoothButton = (ImageButton) rootView.findViewById(R.id.bluetooth_button);
        usbButton = rootView.findViewById(R.id.usb_button);
        selectLayout = rootView.findViewById(R.id.ll_select);
        bluetoothLayout = rootView.findViewById(R.id.ll_bluetooth);
        // The title bar lives in the hosting activity's layout, not in this fragment's root view,
        // so it is looked up through getActivity().
        headTitle = getActivity().findViewById(R.id.head_title);
        deviceListView = (ListView) rootView.findViewById(R.id.lv_devices);
        confirmButton = (Button) rootView.findViewById(R.id.confirm_button);


        cycleView = rootView.findViewById(R.id.iv_cycle);
        searchButton = (ImageButton) rootView.findViewById(R.id.search_button);
        researchButton = (ImageButton) rootView.findViewById(R.id.research_button);
        connectingLayout = (LinearLayout) rootView.findViewById(R.id.ll_bluetooth_connecting);
        connectedLayout = (LinearLayout) rootView.findViewById(R.id.ll_bluetooth_connected);
    }

    /**
     * Wires every listener and reads the arguments; the view fields are dereferenced here, so
     * initView must already have set them.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        bluetoothButton.setOnClickListener(this);
        usbButton.setOnClickListener(this);
        deviceAdapter = new DeviceListAdapter(activity);
        deviceListView.setAdapter(deviceAdapter);
        deviceListView.setOnItemClickListener((AdapterView.OnItemClickListener) this);
        searchButton.setOnClickListener(this);
        researchButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        // 获取传递过来的参数
        pluginType = arguments.getString("PLUGIN_TYPE");
        // arguments and activity come from BaseFragment. A missing PLUGIN_TYPE leaves pluginType
        // null, which fails every string comparison, so navigateAfterConnect falls to its final
        // else and handleCancel returns false outside Bluetooth mode.
        titleText = arguments.getString("TITLE_TEXT");
        transactionInfo = (TransactionInfo) arguments.get("TransactionInfo");

    }

    /**
     * 准备驱动，若先前设置有驱动的情况
     * 则重置驱动
     */
    private void prepareDriver(){
        // The holder keeps the driver of the previous connection; its driverId decides whether
        // that driver's Bluetooth link is stopped before the new search begins.
        DriverInfo curDriverInfo = DriverInfoHolder.getCurrentDriver();

        // A driverId of 0 or more is treated as an existing driver. Every path below makes the
        // same choice: mode 2 shows the Bluetooth view and any other mode searches for USB
        // devices.
        if(curDriverInfo.driverId >= 0){
            try {
                curDriverInfo.driver.stopBluetooth();
                // The next step runs 100 ms after stopBluetooth returns, posted on a new Handler.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(connectType == 2){
                            showBluetoothView();
                        }else{
                            searchUsbDevices();
                        }
                    }
                }, 100);
            }catch (Exception e){
                // If stopping the old driver throws, the search starts at once, so a broken
                // previous driver does not block the new mode.
                if(connectType == 2){
                    showBluetoothView();
                }else{
                    searchUsbDevices();
                }
            }
        }else{
            // No previous driver, so nothing needs stopping and the search starts immediately.
            if(connectType == 2){
                showBluetoothView();
            }else{
                searchUsbDevices();
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Listens for the permission reply sent through usbPermissionIntent and for attach and detach
     * events. The custom action string must equal the one used in searchUsbDevices, or permission
     * replies never reach this receiver. It is registered on the activity, so it has to be
     * unregistered there too.
     */
    private void registerUsbReceiver(){
        usbReceiver = new UsbReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.android.example.USB_PERMISSION");
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        activity.registerReceiver(usbReceiver, filter);
    }

    /**
     * Updates the adapter's selection for the tapped row, then syncs the confirm button with
     * whether any device is selected.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (R.id.lv_devices == parent.getId()) {
            deviceAdapter.toggleSelection(position);
        } else
            MySlf4jLog.warn(logger, "不存在此按钮 id=" + parent.getId());

        if(deviceAdapter.getSelectedDevice() == null){
            confirmButton.setEnabled(false);
        }else{
            confirmButton.setEnabled(true);
        }
    }

    /**
     * Creates the default adapter and subscribes to discovery start and finish, device found,
     * adapter state and connection state, each handled by BluetoothReceiver. It runs on every
     * Bluetooth button click.
     */
    private void registerBluetoothReceiver(){
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothReceiver = new BluetoothReceiver();
        IntentFilter btFilter = new IntentFilter();
        btFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        btFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        btFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        btFilter.addAction(BluetoothDevice.ACTION_FOUND);
        btFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        activity.registerReceiver(bluetoothReceiver, btFilter);
    }

    /**
     * With the adapter off, shows the idle layout and tries to switch Bluetooth on;
     * enableBluetooth or the STATE_ON broadcast then starts discovery. With it on, both search
     * buttons are shown and discovery starts directly.
     */
    private void showBluetoothView(){
        if (!bluetoothAdapter.isEnabled()) {
            connectingLayout.setVisibility(View.GONE);
            connectedLayout.setVisibility(View.VISIBLE);
            enableBluetooth();
        }else {
            searchButton.setVisibility(View.VISIBLE);
            researchButton.setVisibility(View.VISIBLE);
            startBluetoothDiscovery();
        }
    }

    /**
     * Walks the attached devices: the first one that already has permission is connected and the
     * loop ends, while each device before it gets a permission request whose reply comes back
     * through UsbReceiver. With no devices at all, a prompt is shown and its callback repeats the
     * same text as a page message.
     */
    private void searchUsbDevices(){
        usbManager = (UsbManager) MyApplication.getAppContext().getSystemService(Context.USB_SERVICE);
        usbPermissionIntent = PendingIntent.getBroadcast(MyApplication.getAppContext(), 0, new Intent("com.android.example.USB_PERMISSION"), 0);

        if(usbManager.getDeviceList().size() > 0){
            for (final UsbDevice usbDevice : usbManager.getDeviceList().values()) {
                if (usbManager.hasPermission(usbDevice)) {
                    connectUsbDevice();
                    return;
                }
                usbManager.requestPermission(usbDevice, usbPermissionIntent);
            }
        }else{
            // 提示没有USB设备
            DialogUtils.showPrompt(getActivity(), MyApplication.getAppString(R.string.umsmpospi_noUsbDevice), new Runnable() {
                @Override
                public void run() {
                    DeviceSettingFragment.this.showMessage(MyApplication.getAppString(R.string.umsmpospi_noUsbDevice), getPageName());
                }
            });
        }
    }

    /**
     * enable() returning true means turning on has begun, not that the adapter is ready, so
     * discovery is also started by BluetoothReceiver on STATE_ON. On false, a retry is posted
     * after 100 ms while enableRetries is above zero; an exception is logged and ends the
     * attempts.
     */
    private void enableBluetooth() {
        try {
            if (bluetoothAdapter.enable()) {
                enableRetries = 10;
                startBluetoothDiscovery();
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (enableRetries > 0) {
                            enableRetries--;
                            enableBluetooth();
                        }
                    }
                }, 100);
                LogUtil2.warn("open bluetooth failed");
            }

        } catch (Exception ex) {
            LogUtil2.error("error to open bluetooth ", ex);
        }
    }

    /**
     * The plain adaptor is set before stopBluetooth, so callbacks raised while stopping no longer
     * reach the anonymous delegates built in the connect methods. Does nothing when no driver was
     * created.
     */
    private void releaseDriver() {
        if(driverInfo!=null && driverInfo.driver!=null){
            driverInfo.driver.setUMSSwipeDelegate(new UMSSwipeDelegateAdaptor());
            driverInfo.driver.stopBluetooth();
        }
    }
    /**
     * 发现蓝牙设备
     */
    public void startBluetoothDiscovery() {
        // The boolean result is ignored; progress arrives as ACTION_DISCOVERY_STARTED and FINISHED
        // broadcasts handled by BluetoothReceiver.
        bluetoothAdapter.startDiscovery();
    }

    @Override
    public void onClick(View view) {
        if (R.id.bluetooth_button == view.getId()) {   // 选择蓝牙模式
            // A previous USB choice left usbReceiver registered on the activity, so it is removed
            // before switching to Bluetooth.
            if(connectType == 1){
                activity.unregisterReceiver(usbReceiver);
            }
            connectType = 2;
            getTitle();
            // The receiver and bluetoothAdapter are set up before prepareDriver, because
            // showBluetoothView, reached from it, reads bluetoothAdapter.
            registerBluetoothReceiver();
            prepareDriver();

            selectLayout.setVisibility(View.GONE);
            bluetoothLayout.setVisibility(View.VISIBLE);
            headTitle.setText(R.string.umsmpospi_brush_top_text);
        } else if (R.id.usb_button == view.getId()) {// 选择USB模式
            // Unregistering and then registering again keeps a single USB receiver when USB is
            // picked twice.
            if(connectType == 1){
                activity.unregisterReceiver(usbReceiver);
            }
            connectType = 1;
            // The receiver is registered before prepareDriver, so a permission reply to a request
            // made by searchUsbDevices is received.
            registerUsbReceiver();
            prepareDriver();
        }

        // Rescan: empties the list, disables confirm, shows the searching layout and restarts
        // through showBluetoothView.
        if (R.id.research_button == view.getId()) {
            deviceAdapter.clear();
            confirmButton.setEnabled(false);
            connectingLayout.setVisibility(View.VISIBLE);
            connectedLayout.setVisibility(View.GONE);
            searchButton.setVisibility(View.VISIBLE);
            showBluetoothView();
        } else if (R.id.confirm_button == view.getId()) {
            // 检查蓝牙是否打开
            if(!bluetoothAdapter.isEnabled()){
                showMessage(MyApplication.getAppString(R.string.umsmpospi_bluetoothDisable), getPageName());
                return ;
            }

            // 申请权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From API level M on, READ_PHONE_STATE is a runtime permission; when it is
                // missing, it is requested with code 1 and onRequestPermissionsResult finishes the
                // connect. Older versions connect at once.
                if (getContext().checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
                } else {
                    // connectBluetoothDevice only starts the asynchronous server-time request, so
                    // the layout switch below happens before any connection result arrives.
                    connectBluetoothDevice();
                    connectingLayout.setVisibility(View.GONE);
                    connectedLayout.setVisibility(View.VISIBLE);
                    researchButton.setVisibility(View.VISIBLE);
                }
            }else{
                connectBluetoothDevice();
                connectingLayout.setVisibility(View.GONE);
                connectedLayout.setVisibility(View.VISIBLE);
                researchButton.setVisibility(View.VISIBLE);
            }
        } else
            MySlf4jLog.warn(logger, "不存在此按钮 id=" + view.getId());
    }

    /**
     * Code 1 matches the request made from the confirm button. A grant runs the same connect and
     * layout steps as a direct confirm; a denial, or an empty grantResults array, only shows a
     * toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 用户已经允许该权限
                connectBluetoothDevice();

                connectingLayout.setVisibility(View.GONE);
                connectedLayout.setVisibility(View.VISIBLE);
                researchButton.setVisibility(View.VISIBLE);

            } else {
                // 用户拒绝了该权限
                Toast.makeText(getActivity(), "对不起，您没有权限读取", Toast.LENGTH_SHORT).show();
            }
            return;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // bluetoothAdapter is null unless Bluetooth mode was chosen; the empty catch absorbs that
        // case and any error from cancelDiscovery.
        try {
            bluetoothAdapter.cancelDiscovery();
        }catch (Exception e){

        }

        // Replaces this page's delegate, so driver callbacks arriving after the view is gone go to
        // the plain adaptor instead of code that touches these views.
        if(driverInfo!=null && driverInfo.driver!=null){
            driverInfo.driver.setUMSSwipeDelegate(new UMSSwipeDelegateAdaptor());
        }

        LogUtil2.info("connectFlag="+connectType);
        // Only the receiver for the current mode is unregistered; with connectType 0 none was
        // registered.
        if (connectType == 1){ // Usb接口
            activity.unregisterReceiver(usbReceiver);
        }else if(connectType == 2){
            activity.unregisterReceiver(bluetoothReceiver);
        }
    }

    /**
     * 连接蓝牙设备
     */
    private void connectBluetoothDevice() {

        //获取时间戳，用于鉴权
        MySlf4jLog.debug(logger, "##设备连接页面->获取时间戳:开始");
        // startTime feeds the elapsed-time text in the timing logs of each callback below.
        final long startTime = System.currentTimeMillis();
        final BluetoothDeviceInfo selectedDevice = deviceAdapter.getSelectedDevice();
        // Without a selected device nothing is sent and a prompt asks the user to pick one.
        if (selectedDevice == null) {
            showMessage(MyApplication.getAppString(R.string.umsmpospi_please_select_a_device), getPageName());
            return;
        }

        // The previous attempt's driverInfo, which is null on the first attempt, is handed to
        // PluginUtils.resetSwipeDriver before a new driver is built.
        PluginUtils.resetSwipeDriver(driverInfo);

        GetServerTimeAction.GetServerTimeRequest getServerTimeRequest = new GetServerTimeAction.GetServerTimeRequest();
        pluginType =arguments.getString("PLUGIN_TYPE");
        sendRequest(getServerTimeRequest, NetManager.TIMEOUT.NORMAL, GetServerTimeAction.GetServerTimeResponse.class, true, new DefaultNetworkCallback() {
            @Override
            public void onSuccess(Context context, BaseResponse baseResponse) {
                MySlf4jLog.debug(logger, "##设备连接页面->获取时间戳:成功。" + PluginUtils.elapsedTimeMessage(startTime));

                GetServerTimeAction.GetServerTimeResponse resp = (GetServerTimeAction.GetServerTimeResponse) baseResponse;
                // Four '0' characters are appended to the returned ServerTime, so a value T
                // becomes T0000. That string is passed to authenticateDevice and later sent as
                // randNum in bindDevice.
                final String serverTime = resp.ServerTime + "0000";

                // An active Bluetooth scan competes with a new connection, so discovery is stopped
                // before the driver connects.
                bluetoothAdapter.cancelDiscovery();

                showLoading(MyApplication.getAppString(R.string.umsmpospi_machineConnecting), false,getPageName());
                driverInfo = new DriverInfo();
                // Driver type 5 is passed to UmsSwipeDriverFactory; the name and address come from
                // the selected list row.
                driverInfo.driverId = 5;
                driverInfo.driverName = selectedDevice.name;
                driverInfo.driverIdentifier = selectedDevice.address;

                // The delegate chain runs in order: onDeviceConnected requests device info and
                // publishes driverInfo to DriverInfoHolder, onReturnDeviceInfo records printer and
                // RFID support and starts authentication with serverTime, and
                // onReturnAuthenticateDeviceResult hands the result to onAuthenticated and the
                // bind request.
                driverInfo.driver = UmsSwipeDriverFactory.newDriverInstance(driverInfo.driverId, MyApplication.getAppContext());
                //每次建立新的连接的时候，需要重新设置代理
                driverInfo.driver.setUMSSwipeDelegate(new UMSSwipeDelegateAdaptor(){
                        @Override
                        public void onDeviceConnected()
                        {
                            driverInfo.driver.getDeviceInfo();
                            LogUtil2.info("curDriverInfo.driver=" + driverInfo.driver);
                            //设置单例持有者
                            DriverInfoHolder.setCurrentDriver(driverInfo);
                        }
                        @Override
                        public void onDeviceDisconnected()
                        {
                            DialogUtils.dismissLoading();
                            showMessage(MyApplication.getAppString(R.string.umsmpospi_connectedSwipeMachineFail), getPageName());
                        }

                        @Override
                        public void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData)
                        {
                            // Boolean.valueOf gives true only for the text true in any letter
                            // case; a missing key gives null and therefore false.
                            driverInfo.driverSupportPrinter = Boolean.valueOf(deviceInfoData.get("isSupportedPrinter"));
                            driverInfo.isSupportedRFID = Boolean.valueOf(deviceInfoData.get("isSupportedRFID"));
                            driverInfo.driver.authenticateDevice(serverTime);
                        }

                        // Drives the AID phase. With two AIDs: the initial clear succeeds at index
                        // 0, so AID 0 is added and the index becomes 1, then AID 1 and the index
                        // becomes 2; the next success sees index 2 equal to size 2, clears all
                        // RIDs and resets both counters, which starts the RID phase.
                        @Override
                        public void onReturnUpdateAIDResult(boolean isSuccess) {
                            if (isSuccess){
                                if(updateIndex == aidList.size()){
                                    driverInfo.driver.updateRID(UMSSwipeBasic.Operation.REMOVE_ALL,"");
                                    updateIndex = 0;
                                    // Resetting retryCount here gives the RID phase its own three
                                    // retries of its clear step.
                                    retryCount = 0;
                                }else{
                                    driverInfo.driver.updateAID(UMSSwipeBasic.Operation.ADD, aidList.get(updateIndex).value);
                                    updateIndex++;
                                }
                            }else{//如果升级失败，进行三次重试，若每次都失败，则进行解绑设备，提示升级信息失败
                                // updateIndex is already 1 once the first ADD has been issued, so
                                // a failed ADD is never retried; only the clear step at index 0
                                // is. Giving up unbinds through removeBoundDevice, which also
                                // stops the driver.
                                if(updateIndex == 0 && retryCount < 3){
                                    driverInfo.driver.updateAID(UMSSwipeBasic.Operation.REMOVE_ALL, "");
                                    retryCount ++;
                                }else{
                                    DialogUtils.dismissLoading();
                                    DialogUtils.showToast(activity, R.string.umsmpospi_device_manager_update_fail);
                                    // 升级失败解绑设备
                                    removeBoundDevice();
                                }
                            }

                        }

                        // Same pattern for ridList. With one RID: the clear succeeds, RID 0 is
                        // added and the index becomes 1, and the next success sees 1 equal to size
                        // 1 and reports through updateRidAidKeys. With no RIDs, the clear's
                        // success already matches size 0.
                        @Override
                        public void onReturnUpdateRIDResult(boolean isSuccess) {
                            if (isSuccess){
                                if(updateIndex == ridList.size()){
                                    // updateIndex 清零
                                    updateRidAidKeys();
                                    updateIndex = 0;
                                }else{
                                    driverInfo.driver.updateRID(UMSSwipeBasic.Operation.ADD, ridList.get(updateIndex).value);
                                    updateIndex++;
                                }
                            }else{//如果升级失败，进行三次重试，若每次都失败，则进行解绑设备，提示升级信息失败
                                if(updateIndex == 0 && retryCount < 3){
                                    driverInfo.driver.updateRID(UMSSwipeBasic.Operation.REMOVE_ALL, "");
                                    retryCount ++;
                                }else{
                                    DialogUtils.dismissLoading();
                                    DialogUtils.showToast(activity, R.string.umsmpospi_device_manager_update_fail);
                                    // 升级失败解绑设备
                                    removeBoundDevice();
                                }
                            }
                        }

                        // ysInfo is kept as deviceId for unbinding and result bundles, then passed
                        // on as the terminal id.
                        @Override
                        public void onReturnAuthenticateDeviceResult(String signAndEncData, String ysInfo) {
                            deviceId = ysInfo;
                            onAuthenticated(serverTime, signAndEncData, ysInfo);
                        }

                        // Each error-type callback here closes the loading dialog before its
                        // message, because the dialog opened by showLoading would otherwise stay
                        // up.
                        @Override
                        public void onNoDeviceDetected()
                        {
                            DialogUtils.dismissLoading();
                            showMessage(MyApplication.getAppString(R.string.umsmpospi_machineNotFound), getPageName());
                        }

                        @Override
                        public void onError(UMSSwipeBasic.ErrorCode errorCode, String msg)
                        {
                            MySlf4jLog.warn(logger, "设备绑定页面msg=" + msg);
                            DialogUtils.dismissLoading();
                            showMessage(MyApplication.firstLine(msg), getPageName());
                        }

                        @Override
                        public void onDisplayText(String message)
                        {
                            DialogUtils.dismissLoading();
                            showMessage(message, getPageName());
                        }

                        @Override
                        public void onBatteryLow(UMSSwipeBasic.BatteryStatus batteryStatus)
                        {
                            DialogUtils.dismissLoading();
                            if (batteryStatus == null) {
                                MySlf4jLog.debug(logger, "DeviceSetting batteryStatus="+batteryStatus);
                                batteryStatus = UMSSwipeBasic.BatteryStatus.LOW;
                            }
                            showMessage(MyApplication.getAppString(R.string.umsmpospi_lessPower), getPageName());
                        }
                });

                // The connection starts only after the delegate is set, so callbacks from the very
                // start of the connection reach it.
                driverInfo.driver.startBluetooth(driverInfo.driverName,driverInfo.driverIdentifier);

            }

            // Failure and timeout only log with the elapsed time and defer to
            // DefaultNetworkCallback; no driver is created on these paths.
            @Override
            public void onFailure(Context context, String errorCode, String message, BaseResponse baseResponse) {
                MySlf4jLog.debug(logger, "##设备连接页面->获取时间戳:失败。 errorCode=" + errorCode + " errorMsg=" + message + PluginUtils.elapsedTimeMessage(startTime));
                super.onFailure(context, errorCode, message, baseResponse);

            }

            @Override
            public void onTimeout(Context context) {
                MySlf4jLog.debug(logger, "##设备连接页面->获取时间戳:超时。" + PluginUtils.elapsedTimeMessage(startTime));
                super.onTimeout(context);
            }
        });
    }
    /**
     * 连接usb设备
     */
    private void connectUsbDevice() {

        //获取时间戳，用于鉴权
        MySlf4jLog.debug(logger, "##设备连接页面->获取时间戳:开始");
        final long startTime = System.currentTimeMillis();

        // As on the Bluetooth path, the previous driverInfo is reset before the server time is
        // requested.
        PluginUtils.resetSwipeDriver(driverInfo);

        GetServerTimeAction.GetServerTimeRequest getServerTimeRequest = new GetServerTimeAction.GetServerTimeRequest();
        pluginType =arguments.getString("PLUGIN_TYPE");
        sendRequest(getServerTimeRequest, NetManager.TIMEOUT.NORMAL, GetServerTimeAction.GetServerTimeResponse.class, true, new DefaultNetworkCallback() {
            @Override
            public void onSuccess(Context context, BaseResponse baseResponse) {
                MySlf4jLog.debug(logger, "##设备连接页面->获取时间戳:成功。" + PluginUtils.elapsedTimeMessage(startTime));

                GetServerTimeAction.GetServerTimeResponse resp = (GetServerTimeAction.GetServerTimeResponse) baseResponse;
                // The same four-character suffix as the Bluetooth path; the string is used for
                // authentication and as randNum.
                final String serverTime = resp.ServerTime + "0000";

                // There is no discovery to cancel here, so the loading dialog opens right away
                // with the USB text.
                showLoading(MyApplication.getAppString(R.string.umsmpospi_machineConnectingUSB), false,getPageName());
                driverInfo = new DriverInfo();
                // Driver type 12 with the fixed name and identifier USB; startBluetooth below
                // receives these two strings as the connect target.
                driverInfo.driverId = 12;
                driverInfo.driverName = "USB";
                driverInfo.driverIdentifier = "USB";

                // This delegate matches the Bluetooth one step for step and shares updateIndex,
                // retryCount and the key lists held by the fragment; only the not-found text
                // differs.
                driverInfo.driver = UmsSwipeDriverFactory.newDriverInstance(driverInfo.driverId, MyApplication.getAppContext());
                //每次建立新的连接的时候，需要重新设置代理
                driverInfo.driver.setUMSSwipeDelegate(new UMSSwipeDelegateAdaptor(){
                    @Override
                    public void onDeviceConnected()
                    {
                        driverInfo.driver.getDeviceInfo();
                        LogUtil2.info("curDriverInfo.driver=" + driverInfo.driver);
                        //设置单例持有者
                        DriverInfoHolder.setCurrentDriver(driverInfo);
                    }
                    @Override
                    public void onDeviceDisconnected()
                    {
                        DialogUtils.dismissLoading();
                        showMessage(MyApplication.getAppString(R.string.umsmpospi_connectedSwipeMachineFail), getPageName());
                    }

                    @Override
                    public void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData)
                    {
                        driverInfo.driverSupportPrinter = Boolean.valueOf(deviceInfoData.get("isSupportedPrinter"));
                        driverInfo.isSupportedRFID = Boolean.valueOf(deviceInfoData.get("isSupportedRFID"));
                        driverInfo.driver.authenticateDevice(serverTime);
                    }

                    // Same AID phase as the Bluetooth delegate: clear, add each AID by index, then
                    // clear the RIDs once the index reaches aidList.size().
                    @Override
                    public void onReturnUpdateAIDResult(boolean isSuccess) {
                        if (isSuccess){
                            if(updateIndex == aidList.size()){
                                driverInfo.driver.updateRID(UMSSwipeBasic.Operation.REMOVE_ALL,"");
                                updateIndex = 0;
                                retryCount = 0;
                            }else{
                                driverInfo.driver.updateAID(UMSSwipeBasic.Operation.ADD, aidList.get(updateIndex).value);
                                updateIndex++;
                            }
                        }else{//如果升级失败，进行三次重试，若每次都失败，则进行解绑设备，提示升级信息失败
                            if(updateIndex == 0 && retryCount < 3){
                                driverInfo.driver.updateAID(UMSSwipeBasic.Operation.REMOVE_ALL, "");
                                retryCount ++;
                            }else{
                                DialogUtils.dismissLoading();
                                DialogUtils.showToast(activity, R.string.umsmpospi_device_manager_update_fail);
                                // 升级失败解绑设备
                                removeBoundDevice();
                            }
                        }

                    }

                    // Same RID phase: add each RID by index, and when the index reaches
                    // ridList.size() report the reload through updateRidAidKeys.
                    @Override
                    public void onReturnUpdateRIDResult(boolean isSuccess) {
                        if (isSuccess){
                            if(updateIndex == ridList.size()){
                                // updateIndex 清零
                                updateRidAidKeys();
                                updateIndex = 0;
                            }else{
                                driverInfo.driver.updateRID(UMSSwipeBasic.Operation.ADD, ridList.get(updateIndex).value);
                                updateIndex++;
                            }
                        }else{//如果升级失败，进行三次重试，若每次都失败，则进行解绑设备，提示升级信息失败
                            if(updateIndex == 0 && retryCount < 3){
                                driverInfo.driver.updateRID(UMSSwipeBasic.Operation.REMOVE_ALL, "");
                                retryCount ++;
                            }else{
                                DialogUtils.dismissLoading();
                                DialogUtils.showToast(activity, R.string.umsmpospi_device_manager_update_fail);
                                // 升级失败解绑设备
                                removeBoundDevice();
                            }
                        }
                    }

                    @Override
                    public void onReturnAuthenticateDeviceResult(String signAndEncData, String ysInfo) {
                        deviceId = ysInfo;
                        onAuthenticated(serverTime, signAndEncData, ysInfo);
                    }

                    @Override
                    public void onNoDeviceDetected()
                    {
                        DialogUtils.dismissLoading();
                        // USB-specific not-found text, where the Bluetooth delegate shows the
                        // general one.
                        showMessage(MyApplication.getAppString(R.string.umsmpospi_machineNotFoundUSB), getPageName());
                    }

                    @Override
                    public void onError(UMSSwipeBasic.ErrorCode errorCode, String msg)
                    {
                        MySlf4jLog.warn(logger, "设备绑定页面msg=" + msg);
                        DialogUtils.dismissLoading();
                        showMessage(MyApplication.firstLine(msg), getPageName());
                    }

                    @Override
                    public void onDisplayText(String message)
                    {
                        DialogUtils.dismissLoading();
                        showMessage(message, getPageName());
                    }

                    @Override
                    public void onBatteryLow(UMSSwipeBasic.BatteryStatus batteryStatus)
                    {
                        DialogUtils.dismissLoading();
                        if (batteryStatus == null) {
                            MySlf4jLog.debug(logger, "DeviceSetting batteryStatus="+batteryStatus);
                            batteryStatus = UMSSwipeBasic.BatteryStatus.LOW;
                        }
                        showMessage(MyApplication.getAppString(R.string.umsmpospi_lessPower), getPageName());
                    }
                });

                // As on the Bluetooth path, the connection starts only after the delegate is in
                // place.
                driverInfo.driver.startBluetooth(driverInfo.driverName,driverInfo.driverIdentifier);

            }

            @Override
            public void onFailure(Context context, String errorCode, String message, BaseResponse baseResponse) {
                MySlf4jLog.debug(logger, "##设备连接页面->获取时间戳:失败。 errorCode=" + errorCode + " errorMsg=" + message + PluginUtils.elapsedTimeMessage(startTime));
                super.onFailure(context, errorCode, message, baseResponse);

            }

            @Override
            public void onTimeout(Context context) {
                MySlf4jLog.debug(logger, "##设备连接页面->获取时间戳:超时。" + PluginUtils.elapsedTimeMessage(startTime));
                super.onTimeout(context);
            }
        });
    }
    /**
     * 删除绑定信息
     */
    private void removeBoundDevice() {
        // A null stored list is treated as empty, so the steps below still run and write a list
        // back.
        List<DeviceInfo> deviceInfos = SessionStore.getDeviceInfos();
        if(deviceInfos == null){
            deviceInfos = new ArrayList<>();
        }
        DeviceInfo curDeviceInfo = new DeviceInfo();
        // The loop has no break, so it keeps the last entry whose deviceId equals the current one;
        // deviceId.equals means a stored null id never matches.
        for (DeviceInfo deviceInfo : deviceInfos) {
            if (deviceId.equals(deviceInfo.deviceId)) {
                curDeviceInfo = deviceInfo;
            }
        }

        // 删除以前保存的设备
        deviceInfos.remove(curDeviceInfo);
        // The chosen entry, or the fresh DeviceInfo when nothing matched, is removed and the list
        // is written back to SessionStore.
        SessionStore.setDeviceInfos(deviceInfos);

        // driverInfo must be non-null here; every caller runs inside a driver or bind callback,
        // after a driver was created. The delegate is swapped before stopBluetooth so the stop
        // raises no messages from this page.
        driverInfo.driver.setUMSSwipeDelegate(new UMSSwipeDelegateAdaptor());
        driverInfo.driver.stopBluetooth();


    }
    /**
     * 上送rid,aid结果
     */
    private void updateRidAidKeys(){
        LogUtil2.info("updateRidOrAidResult----->上送升级结果！");
        // Closes the reload dialog that bindDevice opened before the key steps.
        DialogUtils.dismissLoading();
        MySlf4jLog.debug(logger, "##设备连接页面->更新RID，AID：开始。");
        final long startTime = System.currentTimeMillis();
        UpdateDeviceRidOrAidAction.Request request = new UpdateDeviceRidOrAidAction.Request();
        request.boxId = deviceId;
        // boxId carries the authenticated device id, and keyList is the full list the server sent,
        // marked as updated with 1.
        request.isUpdated = "1";
        request.keyList = keyList;
        // Success, failure and timeout all end in finishBinding, so a failed or late report does
        // not stop the binding.
        sendRequest(request, NetManager.TIMEOUT.NORMAL, ThirdPartyBindDeviceAction.Response.class, true, new DefaultNetworkCallback() {
            @Override
            public void onSuccess(Context context, BaseResponse baseResponse) {
                MySlf4jLog.debug(logger, "##设备连接页面->更新RID，AID：成功。" + PluginUtils.elapsedTimeMessage(startTime));
                finishBinding();
            }

            @Override
            public void onFailure(Context context, String errorCode, String message, BaseResponse baseResponse) {
                MySlf4jLog.debug(logger, "##设备连接页面->更新RID，AID：失败。 errorCode=" + errorCode + " errorMsg=" + message + PluginUtils.elapsedTimeMessage(startTime));
                super.onFailure(context, errorCode, message, baseResponse);
                finishBinding();

            }

            @Override
            public void onTimeout(Context context) {
                MySlf4jLog.debug(logger, "##设备连接页面->更新RID，AID：超时" + PluginUtils.elapsedTimeMessage(startTime));
                super.onTimeout(context);
                finishBinding();

            }
        });
    }
    /**
     * 删除公钥
     */
    private void deleteKey(CardPublicKeyDetail data){
        if("1".equals(data.type)){//公钥类型 1：RID，其他：AID
            // Only the type of the passed entry is used; its value is not sent, because this first
            // step clears the whole RID or AID table and the result callback then starts adding
            // keys.
            driverInfo.driver.updateRID(UMSSwipeBasic.Operation.REMOVE_ALL,"");
        }else{
            driverInfo.driver.updateAID(UMSSwipeBasic.Operation.REMOVE_ALL,"");
        }
    }


    /**
     * 绑定第三方POS设备
     */
    private void bindDevice(final String deviceId, final String randNum, final String authNum) {
        // The connecting dialog is closed before the activation dialog replaces it.
        DialogUtils.dismissLoading();
        showLoading(MyApplication.getAppString(R.string.umsmpospi_pos_activing), false, getPageName());

        MySlf4jLog.debug(logger, "##设备连接页面->设备认证：开始。");
        final long startTime = System.currentTimeMillis();
        ThirdPartyBindDeviceAction.Request request = new ThirdPartyBindDeviceAction.Request();
        request.deviceId = deviceId;
        request.randNum = randNum;
        request.authNum = authNum;

        sendRequest(request, NetManager.TIMEOUT.NORMAL, ThirdPartyBindDeviceAction.Response.class, false, new DefaultNetworkCallback() {
            @Override
            public void onSuccess(Context context, BaseResponse baseResponse) {
                MySlf4jLog.debug(logger, "##设备连接页面->设备认证：成功。" + PluginUtils.elapsedTimeMessage(startTime));

                // 认证成功才保存绑定设备信息
                ThirdPartyBindDeviceAction.Response respData = (ThirdPartyBindDeviceAction.Response) baseResponse;

                // The binding and the driver settings are stored before any key reload, so every
                // later failure path has to undo them through removeBoundDevice.
                saveBoundDevice(deviceId);

                LogUtil2.info("respData.keyList.size()="+respData.keyList.size());

                // When the EnvironmentDetector check returns true, the key reload is skipped and
                // binding completes straight away.
                if(EnvironmentDetector.isUposInstalled(MyApplication.getAppContext(), true)){
                    finishBinding();
                }else{
                    if(respData.keyList.size() > 0){
                        // 显示正在向设备填入RID AID信息
                        DialogUtils.showLoading(context, R.string.umsmpospi_device_manager_update_ridaid_hint, false);
                        // The reload state is reset before the lists are rebuilt, so a second bind
                        // on the same page also starts from index 0 with no retries used.
                        keyList = respData.keyList;
                        ridList.clear();
                        aidList.clear();
                        updateIndex = 0;
                        retryCount = 0;
                        for (CardPublicKeyDetail data : respData.keyList){
                            if("1".equals(data.type)){//公钥类型 1：RID，其他：AID
                                ridList.add(data);
                            }else{
                                aidList.add(data);
                            }
                        }

                        // The first step clears the AID table when any AIDs exist, otherwise the
                        // RID table. keyList is not empty here, so one of the two lists has an
                        // element. Example: three keys all of type 1 leave aidList empty, so the
                        // RID clear starts and the AID phase is skipped.
                        if(aidList.size() >0){
                            deleteKey(aidList.get(0));
                        } else {
                            deleteKey(ridList.get(0));
                        }
                    }else{
                        // 如果不需要升级公钥
                        finishBinding();
                    }
                }
            }

            // Failure removes the saved binding and stops the driver. For the deviceConnect type,
            // the page then ends with a fail bundle whose JSON carries the server's error code and
            // message with the REMOTE platform sub code; other types only show the message.
            @Override
            public void onFailure(Context context, String errorCode, String message, BaseResponse baseResponse) {
                MySlf4jLog.debug(logger, "##设备连接页面->设备认证：失败。 errorCode=" + errorCode + " errorMsg=" + message + PluginUtils.elapsedTimeMessage(startTime));

                DialogUtils.dismissLoading();

                super.onFailure(context, errorCode, message, baseResponse);

                // 认证失败解绑设备
                removeBoundDevice();


                if("deviceConnect".equals(pluginType)) {
                    Bundle resultBundle = new Bundle();
                    resultBundle.putString("resultStatus", "fail");
                    resultBundle.putString("resultInfo", MyApplication.getAppString(R.string.umsmpospi_device_bind_fail));
                    resultBundle.putString("deviceId", deviceId);

                    responseParam.sub_code_platform = Const.SUB_CODE_PLATFORM.REMOTE.getCode();
                    responseJson = TransactionResultBundles.buildResponseJson(
                            Const.Transaction.UMS_DEVICE_CONNECT, responseParam,null,
                            Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(),
                            errorCode, message);
                    resultBundle.putString("ums_response", responseJson);

                    // 认证失败，解绑设备，结束插件处理，关闭页面
                    DialogUtils.dismissLoading();
                    releaseDriver();
                    finishWithResult(resultBundle);
                }else {
                    showMessage(message, getPageName());
                }
            }

            // Timeout follows the same undo, but reports NETWORK_ERROR with the APP sub code and
            // the bind-timeout text instead of values from the server.
            @Override
            public void onTimeout(Context context) {
                MySlf4jLog.debug(logger, "##设备连接页面->设备认证：超时。" + PluginUtils.elapsedTimeMessage(startTime));

                DialogUtils.dismissLoading();
                super.onTimeout(context);

                // 认证超时解绑设备
                removeBoundDevice();

                if("deviceConnect".equals(pluginType)) {
                    Bundle resultBundle = new Bundle();
                    resultBundle.putString("resultStatus", "fail");
                    resultBundle.putString("resultInfo", MyApplication.getAppString(R.string.umsmpospi_device_bind_timeout));
                    resultBundle.putString("deviceId", deviceId);

                    responseParam.sub_code_platform = Const.SUB_CODE_PLATFORM.APP.getCode();
                    responseJson = TransactionResultBundles.buildResponseJson(
                            Const.Transaction.UMS_DEVICE_CONNECT,responseParam,null,
                            Const.MAIN.NETWORK_ERROR.getCode(), Const.MAIN.NETWORK_ERROR.getMsg(),
                            Const.SUB.FAIL_NETWORK_N.getCode(), MyApplication.getAppString(R.string.umsmpospi_device_bind_timeout));
                    resultBundle.putString("ums_response", responseJson);

                    // 认证超时，解绑设备，结束插件处理，关闭页面
                    releaseDriver();
                    finishWithResult(resultBundle);
                }else{
                    // 提示认证超时
                    showMessage(MyApplication.getAppString(R.string.umsmpospi_device_bind_timeout), getPageName());
                }
            }
        });
    }

    /**
     * 延时后完成绑定并跳转
     */
    private void finishBinding() {
        bindDone = true;
        // After 3000 ms the runnable shows the binding text, builds a bundle with resultStatus
        // success, the device id and SUCCESS codes for the transaction type in transactionInfo,
        // closes the dialog and hands the bundle to navigateAfterConnect.
        handler.postDelayed( new Runnable() {
            @Override
            public void run() {

                showMessage(MyApplication.getAppString(R.string.umsmpospi_pos_banding), getPageName());


                Bundle resultBundle = new Bundle();
                resultBundle.putString("resultStatus", "success");
                resultBundle.putString("resultInfo", MyApplication.getAppString(R.string.umsmpospi_device_bind_success));
                resultBundle.putString("deviceId", deviceId);

                // The device id goes both into the bundle and into the JSON data built from
                // responseParam.
                responseParam.data.deviceId = deviceId;
                responseParam.sub_code_platform = Const.SUB_CODE_PLATFORM.APP.getCode();

                resultBundle.putString("ums_response", TransactionResultBundles.buildResponseJson(
                        Const.Transaction.parseTransaction(transactionInfo.transactionType),responseParam,null,
                        Const.MAIN.SUCCESS.getCode(), Const.MAIN.SUCCESS.getMsg(),
                        Const.SUB.SUCCESS.getCode(), Const.SUB.SUCCESS.getMsg()));

                DialogUtils.dismissLoading();

                navigateAfterConnect(resultBundle);
            }
        }, 3000L);
    }

    /**
     * Returns true when the back event is consumed. After binding it is swallowed. In Bluetooth
     * mode the scan stops and the page switches to page_device_setting with the same arguments.
     * Otherwise the plugin type picks the cancel result or the page to return to, and unknown
     * types return false so default back handling applies.
     */
    private boolean handleCancel(){

        if (bindDone) {
            // 已绑定成功不能回退
            return true;

        } else {
            if (connectType == 2) {
                // 蓝牙模式
                try{// 忽略取消搜索时的异常
                    bluetoothAdapter.cancelDiscovery();
                }catch (Exception e){

                }

                switchPage("page_device_setting", arguments, PageSwitcherConst.AnimType.NONE);
                return true;
            }

            Bundle resultBundle = new Bundle();
            // The plugin type writes the cancel text into transactionInfo and lets
            // TransactionResultBundles.fillResultBundle add its fields to the bundle before the
            // page finishes.
            if ("plugin".equals(pluginType)) {
                // 1、停止驱动 2、关闭页面 3、返回用户取消的报文
                transactionInfo.resultDesc = MyApplication.getAppString(R.string.umsmpospi_user_cancel_trans);
                PluginUtils.resetSwipeDriver(driverInfo);


                ResponseParam param = new ResponseParam();
                param.sub_code_platform = Const.SUB_CODE_PLATFORM.APP.getCode();
                responseJson = TransactionResultBundles.buildResponseJson(
                        Const.Transaction.parseTransaction(transactionInfo.transactionType),param,null,
                        Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(),
                        Const.SUB.CANCEL_BACK.getCode(), MyApplication.getAppString(R.string.umsmpospi_user_cancel_trans));

                resultBundle.putString("ums_response", responseJson);
                finishWithResult(TransactionResultBundles.fillResultBundle(transactionInfo, resultBundle));
                return true;
            } else if("printTicket".equals(pluginType) || "deviceConnect".equals(pluginType) || "getDeviceId".equals(pluginType)){

                // These three types return a cancel status and the same CANCEL_BACK JSON, without
                // changing transactionInfo's description.
                resultBundle.putString("resultStatus", "cancel");
                resultBundle.putString("resultInfo", MyApplication.getAppString(R.string.umsmpospi_cancel));

                ResponseParam param = new ResponseParam();
                param.sub_code_platform = Const.SUB_CODE_PLATFORM.APP.getCode();
                responseJson = TransactionResultBundles.buildResponseJson(
                        Const.Transaction.parseTransaction(transactionInfo.transactionType),param,null,
                        Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(),
                        Const.SUB.CANCEL_BACK.getCode(), MyApplication.getAppString(R.string.umsmpospi_user_cancel_trans));

                resultBundle.putString("ums_response", responseJson);
                PluginUtils.resetSwipeDriver(driverInfo);
                finishWithResult(resultBundle);
                return true;
            }else if("printSign".equals(pluginType)){
                // printSign and transactInfo return to their pages with DEVICE_CONNECT_STATUS
                // false, the same flag navigateAfterConnect sets to true after a successful bind.
                PluginUtils.resetSwipeDriver(driverInfo);
                arguments.putString("PAGE_TAG", "DeviceSettingFragment");
                arguments.putBoolean("DEVICE_CONNECT_STATUS", false);
                switchPage("page_electric_sign_msg", arguments, PageSwitcherConst.AnimType.NONE);
                return true;
            }else if("transactInfo".equals(pluginType)){
                PluginUtils.resetSwipeDriver(driverInfo);
                arguments.putString("PAGE_TAG", "DeviceSettingFragment");
                arguments.putBoolean("DEVICE_CONNECT_STATUS", false);
                switchPage("page_query_print_info", arguments, PageSwitcherConst.AnimType.NONE);
                return true;
            }
        }
        return false;
    }

    /**
     * The key event and onBackPressed both go through handleCancel, so they give the same result.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return handleCancel();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onBackPressed() {
        return handleCancel();
    }

    /**
     * Resets the swipe driver, then routes: plugin goes to page_swipe_card, printSign and
     * transactInfo to their pages with PAGE_TAG and DEVICE_CONNECT_STATUS true, and printTicket to
     * page_print_bill. Every other type, getDeviceId included, finishes with resultBundle, the
     * only branches that use it.
     */
    private void navigateAfterConnect(Bundle resultBundle) {
        PluginUtils.resetSwipeDriver(driverInfo);
        // 设备连接后按插件类型跳转或返回结果
        if ("plugin".equals(pluginType)) {
            if (PluginUtils.isNotEmptyString(titleText)) {
                setTitle(titleText);
            }

            // 跳转刷卡页面
            switchPage("page_swipe_card", arguments, PageSwitcherConst.AnimType.NONE);
        } else if ("printSign".equals(pluginType)) {
            arguments.putString("PAGE_TAG", "DeviceSettingFragment");
            arguments.putBoolean("DEVICE_CONNECT_STATUS", true);
            switchPage("page_electric_sign_msg", arguments, PageSwitcherConst.AnimType.NONE);
        }else if ("transactInfo".equals(pluginType)) {
            arguments.putString("PAGE_TAG", "DeviceSettingFragment");
            arguments.putBoolean("DEVICE_CONNECT_STATUS", true);
            switchPage("page_query_print_info", arguments, PageSwitcherConst.AnimType.NONE);
        }   else if ("printTicket".equals(pluginType)){
            // 连接设备后跳转到打印小票页面
            switchPage("page_print_bill", arguments, PageSwitcherConst.AnimType.NONE);
        }else if("getDeviceId".equals(pluginType)){
            finishWithResult(resultBundle);
        }else {
            finishWithResult(resultBundle);
        }
    }
    // 保存终端号并绑定设备
    private void onAuthenticated(String randomNumber, String signedData, String terminalId) {
        // 保存终端号
        ScreenUtil.setDeviceId(terminalId);

        // The names shift here: the server-time string becomes randNum and the signed data becomes
        // authNum in the bind request.
        bindDevice(terminalId, randomNumber, signedData);
    }


    /**
     * 保存绑定信息
     */
    private void saveBoundDevice(String deviceId) {
        // Appends a new entry with state 1 and the current time; no check is made for an existing
        // entry with the same id.
        DeviceInfo curDeviceInfo = new DeviceInfo();
        curDeviceInfo.deviceId = deviceId;
        curDeviceInfo.bindDate = PluginUtils.getCurrentDateTime();
        curDeviceInfo.state = "1";
        List<DeviceInfo> deviceInfos = SessionStore.getDeviceInfos();
        if(deviceInfos == null){
            deviceInfos = new ArrayList<>();
        }
        deviceInfos.add(curDeviceInfo);
        SessionStore.setDeviceInfos(deviceInfos);

        // Driver id, name and identifier are saved with the two support flags, the flags as true
        // or false text.
        ScreenUtil.saveDriverInfo(driverInfo.driverId,
                driverInfo.driverName,
                driverInfo.driverIdentifier,
                String.valueOf(driverInfo.driverSupportPrinter),
                String.valueOf(driverInfo.isSupportedRFID));

    }

    /**
     * Handles the three actions registered in registerUsbReceiver; it reads usbManager and
     * usbPermissionIntent, which searchUsbDevices sets.
     */
    class UsbReceiver extends BroadcastReceiver {
        private UsbReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

            switch (action){
                case "com.android.example.USB_PERMISSION":
                    synchronized (this) {
                        boolean permission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                        // A missing extra counts as denied. Denial shows a prompt whose callback
                        // repeats the text and runs handleCancel to leave the page.
                        if (permission) {
                            connectUsbDevice();
                        }else{
                            DialogUtils.showPrompt(getActivity(), MyApplication.getAppString(R.string.umsmpospi_usbDisable), new Runnable() {
                                @Override
                                public void run() {
                                    DeviceSettingFragment.this.showMessage(MyApplication.getAppString(R.string.umsmpospi_usbDisable), getPageName());
                                    // 取消返回
                                    DeviceSettingFragment.this.handleCancel();
                                }
                            });
                        }
                    }
                    break;
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    // An attach event without a device extra is ignored. Otherwise the device is
                    // connected directly or asked for permission, and the reply comes back as the
                    // first case.
                    if (usbDevice == null) {
                        return;
                    }
                    if (usbManager.hasPermission(usbDevice)) {
                        connectUsbDevice();
                    } else {
                        usbManager.requestPermission(usbDevice, usbPermissionIntent);
                    }
                    break;
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    // A removed device only releases the driver; the page and the receiver stay as
                    // they are.
                    releaseDriver();
                    break;
            }
        }
    }

    /**
     * Turns adapter broadcasts into list updates and layout changes; it is registered by
     * registerBluetoothReceiver and removed in onDestroyView.
     */
    class BluetoothReceiver extends BroadcastReceiver {
        private BluetoothReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action) || BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
                // Each found device goes through the adapter, and the confirm button is re-synced
                // to the current selection afterwards.
                final BluetoothDeviceInfo device = BluetoothDeviceInfo.fromBluetoothDevice((BluetoothDevice) intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
                deviceAdapter.addDevice(device);

                if(deviceAdapter.getSelectedDevice() == null){
                    confirmButton.setEnabled(false);
                }else{
                    confirmButton.setEnabled(true);
                }
                searchButton.setVisibility(View.VISIBLE);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                connectingLayout.setVisibility(View.VISIBLE);
                connectedLayout.setVisibility(View.GONE);

                // Spins cycleView about its own center, one turn per second, repeating until
                // DISCOVERY_FINISHED clears the animation.
                Animation rotateAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                LinearInterpolator interpolator = new LinearInterpolator();
                rotateAnimation.setInterpolator(interpolator);
                rotateAnimation.setDuration(1000);
                rotateAnimation.setRepeatCount(Animation.INFINITE);//设置重复次数
                rotateAnimation.setFillAfter(true);//停留在结束位置
                cycleView.setAnimation(rotateAnimation);
                cycleView.startAnimation(rotateAnimation);
                searchButton.setVisibility(View.VISIBLE);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                searchButton.setVisibility(View.VISIBLE);
                cycleView.clearAnimation();
                connectingLayout.setVisibility(View.GONE);
                connectedLayout.setVisibility(View.VISIBLE);
                researchButton.setVisibility(View.VISIBLE);
            }else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing state extra reads as STATE_OFF, which does nothing; turning on starts
                // discovery, so switching Bluetooth on through enableBluetooth ends in a search.
                int blueToothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                LogUtil2.info("bluetooth state change="+blueToothState);
                switch (blueToothState) {
                    case BluetoothAdapter.STATE_ON:
                        startBluetoothDiscovery();
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        break;
                }
            }else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                // The connection state is only logged; connect results come from the driver
                // delegate, not from this broadcast.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED);
                LogUtil2.info("bluetooth conn state="+state);
            }
        }
    }
}
