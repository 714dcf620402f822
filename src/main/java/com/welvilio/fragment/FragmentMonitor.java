/*
 * Singleton, obtained through FragmentTrackerHolder, that turns fragment lifecycle calls into
 * FragmentEvent records. Each record method builds an event with the fragment's class name,
 * identity hash, method name, start/end status and an uptime timestamp. It then delivers the event
 * synchronously to every listener registered with the EventEngine base class, under that base
 * class's read lock. onEvent takes events from the EventEngine side and re-delivers them to the
 * same listeners.
 */
package com.welvilio.fragment;

import android.os.SystemClock;

import com.welvilio.engine.EventEngine;

public final class FragmentMonitor extends EventEngine<FragmentListener> {

    /**
     * Package-private so only FragmentTrackerHolder creates the shared instance.
     */
    FragmentMonitor() {
        super();
    }

    /**
     * 获取单例
     *
     * @return FragmentMonitor 对象
     */
    public static FragmentMonitor getInstance() {
        return FragmentTrackerHolder.INSTANCE;
    }

    @Override
    public final void onEvent(Object data) {
        // The cast throws ClassCastException if anything other than a FragmentEvent is passed in.
        notifyListeners((FragmentEvent) data);
    }

    public final  void recordCreate(String activityName, Object object) {
        // Status 0 marks the call before the fragment's own onCreate body runs; the matching End
        // method sends 1.
        recordEventSimple(activityName, object, FragmentEvent.ON_CREATE, (byte) 0);
    }

    public final  void recordCreateEnd(String activityName, Object object) {
        recordEventSimple(activityName, object, FragmentEvent.ON_CREATE, (byte) 1);
    }

    public final  void recordSetUserVisibleHint(String activityName, Object object, boolean isVisibleToUser) {
        // The visibility argument goes into visibleToUser; hiddenChanged is fixed at false for
        // this method.
        recordEvent(activityName, object, FragmentEvent.SET_USER_VISIBLE_HINT, (byte) 0, isVisibleToUser, false);
    }

    public final  void recordSetUserVisibleHintEnd(String activityName, Object object, boolean isVisibleToUser) {
        recordEvent(activityName, object, FragmentEvent.SET_USER_VISIBLE_HINT, (byte) 1, isVisibleToUser, false);
    }

    public final  void recordStart(String activityName, Object object) {
        recordEventSimple(activityName, object, FragmentEvent.ON_START, (byte) 0);
    }

    public final  void recordHiddenChanged(String activityName, Object object, boolean hidden) {
        // The hidden argument goes into hiddenChanged; visibleToUser is fixed at false for this
        // method.
        recordEvent(activityName, object, FragmentEvent.ON_HIDDEN_CHANGED, (byte) 0, false, hidden);
    }

    public final  void recordStartEnd(String activityName, Object object) {
        recordEventSimple(activityName, object, FragmentEvent.ON_START, (byte) 1);
    }

    public final  void recordHiddenChangedEnd(String activityName, Object object, boolean hidden) {
        recordEvent(activityName, object, FragmentEvent.ON_HIDDEN_CHANGED, (byte) 1, false, hidden);
    }

    public final  void recordResume(String activityName, Object object) {
        recordEventSimple(activityName, object, FragmentEvent.ON_RESUME, (byte) 0);
    }

    public final  void recordResumeEnd(String activityName, Object object) {
        recordEventSimple(activityName, object, FragmentEvent.ON_RESUME, (byte) 1);
    }

    public final  void recordPause(String activityName, Object object) {
        recordEventSimple(activityName, object, FragmentEvent.ON_PAUSE, (byte) 0);
    }
    
    private void recordEventSimple(String activityName, Object object, String methodName, byte methodStatus) {
        // Methods with no extra argument report both flags as false.
        recordEvent(activityName, object, methodName, methodStatus, false, false);
    }

    private void recordEvent(String activityName, Object object, String methodName, byte methodStatus, boolean isVisibleToUser, boolean isHiddenChanged) {
        FragmentEvent data = new FragmentEvent();
        data.setActivityName(activityName);
        data.setMethodName(methodName);
        data.setMethodStatus(methodStatus);
        data.setMethodTime(SystemClock.uptimeMillis());
        // object must be non-null, or getClass throws a NullPointerException before any listener
        // is called. The runtime class name is recorded, so a subclass shows its own name.
        data.setFragmentName(object.getClass().getName());
        data.setIdentityHash(System.identityHashCode(object));
        data.setVisibleToUser(isVisibleToUser);
        data.setHiddenChanged(isHiddenChanged);
        notifyListeners(data);
    }

    private void notifyListeners(FragmentEvent fragmentData) {
        // Listeners run on the recording thread while the inherited read lock is held. The finally
        // block releases it even if a listener throws, in which case the remaining listeners are
        // skipped for this event.
        lock.readLock().lock();
        try {
            for (FragmentListener fragmentListener : listeners) {
                fragmentListener.onFragmentData(fragmentData);
            }
        } finally {
            lock.readLock().unlock();
        }
    }
}
