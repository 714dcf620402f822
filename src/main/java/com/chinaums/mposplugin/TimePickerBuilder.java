/*
 * Fluent builder for TimePickerView. The constructor creates one PickerOptions holding the context
 * and selection listener. Each setter writes a single field of it and returns the builder for
 * chaining, and build hands that options object to a new TimePickerView. Setters may be called in
 * any order before build.
 */
package com.chinaums.mposplugin;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.view.View;

import com.chinaums.mposplugin.view.PickerOptions;
import com.chinaums.mposplugin.view.TimePickerView;
import com.chinaums.mposplugin.view.WheelView;

public class TimePickerBuilder {
    /**
     * A single options instance, shared by every setter and passed to each view this builder
     * builds.
     */
    private PickerOptions options;

    /**
     * @param context            上下文
     * @param timeSelectListener 时间选中回调
     */
    public TimePickerBuilder(Context context, OnTimeSelectListener timeSelectListener) {
        options = new PickerOptions(2);
        options.context = context;
        options.timeSelectListener = timeSelectListener;
    }

    /**
     * 取消按钮回调方法
     *
     * @param listener 回调
     * @return
     */
    public TimePickerBuilder setCancelListener(View.OnClickListener listener) {
        // Setters copy no values and do no checks; null listeners are stored as given.
        options.cancelListener = listener;
        return this;
    }

    /**
     * Records whether the picker is shown as a dialog; like the other setters, it only stores the
     * value for build.
     */
    public TimePickerBuilder setDialog(boolean isDialog) {
        options.isDialog = isDialog;
        return this;
    }


    /**
     * 是否需要滚轮透明效果
     *
     * @param isAlphaGradient true 有透明效果 false没有
     * @return
     */
    public TimePickerBuilder setAlphaGradient(boolean isAlphaGradient) {
        options.isAlphaGradient = isAlphaGradient;
        return this;
    }

    /**
     * 滚轮分割线颜色
     *
     * @param dividerColor 颜色
     * @return
     */
    public TimePickerBuilder setDividerColor(@ColorInt int dividerColor) {
        options.dividerColor = dividerColor;
        return this;
    }

    /**
     * 滚轮分割线类型
     *
     * @param dividerType 类型
     * @return
     */
    public TimePickerBuilder setDividerType(WheelView.DividerType dividerType) {
        options.dividerType = dividerType;
        return this;
    }

    /**
     * 点击屏幕外部是否可以dismiss PickView。
     *
     * @param cancelable
     * @return
     */
    public TimePickerBuilder setCancelable(boolean cancelable) {
        options.cancelable = cancelable;
        return this;
    }


    /**
     * 是否只显示中间选中项的标签
     *
     * @param isCenterLabel 是否只显示中间选中项的标签
     * @return
     */
    public TimePickerBuilder setCenterLabel(boolean isCenterLabel) {
        options.isCenterLabel = isCenterLabel;
        return this;
    }

    /**
     * 设置选中时间变化回调
     *
     * @param timeSelectChangeListener
     */
    public TimePickerBuilder setTimeSelectChangeListener(OnTimeChangeListener timeSelectChangeListener) {
        options.timeSelectChangeListener = timeSelectChangeListener;
        return this;
    }


    /**
     * 构建 TimePickerView
     *
     * @return TimePickerView
     */
    public TimePickerView build() {
        // Calling build again creates another view over the same options object rather than a
        // fresh one.
        return new TimePickerView(options);
    }
}
