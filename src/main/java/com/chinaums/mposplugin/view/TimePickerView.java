/*
 * Builds an hour and minute picker from a layout, fills each WheelView with zero-padded labels and
 * applies the PickerOptions styling. show sets both wheels to the current time and opens the
 * dialog if one was made, and either button closes it. getTime combines the wheel values with the
 * moment it is called, so the Date carries today's date and zero seconds.
 */
package com.chinaums.mposplugin.view;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.chinaums.mposplugin.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 时分选择器：两个滚轮，确定后把所选时间交给 OnTimeSelectListener
 */
public class TimePickerView implements View.OnClickListener {
    private final PickerOptions options;
    private final ViewGroup container;
    private final WheelView hourWheel;
    private final WheelView minuteWheel;
    private Dialog dialog;
    private View clickView;

    public TimePickerView(PickerOptions options) {
        this.options = options;
        // The layout is inflated against a FrameLayout so its own layout params apply, and that
        // frame becomes the dialog's content.
        FrameLayout root = new FrameLayout(options.context);
        container = (ViewGroup) LayoutInflater.from(options.context).inflate(R.layout.umsmpospi_pickerview_time, root, false);
        root.addView(container);
        container.findViewById(R.id.btnSubmit).setOnClickListener(this);
        container.findViewById(R.id.btnCancel).setOnClickListener(this);
        hourWheel = (WheelView) container.findViewById(R.id.hour);
        minuteWheel = (WheelView) container.findViewById(R.id.min);
        setUp(hourWheel, 24, options.context.getString(R.string.umsmpospi_picker_hours));
        setUp(minuteWheel, 60, options.context.getString(R.string.umsmpospi_picker_minutes));
        // Without isDialog no Dialog is made; the caller then has to place
        // getDialogContainerLayout itself, and show and the buttons open or close nothing.
        if (options.isDialog) {
            dialog = new Dialog(options.context, R.style.umsmpospi_umsDialogStyle);
            dialog.setCancelable(options.cancelable);
            dialog.setContentView(root);
        }
    }

    private void setUp(WheelView wheel, int count, String label) {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            // The index equals the value (item 7 reads 07), so getCurrentItem can be used directly
            // as the hour or minute.
            items.add(String.format("%02d", i));
        }
        wheel.setItems(items, label);
        wheel.setDividerColor(options.dividerColor);
        wheel.setDividerType(options.dividerType);
        wheel.setCenterLabel(options.isCenterLabel);
        wheel.setAlphaGradient(options.isAlphaGradient);
        wheel.setOnItemSelectedListener(new WheelView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                if (options.timeSelectChangeListener != null) {
                    // Fires whenever either wheel settles and reports both current values
                    // combined.
                    options.timeSelectChangeListener.onTimeChanged(getTime());
                }
            }
        });
    }

    public void show(View v) {
        // Kept so the submit callback receives the view that opened the picker.
        clickView = v;
        Calendar now = Calendar.getInstance();
        hourWheel.setCurrentItem(now.get(Calendar.HOUR_OF_DAY));
        minuteWheel.setCurrentItem(now.get(Calendar.MINUTE));
        if (dialog != null) {
            dialog.show();
        }
    }

    public Dialog getDialog() {
        return dialog;
    }

    public ViewGroup getDialogContainerLayout() {
        return container;
    }

    private Date getTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourWheel.getCurrentItem());
        calendar.set(Calendar.MINUTE, minuteWheel.getCurrentItem());
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTime();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnSubmit) {
            // Any button other than submit counts as cancel.
            options.timeSelectListener.onTimeSelected(getTime(), clickView);
        } else if (options.cancelListener != null) {
            options.cancelListener.onClick(v);
        }
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
