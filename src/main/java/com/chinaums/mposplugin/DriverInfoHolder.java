/*
 * Keeps one process-wide cached DriverInfo and rebuilds it when needed. getCurrentDriver first
 * asks EnvironmentDetector whether the UPOS service is installed. If it is, it uses a fixed driver
 * with id 11 and saves that driver through ScreenUtil. If not, it loads the driver info that
 * ScreenUtil has stored. When the stored info differs from the cache, it stops the old driver's
 * Bluetooth and builds a new driver instance. ScreenUtil must be initialized first, because both
 * branches read or write its preferences.
 */
package com.chinaums.mposplugin;

import android.content.Context;

import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.model.DriverInfo;
import com.chinaums.umsswipe.drivers.UmsSwipeDriverFactory;

public class DriverInfoHolder implements Initializable {

    /**
     * Static and shared by all callers; only setCurrentDriver and getCurrentDriver replace it.
     */
    private static DriverInfo currentDriver;
    private static DriverInfoHolder instance;

    /**
     * Replaces the cache directly: nothing is persisted and the previous driver's Bluetooth is not
     * stopped.
     */
    public static void setCurrentDriver(DriverInfo currentDriver) {

        DriverInfoHolder.currentDriver = currentDriver;
    }

    private DriverInfoHolder() {}

    public static synchronized DriverInfoHolder getInstance() {

        if (instance == null) {
            instance = new DriverInfoHolder();
        }
        return instance;
    }

    @Override
    public void initialize(Context context) {}

    @Override
    public void initialize(Context context, String tag) {}

    @Override
    public void release() {}

    /**
     * UPOS service present: set up its driver (id 11) now.
     */
    public static void onUapiInstalled() {
        // The returned driver is discarded; the call only fills the cache and persists the id 11
        // entry.
        getCurrentDriver();
    }

    public static DriverInfo getCurrentDriver() {

        // When this check passes, a fixed driver with id 11 is built when no id 11 driver is
        // cached, and saved with both support flags set to "true".
        if (EnvironmentDetector.isUposInstalled(MyApplication.getAppContext(), true)) {
            // An existing id 11 driver is reused as is, so the factory and the save run only once
            // per switch to id 11.
            if (currentDriver == null || currentDriver.driverId != 11) {
                currentDriver = new DriverInfo();
                currentDriver.driverId = 11;
                currentDriver.driverName = "";
                currentDriver.driverIdentifier = "";
                currentDriver.driver = UmsSwipeDriverFactory.newDriverInstance(11, MyApplication.getAppContext());
                ScreenUtil.saveDriverInfo(currentDriver.driverId, currentDriver.driverName, currentDriver.driverIdentifier, "true", "true");
            }
            return currentDriver;
        } else {
            // ScreenUtil builds a fresh object on each call; its driverId is -1 when no driver has
            // been saved.
            DriverInfo test = ScreenUtil.getDriverInfo();
            if (currentDriver != null) {
                // The cached driver instance is kept only when DriverInfo.equals matches the
                // stored info.
                if (currentDriver.equals(test)) {
                    return currentDriver;
                } else {
                    // The outgoing driver's Bluetooth is stopped before the cache is overwritten,
                    // because the reference is lost after the assignment below.
                    if (currentDriver.driver != null) {
                        currentDriver.driver.stopBluetooth();
                    }
                }
            }
            currentDriver = test;
            LogUtil2.debug("curDriverInfo.driverId=" + currentDriver.driverId);
            // The driver is built from the stored id even when that id is the -1 default.
            currentDriver.driver = UmsSwipeDriverFactory.newDriverInstance(currentDriver.driverId, MyApplication.getAppContext());
            return currentDriver;
        }
    }
}
