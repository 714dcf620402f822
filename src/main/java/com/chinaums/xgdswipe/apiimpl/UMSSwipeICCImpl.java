/*
 * Keeps one shared driver per process and moves the Bluetooth start onto the main thread; every
 * other call is inherited unchanged from the parent driver.
 */
package com.chinaums.xgdswipe.apiimpl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.chinaums.umsswipe.api.UMSSwipeICC;
import com.landicorp.android.umsapi.NativeSwipeICCServiceDriver;

/**
 * UPOS终端驱动：UPOS服务应用(com.dorsaza.upos.uapi)的设备服务驱动，工厂共用一个实例。
 */
public class UMSSwipeICCImpl extends NativeSwipeICCServiceDriver {

    /**
     * Set once under the class lock in getInstance and never cleared here.
     */
    private static UMSSwipeICCImpl instance;

    /**
     * Bound to the main looper, so work posted through it runs on the main thread whichever thread
     * calls in.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private UMSSwipeICCImpl(Context context) {
        super(context);
    }

    /**
     * synchronized stops two threads from each creating an instance. Only the first caller's
     * context is used; contexts passed in later calls are ignored.
     */
    public static synchronized UMSSwipeICC getInstance(Context context) {
        if (instance == null) {
            // The application context outlives any single screen, so the shared instance does not
            // hold on to the Activity it was first given.
            instance = new UMSSwipeICCImpl(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * 插件在后台线程连接设备；登录设备服务及其回调在主线程执行。
     */
    @Override
    public void startBluetooth(final String deviceName, final String identifier) {
        // post returns at once, so startBluetooth returns before the connection attempt has begun.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The qualified super call reaches the parent's startBluetooth; an unqualified
                // call would re-enter this override and post again endlessly.
                UMSSwipeICCImpl.super.startBluetooth(deviceName, identifier);
            }
        });
    }
}
