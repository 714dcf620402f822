/*
 * Inflates a row for every normal field and then every extra field into one container, so rows
 * appear in that order. Each row is kept in a map by field id, which getView later uses with a
 * resource id to reach a control inside that row.
 */
package com.chinaums.dhjt.service;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.chinaums.dhjt.model.page.InputView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 按功能页的字段生成输入行：每个字段一行(layout)，行内有输入框(editId)和默认隐藏的按钮(btnId)
 */
public class FunctionPageHelper {

    private Activity activity;
    private LinearLayout container;
    private int layout;
    private int editId;
    private int btnId;
    private Map<String, View> rows = new HashMap<String, View>();

    public FunctionPageHelper(Activity activity, LinearLayout container, int layout, int editId, int btnId) {
        this.activity = activity;
        this.container = container;
        this.layout = layout;
        this.editId = editId;
        this.btnId = btnId;
    }

    public void addViews(List<InputView> normalFields, List<InputView> extraFields) {
        addRows(normalFields);
        addRows(extraFields);
    }

    private void addRows(List<InputView> fields) {
        for (InputView field : fields) {
            // Inflating with attachToRoot false and adding the row afterwards gives it layout
            // params from the container without adding it twice.
            View row = activity.getLayoutInflater().inflate(layout, container, false);
            ((EditText) row.findViewById(editId)).setHint(field.getViewHint());
            row.findViewById(btnId).setVisibility(View.GONE);
            container.addView(row);
            // A repeated field id replaces the earlier map entry, though both rows stay on screen.
            rows.put(field.getViewId(), row);
        }
    }

    /**
     * 取字段viewId所在行中id为resId的控件
     */
    public View getView(int resId, String viewId) {
        // The field id must have been added through addViews first, or no row is found here.
        return rows.get(viewId).findViewById(resId);
    }
}
