/*
 * Static helpers that read and write SdkConfig's shared preferences and editor. Each write commits
 * synchronously, and a write does nothing while the editor is null. Reads fall back to defaults
 * ("", 0, false, or an empty array) while preferences are null. String arrays are kept as a string
 * set on API 11 and later, or else as one '#'-joined string that loadStringArray splits again.
 */
package com.welvilio.agent;

import android.content.SharedPreferences;
import android.os.Build;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class PreferencesStore {

	/**
	 * Key names for the stored entries.
	 */
	private static String configurationKey = "configuration";

	private static String configUrlKey = "configUrl";

	private static String uploadUrlKey = "uploadUrl";

	/**
	 * 上一次退出时间
	 */
	private static String exitTimeKey = "exitTime";

	/**
	 * tcpingIDC url
	 */
	private static String tcpingUrlKey = "tcpingUrl";

	/**
	 * 网络采集
	 */
	private static String configResponseNetKey = "configResponseNet";
	/**
	 * crash
	 */
	private static String configResponseCrashKey = "configResponseCrash";
	/**
	 * webView
	 */
	private static String configResponseWebViewKey = "configResponseWebView";
	/**
	 * Interact
	 */
	private static String configResponseInteractKey = "configResponseInteract";
	/**
	 * ANR
	 */
	private static String configResponseANRKey = "configResponseANR";
	/**
	 * LAG
	 */
	private static String configResponseLagKey = "configResponseLag";
	/**
	 * Activity
	 */
	private static String configResponseActivityKey = "configResponseActivity";
	/**
	 * ConfigResponseActionActivity
	 */
	private static String configResponseActionActivityKey = "configResponseActionActivity";
	/**
	 * Session
	 */
	private static String configResponseSessionKey = "configResponseSession";

	/**
	 * 保存数据
	 * saveStringSet
	 * @param key
	 * @param values
	 */
	private static void saveStringSet(String key, String[] values) {
		// A set drops duplicates and order; below API 11 the values are joined into one string
		// instead.
		if (Build.VERSION.SDK_INT >= 11) {
			saveStringSetMerged(key, values, false);
		} else {
			saveJoinedStringMerged(key, values, false);
		}
	}

	/**
	 * Always uses the string-set form, whatever the API level.
	 */
	private static void saveStringSetDirect(String key, String[] values) {
		saveStringSetMerged(key, values, false);
	}

	/**
	 * 保存数据
	 * saveJoinedString
	 * @param key
	 * @param values
	 */
	private static void saveJoinedString(String key, String[] values) {
		// Always uses the '#'-joined form, whatever the API level.
		saveJoinedStringMerged(key, values, false);
	}

	/**
	 * 保存数据
	 * saveStringSetMerged
	 * @param key
	 * @param values
	 * @param merge
	 */
	private static void saveStringSetMerged(String key, String[] values,
			boolean merge) {
		SharedPreferences.Editor editor = SdkConfig.getInstance().preferencesEditor;
		if (null != editor) {
			// With merge and an existing set, the union is stored: old {a,b} plus [b,c] gives
			// {a,b,c}; with nothing stored it falls through to a plain write.
			if (merge) {
				String[] oldStrings = loadStringSet(key);
				if (null != oldStrings) {
					Set<String> mergedSet = new HashSet<String>();
					Collections.addAll(mergedSet, oldStrings);// 添加数据到集合中(如果数组中有出现在集合中的元素,将会被忽略)
					Collections.addAll(mergedSet, values);// 添加数据到集合中
					editor.putStringSet(key, mergedSet);// 第二个参数可以是String的集合。
					editor.commit();
					return;
				}
			}

			// Without merge the stored set is replaced by the new values.
			Set<String> set = new HashSet<String>();
			for (String param : values) {
				set.add(param);
			}
			// putStringSet 是在3.0开始才加进来的
			editor.putStringSet(key, set);
			// apply();apply异步提交，不用等待结果，commit()则要等待该操作的结果。
			editor.commit();
		}
	}

	/**
	 * 保存数据，多个值以"#"连接
	 * saveJoinedStringMerged
	 * @param key
	 * @param values
	 * @param merge
	 */
	private static void saveJoinedStringMerged(String key, String[] values,
			boolean merge) {
		loadStringArray(key);
		String value = "";
		// Example: ["a","b","c"] becomes "a#b#c"; a value that itself contains '#' comes back as
		// several elements on load.
		for (String param : values) {
			if (merge) {
				if (!("".equals(value))) {
					value = value + "#" + param;
				} else {
					value = param;
				}
			} else {
				if (!("".equals(value))) {
					value = value + "#" + param;
				} else {
					value = param;
				}
			}
		}

		// An empty array, or only empty strings, leaves value "", so nothing is written and any
		// old entry stays.
		if (!("".equals(value))) {
			SharedPreferences.Editor editor = SdkConfig.getInstance().preferencesEditor;
			if (null != editor) {
				editor.putString(key, value);
				editor.commit();
			}
		}

	}

	/**
	 * 获取数据
	 * loadStringSet
	 * @param key
	 * @return stringArray
	 */
	public static String[] loadStringSet(String key) {
		// Returns null for an absent key, but an empty array while preferences are null.
		if (null != SdkConfig.getInstance().preferences) {
			Set<String> set = SdkConfig.getInstance().preferences.getStringSet(key, null);
			if (null == set) {
				return null;
			}
			// Elements come out in the set's iteration order, not the order they were saved.
			String[] stringArray = new String[set.size()];
			Iterator<String> iterator = set.iterator();
			for (int i = 0; i < set.size(); i++) {
				String string = iterator.next();
				if (null != string) {
					stringArray[i] = string;
				}
			}
			return stringArray;
		}
		return new String[0];
	}

	/**
	 * Union of both arrays: [a,b] and [b,c] give {a,b,c}.
	 */
	private static Set<String> mergeStringSets(String[] strings,
			String[] strings2) {
		Set<String> mergedSet = new HashSet<String>();
		Collections.addAll(mergedSet, strings);
		Collections.addAll(mergedSet, strings2);
		return mergedSet;
	}

	/**
	 * 获取数据
	 * loadStringArray
	 * @param key
	 * @return stringArray
	 */
	public static String[] loadStringArray(String key) {
		// loadString yields "" for a missing key, so the result is then [""], never null.
		String string = loadString(key);
		String[] stringArray;
		// split drops trailing empty parts: "a#b#" gives [a,b].
		if (string.contains("#")) {
			stringArray = string.split("#");
			return stringArray;
		} else {
			stringArray = new String[1];
			stringArray[0] = string;
		}
		return stringArray;
	}

	/**
	 * 获取数据
	 * loadString
	 * @param key
	 * @return str
	 */
	public static String loadString(String key) {
		// A missing key and missing preferences both read as "".
		if (null != SdkConfig.getInstance().preferences) {
			String str = SdkConfig.getInstance().preferences
					.getString(key, "");
			return str;
		}
		return "";
	}

	private static void saveStrings(String key, String[] values, boolean merge) {
		// Same version choice as saveStringSet, but passes the merge flag through.
		if (Build.VERSION.SDK_INT >= 11) {
			saveStringSetMerged(key, values, merge);
		} else {
			saveJoinedStringMerged(key, values, merge);
		}
	}

	/**
	 * Editor.clear removes every entry behind this editor, not only the keys named here.
	 */
	private static void clearAll() {
		SharedPreferences.Editor editor = SdkConfig.getInstance().preferencesEditor;
		if (null != editor) {
			editor.clear();
			editor.commit();
		}
	}

	/**
	 * commit blocks until written; its success flag is not checked.
	 */
	public static void saveBoolean(String key, boolean value) {
		SharedPreferences.Editor editor = SdkConfig.getInstance().preferencesEditor;
		if (null != editor) {
			editor.putBoolean(key, value);
			editor.commit();
		}
	}

	/**
	 * False both for an absent key and while preferences are null.
	 */
	private static boolean loadBoolean(String key) {
		if (null != SdkConfig.getInstance().preferences) {
			boolean b = SdkConfig.getInstance().preferences
					.getBoolean(key, false);
			return b;
		}
		return false;
	}

	/**
	 * An absent key reads as true, yet while preferences are null the result is false.
	 */
	public static boolean loadBooleanOrTrue(String key, boolean defValue) {
		if (null != SdkConfig.getInstance().preferences) {
			boolean b = SdkConfig.getInstance().preferences
					.getBoolean(key, true);
			return b;
		}
		return false;
	}

	/**
	 * Overwrites any earlier value under the key.
	 */
	public static void saveString(String key, String value) {
		SharedPreferences.Editor editor = SdkConfig.getInstance().preferencesEditor;
		if (null != editor) {
			editor.putString(key, value);
			editor.commit();
		}
	}

	/**
	 * Stored as a long; loadLong reads it back.
	 */
	public static void saveLong(String key, long value) {
		SharedPreferences.Editor editor = SdkConfig.getInstance().preferencesEditor;
		if (null != editor) {
			editor.putLong(key, value);
			editor.commit();
		}
	}

	/**
	 * 获取数据
	 * loadLong
	 * @param key
	 * @return long
	 */
	public static long loadLong(String key) {
		// A missing key and missing preferences both read as 0.
		if (null != SdkConfig.getInstance().preferences) {
			long b = SdkConfig.getInstance().preferences.getLong(key, 0);
			return b;
		}
		return 0;
	}

	/**
	 * Removes just this key and commits at once.
	 */
	private static void removeKey(String key) {
		SharedPreferences.Editor editor = SdkConfig.getInstance().preferencesEditor;
		if (null != editor) {
			editor.remove(key);
			editor.commit();
		}
	}
}
