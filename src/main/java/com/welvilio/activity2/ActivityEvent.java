/*
 * Holds one lifecycle record for an Activity and makes it Parcelable: the activity name, the
 * lifecycle method name, whether the record marks the method's start (0) or end (1), and a
 * timestamp. The Parcel constructor and writeToParcel must keep the same field order (string,
 * string, int, long), because Parcel data carries no field names. ActivityDataCreator is the
 * CREATOR that calls that constructor when an event is unparcelled.
 */
package com.welvilio.activity2;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvilio.common.ParcelablePayload;

/**
 *
 * 伴随Activity的监控数据类
 */
public final class ActivityEvent implements Parcelable,ParcelablePayload {
    
    /**
     * Lifecycle method names stored in methodName; ActivityMonitor picks one of these for each
     * event it records.
     */
    public static String ON_CREATE = "onCreate";
    public static String ON_START = "onStart";
    public static String ON_RESUME = "onResume";
    public static String ON_RESTART = "onReStart";
    public static String ON_PAUSE = "onPause";
    public static String ON_STOP = "onStop";
    public static String FINISH = "finish";

    public static final Parcelable.Creator<ActivityEvent> CREATOR = new ActivityDataCreator();

    /**
     * Starts as "Launcher" for events built with the no-arg constructor; ActivityMonitor
     * overwrites it with the caller's activity name.
     */
    private  String activityName="Launcher";
    private  String methodName;
    /**
     * ActivityMonitor sets 0 for the start of a lifecycle method and 1 for its end.
     */
    private  int methodStatus;
    /**
     * ActivityMonitor fills this from SystemClock.uptimeMillis(), which is milliseconds since boot
     * excluding deep sleep, not wall-clock time.
     */
    private  long methodTime;

    
    public ActivityEvent() {

    }
    
    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later read.
     */
    protected ActivityEvent(Parcel in) {
        this.activityName = in.readString();
        this.methodName = in.readString();
        this.methodStatus = in.readInt();
        this.methodTime = in.readLong();
    }
    

    public final  String getActivityName() {
        return activityName;
    }
    public final  void setActivityName(String activityName) {
        this.activityName = activityName;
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
    @Override
    public final  String toString() {
        return "ActivityData{" +
                "activityName='" + activityName + '\'' +
                ", methodName='" + methodName + '\'' +
                ", methodStatus=" + methodStatus +
                ", methodTime=" + methodTime +
                '}';
    }
    
    /**
     * Restores the constructor defaults, except methodName, which becomes "" rather than null.
     */
    private  void reset() {
        activityName = "Launcher";
        methodName = "";
        methodTime = 0;
        methodStatus = 0;
    }

    /**
     * Returns 0 because no field is a file descriptor.
     */
    @Override
    public final  int describeContents() {
        return 0;
    }

    @Override
    public final  void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.activityName);
        parcel.writeString(this.methodName);
        parcel.writeInt(this.methodStatus);
        parcel.writeLong(this.methodTime);
    }


}
