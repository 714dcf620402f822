/*
 * Static helpers read and write single values in the preferences and editor held by the SdkConfig
 * singleton. Each helper that touches them checks for null first, because both stay null until
 * SdkConfig.loadConfiguration has found a context; until then writes do nothing and reads return
 * "", false or 0. Every write commits at once. String arrays are stored as a string set on API 11
 * and up, or as one "#"-joined string below that. An instance built with an ExitThread is also a
 * Task whose call runs an upload and logs its result.
 */
package com.welvilio.agent;

import android.content.SharedPreferences;
import android.os.Build;

import com.welvilio.common.util.Task;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Key-value access to the SDK's "configuration" SharedPreferences.
 * An instance created with an exit thread also serves as the task that
 * uploads pending data when the JVM exits.
 */
public class ConfigStore implements Task {

    /**
     * Key names of the configuration file; SdkConfig and getTcpingUrl spell the same keys as
     * string literals, so a change here has to be matched there.
     */
    private static String preferencesName = "configuration";
    private static String configUrlKey = "configUrl";
    private static String uploadUrlKey = "uploadUrl";
    private static String exitTimeKey = "exitTime";
    private static String tcpingUrlKey = "tcpingUrl";
    private static String responseNetKey = "configResponseNet";
    private static String responseCrashKey = "configResponseCrash";
    private static String responseWebViewKey = "configResponseWebView";
    private static String responseInteractKey = "configResponseInteract";
    private static String responseAnrKey = "configResponseANR";
    private static String responseLagKey = "configResponseLag";
    private static String responseActivityKey = "configResponseActivity";
    private static String responseActionActivityKey = "configResponseActionActivity";
    private static String responseSessionKey = "configResponseSession";
    /**
     * Set only by the package constructor and dereferenced by call, so an instance from the public
     * constructor cannot run call.
     */
    private ExitThread agent;

    public ConfigStore() {
    }

    /**
     * SharedPreferences string sets exist from API 11, so older devices get the joined form. A
     * reader must use the matching getter: getStringArray for sets, getSplitString for joined
     * strings.
     */
    private static void putStringArray(String str, String[] strArr) {
        if (Build.VERSION.SDK_INT >= 11) {
            putStringSet(str, strArr, false);
        } else {
            putJoinedString(str, strArr, false);
        }
    }

    /**
     * Forces the set format whatever the API level; putJoinedStringCompat does the same for the
     * "#" format.
     */
    private static void putStringSetCompat(String str, String[] strArr) {
        putStringSet(str, strArr, false);
    }

    private static void putJoinedStringCompat(String str, String[] strArr) {
        putJoinedString(str, strArr, false);
    }

    /**
     * Replaces the stored set with the array's distinct values, or with z true merges them into
     * the existing set; e.g. stored {"a"} plus {"b","a"} gives {"a","b"}. When getStringArray
     * returns null because the key is absent, the merge falls through to a plain replace. HashSet
     * drops duplicates and keeps no order.
     */
    private static void putStringSet(String str, String[] strArr, boolean z) {
        SharedPreferences.Editor editor = SdkConfig.getInstance().preferencesEditor;
        if (editor != null) {
            if (z) {
                String[] stringArray = getStringArray(str);
                if (stringArray != null) {
                    HashSet hashSet = new HashSet();
                    Collections.addAll(hashSet, stringArray);
                    Collections.addAll(hashSet, strArr);
                    editor.putStringSet(str, hashSet);
                    editor.commit();
                    return;
                }
            }
            Set set = new HashSet();
            for (String str2 : strArr) {
                set.add(str2);
            }
            editor.putStringSet(str, set);
            editor.commit();
        }
    }

    /**
     * Joins the array with "#" in order, e.g. {"a","b","c"} becomes "a#b#c". An empty array leaves
     * str3 as "", so nothing is written and any existing value stays. A value that itself contains
     * "#" comes back as extra parts when read through getSplitString.
     */
    private static void putJoinedString(String str, String[] strArr, boolean z) {
        String str2;
        String[] splitString = getSplitString(str);
        int length = strArr.length;
        int i2 = 0;
        String str3 = "";
        while (i2 < length) {
            String str4 = strArr[i2];
            if (z) {
                if (!"".equals(str3)) {
                    str2 = str3 + "#" + str4;
                } else {
                    str2 = str4;
                }
            } else if (!"".equals(str3)) {
                str2 = str3 + "#" + str4;
            } else {
                str2 = str4;
            }
            i2++;
            str3 = str2;
        }
        if (!"".equals(str3)) {
            SharedPreferences.Editor editor = SdkConfig.getInstance().preferencesEditor;
            if (editor != null) {
                editor.putString(str, str3);
                editor.commit();
            }
        }
    }

    /**
     * Copies the set into an array in the set's iteration order, which is unspecified. Returns
     * null when the key is absent, but an empty array when the preferences are not loaded yet, so
     * callers can tell the two apart.
     */
    public static String[] getStringArray(String str) {
        SharedPreferences sharedPreferences = SdkConfig.getInstance().preferences;
        if (sharedPreferences != null) {
            Set<String> stringSet = sharedPreferences.getStringSet(str, null);
            if (stringSet == null) {
                return null;
            }
            String[] strArr = new String[stringSet.size()];
            Iterator<String> iterator = stringSet.iterator();
            for (int i2 = 0; i2 < stringSet.size(); i2++) {
                String next = iterator.next();
                if (next != null) {
                    strArr[i2] = next;
                }
            }
            return strArr;
        }
        return new String[0];
    }

    private static Set<String> union(String[] strArr, String[] strArr2) {
        HashSet hashSet = new HashSet();
        Collections.addAll(hashSet, strArr);
        Collections.addAll(hashSet, strArr2);
        return hashSet;
    }

    /**
     * A value without "#" becomes one element, so an absent key yields an array holding one empty
     * string. String.split drops trailing empty parts, e.g. "a#" gives {"a"}.
     */
    public static String[] getSplitString(String str) {
        String string = getString(str);
        return string.contains("#") ? string.split("#") : new String[]{string};
    }

    public static String getString(String str) {
        SharedPreferences sharedPreferences = SdkConfig.getInstance().preferences;
        if (sharedPreferences != null) {
            return sharedPreferences.getString(str, "");
        }
        return "";
    }

    /**
     * Same API choice as putStringArray, with the merge flag passed on to the chosen writer.
     */
    private static void putStringArrayAuto(String str, String[] strArr, boolean z) {
        if (Build.VERSION.SDK_INT >= 11) {
            putStringSet(str, strArr, z);
        } else {
            putJoinedString(str, strArr, z);
        }
    }

    private static void clearPreferences() {
        SharedPreferences.Editor editor = SdkConfig.getInstance().preferencesEditor;
        if (editor != null) {
            editor.clear();
        }
    }

    /**
     * commit is synchronous, so the calling thread waits for the disk write; the other put methods
     * here work the same way.
     */
    public static void putBoolean(String str, boolean z) {
        SharedPreferences.Editor editor = SdkConfig.getInstance().preferencesEditor;
        if (editor != null) {
            editor.putBoolean(str, z);
            editor.commit();
        }
    }

    private static boolean getBoolean(String str) {
        SharedPreferences sharedPreferences = SdkConfig.getInstance().preferences;
        if (sharedPreferences != null) {
            return sharedPreferences.getBoolean(str, false);
        }
        return false;
    }

    // The second argument is ignored: a missing key reads as true, missing preferences as false.
    public static boolean getBooleanOrTrue(String str, boolean z) {
        SharedPreferences sharedPreferences = SdkConfig.getInstance().preferences;
        if (sharedPreferences != null) {
            return sharedPreferences.getBoolean(str, true);
        }
        return false;
    }

    public static void putString(String str, String str2) {
        SharedPreferences.Editor editor = SdkConfig.getInstance().preferencesEditor;
        if (editor != null) {
            editor.putString(str, str2);
            editor.commit();
        }
    }

    public static void putLong(String str, long j2) {
        SharedPreferences.Editor editor = SdkConfig.getInstance().preferencesEditor;
        if (editor != null) {
            editor.putLong(str, j2);
            editor.commit();
        }
    }

    /**
     * A result of 0 stands both for an absent key and for a stored 0.
     */
    public static long getLong(String str) {
        SharedPreferences sharedPreferences = SdkConfig.getInstance().preferences;
        if (sharedPreferences != null) {
            return sharedPreferences.getLong(str, 0L);
        }
        return 0L;
    }

    private static void removePreference(String str) {
        SharedPreferences.Editor editor = SdkConfig.getInstance().preferencesEditor;
        if (editor != null) {
            editor.remove(str);
            editor.commit();
        }
    }

    ConfigStore(ExitThread agent) {
        this.agent = agent;
    }

    /**
     * Runs one upload and only logs its result; the return value is always null. The log calls are
     * skipped when the logger is null, but the uploader must be non-null.
     */
    @Override
    public Object call() {
        if (this.agent.agent.logger != null) {
            this.agent.agent.logger.info("JVM exit upload start:");
        }
        int uploadResult = this.agent.agent.uploader.upload(1);
        if (this.agent.agent.logger != null) {
            StringBuilder sb = new StringBuilder("JVM exit upload result: ");
            sb.append(uploadResult);
            this.agent.agent.logger.info(sb.toString());
        }
        return null;
    }
}
