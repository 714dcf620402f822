/*
 * Plain holder of picker settings that TimePickerView reads in its constructor (styling, dialog,
 * cancelable) and again on each event (the listeners). buildType is fixed at creation; everything
 * else is a public field with a default.
 */
package com.chinaums.mposplugin.view;

import android.content.Context;
import android.view.View;

import com.chinaums.mposplugin.OnTimeChangeListener;
import com.chinaums.mposplugin.OnTimeSelectListener;

/**
 * 选择器的配置项，由 TimePickerBuilder 填写
 */
public class PickerOptions {
    public final int buildType;
    public Context context;
    public OnTimeSelectListener timeSelectListener;
    public OnTimeChangeListener timeSelectChangeListener;
    public View.OnClickListener cancelListener;
    public boolean isDialog;
    public boolean cancelable = true;
    public boolean isCenterLabel = true;
    public boolean isAlphaGradient;
    public int dividerColor = 0xFFD5D5D5;
    public WheelView.DividerType dividerType = WheelView.DividerType.FILL;

    public PickerOptions(int buildType) {
        this.buildType = buildType;
    }
}
