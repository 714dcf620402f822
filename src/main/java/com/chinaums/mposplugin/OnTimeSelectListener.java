/*
 * Declares a single callback that receives the chosen Date together with a View from the caller.
 */
package com.chinaums.mposplugin;

import android.view.View;

import java.util.Date;

/**
 * 时间选择回调
 */
public interface OnTimeSelectListener {

    void onTimeSelected(Date date, View v);

}
