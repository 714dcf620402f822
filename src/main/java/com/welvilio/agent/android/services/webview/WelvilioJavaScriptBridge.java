/*
 * Receives monitoring data that JavaScript in a WebView pushes in, and passes it on to the
 * statistics and WebView data collectors. Page scripts can call only the methods marked with
 * JavascriptInterface; the rest are called from Java on the one shared instance returned by
 * getInstance. Page data goes through pageData. It finds the page URL in the JSON text and records
 * each absolute URL in a per-URL flag map, which isPageDataBeforePageFinish reads later. Any other
 * URL is replaced with the one last stored by setProgressUrl. The WebView name and progress URL
 * are read from fields when pageData submits, so set them before page data arrives if they should
 * go with it.
 */
package com.welvilio.agent.android.services.webview;

import android.webkit.JavascriptInterface;

import com.welvilio.logging.AgentLogger;
import com.welvilio.logging.Logger2;
import com.welvilio.agent.SdkConfig;
import com.welvilio.agent.android.Statistics;
import com.welvilio.common.util.StringUtils2;
import com.welvilio.custom.UserCustomService;

import java.util.HashMap;
import java.util.Map;

public class WelvilioJavaScriptBridge {
	private String progressUrl = null;
	/**
	 * Holds "WebView@" plus the caller's name and is attached to every page data object that
	 * pageData submits.
	 */
	private String webViewName;
	private Logger2 logger = AgentLogger.getLogger();
	/**
	 * Keyed by the exact URL string. pageData stores true entries, and
	 * clearPageDataBeforePageFinished and release remove them.
	 */
	private Map<String, Boolean> pageDataBeforeFinished = new HashMap<String, Boolean>();

	/**
	 * 获取BonreeJavaScriptBridge实例
	 * 
	 * @return 返回实例
	 */
	
	public static WelvilioJavaScriptBridge getInstance() {
		return BridgeHolder.bridge;
	}

	/**
	 * The instance is created when getInstance first touches this holder class, and JVM class
	 * initialization yields exactly one instance.
	 */
	private static class BridgeHolder {
		private static final WelvilioJavaScriptBridge bridge = new WelvilioJavaScriptBridge();
	}

	private WelvilioJavaScriptBridge() {
	}

	/**
	 * Rebuilds the name only when none is set or the current name does not contain the given text.
	 * For example, "main" gives "WebView@main", and a later call with "main" or "ma" leaves it
	 * unchanged.
	 */
	public void setWebViewName(String userDefineName) {
		if (webViewName == null || webViewName.contains(userDefineName) == false) {
			webViewName = "WebView@" + userDefineName;
		}
	}

	@JavascriptInterface
	public void setUserInfo(String userInfo) {
		// Custom user data is stored only when crash saving and thread dumps are both enabled.
		if (SdkConfig.getInstance().isSaveCrashEnabled() && SdkConfig.getInstance().isThreadDumpEnabled()) {
			UserCustomService.setCustomData(userInfo);
		}
	}

	@JavascriptInterface
	public int lee() {
		return 1;
	}

	@JavascriptInterface
	public int fs() {
		return 1;
	}

	@JavascriptInterface
	public int fp() {
		return 1;
	}

	@JavascriptInterface
	public int dcles() {
		return 1;
	}

	@JavascriptInterface
	public void adrdMethod() {
	}

	@JavascriptInterface
	public void onMemberId(String id) {
		Statistics.setMemberId(id);
	}

	@JavascriptInterface
	public void onEvent(String event, String label) {
		Statistics.onEvent(event, label);
	}

	@JavascriptInterface
	public void onPageStart(String pageName, String pageUrl) {
		Statistics.onPageStart(pageName, pageUrl);
	}

	@JavascriptInterface
	public void onPageEnd(String pageName, String pageUrl) {
		Statistics.onPageEnd(pageName, pageUrl);
	}

	@JavascriptInterface
	public void log(String info) {
		if (SdkConfig.getInstance().backgroundEnabled.get()) {
			logger.debug("[log]"+info);
		}
	}

	@JavascriptInterface
	public void javascriptError(String error, String crash, String colno, String lineno, String url, String msg,
			long time, String message) {
	}

	@JavascriptInterface
	public void angularError(String data[]) {
	}

	/**
	 * js 上报异常数据时调用此方法。
	 * 
	 * @param errorDataJson
	 */
	@JavascriptInterface
	public void errorData(String errorDataJson) {
		if (SdkConfig.getInstance().backgroundEnabled.get()) {
			logger.info("js get error data:\n" + errorDataJson);
		}
		// The error JSON is submitted whether or not logging is on.
		WebViewDataCollector.submitStatusData(errorDataJson);
	}

	/**
	 * 判断在页面加载完成之前是否有数据上报
	 *
	 * @param url 页面中指定的URL
	 */
	public boolean isPageDataBeforePageFinish(String url) {
		// An empty URL and a URL that was never recorded both give false, the same result as a URL
		// recorded as false.
		if (StringUtils2.isEmpty(url) || pageDataBeforeFinished == null) return false;
		Boolean flag = pageDataBeforeFinished.get(url);
		if (flag == null) return false;
		return flag;
	}

	public void setPageDataBeforePageFinished(String url, boolean flag) {
		if (StringUtils2.isEmpty(url)) {
			return;
		}
		if (pageDataBeforeFinished != null) {
			pageDataBeforeFinished.put(url, flag);
		}
	}

	public void clearPageDataBeforePageFinished(String url) {
		if (StringUtils2.isEmpty(url)) {
			return;
		}
		if (pageDataBeforeFinished != null) {
			pageDataBeforeFinished.remove(url);
		}
	}

	/**
	 * Empties only the flag map; the WebView name and progress URL stay on the shared instance.
	 */
	public void release() {
		if (pageDataBeforeFinished != null) {
			pageDataBeforeFinished.clear();
		}
	}

	/**
	 * 设置进度url
	 * 
	 * @param progressUrl 要设置的
	 */
	 public void setProgressUrl(String progressUrl) {
		 this.progressUrl = progressUrl;
	 }
	 /**
	 * 获取进度url
	 * 
	 * @return 获取到的
	 */
	 public String getProgressUrl() {
		 return progressUrl;
	 }


	 /**
	 * 接收页面加载完成后的view信息
	 * 
	 * @param viewDataJson 页面加载时的view
	 */
	@JavascriptInterface
	public void pageData(String viewDataJson) {
		if (SdkConfig.getInstance().backgroundEnabled.get()) {
			logger.info("js get page data:\n" + viewDataJson);
		}
		if (StringUtils2.isEmpty(viewDataJson)) {
			return;
		}
		boolean useProgressUrl = false;
		try {
			// Finds the URL by text search, not JSON parsing: first the "PD": key, then the first
			// "url":" after it, then the first quote followed by a comma after that.
			String urlType = "\"PD\":";
			int pdIndex = viewDataJson.indexOf(urlType);
			if (pdIndex != -1) {
				String pageUrlType = "\"url\":\"";
				int startIndex = viewDataJson.indexOf(pageUrlType, pdIndex);
				if (startIndex != -1) {
					String endType = "\",";
					int endIndex = viewDataJson.indexOf(endType, startIndex);
					if (endIndex != -1 && endIndex <= viewDataJson.length()) {
						// Skips the seven-character "url":" prefix so that the substring holds
						// only the value.
						startIndex += pageUrlType.length();
						if (startIndex <= endIndex) {
							String url = viewDataJson.substring(startIndex, endIndex);
							if (url.startsWith("http://") || url.startsWith("https://")
									|| url.startsWith("ws://") || url.startsWith("wss://")
									|| url.startsWith("file://")) {
								setPageDataBeforePageFinished(url, true);
							} else if (StringUtils2.isEmpty(progressUrl) == false) {
								String startStr = viewDataJson.substring(0, startIndex);
								String endStr = viewDataJson.substring(endIndex);
								viewDataJson = startStr + progressUrl + endStr;
								if (progressUrl.startsWith("file://") == false) {
									useProgressUrl = true;
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// After an exception the JSON is still submitted below, either unchanged or already
			// rewritten.
			logger.error("try to get page url exception:", e);
		}

		// Captures webViewName and progressUrl as they are at this call.
		BridgeData data = new BridgeData(viewDataJson, webViewName, progressUrl, useProgressUrl);
		WebViewDataCollector.submitPageData(data);
	}

	/**
	 * 接收异步请求
	 * 
	 * @param xhrJson 接收到的请求
	 */
	@JavascriptInterface
	public void xhrData(String xhrJson) {
		if (SdkConfig.getInstance().backgroundEnabled.get()) {
			logger.info("js get xhr data:\n" + xhrJson);
		}
		// Forwards the XHR JSON without the empty check that pageData applies.
		WebViewDataCollector.submitRawData(xhrJson);
	}

	/**
	 * 遇到异常页面， 移除异常页面数据
	 * 
	 * @param errorMessage
	 */
	public void removeExceptionPageData(String errorMessage) {
		// Has no JavascriptInterface annotation, so only Java code can call it.
		WebViewDataCollector.submitMessageData(errorMessage);
	}

	@JavascriptInterface
	public void addCrashTrace(String info[]) {
	}

	@JavascriptInterface
	public void javascriptStream(String streamInfo) {
	}

	@JavascriptInterface
	public void logInfo(String info) {
	}

	@JavascriptInterface
	public void logDebug(String info) {
	}

	@JavascriptInterface
	public void logView(long requestPageLoadStartTime, long requestPageLoadEndTime, String webviewName,
			String loadingUrl, String webviewUrl, String errorCode, String title, String instanceId,
			String urlCategory, String domainName, String connectStartTime, String loadFinishTime, String badResult,
			long firstActiveTime, long innerElementTime, long domInteractiveTime, String referrer,
			String userAgent, long domContentLoadTime, long loadEventStartTime, long loadEventEndTime,
			long firstResponseTime, long firstPaintTime, long firstTextTime, long navigationStartTime,
			long redirectStartTime, long redirectEndTime, long fetchStartTime, long domainLookupStartTime,
			long domainLookupEndTime, long connectEndTime, long requestStartTime, long responseStartTime,
			long responseEndTime) {
	}

}
