/*
 * Maps Initializable's lifecycle onto hooks: both initialize overloads call onAttach, the
 * one-argument form with a null module name, and release calls onStop. Every hook defaults to
 * doing nothing, so a module overrides only what it needs.
 */
package com.chinaums.mposplugin;

import android.content.Context;

/**
 * A module of the plugin session: attached when initialized, stopped when released, reset when
 * the session is cleared.
 */
public interface PluginModule extends Initializable {

    default void initialize(Context context) {
        onAttach(context, null);
    }

    default void initialize(Context context, String tag) {
        onAttach(context, tag);
    }

    default void release() {
        onStop();
    }

    default void onAttach(Context context, String moduleName) {
    }

    default void onStop() {
    }

    default void onReset(Context context) {
    }
}
