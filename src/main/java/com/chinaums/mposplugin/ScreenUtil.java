/*
 * Singleton store for app settings in the default SharedPreferences. It holds driver and device
 * details, screen size, merchant ids, bound device lists, the order id and device identifiers.
 * initialize must run first, because every static accessor dereferences the instance's preferences
 * field. Writes use commit, which saves synchronously. Bound devices are stored as three parallel
 * comma-joined strings that getDeviceInfos splits back by index.
 */
package com.chinaums.mposplugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.model.DeviceInfo;
import com.chinaums.mposplugin.model.DriverInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;

public class ScreenUtil implements Initializable {

    private static ScreenUtil instance;
    private static String driverIdKey = "DriverId";
    private static String deviceIdKey = "DeviceId";
    private static String driverNameKey = "DriverName";
    private static String driverIdentifierKey = "DriverIdentifier";
    private static String driverSupportPrinterKey = "DriverSupportPrinter";
    private static String driverSupportRfidKey = "DriverSupportRFID";
    private static String connectedDeviceKey = "connectedDevice";
    private static String deviceImeiKey = "DeviceImei";
    private static String deviceImsiKey = "DeviceImsi";

    private static String screenWidthKey = "screenWidth";
    private static String screenHeightKey = "screenHeight";

    private static String billsMidKey = "billsMID";
    private static String billsTidKey = "billsTID";

    private static String bindDatesKey = "Binddates";
    private static String deviceIdsKey = "DeviceIds";
    private static String statesKey = "states";

    private static String printStatusKey = "print_status";

    private static String merOrderIdKey = "merOrderId";

    private ScreenUtil() {}

    public static synchronized ScreenUtil getInstance() {

        if (instance == null) {
            instance = new ScreenUtil();
        }
        return instance;
    }

    /**
     * Null until an initialize overload runs; both overloads ignore the tag and bind the same
     * default preferences.
     */
    private SharedPreferences preferences;

    @Override
    public void initialize(Context context) {

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public void initialize(Context context, String tag) {

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getMerOrderId() {

        return getInstance().preferences.getString(merOrderIdKey, "");
    }

    public static void setMerOrderId(String merOrderId) {

        getInstance().preferences.edit().putString(merOrderIdKey, merOrderId).commit();
    }

    public static String getDeviceId() {

        return getInstance().preferences.getString(deviceIdKey, "");
    }

    public static void setDeviceId(String deviceId) {

        getInstance().preferences.edit().putString(deviceIdKey, deviceId).commit();
    }

    public static int getScreenWidth() {

        return getInstance().preferences.getInt(screenWidthKey, 0);
    }

    public static boolean isConnectedDevice() {

        return getInstance().preferences.getBoolean(connectedDeviceKey, false);
    }

    public static void setScreenWidth(int screenWidth) {

        getInstance().preferences.edit().putInt(screenWidthKey, screenWidth).commit();
    }

    public static void setBillsMid(String billsMid) {

        getInstance().preferences.edit().putString(billsMidKey, billsMid).commit();
    }

    public static void setBillsTid(String billsTid) {

        getInstance().preferences.edit().putString(billsTidKey, billsTid).commit();
    }

    public static int getScreenHeight() {

        return getInstance().preferences.getInt(screenHeightKey, 0);
    }

    public static void setScreenHeight(int screenHeight) {

        getInstance().preferences.edit().putInt(screenHeightKey, screenHeight).commit();
    }

    public static DriverInfo getDriverInfo() {

        DriverInfo driverInfo = new DriverInfo();
        // -1 marks a missing saved driver; the support flags are stored as strings and parsed with
        // Boolean.valueOf.
        driverInfo.driverId = getInstance().preferences.getInt(driverIdKey, -1);
        driverInfo.driverName = getInstance().preferences.getString(driverNameKey, "");
        driverInfo.driverIdentifier = getInstance().preferences.getString(driverIdentifierKey, "");
        driverInfo.driverSupportPrinter = Boolean.valueOf(getInstance().preferences.getString(driverSupportPrinterKey, "false"));
        driverInfo.isSupportedRFID = Boolean.valueOf(getInstance().preferences.getString(driverSupportRfidKey, "false"));
        return driverInfo;
    }

    public static void saveDriverInfo(int driverId, String driverName, String driverIdentifier, String driverSupportPrinter, String driverSupportRfid) {

        // Every save also sets connectedDevice to true, which isConnectedDevice then reports.
        getInstance().preferences.edit().putInt(driverIdKey, driverId).putString(driverNameKey, driverName).putString(driverIdentifierKey, driverIdentifier).putString(driverSupportPrinterKey, driverSupportPrinter)
                        .putString(driverSupportRfidKey, driverSupportRfid).putBoolean(connectedDeviceKey, true).commit();
    }

    /**
     * Joins each field with a trailing comma, then strips it. For example, ids "A" and "B" store
     * "A,B". An empty list stores three empty strings.
     */
    public static void saveDeviceInfos(List<DeviceInfo> deviceInfos) {

        String bindDates = "";
        String deviceIds = "";
        String states = "";
        for (DeviceInfo deviceInfo : deviceInfos) {
            bindDates += deviceInfo.bindDate + ",";
            deviceIds += deviceInfo.deviceId + ",";
            states += deviceInfo.state + ",";
        }

        getInstance().preferences.edit().putString(bindDatesKey, trimTrailingComma(bindDates)).putString(deviceIdsKey, trimTrailingComma(deviceIds)).putString(statesKey, trimTrailingComma(states)).commit();
    }

    public static List<DeviceInfo> getDeviceInfos() {

        List<DeviceInfo> deviceInfos = new ArrayList<DeviceInfo>();
        String bindDatesString = getInstance().preferences.getString(bindDatesKey, "");
        String deviceIdsString = getInstance().preferences.getString(deviceIdsKey, "");
        String statesString = getInstance().preferences.getString(statesKey, "");
        // An empty saved list stores three empty strings and reads back as an empty list.
        if (StringUtils.isEmpty(bindDatesString) && StringUtils.isEmpty(deviceIdsString) && StringUtils.isEmpty(statesString)) {
            return deviceInfos;
        }
        // The -1 limit keeps trailing empty fields, so "A," splits into two elements rather than
        // one.
        String[] bindDates = bindDatesString.split(",", -1);
        String[] deviceIds = deviceIdsString.split(",", -1);
        String[] states = statesString.split(",", -1);
        // bindDates and states must have at least as many elements as deviceIds. The -1 limit
        // keeps trailing empty elements, so a trailing empty value does not shorten its array.
        for (int i = 0; i < deviceIds.length; i++) {
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.bindDate = bindDates[i];
            deviceInfo.deviceId = deviceIds[i];
            deviceInfo.state = states[i];
            deviceInfos.add(deviceInfo);
        }
        return deviceInfos;
    }

    private static String trimTrailingComma(String origValue) {

        String newValue = origValue;
        if (StringUtils.isNotEmpty(newValue)) {
            // Cuts at the last comma only, so an earlier comma stays. A value with no comma makes
            // lastIndexOf return -1, and substring then throws.
            newValue = newValue.substring(0, newValue.lastIndexOf(","));
        }
        return newValue;
    }

    /**
     * The first call caches the identifier: the platform id if available, otherwise 15 random
     * digits. Later calls return the cached value unchanged.
     */
    public static String getDeviceImei() {

        String deviceImei = getInstance().preferences.getString(deviceImeiKey, "");
        if (StringUtils.isEmpty(deviceImei)) {
            deviceImei = EnvironmentDetector.getDeviceId2(MyApplication.getAppContext());
            if (StringUtils.isEmpty(deviceImei)) {
                deviceImei = RandomStringUtils.randomNumeric(15);
            }
            getInstance().preferences.edit().putString(deviceImeiKey, deviceImei).commit();
        }
        return deviceImei;
    }

    /**
     * Same caching as getDeviceImei, using the subscriber id with a 15-digit random fallback.
     */
    public static String getDeviceImsi() {

        String deviceImsi = getInstance().preferences.getString(deviceImsiKey, "");
        if (StringUtils.isEmpty(deviceImsi)) {
            deviceImsi = EnvironmentDetector.getSubscriberId2(MyApplication.getAppContext());
            if (StringUtils.isEmpty(deviceImsi)) {
                deviceImsi = RandomStringUtils.randomNumeric(15);
            }
            getInstance().preferences.edit().putString(deviceImsiKey, deviceImsi).commit();
        }
        return deviceImsi;
    }

    public static String getDeviceAddress() {

        return DeviceAddressHelper.getAddress(MyApplication.getAppContext());
    }

    @Override
    public void release() {}
}
