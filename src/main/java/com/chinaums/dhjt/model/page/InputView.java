/*
 * Serializable holder for one input field's id, hint text and value. Every field is null until
 * set, and being Serializable lets it be written inside FunctionPage's parcel.
 */
package com.chinaums.dhjt.model.page;

import java.io.Serializable;

/**
 * 功能页上的一个输入项
 */
public class InputView implements Serializable {
    private String viewId;
    private String viewHint;
    private String viewValue;

    public String getViewId() {
        return viewId;
    }

    public void setViewId(String viewId) {
        this.viewId = viewId;
    }

    public String getViewHint() {
        return viewHint;
    }

    public void setViewHint(String viewHint) {
        this.viewHint = viewHint;
    }

    public String getViewValue() {
        return viewValue;
    }

    public void setViewValue(String viewValue) {
        this.viewValue = viewValue;
    }
}
