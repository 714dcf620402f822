/*
 * Collects device, device-state and network information from three provider objects and hands it
 * out either as freshly built beans or as single values, from one shared instance. The constructor
 * chain creates the providers once. The synchronized start and stop methods drive only the
 * device-state provider, guarded by the started flag. The bean builders for device state and
 * network refresh their provider before reading it, while the single-value accessors read whatever
 * the last refresh left behind.
 */
package com.welvilio.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.welvilio.agent.AgentContext2;
import com.welvilio.agent.android.business.entity.DeviceInfoBean;
import com.welvilio.agent.android.business.entity.DeviceStateInfoBean;
import com.welvilio.agent.android.business.entity.NetStateInfoBean;
import com.welvilio.common.util.ContextProvider;
import com.welvilio.custom.UserCustomService;
import com.welvilio.service.BaseService;

public final class DeviceMonitor extends BaseService {

    /**
     * Read without any refresh, both by getDeviceInfo and by the device id accessors.
     */
    private DeviceInfoProvider deviceInfoProvider;
    private NetworkMonitor netStateProvider;
    /**
     * The only provider started and stopped together with the service.
     */
    private DeviceState deviceStateProvider;
    /**
     * Keeps start from starting the state provider a second time; read and written only under the
     * instance lock.
     */
    private boolean started;

    /**
     * 供单例持有类创建实例
     */
    DeviceMonitor(byte marker) {
        // Delegates to the private no-argument constructor, which creates the providers.
        this();
    }

    private DeviceMonitor() {
        // Runs the base constructor with null first; the providers are assigned only after it
        // returns, so they do not exist while the superclass constructor runs.
        this(null);
        deviceInfoProvider = new DeviceInfoProvider();
        netStateProvider = new NetworkMonitor();
        deviceStateProvider = new DeviceState();
    }

    private DeviceMonitor(AgentContext2 agentContext2) {
        // The argument is not passed on, so the base service always receives null.
        super(null);
    }

    public static DeviceMonitor getInstance() {
        return SettingsHolder.instance;
    }

    @Override
    public final synchronized boolean start() {
        // Repeated calls return true without starting the provider again.
        if (!started) {
            started = true;

            deviceStateProvider.start();
        }

        return true;
    }

    @Override
    public final synchronized boolean stop() {
        // There is no started check, so the provider's stop runs on every call, even before start;
        // clearing the flag lets a later start run again.
        started = false;

        deviceStateProvider.stop();

        return true;
    }

    /**
     * 获取设备信息
     */
    public final DeviceInfoBean getDeviceInfo() {
        // A new bean is filled on every call, straight from the provider with no refresh.
        DeviceInfoProvider provider = getDeviceInfoProvider();
        DeviceInfoBean bean = new DeviceInfoBean();
        bean.mOsVersion = provider.getOsVersion();
        bean.mAppVersion = provider.getAppVersion();
        bean.mChannelId = provider.getChannelId();
        bean.mBrandName = provider.getBrandName();
        bean.mDeviceId = provider.getDeviceId();
        bean.mModel = provider.getModel();
        bean.mCpuModel = provider.getCpuModel();
        bean.mCpuInstructionSet = provider.getCpuInstructionSet();
        bean.mCpuHardware = provider.getCpuHardware();
        bean.mIsRoot = provider.isRoot();
        bean.mDisplaySize = provider.getDisplaySize();
        bean.mLanguage = provider.getLanguage();
        bean.mTotalMemory = provider.getTotalMemory();
        // The app name is the package name of the agent context, not a provider value.
        bean.mAppName = AgentContext2.getInstance().getContext().getPackageName();
        bean.mDeviceIdArray = provider.getDeviceIdArray();
        bean.mCustomizedOsVersion = provider.getCustomizedOsVersion();
        return bean;
    }

    private DeviceInfoProvider getDeviceInfoProvider() {
        return deviceInfoProvider;
    }

    /**
     * 获取设备状态信息
     */
    public final DeviceStateInfoBean getDeviceStateInfo() {
        DeviceState provider = getDeviceStateProvider();
        DeviceStateInfoBean bean = new DeviceStateInfoBean();
        bean.mLatitude = provider.getLatitude();
        bean.mLongitude = provider.getLongitude();
        bean.mOrientation = provider.getOrientation();
        bean.mGpsIsOpen = provider.isGpsOpen();
        bean.mBluetoothOpen = provider.isBluetoothOpen();
        AgentContext2.getInstance();
        // The member id and the custom key-value data come from the user custom service, not from
        // the state provider.
        bean.mMemberId = UserCustomService.getCustomerFlag();
        bean.mOrientationLockOpen = provider.isOrientationLockOpen();
        bean.mUsableStorage = provider.getUsableStorage();
        bean.mSystemUsableMemory = provider.getSystemUsableMemory();
        bean.mBattery = provider.getBattery();
        bean.mAppUsedMemory = provider.getAppUsedMemory();
        bean.mAppUsedCpu = provider.getAppUsedCpu();
        bean.mSystemUsedCpu = provider.getSystemUsedCpu();
        AgentContext2.getInstance();
        bean.mKeyValue = UserCustomService.getCustomData();
        return bean;
    }

    private DeviceState getDeviceStateProvider() {
        // Refreshing before each read makes getDeviceStateInfo return a current snapshot;
        // getAppCpuUsage and getAppMemoryUsage skip this step.
        deviceStateProvider.refresh();
        return deviceStateProvider;
    }

    /**
     * 获取网络状态信息
     */
    public final NetStateInfoBean getNetStateInfo() {
        NetworkMonitor provider = getNetStateProvider();
        NetStateInfoBean bean = new NetStateInfoBean();
        // The cached value is current as of the refresh done in getNetStateProvider.
        bean.mSignal = provider.getCachedValue();
        bean.mNetworkStandard = provider.getNetworkSubtypeName();
        return bean;
    }

    private NetworkMonitor getNetStateProvider() {
        netStateProvider.refresh();
        return netStateProvider;
    }

    /**
     * 获取设备ID标识
     */
    public final String getDeviceId() {
        return getDeviceInfoProvider().getDeviceId();
    }

    /**
     * 获取网络类型
     */
    public final int getNetworkType() {
        // There is no refresh here, so the subtype dates from the last refresh, which
        // getNetStateInfo triggers.
        return netStateProvider.getNetworkSubtype();
    }

    /**
     * 获取网络规范
     */
    public final String getNetworkStandard() {
        return netStateProvider.getNetworkSubtypeName();
    }

    /**
     * 获取信号强度
     */
    public final long getSignal() {
        // This is the same cached value getNetStateInfo reports, without refreshing it first.
        return netStateProvider.getCachedValue();
    }

    /**
     * 获取运营商名
     */
    public final String getOperatorName() {
        return netStateProvider.getOperatorName();
    }

    /**
     * 获取系统连接类型
     */
    public final int getConnectionType() {
        return netStateProvider.getConnectionType();
    }

    /**
     * 获取ID标识
     */
    public final String getDeviceIdArray() {
        String deviceIdArray = getDeviceInfoProvider().getDeviceId();
        return deviceIdArray;
    }

    /**
     * 获取应用CPU使用率
     */
    public final float getAppCpuUsage() {
        // There is no refresh, so the usage dates from the last getDeviceStateInfo call.
        return deviceStateProvider.getAppUsedCpu();
    }

    /**
     * 获取应用内存使用率
     */
    public final float getAppMemoryUsage() {
        return deviceStateProvider.getAppUsedMemory();
    }

    /**
     * 移动网络是否打开
     */
    public final boolean isMobileDataEnabled() {
        return netStateProvider.isMobileDataEnabled();
    }

    /**
     * 判断网络是否已连接
     *
     * @return true(网络已经连接) or false（ 没有连接）
     */
    private boolean isNetworkConnected() {
        // Returns false when the connectivity service is not available.
        ConnectivityManager connMgr = (ConnectivityManager) ContextProvider.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr == null) {
            return false;
        }
        NetworkInfo[] networkInfo = connMgr.getAllNetworkInfo();
        // A null or empty network list means there is nothing to check, so the result is false.
        if (networkInfo == null || networkInfo.length <= 0) {
            return false;
        }
        // One network in the CONNECTED state is enough; for example, Wi-Fi disconnected and mobile
        // connected gives true.
        for (int i = 0; i < networkInfo.length; i++) {
            if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }
        }
        return false;
    }

}
