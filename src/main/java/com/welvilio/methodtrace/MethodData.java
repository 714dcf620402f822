/*
 * Holds one traced method event as MethodTracer fills it: class and method names, a type and an
 * enter or exit status, an uptime timestamp, an optional URL or URI, details of a clicked view and
 * a fragment identity hash. It implements Parcelable so it can be written to and rebuilt from a
 * Parcel, with CREATOR calling the Parcel constructor. toString gives a readable form of all
 * fields.
 */
package com.welvilio.methodtrace;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvilio.common.ParcelablePayload;

import java.net.URI;
import java.net.URL;

public final class MethodData implements Parcelable, ParcelablePayload {
    private String className;
    private String methodName;
    /**
     * MethodTracer sets 5 for view and menu callbacks and passes callers' values through
     * otherwise.
     */
    private int methodType;
    private URL url;
    private URI uri;
    /**
     * MethodTracer uses 0 for entering a method and 1 for leaving it.
     */
    private int methodStatus;
    /**
     * Milliseconds of SystemClock.uptimeMillis when MethodTracer built the record.
     */
    private long methodTime;

    /**
     * android.view.View
     */
    private String viewId;
    /**
     * Text of the view's tag via toString, or null when the view has no tag.
     */
    private String tagInfo;
    private String extraMessage;

    /**
     * System.identityHashCode of a fragment target; 0 when the event did not come from a supported
     * fragment class.
     */
    private int fragmentHashCode;

    public final String getClassName() {
        return className;
    }

    public final void setClassName(String className) {
        this.className = className;
    }

    public final String getMethodName() {
        return methodName;
    }

    public final void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public final int getMethodType() {
        return methodType;
    }

    public final void setMethodType(int methodType) {
        this.methodType = methodType;
    }

    public final URL getUrl() {
        return url;
    }

    public final void setUrl(URL url) {
        this.url = url;
    }

    public final URI getUri() {
        return uri;
    }

    public final void setUri(URI uri) {
        this.uri = uri;
    }

    public final int getMethodStatus() {
        return methodStatus;
    }

    public final void setMethodStatus(int methodStatus) {
        this.methodStatus = methodStatus;
    }

    public final long getMethodTime() {
        return methodTime;
    }

    public final void setMethodTime(long methodTime) {
        this.methodTime = methodTime;
    }

    public final String getViewId() {
        return viewId;
    }

    public final void setViewId(String viewId) {
        this.viewId = viewId;
    }

    public final String getTagInfo() {
        return tagInfo;
    }

    public final void setTagInfo(String tagInfo) {
        this.tagInfo = tagInfo;
    }

    public final String getExtraMessage() {
        return extraMessage;
    }

    public final void setExtraMessage(String extraMessage) {
        this.extraMessage = extraMessage;
    }

    private int getFragmentHashCode() {
        return fragmentHashCode;
    }

    public final void setFragmentHashCode(int fragmentHashCode) {
        this.fragmentHashCode = fragmentHashCode;
    }

    private static Parcelable.Creator<MethodData> creator;

    /**
     * Android looks up this public static field to rebuild instances; newArray returns an array of
     * nulls.
     */
    public static final Parcelable.Creator<MethodData> CREATOR = new Parcelable.Creator<MethodData>() {
        @Override
        public MethodData createFromParcel(Parcel source) {
            return new MethodData(source);
        }

        @Override
        public MethodData[] newArray(int size) {
            return new MethodData[size];
        }
    };

    public MethodData() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or reordering a field
     * means changing both methods at the same position, or later values are read from the wrong
     * bytes.
     */
    protected MethodData(Parcel in) {
        this.className = in.readString();
        this.methodName = in.readString();
        this.methodType = in.readInt();
        this.methodStatus = in.readInt();
        this.methodTime = in.readLong();
        this.viewId = in.readString();
        this.tagInfo = in.readString();
        this.extraMessage = in.readString();
        this.fragmentHashCode = in.readInt();
    }

    /**
     * 将所有字段恢复为初始值
     */
    private void reset() {
        className = null;
        methodName = null;
        methodType = -1;
        url = null;
        uri = null;
        methodStatus = -1;
        methodTime = 0;
        viewId = "";
        tagInfo = "";
        extraMessage = "";
        fragmentHashCode = 0;
    }

    @Override
    public final int describeContents() {
        // 0 means the written contents contain no file descriptors.
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // url and uri are not written, so a copy rebuilt from the parcel has both null.
        dest.writeString(this.className);
        dest.writeString(this.methodName);
        dest.writeInt(this.methodType);
        dest.writeInt(this.methodStatus);
        dest.writeLong(this.methodTime);
        dest.writeString(this.viewId);
        dest.writeString(this.tagInfo);
        dest.writeString(this.extraMessage);
        dest.writeInt(this.fragmentHashCode);
    }

    @Override
    public final String toString() {
        // Lists url and uri too, which the parcel form leaves out, so logged output can show more
        // than a parceled copy keeps.
        return "MethodData{" +
                "className='" + className + '\'' +
                ", methodName='" + methodName + '\'' +
                ", methodType=" + methodType +
                ", url=" + url +
                ", uri=" + uri +
                ", methodStatus=" + methodStatus +
                ", methodTime=" + methodTime +
                ", fragmentHashCode=" + fragmentHashCode +
                ", viewId='" + viewId + '\'' +
                ", tagInfo='" + tagInfo + '\'' +
                ", extraMessage='" + extraMessage + '\'' +
                '}';
    }

}
