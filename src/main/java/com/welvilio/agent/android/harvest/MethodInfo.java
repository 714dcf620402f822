/*
 * Static hooks placed around instrumented calls. beforeMethod records entry in the method tracer
 * and hands any URL to the request cache. afterMethod records the exit with the same names and
 * method type.
 */
package com.welvilio.agent.android.harvest;

import com.welvilio.httpcache.HttpReqCache;
import com.welvilio.methodtrace.MethodTracer;

import java.net.URL;

/**
 * Brackets an instrumented call: the method tracer records its start and end, and a request URL
 * is kept in the request cache so the captured connection can be matched to it.
 */
public final class MethodInfo {

    private MethodInfo() {
    }

    public static void beforeMethod(String activityName, String traceName, int methodType, URL url) {
        MethodTracer.getInstance().recordEnterWithUrl(activityName, traceName, methodType, url);
        // Only calls that carry a URL are cached; the tracer records the call either way.
        if (url != null) {
            HttpReqCache.getInstance().collectFromUrl(url, 0);
        }
    }

    public static void afterMethod(String activityName, String traceName, int methodType) {
        MethodTracer.getInstance().recordExit(activityName, traceName, methodType);
    }
}
