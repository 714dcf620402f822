/*
 * Decides whether the app is in the foreground from activity-visible and not-visible events, and
 * delivers changes to ServiceLifecycle listeners on the main thread. Each event updates the weak
 * currentActivity reference and recomputes state. When state flips, it posts MSG_STATE_CHANGED to
 * a StateHandler: immediately for foreground, screen-off or UI-hidden events, otherwise after 30
 * s. A flip that arrives while a message is still pending cancels that message, so a quick
 * hide/show produces no notification. notifiedState records what listeners were last told.
 * activeCount and backgroundSince separately track how long no activity has been active.
 */
package com.welvilio.foreground;

import android.os.Looper;
import android.text.format.DateUtils;

import com.welvilio.logging.AgentLogger;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class AppStateMonitor {

    /**
     * Prefix for this class's debug log lines.
     */
    final static String TAG = "c";
    /**
     * The only message code StateHandler acts on; other codes fall through to the default Handler
     * behavior.
     */
    static final int MSG_STATE_CHANGED = 1;
    // If we get a not-visible event and it is not followed by a visible event in this amount of time then
    // notify of backgrounding
    private static final long BACKGROUND_DELAY_MS = 30 * DateUtils.SECOND_IN_MILLIS;

    /**
     * Pseudo activity names that let screen-off, UI-hidden and unlock events go through the same
     * visible/not-visible paths as real activities.
     */
    static String TRIM_MEMORY_UI_HIDDEN_KEY = "TRIM_MEMORY_UI_HIDDEN";
    static String SCREEN_OFF_ACTION = "ACTION_SCREEN_OFF";
    static String USER_PRESENT_ACTION = "ACTION_USER_PRESENT";

    final static com.welvilio.logging.Logger2 LOG = AgentLogger.getLogger();

    /**
     * State computed on every event. It can differ from notifiedState while a change is still
     * waiting in the handler.
     */
    ForegroundState state = ForegroundState.IN_FOREGROUND;
    ForegroundState notifiedState = ForegroundState.IN_FOREGROUND;

    /**
     * Name of the activity currently counted as visible; the app is treated as foreground only
     * while this is non-null and not cleared.
     */
    private Reference<String> currentActivity;
    List<ServiceLifecycle> listeners = new CopyOnWriteArrayList<ServiceLifecycle>();

    /**
     * Visible events minus endActivity calls. The 0→1 and 1→0 transitions drive backgroundSince.
     */
    private long activeCount = 0;
    private long backgroundSince = 0; // Timestamp that user went into the background, or zero if in foreground

    /**
     * Bound to the main looper, so listener callbacks always run on the main thread whatever
     * thread reported the event.
     */
    private StateHandler handler = new StateHandler(this, Looper.getMainLooper());

    static class AppStateMonitorHolder
    {
      public static final AppStateMonitor INSTANCE = new AppStateMonitor();
      
      private AppStateMonitorHolder() {}
    }

    static AppStateMonitor getInstance() {
        return AppStateMonitorHolder.INSTANCE;
    }
    private AppStateMonitor() {
        LOG.info("Application state monitor has started");
    }

    public final void endActivity()
    {
      // Example: with the count at 1, this call drops it to 0 and stamps backgroundSince with the
      // current wall-clock time.
      this.activeCount -= 1L;
      if (this.activeCount == 0L) {
        this.backgroundSince = System.currentTimeMillis();
      }
    }

    private void beginActivity()
    {
      // Only the 0→1 step clears backgroundSince, so getBackgroundDuration returns 0 while any
      // activity is active.
      this.activeCount += 1L;
      if (this.activeCount == 1L) {
        this.backgroundSince = 0L;
      }
    }

    public final void onActivityVisible(String activity) {
        beginActivity();

        if (currentActivity != null) {
            // The old reference is cleared before being replaced, so stale names never keep the
            // app in foreground.
            currentActivity.clear();
        }
        currentActivity = new WeakReference<String>(activity);

        updateForegroundState(false);
    }

    public final void onActivityNotVisible(String activityName) {
        // A null name is ignored entirely: no state change and no notification.
        if (activityName == null) {
            return;
        }

        LOG.info("onActivityNotVisible activity:" + activityName);

        boolean isImmediate = true;
        // Screen-off and UI-hidden mean nothing of the app is visible, so the current activity is
        // dropped whatever its name and the change is delivered at once.
        if (activityName.equals(SCREEN_OFF_ACTION) || activityName.equals(TRIM_MEMORY_UI_HIDDEN_KEY)) {
            if (currentActivity != null) {
                currentActivity.clear();
                currentActivity = null;
            }
        }
        else {
            isImmediate = false;
            // Example: A becomes visible, then B; a later hidden event for A leaves current as B,
            // so state stays foreground and nothing is scheduled.
            if (currentActivity != null && activityName.equals(currentActivity.get())) {
                currentActivity.clear();
                currentActivity = null;
            }
        }

        updateForegroundState(isImmediate);
    }

    public final Boolean isInForeground() {
        return notifiedState == ForegroundState.IN_FOREGROUND;
    }

    /**
     * Returns true only when the recomputed state differs from the previous one, which is also the
     * only case that schedules a notification.
     */
    private boolean updateForegroundState(boolean immediate) {
        ForegroundState oldState = state;

        boolean foreground = currentActivity != null && currentActivity.get() != null;
        state = foreground ? ForegroundState.IN_FOREGROUND : ForegroundState.NOT_IN_FOREGROUND;

        if (state != oldState) {
            scheduleStateChange(immediate);
            return true;
        }

        return false;
    }

    private void scheduleStateChange(boolean immediate) {
        // a pending change that is reverted before delivery is dropped
        if (handler.hasMessages(MSG_STATE_CHANGED)) {
            LOG.debug(TAG + " Validation Failed: Throwing out app foreground state change notification");
            handler.removeMessages(MSG_STATE_CHANGED);
            return;
        }

        // Foreground changes and immediate background changes are posted without delay; other
        // background changes wait BACKGROUND_DELAY_MS (30000 ms).
        if (state == ForegroundState.IN_FOREGROUND || immediate) {
            handler.sendEmptyMessage(MSG_STATE_CHANGED);
        }
        else {
            handler.sendEmptyMessageDelayed(MSG_STATE_CHANGED, BACKGROUND_DELAY_MS);
        }
    }

    void notifyStateChange(ForegroundState state) {
        boolean isForeground;
        // Locking listeners keeps notifiedState and the callback loop in one step per change.
        // Callbacks run synchronously on the main thread, so a slow listener delays the others.
        synchronized (listeners) {
            // let clients check the current status
            isForeground = state.equals(ForegroundState.IN_FOREGROUND);
            if (isForeground) {
                LOG.info("Application appears to have gone to the foreground");
                this.notifiedState = ForegroundState.IN_FOREGROUND;
            }
            else {
                LOG.info("Application appears to have gone to the background");
                this.notifiedState = ForegroundState.NOT_IN_FOREGROUND;
            }

            for (ServiceLifecycle lifecycle : listeners) {
                if (isForeground) {
                    lifecycle.onEnterForeground();
                }
                else {
                    lifecycle.onEnterBackground();
                }
            }
        }
    }

    /**
     * 添加状态监听器<br/>
     * 同一个Listener被多次添加，也只会进行一次通知
     *
     * @param lifecycle 当App进入前台或后台时会被触发。
     */
    public final void addListener(ServiceLifecycle lifecycle) {
        if (!listeners.contains(lifecycle)) {
            listeners.add(lifecycle);
        }
    }

    /**
     * 移除状态监听器
     *
     * @param lifecycle 要被移除的 listener
     */
    public final void removeListener(ServiceLifecycle lifecycle) {
        listeners.remove(lifecycle);
    }

    public final long getBackgroundDuration()
    {
      // 0 means an activity is active, or the count has never reached zero. Example:
      // backgroundSince 1000 and current time 4000 give 3000.
      if (this.backgroundSince == 0L) {
        return 0L;
      }
      return System.currentTimeMillis() - this.backgroundSince;
    }
}
