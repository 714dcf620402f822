/*
 * Adding 0.5 before truncation rounds to nearest: 10 dp at density 2.75 gives 27.5 + 0.5, so 28
 * px.
 */
package com.chinaums.mposplugin;

import android.content.Context;

/**
 * dp 与像素换算
 */
public class DensityUtil {

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
