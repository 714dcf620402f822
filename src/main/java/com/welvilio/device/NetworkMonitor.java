/*
 * Reports the device's network state from ConnectivityManager: a coarse wifi/net/wap label, the
 * mobile subtype and its name, the connection type, the operator name and the mobile-data setting.
 * refresh() updates the subtype, a cached value from AgentContext2's network stats, and the label,
 * at most once per five seconds. The public getters instead query the system on every call. When a
 * lookup fails or permission is missing, the fields keep their last values.
 */
package com.welvilio.device;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.welvilio.agent.AgentContext2;
import com.welvilio.agent.SdkConfig;
import com.welvilio.common.util.ContextProvider;
import com.welvilio.common.util.PermissionUtils;
import com.welvilio.logging.AgentLogger;
import com.welvilio.logging.Logger2;

/**
 * 网络类型定义
 */
public final class NetworkMonitor{
    
    private final static String WIFI_TYPE = "wifi";
    
    private final static String NET_TYPE = "net";
    
    private final static String WAP_TYPE = "wap";

    private final static long CACHE_INTERVAL_MS = 5000L;

    /**
     * Stays wifi until the first successful lookup classifies the active network.
     */
    private String networkType = WIFI_TYPE;
    
    /**
     * -1 means there is no mobile subtype; it is set for WiFi.
     */
    private int networkSubtype = -1;

    private String networkSubtypeName = "";
    
    /**
     * Starts at 0, so the first refresh runs only once elapsedRealtime exceeds 5000 ms since boot.
     */
    private long lastUpdateTime;

    private long cachedValue;

    private Logger2 logger = AgentLogger.getLogger();

    private Context context = ContextProvider.getContext();
    
    public NetworkMonitor(){
        refresh();
    }
    
    final void refresh(){
        try{
        	  long nowTime = SystemClock.elapsedRealtime();
            // With a last update at 10000 ms, a call at 14000 is skipped and one at 15001
            // refreshes. An exception skips setting lastUpdateTime, so the next call retries.
            if(nowTime - lastUpdateTime  > CACHE_INTERVAL_MS){
                updateNetworkSubtype();
                refreshCachedValue();
                updateNetworkType();
                lastUpdateTime = nowTime;
            }
        }catch(Exception e){
        }
    }

    /**
     * 更新当前网络状态，供其他代码调用。
     * @return 网络状态，见android.telephony.TelephonyManager
     */
    final int updateNetworkSubtype() {

        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (manager == null) {
            return -1;
        }
        // 根据权限检测设置进行相应的网络获取，避免动态取消权限是报错
        NetworkInfo info = null;
        try {
            // Without ACCESS_NETWORK_STATE, info stays null and the method returns -1 instead of
            // throwing.
            if (PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
                info = manager.getActiveNetworkInfo();
            }

            // Returns -1 but leaves the stored subtype and name unchanged, so the getters keep
            // reporting the previous network.
            if (info == null || !info.isAvailable()) {
                return -1;
            }

            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    networkSubtype = -1;
                    networkSubtypeName = "WiFi";
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    networkSubtype = info.getSubtype();
                    networkSubtypeName = info.getSubtypeName();
                    break;
                // Other connection types also leave the previous subtype and name in place.
                default:
                    break;
            }

        } catch (Exception e) {
        }
        // Also reached after a caught exception, in which case it returns the previously stored
        // subtype.
        return networkSubtype;
    }

    private long refreshCachedValue() {
        // Fetches the stats value only when TCP ping is enabled; otherwise it returns the last
        // fetched value, initially 0.
        if (SdkConfig.getInstance().isTcpPingEnabled()) {
            cachedValue = AgentContext2.getInstance().getNetworkStats().getValue();
        }
        return cachedValue;
    }

    final boolean updateNetworkType() {

        boolean status = false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return status;
        }
        // 根据权限检测设置进行相应的网络获取，避免动态取消权限是报错
        NetworkInfo info = null;

        if (PermissionUtils.hasPermission(context,Manifest.permission.ACCESS_NETWORK_STATE)) {
            info = manager.getActiveNetworkInfo();
        }
        
        // On failure, networkType keeps its last value and false is returned.
        if (info == null || !info.isAvailable()) {
            logger.e("NetworkInfo null or not available");
        } else {
            networkType = classifyNetwork(info);
            status = true;
        }
        return status;
    }
    
    private static String classifyNetwork(NetworkInfo info) {
        switch (info.getType()) {
        case ConnectivityManager.TYPE_WIFI:
            return WIFI_TYPE;
        case ConnectivityManager.TYPE_MOBILE:
            String extraInfo = info.getExtraInfo();
            if (extraInfo != null) {
                extraInfo = extraInfo.toLowerCase();
                // Lower-cased extra info containing wap, or equal to #777, counts as WAP: cmwap
                // gives wap and cmnet gives net.
                if (extraInfo.contains(WAP_TYPE) || "#777".equals(extraInfo)) {
                    return WAP_TYPE;
                } else if (extraInfo.contains(NET_TYPE) || extraInfo.contains("lte")) {
                    return NET_TYPE;
                }
            }
            // Mobile networks without matching extra info, and all other types, fall back to net.
            return NET_TYPE;
        default:
            return NET_TYPE;
        }
    }
    
    public final int getNetworkSubtype() {
        updateNetworkSubtype();
        return networkSubtype;
    }

    public final long getCachedValue() {
        refreshCachedValue();
        return cachedValue;
    }

    public final String getNetworkType() {
        updateNetworkType();
        return networkType;
    }

    public final String getOperatorName() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Empty string when the telephony service is unavailable.
        return telephony == null ? "" : telephony.getNetworkOperatorName();
    }

    /**
     * The ConnectivityManager type of the active network, -1 without one.
     */
    public final int getConnectionType() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // -1 when the service is missing, permission is absent or no network is active; unlike the
        // update methods, this does not check isAvailable.
        NetworkInfo info = manager == null || !PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)
                ? null : manager.getActiveNetworkInfo();
        return info == null ? -1 : info.getType();
    }

    public final boolean isMobileDataEnabled() {
        // Reads the global mobile_data setting; a missing setting counts as disabled.
        return Settings.Global.getInt(context.getContentResolver(), "mobile_data", 0) == 1;
    }

    public final String getNetworkSubtypeName() {
        updateNetworkSubtype();
        // The subtype name from NetworkInfo may be null, so an empty string is returned in its
        // place.
        return networkSubtypeName == null ? "" : networkSubtypeName;
    }

}
