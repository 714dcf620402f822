/*
 * Lazily created singleton holding the two byte-array keys used to encrypt and MAC message bodies;
 * the static accessors all go through the one instance, and a module reset clears both keys.
 */
package com.chinaums.mposplugin;

import android.content.Context;

public class KeyHolder implements PluginModule {
    private static KeyHolder instance;

    private byte[] wKey;
    private byte[] mKey;

    private KeyHolder() {
    }

    public static synchronized KeyHolder getInstance() {
        if (instance == null) {
            instance = new KeyHolder();
        }
        return instance;
    }

    public static byte[] getWKey() {
        return getInstance().wKey;
    }

    public static byte[] getMKey() {
        return getInstance().mKey;
    }

    /**
     * Stores the arrays by reference; MessageCodec calls this with keys derived from an order id
     * when no user is logged in.
     */
    public static void setKeys(byte[] wKey, byte[] mKey) {
        getInstance().wKey = wKey;
        getInstance().mKey = mKey;
    }

    public static void clearKeys() {
        getInstance().wKey = null;
        getInstance().mKey = null;
    }

    @Override
    public void onAttach(Context context, String moduleName) {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onReset(Context context) {
        clearKeys();
    }
}
