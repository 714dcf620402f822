/*
 * Wraps OkHttp, OkHttp3 and Retrofit client calls so that each one is recorded as a method trace
 * tied to the current activity and the request URL. Each static wrapper calls startTrace, then the
 * real client method, then endTrace. Both helpers pass InteractiveService's current activity name,
 * the trace name and the same count of 1 to MethodInfo. No state is kept between calls. A start
 * and its end are paired only by sharing one trace-name constant.
 */
package com.welvilio.agent.android.instrumentation;

import com.welvilio.logging.AgentLogger;
import com.welvilio.agent.android.harvest.MethodInfo;
import com.welvilio.interact.InteractiveService;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import retrofit2.Callback;
import retrofit2.Response;

public class OkHttpInstrumentation {

	/**
	 * Each constant is passed to both startTrace and endTrace, so one name labels both halves of a
	 * trace.
	 */
	private static final String urlConnectionOpenTrace = "okhttp-urlconnection/open";
	private static final String okHttpNewCallTrace = "okhttp/newCall";
	private static final String okHttp3NewCallTrace = "okhttp3/newCall";
	private static final String retrofitExecuteTrace = "retrofit2/execute";
	private static final String retrofitEnqueueTrace = "retrofit2/enqueue";

	/**
	 * Each wrapper brackets one client call with beforeMethod/afterMethod under the same trace
	 * name; if the call throws, endTrace is skipped, except in execute, which always ends its
	 * trace.
	 */
	public static HttpURLConnection open(OkUrlFactory okUrlFactory, URL url) {
		startTrace(urlConnectionOpenTrace, url);
		HttpURLConnection httpURLConnection = okUrlFactory.open(url);
		endTrace(urlConnectionOpenTrace);
		return httpURLConnection;
	}

	public static Call newCall(OkHttpClient okHttpClient, Request request) {
		startTrace(okHttpNewCallTrace, request.url());
		Call newCall = okHttpClient.newCall(request);
		endTrace(okHttpNewCallTrace);
		return newCall;
	}
    
    public static okhttp3.Call newCall3(okhttp3.OkHttpClient okHttp3ent, okhttp3.Request request) {
        // OkHttp3's Request.url() gives an HttpUrl, so a second url() converts it to the
        // java.net.URL that startTrace takes.
        startTrace(okHttp3NewCallTrace, request.url().url());
        okhttp3.Call newCall = okHttp3ent.newCall(request);
        endTrace(okHttp3NewCallTrace);
        return newCall;
    }


	public static void enqueue(retrofit2.Call call, Callback callback) {
		// The trace spans only handing the call to Retrofit's asynchronous queue, not the response
		// that arrives later.
		startTrace(retrofitEnqueueTrace, call.request().url().url());
		call.enqueue(callback);
		endTrace(retrofitEnqueueTrace);
	}

	public static Response execute(retrofit2.Call call) throws IOException {
		// Set only after startTrace returns, so a failure while reading the request or URL can be
		// told apart from a failure in execute().
		boolean traceStarted = false;
		try {
			startTrace(retrofitExecuteTrace, call.request().url().url());
			traceStarted = true;
			return call.execute();
		} catch (Exception e) {
			AgentLogger.getInstance().error("retrofit2.Call.execute() error", e);
			// errors of the call itself are rethrown; a failed trace start still runs the call
			if (traceStarted) {
				throw e;
			} else {
				// startTrace failed before execute() ran, so the call runs once here, untraced;
				// any exception it throws propagates.
				return call.execute();
			}
		} finally {
			// Runs on both the return and the rethrow path, but only when a matching beforeMethod
			// was recorded.
			if (traceStarted) {
				endTrace(retrofitExecuteTrace);
			}
		}
	}

	private static void startTrace(String traceName, URL url) {
		MethodInfo.beforeMethod(
				InteractiveService.getCurrentActivityName(),
				traceName, 1,
				url);
	}

	private static void endTrace(String traceName) {
		MethodInfo.afterMethod(
				InteractiveService.getCurrentActivityName(),
				traceName, 1);
	}

}
