/*
 * Probes the device and app environment for payment checks: telephony identifiers, location
 * provider state, per-process memory, whether packages are installed, signs of root, signs of
 * runtime hooking, and signs of an emulator. The public checks isDeviceRooted, isEnvironmentHooked
 * and isSuspiciousEnvironment each OR several private or public probes with short-circuit
 * evaluation, so the first positive probe ends the check and later ones never run. All methods are
 * static, and the only shared state is the fixed path list used by hasEmulatorDevice.
 * isUposInstalled also persists its answer through PreferenceUtil, so a later call with fromCache
 * set can reuse it.
 */
package com.chinaums.mposplugin;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class EnvironmentDetector {

    /**
     * Fixed device paths that hasEmulatorDevice tests; any single existing path is enough for a
     * true result.
     */
    private static String[] emulatorDevicePaths = {
            "/dev/socket/qemud",
            "/dev/qemu_pipe"
    };

    /**
     * 获取imei设备编号IMEI
     *
     * @param context
     * @return
     */
    public static String getDeviceId2(Context context) {
        // Returns whatever TelephonyManager.getDeviceId gives, which needs the READ_PHONE_STATE
        // permission like getSubscriberId2.
        TelephonyManager telephonyManager  = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        return telephonyManager.getDeviceId();
    }

    /**
     * 获取国际移动用户识别码&sim
     * 需要<uses-permission android:name="android.permission.READ_PHONE_STATE"/>
     *
     * @param context
     * @return
     */
    public static String getSubscriberId2(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
    }

    /**
     * 检测 GPS、位置模式是否开启
     *
     * @param mContext
     * @return
     */
    public static final boolean isGpsEnabled(Context mContext) {
        LocationManager mlocManager = (LocationManager) mContext.getSystemService(
                Context.LOCATION_SERVICE);

        if (mlocManager == null) {
            return false;
        }
        // From API 28 on, only the GPS provider decides the result. The network provider state is
        // only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LogUtil2.debug("定位方式9.0gps：" + mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
            LogUtil2.debug("定位方式9.0network：" + mlocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
            return mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } else {
            LocationProvider llocProvider = null;

            // On older APIs, a failing or null getProvider lookup is treated as having no GPS
            // provider, and the answer then comes from the passive provider alone.
            try {
                llocProvider = mlocManager.getProvider(LocationManager.GPS_PROVIDER);
            } catch (Exception e) {

            }
            if (llocProvider == null) {
                return mlocManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
            } else {
                // When a GPS provider exists, either GPS or network being enabled counts as
                // enabled.
                boolean isGps = mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean isNet = mlocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                return isGps || isNet;
            }
        }

    }

    /**
     * 获取内存信息
     *
     * @param context
     * @return
     */
    public static String getMemoryInfo(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append("内存信息如下：\n");
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Any exception, including one from a null process list, is caught by the outer catch,
            // and the result is then just the header plus any rows already added.
            List<ActivityManager.RunningAppProcessInfo> appProcessInfos = activityManager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo appProcessInfo : appProcessInfos) {
                int pid = appProcessInfo.pid;
                int uid = appProcessInfo.uid;
                String processName = appProcessInfo.processName;
                android.os.Debug.MemoryInfo memoryInfo = activityManager.getProcessMemoryInfo(new int[]{pid})[0];

                // dalvikPrivateDirty is divided by 1024 to get MB, then reformatted to two
                // decimals, e.g. 3072 becomes "3.0" and then "3.00". If formatting fails, the raw
                // string is kept.
                String memory = memoryInfo.dalvikPrivateDirty / 1024d + "";
                try {
                    memory = new DecimalFormat("#0.00").format(Double.parseDouble(memory));
                } catch (Exception e1) {
                }
                // Fixed-width padded columns keep each process row aligned in the log text.
                sb.append(String.format("%-15s,%-15s,%-25s,%-100s", "pid=" + pid, "uid=" + uid, "memorySize=" + memory + " MB",
                        "processName=" + processName) + "\n");
            }
        } catch (Exception ignored) {
        }
        return sb.toString();
    }

    /**
     * With fromCache, returns the stored flag, or false if none was stored. Otherwise it stores
     * false first and then scans installed packages. In both branches the finally block writes the
     * final result back, so a failed lookup leaves false cached.
     */
    public static boolean isUposInstalled(Context context, boolean fromCache) {

        String PACKAGE_NAME = "com.dorsaza.upos.uapi";

        String IsInstalledPreKey = "IsInstalled";

        boolean isInstalled = false;

        try {
            if (fromCache) {
                isInstalled = (Boolean) PreferenceUtil.get(context, PACKAGE_NAME + IsInstalledPreKey, false);
            } else {
                PreferenceUtil.put(context,
                        PACKAGE_NAME + IsInstalledPreKey, Boolean.valueOf(false));
                isInstalled = isPackageInstalled(context, PACKAGE_NAME);
            }
        } catch (Exception e) {
            LogUtil2.error(e.getLocalizedMessage());
        } finally {
            try {
                PreferenceUtil.put(context,
                        PACKAGE_NAME + IsInstalledPreKey, Boolean.valueOf(isInstalled));
            } catch (Exception e) {
            }
        }
        return isInstalled;
    }


    /**
     * 判断应用是否安装
     *
     * @param context
     * @param packageName :包名
     * @return
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            // Linear scan over every installed package. The first exact name match returns true,
            // and any exception from the package manager yields false.
            List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
            List<String> packages = new ArrayList<>();
            if (packageInfos != null) {
                for (int i = 0; i < packageInfos.size(); i++) {
                    String name = packageInfos.get(i).packageName;
                    if (name != null && name.equals(packageName)) {
                        LogUtil2.error("packageName = " + name);
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isDeviceRooted() {
        // Short-circuits left to right, so the `which su` process in canExecuteSu is only started
        // when the build-tag and file checks all found nothing.
        return isTestKeysBuild() || hasSuperuserApk() || hasSuBinary() || canExecuteSu();
    }

    /**
     * 正常的 Build 类型为 release-keys
     */
    private static boolean isTestKeysBuild() {
        // Tags containing "test-keys" count as rooted; a null TAGS value counts as not rooted.
        String tags = android.os.Build.TAGS;
        return tags != null && tags.contains("test-keys");
    }

    /**
     * Root 之后 /system/app 会存在一个 Superuser.apk
     */
    private static boolean hasSuperuserApk() {
        File file = new File("/system/app/Superuser.apk");
        return file.exists();
    }

    private static boolean hasSuBinary() {
        String[] paths = {
                "/sbin/su",
                "/system/bin/su",
                "/system/xbin/su",
                "/data/local/xbin/su",
                "/data/local/bin/su",
                "/system/sd/xbin/su",
                "/system/bin/failsafe/su",
                "/data/local/su"
        };

        // Only checks whether each fixed path exists; it never runs the file.
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }

        return false;
    }

    private static boolean canExecuteSu() {
        Process process = null;
        try {
            // True when `which su` prints at least one line. Any Throwable, such as a missing
            // `which` command, gives false, and the process is destroyed in the finally block
            // either way.
            process = Runtime.getRuntime().exec(new String[]{"which", "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            return in.readLine() != null;
        } catch (Throwable e) {
            return false;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    public static boolean isEnvironmentHooked(Context context) {
        // Tries the installed-package check first, then this process's memory map, then the
        // current call stack, and stops at the first positive.
        return hasHookInstaller(context) || hasHookLibrary() || hasHookStackTrace();
    }

    private static boolean hasHookInstaller(Context context) {
        final PackageManager packageManager = context.getPackageManager();
        // The raw list is cast element by element to ApplicationInfo; package names are compared
        // exactly against two fixed names.
        List packageInfos = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        for (Object aPackageInfo : packageInfos) {
            ApplicationInfo packageInfo = (ApplicationInfo) aPackageInfo;
            if (packageInfo.packageName.equals("de.robv.android.xposed.installer")) {
                return true;
            }
            if (packageInfo.packageName.equals("com.saurik.substrate")) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasHookLibrary() {
        Set<String> libraryMaps = new HashSet<>();
        // Reads this process's own /proc maps file, which lists every file mapped into memory.
        String processName = "/proc/" + android.os.Process.myPid() + "/maps";
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader(processName));
            String mapInfo;
            while ((mapInfo = bufferedReader.readLine()) != null) {
                // Keeps only mapping lines ending in .so or .jar and takes the path after the last
                // space. The set removes duplicate mappings of the same file before the substring
                // checks.
                if (mapInfo.endsWith(".so") || mapInfo.endsWith(".jar")) {
                    int n = mapInfo.lastIndexOf(" ") + 1;
                    libraryMaps.add(mapInfo.substring(n));
                }
            }
            for (String library : libraryMaps) {
                if (library.contains("com.saurik.substrate")) {
                    return true;
                }
                if (library.contains("XposedBridge.jar")) {
                    return true;
                }
            }
        } catch (Exception e) {
            // A read failure is printed and the method falls through to false.
            e.printStackTrace();
        }
        return false;
    }

    private static boolean hasHookStackTrace() {
        try {
            // Throws and immediately catches an exception just to capture the current call stack
            // for inspection.
            throw new Exception("Detect hook");
        } catch (Exception e) {
            StackTraceElement[] list = e.getStackTrace();
            int zygoteInitCount = 0;
            for (StackTraceElement element : list) {
                if (element.getClassName().equals("com.android.internal.os.ZygoteInit")) {
                    // A second ZygoteInit frame in the same stack counts as hooked, as does any
                    // frame whose class and method pair matches one of the listed framework
                    // entries.
                    if (++zygoteInitCount == 2) {
                        return true;
                    }
                }
                if (element.getClassName().equals("com.saurik.substrate.MS$2")
                        && element.getMethodName().equals("invoke")) {
                    return true;
                }
                if (element.getClassName().equals("de.robv.android.xposed.XposedBridge")
                        && element.getMethodName().equals("main")) {
                    return true;
                }
                if (element.getClassName().equals("de.robv.android.xposed.XposedBridge")
                        && element.getMethodName().equals("handleHookedMethod")) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String getDeviceUuid(Context mContext) {
        final TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        final String tmDevice, tmSerial, androidId;
        // Prefixing with "" turns a null identifier into the text "null", so hashCode never sees
        // null.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();

        androidId = "" + android.provider.Settings.Secure.getString(
                mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // The most significant 64 bits come from the Android ID hash. The least significant bits
        // put the device-id hash in the upper 32 bits, ORed with the SIM serial hash, so the same
        // three inputs always yield the same UUID string.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());//NOSONAR
        String deviceId = deviceUuid.toString();

        return deviceId;
    }

    public static boolean isBluetoothUnavailable() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device with no Bluetooth adapter counts as unavailable.
        if (bluetoothAdapter == null) {
            return true;
        }

        // An adapter that reports an empty or null name is also treated as unavailable.
        if (TextUtils.isEmpty(bluetoothAdapter.getName())) {
            return true;
        }

        return false;
    }

    /*
     * 根据是否存在光线传感器,判断是否是虚拟机?
     */
    public static Boolean isLightSensorMissing(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // No default light sensor counts as missing; the result is a boxed Boolean.
        Sensor lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (null == lightSensor) {
            return true;
        }
        return false;
    }

    public static boolean isEmulatorBuild() {
        // Matches several fixed Build property patterns; the first true comparison ends the
        // evaluation. The lowercase fingerprint checks make "vbox" and "test-keys" matches
        // case-insensitive.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.toLowerCase().contains("vbox")
                || Build.FINGERPRINT.toLowerCase().contains("test-keys")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
    }

    /*是否是amd, intel x86架构*/
    public static boolean isIntelOrAmdCpu() {
        // readCpuInfo already lowercases its output, so lowercase substrings are enough here. An
        // empty result on read failure gives false.
        String cpuInfo = readCpuInfo();
        return cpuInfo.contains("intel") || cpuInfo.contains("amd");
    }

    public static String readCpuInfo() {
        // Runs cat as a child process instead of opening /proc/cpuinfo directly. Lines are joined
        // with no separator before lowercasing.
        String[] args = {"/system/bin/cat", "/proc/cpuinfo"};
        ProcessBuilder cmd = new ProcessBuilder(args);

        String result = "";
        try {
            Process process = cmd.start();
            StringBuffer sb = new StringBuffer();
            String readLine = "";
            BufferedReader responseReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), "utf-8"));
            while ((readLine = responseReader.readLine()) != null) {
                sb.append(readLine);
            }
            responseReader.close();
            result = sb.toString().toLowerCase();
        } catch (IOException ex) {
        }

        return result;
    }

    /*是否包含典型模拟器家族特征文件*/
    public static boolean hasEmulatorDevice() {
        // Returns true on the first path from emulatorDevicePaths that exists.
        for (int i = 0; i < emulatorDevicePaths.length; ++i) {
            String path = emulatorDevicePaths[i];
            if (new File(path).exists()) {
                return true;
            }
        }

        return false;
    }

    public static boolean isSuspiciousEnvironment(Context context) {
        // Any single positive probe marks the environment suspicious; probes after the first true
        // one are not run.
        return isBluetoothUnavailable()
                || isLightSensorMissing(context)
                || isEmulatorBuild()
                || isIntelOrAmdCpu()
                || hasEmulatorDevice();
    }
}
