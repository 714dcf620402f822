/*
 * Once started, listens for activity, fragment, foreground and background callbacks and forwards
 * activity and fragment events to the shared ViewDataManager. Before forwarding, it drops repeated
 * status 0 events together with their matching status 1 events. start registers the listeners and
 * starts the handler thread once; stop unregisters them, quits the thread and clears collected
 * data. The static getters read results from the same singleton.
 */
package com.welvilio.activity;

import com.welvilio.activity2.ActivityEvent;
import com.welvilio.activity2.ActivityListener;
import com.welvilio.activity2.ActivityMonitor;
import com.welvilio.agent.android.business.entity.ActivityResultBean;
import com.welvilio.foreground.ActivityReporter;
import com.welvilio.foreground.ServiceLifecycle;
import com.welvilio.agent.AgentContext2;
import com.welvilio.fragment.FragmentEvent;
import com.welvilio.fragment.FragmentListener;
import com.welvilio.fragment.FragmentMonitor;
import com.welvilio.service.BaseService;

import java.util.List;

public final class ViewService extends BaseService implements ActivityListener, FragmentListener, ServiceLifecycle {
    private boolean serviceStarted;
    /**
     * Counts the repeated status 0 activity events that were dropped; the same number of status 1
     * events is still to be dropped.
     */
    private int activityRepeatCount = 0;
    private int fragmentRepeatCount = 0;
    /**
     * Key of the last activity event seen, built from name, method and status, and overwritten for
     * every event.
     */
    private StringBuilder activityHashCodeBeforePush;
    /**
     * Key of the last fragment event seen, built from method name and identity hash, with no
     * status.
     */
    private StringBuilder fragmentHashCodeBeforePush;

    public ViewService(AgentContext2 context) {
        super(context);
        // The trackers use this context unless an earlier init already set all of them.
        ViewDataManager.init(context);
        activityHashCodeBeforePush = new StringBuilder();
        fragmentHashCodeBeforePush = new StringBuilder();
    }

    @Override
    public final void init() {
    }

    @Override
    public final synchronized boolean start() {
        log.log("ViewService is start . mServiceStarted = " + serviceStarted);
        // A second start does nothing, yet still returns true.
        if (!serviceStarted) {
            serviceStarted = true;
            SingletonHolder.INSTANCE.startThread();
            ActivityMonitor.getInstance().addListener(this);
            FragmentMonitor.getInstance().addListener(this);
            ActivityReporter.addListener(this);
        }
        return true;
    }

    @Override
    public final synchronized boolean stop() {
        log.log("ViewService is stop .");
        // stop runs every step whatever the flag says, and clears collected data only after the
        // listeners are removed.
        serviceStarted = false;
        SingletonHolder.INSTANCE.stopThread();
        ActivityReporter.removeListener(this);
        ActivityMonitor.getInstance().removeListener(this);
        FragmentMonitor.getInstance().removeListener(this);
        SingletonHolder.INSTANCE.clearData();
        return true;
    }

    private void handleActivityEvent(ActivityEvent event) {
        if (event.getMethodStatus() == 0) {
            if (!activityHashCodeBeforePush.toString().equals(event.getActivityName() + event.getMethodName() + event.getMethodStatus())) {
                SingletonHolder.INSTANCE.onActivityData(event);
                activityRepeatCount = 0;
            } else {
                activityRepeatCount++;
            }
        }
        if (event.getMethodStatus() == 1) {
            if (activityRepeatCount == 0) {
                SingletonHolder.INSTANCE.onActivityData(event);
            } else {
                activityRepeatCount--;
            }
        }
        activityHashCodeBeforePush.delete(0, activityHashCodeBeforePush.length());
        activityHashCodeBeforePush.append(event.getActivityName()).append(event.getMethodName()).append(event.getMethodStatus());
    }

    private void handleFragmentEvent(FragmentEvent event) {
        if (event.getMethodStatus() == 0) {
            if (!fragmentHashCodeBeforePush.toString().equals(event.getMethodName() + event.getIdentityHash())) {
                SingletonHolder.INSTANCE.onFragmentData(event);
                fragmentRepeatCount = 0;
            } else {
                fragmentRepeatCount++;
            }
        } else if (event.getMethodStatus() == 1) {
            if (fragmentRepeatCount == 0) {
                SingletonHolder.INSTANCE.onFragmentData(event);
            } else {
                fragmentRepeatCount--;
            }
        }
        fragmentHashCodeBeforePush.delete(0, fragmentHashCodeBeforePush.length());
        fragmentHashCodeBeforePush.append(event.getMethodName()).append(event.getIdentityHash());
    }

    public static ActivityResultBean getActivityResult() {
        return SingletonHolder.INSTANCE.getActivityResult();
    }

    public static List<ActivityResultBean> getActivityList() {
        return SingletonHolder.INSTANCE.getActivityResults();
    }

    public static List<ActivityResultBean> getFragmentList() {
        return SingletonHolder.INSTANCE.getActivityList();
    }


    @Override
    public final void onActivityData(ActivityEvent event) {
        if (event != null) {
            if (event.getMethodStatus() == 0) {
                // A type 0 event that repeats the previous name, method and type (a nested call of the
                // same lifecycle method) is dropped and counted.
                // The matching type 1 events are dropped until that count reaches zero, so each
                // send stays paired.
                if (!activityHashCodeBeforePush.toString().equals(event.getActivityName() + event.getMethodName() + event.getMethodStatus())) {
                    SingletonHolder.INSTANCE.onActivityData(event);
                    activityRepeatCount = 0;
                } else {
                    activityRepeatCount++;
                }
            }
            // Example: onStart status 0, a nested onStart status 0, then two onStart status 1
            // events. The second status 0 raises the count to 1, the first status 1 brings it back
            // to 0 and is dropped, and the second is sent.
            if (event.getMethodStatus() == 1) {
                if (activityRepeatCount == 0) {
                    SingletonHolder.INSTANCE.onActivityData(event);
                } else {
                    activityRepeatCount--;
                }
            }
            // The key is updated for every non-null event, so only a status 0 event that directly
            // follows an identical status 0 event counts as a repeat. After a status 1 event the
            // key ends in 1 and cannot match.
            activityHashCodeBeforePush.delete(0, activityHashCodeBeforePush.length());
            activityHashCodeBeforePush.append(event.getActivityName()).append(event.getMethodName()).append(event.getMethodStatus());
        }
    }

    @Override
    public final void onReset() {
    }

    @Override
    public final void onFragmentData(FragmentEvent event) {
        if (event != null) {
            if (event.getMethodStatus() == 0) {
                // This key leaves out the status, so it matches the previous event with the same
                // method and hash, whatever that event's status was.
                if (!fragmentHashCodeBeforePush.toString().equals(event.getMethodName() + event.getIdentityHash())) {
                    SingletonHolder.INSTANCE.onFragmentData(event);
                    fragmentRepeatCount = 0;
                } else {
                    fragmentRepeatCount++;
                }
            } else if (event.getMethodStatus() == 1) {
                if (fragmentRepeatCount == 0) {
                    SingletonHolder.INSTANCE.onFragmentData(event);
                } else {
                    fragmentRepeatCount--;
                }
            }
            // The key is overwritten for every non-null event, including statuses other than 0 or
            // 1, which are otherwise ignored.
            fragmentHashCodeBeforePush.delete(0, fragmentHashCodeBeforePush.length());
            fragmentHashCodeBeforePush.append(event.getMethodName()).append(event.getIdentityHash());
        }
    }

    @Override
    public final void onEnterForeground() {
        // Goes to the activity tracker through the manager, which needs the trackers created by
        // init.
        SingletonHolder.INSTANCE.onActivityResumed();
    }

    @Override
    public final void onEnterBackground() {
        SingletonHolder.INSTANCE.onActivityPaused();
    }

    private static void clearAll() {
        SingletonHolder.INSTANCE.clearData();
    }

    /**
     * Always returns true.
     */
    public static boolean isEnabled() {
        return true;
    }
}
