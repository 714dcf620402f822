/*
 * Holds one lifecycle record for a Fragment and makes it Parcelable. It stores the hosting
 * activity name, the fragment class name, an identity hash that tells instances of the same class
 * apart, the lifecycle method name, a start (0) or end (1) status, a timestamp, and two flags used
 * only by the visibility-related methods. The Parcel constructor and writeToParcel must keep the
 * same field order (string, string, int, string, int, long, byte, byte). FragmentDataCreator is
 * the CREATOR that calls that constructor.
 */
package com.welvilio.fragment;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvilio.common.ParcelablePayload;

/**
 *
 * 伴随Fragment的监控数据类
 */
public final class FragmentEvent implements Parcelable,ParcelablePayload {

    /**
     * Method names that FragmentMonitor stores in methodName.
     */
    public static String ON_CREATE = "onCreate";
    public static String ON_CREATE_VIEW = "onCreateView";
    public static String ON_START = "onStart";
    public static String ON_RESUME = "onResume";
    public static String SET_USER_VISIBLE_HINT = "setUserVisibleHint";
    public static String ON_HIDDEN_CHANGED = "onHiddenChanged";
    public static String ON_PAUSE = "onPause";

    public static final Parcelable.Creator<FragmentEvent> CREATOR = new FragmentDataCreator();

    /**
     * Defaults apply only to events built with the no-arg constructor; FragmentMonitor overwrites
     * both names on every event it records.
     */
    private  String activityName="Launcher";
    private  String fragmentName="LauncherFragment";
    private  String methodName;
    /**
     * FragmentMonitor sets 0 before a lifecycle method runs and 1 after it.
     */
    private  int methodStatus;
    /**
     * Filled from SystemClock.uptimeMillis(), milliseconds since boot excluding deep sleep.
     */
    private  long methodTime;
    /**
     * System.identityHashCode of the fragment instance, so two fragments of the same class can be
     * told apart in one event stream.
     */
    private  int identityHash;
    /**
     * Carries the argument only for setUserVisibleHint events; FragmentMonitor sets false for
     * every other method.
     */
    private  boolean visibleToUser;
    /**
     * Carries the hidden argument only for onHiddenChanged events; false otherwise.
     */
    private  boolean hiddenChanged;

    public FragmentEvent(){}
    /**
     * Reads fields in exactly the writeToParcel order; identityHash comes before methodName on
     * both sides.
     */
    protected FragmentEvent(Parcel in) {
        this.activityName = in.readString();
        this.fragmentName = in.readString();
        this.identityHash = in.readInt();
        this.methodName = in.readString();
        this.methodStatus = in.readInt();
        this.methodTime = in.readLong();
        // Booleans travel as bytes: any nonzero byte reads back as true.
        this.visibleToUser = in.readByte() != 0;
        this.hiddenChanged = in.readByte() != 0;
    }

    public final  String getActivityName() {
        return activityName;
    }

    public final  void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public final  String getFragmentName() {
        return fragmentName;
    }

    public final  void setFragmentName(String fragmentName) {
        this.fragmentName = fragmentName;
    }

    public final  int getIdentityHash() {
        return identityHash;
    }

    public final  void setIdentityHash(int identityHash) {
        this.identityHash = identityHash;
    }

    public final  String getMethodName() {
        return methodName;
    }

    public final  void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public final  int getMethodStatus() {
        return methodStatus;
    }

    public final  void setMethodStatus(int methodStatus) {
        this.methodStatus = methodStatus;
    }

    public final  long getMethodTime() {
        return methodTime;
    }

    public final  void setMethodTime(long methodTime) {
        this.methodTime = methodTime;
    }

    public final  boolean isVisibleToUser() {
        return visibleToUser;
    }

    public final  void setVisibleToUser(boolean visibleToUser) {
        this.visibleToUser = visibleToUser;
    }

    public final  boolean isHiddenChanged() {
        return hiddenChanged;
    }

    public final  void setHiddenChanged(boolean hiddenChanged) {
        this.hiddenChanged = hiddenChanged;
    }

    /**
     * Restores the name and numeric defaults and sets methodName to "". The two boolean flags keep
     * their values.
     */
    private  void reset() {
        activityName = "Launcher";
        fragmentName = "LauncherFragment";
        methodName = "";
        methodTime = 0;
        methodStatus = 0;
        identityHash = 0;
    }

    /**
     * The label "hashCode" prints identityHash, not the event's own hashCode().
     */
    @Override
    public final  String toString() {
        return "FragmentData{" +
                "activityName='" + activityName + '\'' +
                ", fragmentName='" + fragmentName + '\'' +
                ", hashCode=" + identityHash +
                ", methodName='" + methodName + '\'' +
                ", methodStatus=" + methodStatus +
                ", methodTime=" + methodTime +
                ", isVisibleToUser=" + visibleToUser +
                ", isHiddenChanged=" + hiddenChanged +
                '}';
    }

    @Override
    public final  int describeContents() {
        // Returns 0 because no field is a file descriptor.
        return 0;
    }

    @Override
    public final  void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.activityName);
        parcel.writeString(this.fragmentName);
        parcel.writeInt(this.identityHash);
        parcel.writeString(this.methodName);
        parcel.writeInt(this.methodStatus);
        parcel.writeLong(this.methodTime);
        // Written as 1 or 0 so the reader's nonzero check recovers the same boolean.
        parcel.writeByte((byte) (this.visibleToUser ? 1 : 0));
        parcel.writeByte((byte) (this.hiddenChanged ? 1 : 0));
    }

  
}
