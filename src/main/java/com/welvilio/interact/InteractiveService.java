/*
 * Runs as a BaseService. start prepares the InteractMonitor singleton before subscribing to
 * ActivityMonitor and MethodTracer, and stop unsubscribes before stopping the monitor, so events
 * never reach a monitor that isn't running. A status-0 event becomes onMethodStart with an
 * InteractData for the current thread; any other status becomes onMethodEnd with class, method,
 * time and thread id. The front activity name and the web-page URL list are static and shared by
 * all instances.
 */
package com.welvilio.interact;

import android.os.Looper;

import com.welvilio.activity2.ActivityEvent;
import com.welvilio.activity2.ActivityListener;
import com.welvilio.activity2.ActivityMonitor;
import com.welvilio.agent.AgentContext2;
import com.welvilio.agent.SdkConfig;
import com.welvilio.httpcache.HttpReqCache;
import com.welvilio.methodtrace.MethodData;
import com.welvilio.methodtrace.MethodDataListener;
import com.welvilio.methodtrace.MethodTracer;
import com.welvilio.service.BaseService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Interaction lag: hands the activity lifecycle calls and traced methods of the app to the
 * InteractMonitor as timed methods, and keeps the name of the activity in front.
 */
public final class InteractiveService extends BaseService implements ActivityListener, MethodDataListener {

    private static final int MAX_WEBVIEW_URLS = 100;

    /**
     * Starts as "Launcher" and changes on the start event of an activity's create or resume.
     */
    private static volatile String currentActivityName = "Launcher";
    private static final List<String> webviewUrls = Collections.synchronizedList(new ArrayList<String>());

    public InteractiveService(AgentContext2 agentContext) {
        super(agentContext);
    }

    @Override
    public final boolean start() {
        InteractMonitor monitor = InteractMonitor.init(agentContext);
        // The monitor's threshold reuses the SDK's report interval.
        monitor.setThresholdMs(SdkConfig.getInstance().getReportIntervalMs());
        monitor.start();
        ActivityMonitor.getInstance().addListener(this);
        MethodTracer.getInstance().addListener(this);
        return true;
    }

    @Override
    public final boolean stop() {
        ActivityMonitor.getInstance().removeListener(this);
        MethodTracer.getInstance().removeListener(this);
        InteractMonitor.getInstance().stop();
        return true;
    }

    public static String getCurrentActivityName() {
        return currentActivityName;
    }

    /**
     * The request URLs the app's own HTTP clients opened, as the request cache holds them.
     */
    public static List<String> getNativeRequestUrls() {
        List<String> urls = HttpReqCache.getInstance().getUrls();
        // Copies under the list's own lock, so writers that lock the same list cannot change it
        // mid-copy; callers get a snapshot.
        synchronized (urls) {
            return new ArrayList<String>(urls);
        }
    }

    /**
     * Remembers the latest request URLs that came from web pages rather than the app's clients.
     */
    public static void addWebviewUrls(List<String> urls) {
        synchronized (webviewUrls) {
            webviewUrls.addAll(urls);
            // Drops the oldest first: 95 held plus 10 added leaves the newest 100.
            while (webviewUrls.size() > MAX_WEBVIEW_URLS) {
                webviewUrls.remove(0);
            }
        }
    }

    @Override
    public final void onActivityData(ActivityEvent event) {
        InteractMonitor monitor = InteractMonitor.getInstance();
        // Status 0 is a method start; anything else is an end.
        if (event.getMethodStatus() == 0) {
            if (ActivityEvent.ON_CREATE.equals(event.getMethodName()) || ActivityEvent.ON_RESUME.equals(event.getMethodName())) {
                currentActivityName = event.getActivityName();
            }
            // Activity calls carry method type 1 and no URL.
            monitor.onMethodStart(callData(event.getActivityName(), event.getMethodName(), null, event.getMethodTime(), 1));
        } else {
            monitor.onMethodEnd(event.getActivityName(), event.getMethodName(), event.getMethodTime(), (int) Thread.currentThread().getId());
        }
        // Checked for start and end events alike, so a finish call marks the quit on either.
        if (ActivityEvent.FINISH.equals(event.getMethodName())) {
            monitor.markActivityQuit(true);
        }
    }

    @Override
    public final void onReset() {
        InteractMonitor.getInstance().reset();
    }

    @Override
    public final void onMethodData(MethodData data) {
        InteractMonitor monitor = InteractMonitor.getInstance();
        if (data.getMethodStatus() == 0) {
            // Prefers the URL, then the URI; null when both are absent.
            String url = data.getUrl() != null ? data.getUrl().toString() : data.getUri() != null ? data.getUri().toString() : null;
            monitor.onMethodStart(callData(data.getClassName(), data.getMethodName(), url, data.getMethodTime(), data.getMethodType()));
        } else {
            // The thread id is cast to int the same way as in callData, so both events carry the
            // same id for one thread.
            monitor.onMethodEnd(data.getClassName(), data.getMethodName(), data.getMethodTime(), (int) Thread.currentThread().getId());
        }
    }

    /**
     * A call on the current thread; isMain is 0 on the main thread.
     */
    private static InteractData callData(String className, String methodName, String url, long startTimeMs, int methodType) {
        Thread thread = Thread.currentThread();
        return new InteractDataBuilder().setClassName(className).setMethodName(methodName).setUrl(url)
                .setThreadName(thread.getName()).setThreadId((int) thread.getId()).setStartTimeMs(startTimeMs)
                .setMethodType(methodType).setIsMain(Looper.myLooper() == Looper.getMainLooper() ? 0 : 1).build();
    }
}
