/*
 * Holds one instrumented method call: class, method, thread name and id, an optional URL, start
 * and end times, a method-type code and a main-thread flag. InteractDataBuilder creates instances
 * through the byte-tagged constructor. As a Parcelable, an instance travels inside a Bundle from
 * the calling thread to the monitor's handler thread. Outside this class, only the end time can
 * change after construction, so the monitor can fill it in when the matching end message arrives.
 * writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.welvilio.interact;

import android.os.Parcel;
import android.os.Parcelable;

public final class InteractData implements Parcelable {
    /**
     * methodTypeNormal defaults to 0, so these type codes run from 0 to 5.
     */
    private static int methodTypeNormal;
    private static int methodTypeActivity = 1;
    private static int methodTypeFragment = 2;
    private static int methodTypeClick = 3;
    private static int methodTypeNetwork = 4;
    private static int methodTypeCustom = 5;
    /**
     * threadMain defaults to 0, which matches isMainThread treating an isMain of 0 as the main
     * thread.
     */
    private static int threadMain;
    private static int threadOther = 1;
    /**
     * Parcelable requires this static field to unparcel instances; the work is delegated to
     * InteractDataCreator.
     */
    public static final Parcelable.Creator<InteractData> CREATOR = new InteractDataCreator();
    private int methodType;
    private String className;
    private String methodName;
    private String threadName;
    private String url;
    private int threadId;
    /**
     * 0 marks the main thread; the monitor uses it both for the slow-method check and as
     * ThreadInfoBean.mType.
     */
    private int isMain;
    private long startTimeMs;
    private long endTimeMs;

    /**
     * The byte argument is ignored; it gives other classes in this package a way to reach the
     * private constructors.
     */
    InteractData(Parcel in, byte b) {
        this(in);
    }

    InteractData(InteractDataBuilder interactDataBuilder, byte b) {
        this(interactDataBuilder);
    }

    /**
     * Copies each builder field at build time, so changing the builder afterwards does not affect
     * this record.
     */
    private InteractData(InteractDataBuilder interactDataBuilder) {
        this.className = interactDataBuilder.className;
        this.methodName = interactDataBuilder.methodName;
        this.threadName = interactDataBuilder.threadName;
        this.url = interactDataBuilder.url;
        this.threadId = interactDataBuilder.threadId;
        this.startTimeMs = interactDataBuilder.startTimeMs;
        this.endTimeMs = interactDataBuilder.endTimeMs;
        this.methodType = interactDataBuilder.methodType;
        this.isMain = interactDataBuilder.isMain;
    }

    public final String getClassName() {
        return this.className;
    }

    private void setClassName(String str) {
        this.className = str;
    }

    public final String getMethodName() {
        return this.methodName;
    }

    private void setMethodName(String str) {
        this.methodName = str;
    }

    public final String getThreadName() {
        return this.threadName;
    }

    private void setThreadName(String str) {
        this.threadName = str;
    }

    public final String getUrl() {
        return this.url;
    }

    private void setUrl(String str) {
        this.url = str;
    }

    public final int getThreadId() {
        return this.threadId;
    }

    private void setThreadId(int i) {
        this.threadId = i;
    }

    public final long getStartTimeMs() {
        return this.startTimeMs;
    }

    private void setStartTimeMs(long startTimeMs) {
        this.startTimeMs = startTimeMs;
    }

    public final long getEndTimeMs() {
        return this.endTimeMs;
    }

    /**
     * The only public setter; the monitor uses it to store the end time taken from the end
     * message.
     */
    public final void setEndTimeMs(long endTimeMs) {
        this.endTimeMs = endTimeMs;
    }

    private int getMethodType() {
        return this.methodType;
    }

    private void setMethodType(int methodType) {
        this.methodType = methodType;
    }

    public final int getIsMain() {
        return this.isMain;
    }

    private void setIsMain(int isMain) {
        this.isMain = isMain;
    }

    private boolean isMainThread() {
        return this.isMain == 0;
    }

    /**
     * The output labels the start and end times as startMethodTimeMs and endMethodTimesMs, not by
     * their field names.
     */
    public final String toString() {
        return "InteractData{className='" + this.className + '\'' + ", methodName='" + this.methodName + '\'' + ", threadName='" + this.threadName + '\'' + ", url='" + this.url + '\'' + ", threadId=" + this.threadId + ", startMethodTimeMs=" + this.startTimeMs + ", endMethodTimesMs=" + this.endTimeMs + ", methodType=" + this.methodType + ", isMain=" + this.isMain + '}';
    }

    public final int describeContents() {
        return 0;
    }

    /**
     * The order is four strings, two longs, then three ints. The Parcel constructor below reads in
     * exactly this order, so changing one without the other misassigns fields.
     */
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.className);
        dest.writeString(this.methodName);
        dest.writeString(this.threadName);
        dest.writeString(this.url);
        dest.writeLong(this.startTimeMs);
        dest.writeLong(this.endTimeMs);
        dest.writeInt(this.threadId);
        dest.writeInt(this.methodType);
        dest.writeInt(this.isMain);
    }

    /**
     * Reads the fields in the order writeToParcel wrote them.
     */
    private InteractData(Parcel in) {
        this.className = in.readString();
        this.methodName = in.readString();
        this.threadName = in.readString();
        this.url = in.readString();
        this.startTimeMs = in.readLong();
        this.endTimeMs = in.readLong();
        this.threadId = in.readInt();
        this.methodType = in.readInt();
        this.isMain = in.readInt();
    }
}
