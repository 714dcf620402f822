/*
 * Moves activity and fragment events onto a background HandlerThread, where ViewMessageHandler
 * passes them to the activity and fragment trackers, and hands the trackers' results to callers.
 * Each event travels as a Parcelable in a one-entry Bundle, with the message code marking its
 * type. init must supply a context before events are handled, because the trackers are created
 * there. startThread must run first as well, since sendMessage drops events while handler is null.
 */
package com.welvilio.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.welvilio.activity2.ActivityEvent;
import com.welvilio.agent.android.business.entity.ActivityResultBean;
import com.welvilio.agent.AgentContext2;
import com.welvilio.fragment.FragmentEvent;
import com.welvilio.common.ParcelablePayload;

import java.util.List;

public final class ViewDataManager {
    private AgentContext2 agentContext;
    ActivityTimingRecorder activityTracker;
    FragmentTracker fragmentTracker;

    private Handler handler;
    private final HandlerThread handlerThread = new HandlerThread("View-HandlerThread");
    /**
     * These Bundle keys must match the strings that ViewMessageHandler reads.
     */
    private static final String FRAGMENT_DATA_KEY = "fragment_data";
    private static final String ACTIVITY_DATA_KEY = "activity_data";
    /**
     * These message codes must match the cases in ViewMessageHandler.handleMessage.
     */
    private static final byte ACTIVITY_MESSAGE = 1;
    private static final byte FRAGMENT_MESSAGE = 2;

    ViewDataManager() {
    }

    public static ViewDataManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The trackers are replaced only when context is non-null and one of the three fields is
     * unset. Once all three are set, later calls keep the existing trackers and ignore the new
     * context. The singleton is returned either way.
     */
    public static ViewDataManager init(AgentContext2 context) {
        ViewDataManager instance = SingletonHolder.INSTANCE;
        if (context != null && (instance.agentContext == null || instance.fragmentTracker == null || instance
                .activityTracker == null)) {
            instance.agentContext = context;
            instance.activityTracker = new ActivityTimingRecorder(context);
            instance.fragmentTracker = new FragmentTracker();
        }
        return SingletonHolder.INSTANCE;
    }

    private void initTrackers(AgentContext2 context) {
        if (context != null && (agentContext == null || fragmentTracker == null || activityTracker == null)) {
            agentContext = context;
            activityTracker = new ActivityTimingRecorder(context);
            fragmentTracker = new FragmentTracker();
        }
    }

    public final void onActivityData(ActivityEvent event) {
        sendMessage(ACTIVITY_MESSAGE, ACTIVITY_DATA_KEY, event);
    }

    /**
     * A message is built on every call but is sent only while the thread is alive and has a
     * looper; otherwise the event is dropped without notice.
     */
    private void sendMessage(byte bye, String key, ParcelablePayload payload) {
        if (handler == null) {
            return;
        }
        Message obtainMessage = handler.obtainMessage(bye);
        Bundle data = new Bundle(1);
        data.putParcelable(key, payload);
        obtainMessage.setData(data);
        if (isHandlerReady()) {
            handler.sendMessage(obtainMessage);
        }
    }

    private boolean isHandlerReady() {
        return handler != null && handlerThread.isAlive() && handlerThread.getLooper() != null && handler.getLooper()
                != null;
    }

    public final void onFragmentData(FragmentEvent event) {
        sendMessage(FRAGMENT_MESSAGE, FRAGMENT_DATA_KEY, event);
    }

    private void handleActivityData(ActivityEvent activityData) {
        if (activityData != null) {
            activityTracker.recordEvent(activityData);
        }
    }

    private void handleFragmentData(FragmentEvent fragmentData) {
        if (fragmentData != null) {
            fragmentTracker.handleEvent(fragmentData);
        }
    }

    final ActivityResultBean getActivityResult() {
        return activityTracker.getCurrentActivity();
    }

    final List<ActivityResultBean.FragmentResultBean> getFragmentResults() {
        return fragmentTracker.getLastFragmentResults();
    }

    final List<ActivityResultBean> getActivityResults() {
        return activityTracker.collectResults();
    }

    final List<ActivityResultBean> getActivityList() {
        return activityTracker.drainResults();
    }

    final List<FragmentRecord> getFragmentList() {
        return fragmentTracker.getFragments();
    }

    final FragmentTracker getFragmentTracker() {
        return fragmentTracker;
    }

    public final void startThread() {
        // Starting only from the NEW state means repeated calls never start the thread twice.
        if (handlerThread.getState() == Thread.State.NEW) {
            handlerThread.start();
            // HandlerThread.getLooper waits until the thread's looper is prepared, and returns
            // null only if the thread is not alive.
            if (handlerThread.getLooper() != null) {
                handler = new ViewMessageHandler(this, handlerThread.getLooper());
            }
        }
    }

    public final void stopThread() {
        // handler stays set, but once the thread ends isHandlerReady returns false, so later
        // events are dropped.
        handlerThread.quit();
    }

    private String getCurrentActivityName() {
        return activityTracker != null ? activityTracker.getActivityName() : null;
    }

    final void onActivityResumed() {
        activityTracker.clearQuitFlag();
    }

    final void onActivityPaused() {
        activityTracker.markQuit();
    }

    /**
     * Requires the trackers created by init, as do the other tracker-backed methods here.
     */
    final void clearData() {
        activityTracker.clearCache();
        fragmentTracker.clear();
    }
}
