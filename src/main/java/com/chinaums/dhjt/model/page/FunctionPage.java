/*
 * Describes the page opened from a menu item: a title plus two lists of InputView fields. There
 * are no setters for the lists, so callers add fields through the lists the getters return. It is
 * both Parcelable and Serializable, so it can travel inside a MainMenuItem parcel or through Java
 * serialization.
 */
package com.chinaums.dhjt.model.page;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 菜单项对应的功能页：标题、基本输入项和附加输入项
 */
public class FunctionPage implements Parcelable, Serializable {
    private String pageTitle;
    /**
     * The lists start empty, so a default-built page never returns null from its getters.
     */
    private ArrayList<InputView> normalFields = new ArrayList<>();
    private ArrayList<InputView> extraFields = new ArrayList<>();

    public FunctionPage() {
    }

    @SuppressWarnings("unchecked")
    protected FunctionPage(Parcel in) {
        pageTitle = in.readString();
        // The lists travel as Serializable, which works because ArrayList and InputView are both
        // Serializable; the read order must match writeToParcel.
        normalFields = (ArrayList<InputView>) in.readSerializable();
        extraFields = (ArrayList<InputView>) in.readSerializable();
    }

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }

    public List<InputView> getNormalFields() {
        return normalFields;
    }

    public List<InputView> getExtraFields() {
        return extraFields;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pageTitle);
        dest.writeSerializable(normalFields);
        dest.writeSerializable(extraFields);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FunctionPage> CREATOR = new Creator<FunctionPage>() {
        @Override
        public FunctionPage createFromParcel(Parcel in) {
            return new FunctionPage(in);
        }

        @Override
        public FunctionPage[] newArray(int size) {
            return new FunctionPage[size];
        }
    };
}
