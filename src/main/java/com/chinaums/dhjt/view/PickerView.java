/*
 * Shows each problem type's info text on a wheel and reports the current type to a listener.
 * Swipes reach performSelect through the value-change listener; setSelected moves the wheel by
 * code, and because NumberPicker does not report programmatic setValue calls, callers invoke
 * performSelect themselves when they need it.
 */
package com.chinaums.dhjt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import com.chinaums.commondhjt.bean.ProblemType;

import java.util.ArrayList;

/**
 * 问题件类型滚轮选择
 */
public class PickerView extends NumberPicker {

    public interface onSelectListener {
        void onSelect(ProblemType type);
    }

    private ArrayList<ProblemType> data = new ArrayList<ProblemType>();
    private onSelectListener listener;

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Keeps the inner text field from taking focus, so tapping the wheel does not open the
        // keyboard.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        setOnValueChangedListener(new OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                performSelect();
            }
        });
    }

    public void setData(ArrayList<ProblemType> list) {
        data = list;
        String[] names = new String[list.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = list.get(i).info;
        }
        // Names are cleared before the range changes so no step pairs the new range with the old
        // names array; an empty list leaves a 0 to 0 range with no names.
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(Math.max(names.length - 1, 0));
        setDisplayedValues(names.length == 0 ? null : names);
        setWrapSelectorWheel(false);
    }

    public void setOnSelectListener(onSelectListener listener) {
        this.listener = listener;
    }

    public ProblemType getSelected() {
        return data.isEmpty() ? null : data.get(getValue());
    }

    public void performSelect() {
        if (listener != null && !data.isEmpty()) {
            listener.onSelect(getSelected());
        }
    }

    public void setSelected(String code) {
        for (int i = 0; i < data.size(); i++) {
            // Scans every item, so with repeated codes the last match wins; no match leaves the
            // wheel where it was.
            if (data.get(i).code.equals(code)) {
                setValue(i);
            }
        }
    }
}
