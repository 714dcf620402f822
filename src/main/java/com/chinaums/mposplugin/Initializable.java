/*
 * Lifecycle contract: initialize with a context, optionally tagged, then release.
 */
package com.chinaums.mposplugin;

import android.content.Context;

public interface Initializable {

    public void initialize(Context context);

    public void initialize(Context context, String tag);

    public void release();
}
