/*
 * Static single-key reads from a private SharedPreferences file, returning a fixed default instead
 * of an error.
 */
package com.welvilio.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads single values from a SharedPreferences file.
 */
public final class PreferenceReader {

    private PreferenceReader() {
    }

    /**
     * The stored int, or -1 when the key is absent or the context is null.
     */
    public static int getInt(Context context, String file, String key) {
        if (context == null) {
            return -1;
        }
        SharedPreferences preferences = context.getSharedPreferences(file, Context.MODE_PRIVATE);
        // A stored -1 cannot be told apart from a missing key.
        return preferences.getInt(key, -1);
    }

    public static boolean getBoolean(Context context, String file, String key) {
        if (context == null) {
            return false;
        }
        // A stored false, a missing key and a null context all give false.
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getBoolean(key, false);
    }
}
