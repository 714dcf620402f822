/*
 * Each getter reads one value fresh on every call, from Build constants, the default Locale, the
 * file system, SdkConfig, or system services reached through ContextProvider's context. Nothing is
 * cached. The context-based getters need that context to be set.
 */
package com.welvilio.device;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.welvilio.agent.SdkConfig;
import com.welvilio.common.util.ContextProvider;

import java.io.File;
import java.util.Locale;

/**
 * The device and app identity.
 */
final class DeviceInfoProvider {

    final String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    final String getAppVersion() {
        return SdkConfig.getInstance().getAppVersion();
    }

    final String getChannelId() {
        return SdkConfig.getInstance().getChannelId(ContextProvider.getContext());
    }

    final String getBrandName() {
        return Build.BRAND;
    }

    final String getDeviceId() {
        return SdkConfig.getDeviceId();
    }

    final String getModel() {
        return Build.MODEL;
    }

    final String getCpuModel() {
        // Reports Build.BOARD as the CPU model.
        return Build.BOARD;
    }

    final String getCpuInstructionSet() {
        // The first supported ABI is the preferred one; "" when the list is empty.
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
    }

    final String getCpuHardware() {
        return Build.HARDWARE;
    }

    final boolean isRoot() {
        // Root means an su binary exists at any of these paths; the first hit returns true.
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su"};
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * "width*height" in pixels.
     */
    final String getDisplaySize() {
        DisplayMetrics metrics = ContextProvider.getContext().getResources().getDisplayMetrics();
        // For example "1080*2340".
        return metrics.widthPixels + "*" + metrics.heightPixels;
    }

    final String getLanguage() {
        // Locale.toString, for example "en_US".
        return Locale.getDefault().toString();
    }

    final long getTotalMemory() {
        ActivityManager manager = (ActivityManager) ContextProvider.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(memory);
        // Total RAM in bytes.
        return memory.totalMem;
    }

    /**
     * The device ids the agent knows, ","-separated.
     */
    final String getDeviceIdArray() {
        // Delegates to getDeviceId, so it holds the one id SdkConfig gives.
        return getDeviceId();
    }

    final String getCustomizedOsVersion() {
        // Build.DISPLAY, the build's display id string.
        return Build.DISPLAY;
    }
}
