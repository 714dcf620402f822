/*
 * Carries the home page built after login, a logo address plus an ordered menu list, between
 * Android components as a Parcelable. The parcel constructor must read fields in the same order
 * writeToParcel writes them, logo first and menu second; swapping either side corrupts both
 * values.
 */
package com.chinaums.dhjt.model.page;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * 登录后由服务端trans-info生成的主页
 */
public class MainPage implements Parcelable {
    private String logoUrl;
    /**
     * Starts empty so a new page can be filled through getMenuItems, which returns this live list
     * rather than a copy.
     */
    private ArrayList<MainMenuItem> menuItems = new ArrayList<>();

    public MainPage() {
    }

    protected MainPage(Parcel in) {
        logoUrl = in.readString();
        menuItems = in.createTypedArrayList(MainMenuItem.CREATOR);
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public ArrayList<MainMenuItem> getMenuItems() {
        return menuItems;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(logoUrl);
        dest.writeTypedList(menuItems);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MainPage> CREATOR = new Creator<MainPage>() {
        @Override
        public MainPage createFromParcel(Parcel in) {
            return new MainPage(in);
        }

        @Override
        public MainPage[] newArray(int size) {
            return new MainPage[size];
        }
    };
}
