/*
 * Answers whether a permission is granted, treating a missing context as not granted.
 */
package com.welvilio.common.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Permission checks of the agent.
 */
public final class PermissionUtils {

    private PermissionUtils() {
    }

    public static boolean hasPermission(Context context, String permission) {
        // A grant held by the IPC caller being served or by this app itself both count.
        return context != null && context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
