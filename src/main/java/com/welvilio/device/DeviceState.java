/*
 * Battery, GPS switch and location sit in volatile fields fed by the receiver, observer and
 * listener that start registers and stop removes. Orientation, Bluetooth, rotation lock, storage
 * and system memory keep their defaults until refresh runs and then hold that snapshot. CPU use
 * keeps a baseline between calls. start, unlike refresh, needs a non-null context and should be
 * paired with stop.
 */
package com.welvilio.device;

import android.Manifest;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;

import com.welvilio.agent.SdkConfig;
import com.welvilio.common.util.ContextProvider;
import com.welvilio.common.util.PermissionUtils;

/**
 * The device state: battery (from its broadcast), GPS switch (from the location settings), last
 * network location (when location service is on), and on refresh the orientation, Bluetooth,
 * rotation lock, free storage and memory; app memory and CPU are read when asked.
 */
final class DeviceState {

    /**
     * Volatile so values written from other threads are seen by the getters; the same holds for
     * the GPS and location fields below.
     */
    volatile int batteryLevel;
    volatile boolean gpsEnabled;
    LocationManager locationManager;
    volatile double latitude;
    volatile double longitude;

    private final BatteryReceiver batteryReceiver = new BatteryReceiver(this);
    private GpsSettingObserver gpsObserver;
    private LocationUpdateListener locationListener;
    private int orientation;
    private boolean bluetoothOpen;
    private boolean orientationLockOpen;
    private long usableStorage;
    private long systemUsableMemory;
    /**
     * The baseline for getAppUsedCpu is taken when this object is built, so the first call
     * averages over all the time since then.
     */
    private long lastCpuTimeMs = Process.getElapsedCpuTime();
    private long lastUptimeMs = SystemClock.uptimeMillis();
    private float appUsedCpu;

    final void start() {
        Context context = ContextProvider.getContext();
        // ACTION_BATTERY_CHANGED is sticky, so registering returns the last broadcast at once;
        // passing it to the receiver fills the level before any new broadcast arrives.
        Intent battery = context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            batteryReceiver.onReceive(context, battery);
        }
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            gpsObserver = new GpsSettingObserver(this, null);
            // Watches the location-mode setting so gpsEnabled can follow the user's switch.
            context.getContentResolver().registerContentObserver(Settings.Secure.getUriFor(Settings.Secure.LOCATION_MODE), false, gpsObserver);
            // Network updates are requested only when the SDK allows location, the coarse
            // permission is held and the network provider is on.
            if (SdkConfig.getInstance().isLocationServiceEnabled()
                    && PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                    && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationListener = new LocationUpdateListener(this);
                // At most one update per minute or per 100 metres moved, delivered on the main
                // thread.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000L, 100f, locationListener, Looper.getMainLooper());
            }
        }
    }

    final void stop() {
        Context context = ContextProvider.getContext();
        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // so stop tolerates running without start.
            context.unregisterReceiver(batteryReceiver);
        } catch (IllegalArgumentException e) {
            // not registered
        }
        if (gpsObserver != null) {
            context.getContentResolver().unregisterContentObserver(gpsObserver);
            gpsObserver = null;
        }
        // Also callable on its own, to end location updates while the other registrations stay.
        removeNetworkLocationUpdates();
    }

    final void removeNetworkLocationUpdates() {
        // Nulling the listener makes a second call a no-op.
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
            locationListener = null;
        }
    }

    final void refresh() {
        Context context = ContextProvider.getContext();
        if (context == null) {
            return;
        }
        orientation = context.getResources().getConfiguration().orientation;
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        try {
            bluetoothOpen = bluetooth != null && bluetooth.isEnabled();
        } catch (SecurityException e) {
            bluetoothOpen = false;
        }
        // ACCELEROMETER_ROTATION is 0 when auto-rotate is off, which counts as the lock being
        // open; a missing setting defaults to 1, read as unlocked.
        orientationLockOpen = Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1) == 0;
        // Free bytes on the data partition.
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        usableStorage = stat.getAvailableBytes();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memory);
            systemUsableMemory = memory.availMem;
        }
    }

    final double getLatitude() {
        return latitude;
    }

    final double getLongitude() {
        return longitude;
    }

    /**
     * Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE.
     */
    final int getOrientation() {
        // 0 is ORIENTATION_UNDEFINED and is also the value before the first refresh; both are
        // reported as portrait.
        return orientation == 0 ? Configuration.ORIENTATION_PORTRAIT : orientation;
    }

    final boolean isGpsOpen() {
        return gpsEnabled;
    }

    final boolean isBluetoothOpen() {
        return bluetoothOpen;
    }

    final boolean isOrientationLockOpen() {
        return orientationLockOpen;
    }

    final long getUsableStorage() {
        return usableStorage;
    }

    final long getSystemUsableMemory() {
        return systemUsableMemory;
    }

    final int getBattery() {
        return batteryLevel;
    }

    /**
     * The app's used Java heap in megabytes.
     */
    final float getAppUsedMemory() {
        Runtime runtime = Runtime.getRuntime();
        // For example, 64 MB total with 16 MB free gives 48.0.
        return (runtime.totalMemory() - runtime.freeMemory()) / (1024f * 1024f);
    }

    /**
     * The app's CPU use in percent of one core since the previous call.
     */
    final synchronized float getAppUsedCpu() {
        long cpuMs = Process.getElapsedCpuTime();
        long uptimeMs = SystemClock.uptimeMillis();
        // When no uptime has passed, the previous value is returned and the baseline kept,
        // avoiding a division by zero.
        if (uptimeMs > lastUptimeMs) {
            // 50 ms of CPU over 200 ms of uptime gives 25.0; several busy threads can push it
            // above 100.
            appUsedCpu = 100f * (cpuMs - lastCpuTimeMs) / (uptimeMs - lastUptimeMs);
            lastCpuTimeMs = cpuMs;
            lastUptimeMs = uptimeMs;
        }
        return appUsedCpu;
    }

    /**
     * The system's CPU use is not readable by apps (/proc/stat is closed since Android 8); 0.
     */
    final float getSystemUsedCpu() {
        return 0f;
    }
}
