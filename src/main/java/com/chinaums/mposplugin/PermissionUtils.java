/*
 * Checks runtime permissions and reports the result through PermissionCallback without prompting
 * the user itself. On API 23 and above, each permission is checked with
 * Context.checkSelfPermission. Below that, every permission counts as granted and gotoPage runs at
 * once. Callbacks run synchronously on the caller's thread.
 */
package com.chinaums.mposplugin;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

    /**
     * requestPermissions calls gotoPage or noGranted(String[]); checkPermission calls gotoPage or
     * noGranted().
     */
    public interface PermissionCallback {
        /**
         * 权限均已授予，继续执行
         */
        void gotoPage();

        /**
         * 申请授权
         *
         * @param noGrantedPermissions
         */
        void noGranted(String[] noGrantedPermissions);

        /**
         * 权限未授予
         */
        void noGranted();
    }

    /**
     * 检测权限 处理，用于需要使用权限的地方
     *
     * @param context            ：上下文
     * @param permissions        ：权限
     * @param permissionCallback ：权限回调处理
     */
    public static void requestPermissions(Context context, String[] permissions, PermissionCallback permissionCallback) {
        //系统版本不低于23时检查权限
        if (Build.VERSION.SDK_INT >= 23) {
            // Collects only the denied permissions, in input order; an empty input array leads
            // straight to gotoPage.
            List<String> permissionBack = new ArrayList<>();
            permissionBack.clear();
            for (String permission : permissions) {
                if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    permissionBack.add(permission);
                }
            }

            //有权限没通过，需要申请
            if (!permissionBack.isEmpty()) {
                // Only the denied subset is passed on, for the callback to request.
                permissionCallback.noGranted(permissionBack.toArray(new String[permissionBack.size()]));
            } else {
                //说明权限都已经通过，可以做你想做的事情去
                permissionCallback.gotoPage();
            }
        } else {
            //系统版本低于23时直接继续
            permissionCallback.gotoPage();
        }
    }

    /**
     * 检测权限 处理，用于需要使用权限的地方
     *
     * @param context            ：上下文
     * @param permission         ：权限
     * @param permissionCallback ：权限回调处理
     */
    public static void checkPermission(Context context, String permission, PermissionCallback permissionCallback) {
        //系统版本不低于23时检查权限
        if (Build.VERSION.SDK_INT >= 23) {
            // A denied permission triggers the no-argument noGranted, not the array variant used
            // by requestPermissions.
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                permissionCallback.noGranted();
            } else {
                //说明权限都已经通过，可以做你想做的事情去
                permissionCallback.gotoPage();
            }
        } else {
            //系统版本低于23时直接继续
            permissionCallback.gotoPage();
        }
    }
}
