/*
 * Parcelable order record, so it can be put in an Intent; all seven fields are Strings and may be
 * null.
 */
package com.chinaums.dhjt.model.business;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 订单(运单)信息，billdata为订单查询返回的JSON
 */
public class OrderInfo implements Parcelable {
    public String itemid;
    public String money;
    public String billdata;
    public String status;
    public String type;
    public String uploadtype;
    public String time;

    public OrderInfo() {
    }

    /**
     * Reads in exactly the order writeToParcel writes. A new field must be added at the same
     * position in both, or every later field shifts.
     */
    protected OrderInfo(Parcel in) {
        itemid = in.readString();
        money = in.readString();
        billdata = in.readString();
        status = in.readString();
        type = in.readString();
        uploadtype = in.readString();
        time = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(itemid);
        dest.writeString(money);
        dest.writeString(billdata);
        dest.writeString(status);
        dest.writeString(type);
        dest.writeString(uploadtype);
        dest.writeString(time);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android requires this static CREATOR to rebuild OrderInfo objects and arrays from a Parcel.
     */
    public static final Creator<OrderInfo> CREATOR = new Creator<OrderInfo>() {
        @Override
        public OrderInfo createFromParcel(Parcel in) {
            return new OrderInfo(in);
        }

        @Override
        public OrderInfo[] newArray(int size) {
            return new OrderInfo[size];
        }
    };
}
