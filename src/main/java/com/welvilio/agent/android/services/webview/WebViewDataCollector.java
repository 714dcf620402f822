/*
 * Gathers WebView monitoring data in memory and hands it out in batches. Static submit methods
 * pass raw input to the shared WebViewMessenger, which start() starts with this collector and
 * stop() stops. Instance methods parse JSON page data, xhr records and errors into concurrent
 * queues, skip pages whose pvid was already seen, and record each page URL's navigation start for
 * later xhr records. Page data flagged as an exception is parked by URL until flushAndFilter()
 * processes or drops it against the recorded request results; that method then prunes page records
 * and resources whose URLs match those results. Readers either copy a queue or drain it, and
 * stop() empties every cache.
 */
package com.welvilio.agent.android.services.webview;

import android.os.Build;

import com.welvilio.agent.AgentContext2;
import com.welvilio.agent.BaseConfigured;
import com.welvilio.agent.SdkConfig;
import com.welvilio.agent.android.business.entity.ReceivedData;
import com.welvilio.agent.android.business.entity.ReceivedData.PDBean;
import com.welvilio.agent.android.business.entity.ReceivedData.RDBean;
import com.welvilio.agent.android.business.entity.WebViewErrorBean;
import com.welvilio.agent.android.business.entity.WebViewInfoBean;
import com.welvilio.agent.android.business.entity.WebviewPerformanceTiming;
import com.welvilio.agent.android.business.entity.WebviewResourceBean;
import com.welvilio.agent.android.business.entity.XhrDataBean;
import com.google.gson.Gson;
import org.json.JSONObject;
import com.welvilio.common.util.StringUtils2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WebViewDataCollector extends BaseConfigured {

    private static final String WEBVIEW_CLASS_TAG = "WebView@Class";
    private static final String UNDEFINED_VALUE = "undefined";
    private static final String ENCODING_UTF8 = "utf8";

    /**
     * Page records built by processReceivedData from page data that has a URL; readers get copies,
     * and entries leave only through flushAndFilter, clearWebViewInfos or stop.
     */
    private Queue<WebViewInfoBean> webViewInfoQueue = new ConcurrentLinkedQueue();
    /**
     * XHR records parsed by addXhrData; bindNavigationStart later fills in their navigation start
     * in place, so lists returned earlier by getXhrData share those objects and see the update.
     */
    private Queue<XhrDataBean> xhrDataQueue = new ConcurrentLinkedQueue();
    /**
     * Resources from every parsed page, even one without a URL; the same list of objects also
     * hangs off that page's WebViewInfoBean when one is built.
     */
    private Queue<WebviewResourceBean> resourceQueue = new ConcurrentLinkedQueue();
    /**
     * Filled only by addErrorFromJson; errors carried inside page data go onto the page record
     * instead. Reading drains it.
     */
    private Queue<WebViewErrorBean> errorQueue = new ConcurrentLinkedQueue();
    /**
     * Request results from enqueueRequestInfo; matchesRequestInfo compares URLs against them to
     * filter page data in flushAndFilter, and drainRequestInfos empties it.
     */
    private Queue<WebViewError> requestInfoQueue = new ConcurrentLinkedQueue();
    /**
     * Page URL to its ns value, with the last processed page for a URL winning; addXhrData and
     * bindNavigationStart look up xhr page URLs here.
     */
    private Map<String, Long> navigationStartMap = new ConcurrentHashMap();
    /**
     * Recently seen pvids in arrival order, used to process each page only once; when it holds
     * more than maxPvidCount the oldest is polled out.
     */
    private Queue<String> pvidQueue = new ConcurrentLinkedQueue();
    /**
     * With the cap at 200, the 201st distinct pvid evicts the oldest, after which that oldest pvid
     * would be accepted again.
     */
    private int maxPvidCount = 200;
    //暂存血缘数据，待过滤后处理
    private Map<String, BridgeData> pendingPageDataMap = new ConcurrentHashMap();

    public WebViewDataCollector(AgentContext2 agentContext) {
        super(agentContext);
    }

    /**
     * Static entry points like this one need no collector instance; each hands its input to the
     * shared messenger in WebViewCollectorHolder and returns.
     */
    public static void submitPageData(BridgeData data) {
        WebViewCollectorHolder.collector.sendBridgeData(data);
    }

    public static void submitRawData(String xhrData) {
        WebViewCollectorHolder.collector.sendXhrData(xhrData);
    }

    public static void submitStatusData(String navigationData) {
        WebViewCollectorHolder.collector.sendScript(navigationData);
    }

    public static void submitMessageData(String jsErrorMsg) {
        WebViewCollectorHolder.collector.sendEvent(jsErrorMsg);
    }

    public static void submitResourceStatus(String resourceUrl, int statusCode) {
        // A status of -2 is dropped here and in submitResourceData; any other value, 200 included,
        // becomes a WebViewError.
        if (statusCode != -2) {
            WebViewError error = new WebViewError(resourceUrl, statusCode);
            WebViewCollectorHolder.collector.sendError(error);
        }
    }

    /**
     * No status check on this path: the caller's WebViewError goes to the messenger unchanged.
     */
    public static void submitRequestInfo(WebViewError error) {
        WebViewCollectorHolder.collector.sendError(error);
    }

    public static void submitResourceData(String resourceUrl, int statusCode, String data) {
        if (statusCode != -2) {
            // Size is the byte count of data in the platform default charset, UTF-8 on Android, so
            // "é" counts 2 and null or empty data counts 0.
            byte[] bytes = new byte[0];
            if (!StringUtils2.isEmpty(data)) {
                bytes = data.getBytes();
            }
            int dataSize = bytes.length;
            WebViewError error = new WebViewError(resourceUrl, statusCode, data, dataSize);
            WebViewCollectorHolder.collector.sendError(error);
        }
    }

    public static void submitErrorResource(String resourceUrl, int statusCode, String data, String headers, String method) {
        // Only statuses of 400 and above are forwarded, so 404 is sent while 302 is not.
        if (statusCode >= 400) {
            // Sizes stay 0 for a null or empty body or headers; otherwise they are byte counts as
            // in submitResourceData.
            int dataSize = 0;
            int headerSize=0;
            if (!StringUtils2.isEmpty(data)) {
                dataSize = data.getBytes().length;
            }
            if(!StringUtils2.isEmpty(headers)){
                headerSize = headers.getBytes().length;
            }
            WebViewError error = new WebViewError(resourceUrl, statusCode, data, dataSize, headers, headerSize, method);
            WebViewCollectorHolder.collector.sendError(error);
        }
    }


    /**
     * The enabled check and set happen under the lock on this, so racing calls start the messenger
     * once; the result is true whether or not it was already running.
     */
    @Override
    public final boolean start() {
        // Debug logging here and elsewhere in the class is gated on the upload flag from
        // SdkConfig.
        if (SdkConfig.getInstance().uploadEnabled.get()) {
            WebViewLog.debug("Webview started...isCollectorStarted == " + enabled);
        }
        synchronized (this) {
            if (!enabled) {
                WebViewCollectorHolder.collector.start(this);
                enabled = true;
            }
        }
        return true;
    }

    @Override
    public final boolean stop() {
        if (SdkConfig.getInstance().uploadEnabled.get()) {
            WebViewLog.debug("Webview stopped...isCollectorStarted ==" + enabled);
        }
        // A second stop returns false without touching the messenger; a real stop marks the
        // collector disabled first, then stops the messenger and releases the bridge before
        // clearing caches.
        boolean isStarted = enabled;
        if (!isStarted) {
            return false;
        } else {
            enabled = false;
            WebViewCollectorHolder.collector.stop();
            WelvilioJavaScriptBridge.getInstance().release();
            //清除缓存数据
            webViewInfoQueue.clear();
            xhrDataQueue.clear();
            resourceQueue.clear();
            errorQueue.clear();
            requestInfoQueue.clear();
            pendingPageDataMap.clear();
            navigationStartMap.clear();
            // Clearing the pvid history means a page seen before stop is accepted again after a
            // restart.
            pvidQueue.clear();
            return true;
        }
    }

    private static int parseDuration(String rawValue) {
        try {
            long durationMs = Long.parseLong(rawValue);
            return durationMs < 0L ? 999000 : (durationMs > 60000L ? 60000 : (int) durationMs);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Entries recorded here cause matching parked page data, empty page records and resources to
     * be discarded by flushAndFilter.
     */
    public final void enqueueRequestInfo(WebViewError info) {
        requestInfoQueue.add(info);
    }

    public final void addErrorFromJson(String jsonError) {
        try {
            // Malformed JSON is logged and dropped; null or empty input makes Gson return null,
            // which ConcurrentLinkedQueue rejects with a NullPointerException that the catch logs,
            // so nothing is queued.
            WebViewErrorBean webViewErrorBean = new Gson().fromJson(jsonError, WebViewErrorBean.class);
            errorQueue.add(webViewErrorBean);
        } catch (Exception e) {
            WebViewLog.exception("parse webview error exception:", e);
        }
    }


    //缓存血缘数据
    public final void receivePageData(BridgeData pageData) {
        // Without a URL the data can be neither parked nor filtered, so it is ignored.
        if (pageData == null) {
            return;
        }
        if (StringUtils2.isEmpty(pageData.url)) {
            return;
        }
        // Exception-flagged data waits keyed by URL, a later one replacing an earlier one for the
        // same URL, until flushAndFilter processes or drops it or removePendingPageData discards
        // it.
        if (pageData.isException) {
            pendingPageDataMap.put(pageData.url, pageData);
            return;
        }
        // All other data is parsed at once, without any request-info filtering.
        processPageDataJson(pageData.data, pageData.webviewName);
    }

    //解析处理血缘数据
    private void processPageDataJson(String jsonPageData, String webviewName) {
        Gson gson = new Gson();
        String scannedPvid = null;
        try {
            // The pvid is taken as the text between the literal markers "pvid":" and ", before any
            // JSON parsing, so in {"pvid":"p1","PD":{}} it yields p1, while a pvid written with
            // spaces or as the last field is not found here.
            String pvid = StringUtils2.substringBetween(jsonPageData, "\"pvid\":\"", "\",");
            WebViewLog.debug("get from pageData pvid:%s", pvid);
            if (!StringUtils2.isEmpty(pvid)) {
                // A pvid already in the history means this page was handled before, so the whole
                // payload is skipped.
                if (pvidQueue.contains(pvid)) {
                    WebViewLog.warn("no need create PageData!");
                    return;
                }
                pvidQueue.offer(pvid);
                // Remembers which pvid this call added so the catch can take it back if parsing
                // fails.
                scannedPvid = pvid;
                if (pvidQueue.size() > maxPvidCount) {
                    pvidQueue.poll();
                }
            }
            ReceivedData receivedData = (ReceivedData) gson.fromJson(jsonPageData, ReceivedData.class);
            // Cleared after a successful parse: if processReceivedData then throws, the pvid stays
            // recorded, and when the fallback reads the same pvid from PD it finds it in the
            // history and returns, so the page is not handled a second time.
            scannedPvid = null;
            processReceivedData(webviewName, receivedData);
        } catch (Exception e1) {
            WebViewLog.error("exception pageData:\r\n%s", jsonPageData);
            WebViewLog.exception("parse ReceivedData exception:", e1);
            WebViewLog.debug("try to parse again!");
            // Withdrawing the pvid lets the fallback below, which checks the history again, accept
            // the same page.
            if (scannedPvid != null) {
                pvidQueue.remove(scannedPvid);
            }
            //首次解析失败时，分段重新解析
            try {
                // The fallback parses RD, ED and PD separately; optString gives an empty string
                // for a missing key, and an empty or missing section keeps its empty default, so a
                // payload whose full parse failed can still yield a page record from a valid PD
                // with a URL.
                JSONObject rootObj = new JSONObject(jsonPageData);
                String rdJsonStr = rootObj.optString("RD");
                String edJsonStr = rootObj.optString("ED");
                String pdJsonStr = rootObj.optString("PD");
                PDBean defaultPDBean = new PDBean();
                PDBean pdBean = defaultPDBean;
                if (!StringUtils2.isEmpty(pdJsonStr)) {
                    pdBean = (PDBean) gson.fromJson(pdJsonStr, defaultPDBean.getClass());
                }
                String pvid = pdBean.getPvid();
                WebViewLog.debug("get from pageData pvid:%s", pvid);
                // Same pvid check and eviction as the fast path, now using the parsed PD value.
                if (!StringUtils2.isEmpty(pvid)) {
                    if (pvidQueue.contains(pvid)) {
                        WebViewLog.warn("no need create PageData!");
                        return;
                    }
                    pvidQueue.offer(pvid);
                    if (pvidQueue.size() > maxPvidCount) {
                        pvidQueue.poll();
                    }
                }
                List<RDBean> defaultRDBeanList = new ArrayList();
                List<RDBean> rdBeanList = defaultRDBeanList;
                // A section that is exactly "[]" is not parsed and keeps the empty default list.
                if (!StringUtils2.isEmpty(rdJsonStr) && !"[]".equals(rdJsonStr)) {
                    rdBeanList = (List) gson.fromJson(rdJsonStr, defaultRDBeanList.getClass());
                }
                List<List<String>> defaultEDBeanList = new ArrayList();
                List<List<String>> edBeanList = defaultEDBeanList;
                if (!StringUtils2.isEmpty(edJsonStr) && !"[]".equals(edJsonStr)) {
                    edBeanList = (List) gson.fromJson(edJsonStr, defaultEDBeanList.getClass());
                }
                ReceivedData receivedData = new ReceivedData();
                receivedData.setPD(pdBean);
                receivedData.setED(edBeanList);
                receivedData.setRD(rdBeanList);
                processReceivedData(webviewName, receivedData);
            } catch (Exception e2) {
                WebViewLog.exception("parse again ReceivedData exception", e2);
            }
        }
    }

    //预处理血缘数据
    private void processReceivedData(String webviewName, ReceivedData receivedData) {
        if (receivedData == null) {
            return;
        }
        List<RDBean> rdList = receivedData.getRD();
        PDBean pdBean = receivedData.getPD();
        List<List<String>> edList = receivedData.getED();
        // Without PD, every resource gets navigationStart 0.
        long navigationStart = pdBean == null ? 0L : pdBean.getNs();
        List<WebviewResourceBean> resources = convertResources(rdList, navigationStart);
        // Resources are queued even when no page record is built below.
        if (resources != null) {
            resourceQueue.addAll(resources);
        }
        // Parsed errors are only attached to the page record; they never reach errorQueue.
        List<WebViewErrorBean> errors = convertErrors(edList);
        // A page record needs PD with a non-empty URL; otherwise only the resources above are
        // kept.
        if (pdBean != null && !StringUtils2.isEmpty(pdBean.getUrl())) {
            String pageDomain = extractHost(pdBean.getUrl());
            WebviewPerformanceTiming performanceTiming = new WebviewPerformanceTiming();
            performanceTiming.ns = pdBean.getNs();
            performanceTiming.fs = pdBean.getFs();
            performanceTiming.reqs = pdBean.getReqs();
            performanceTiming.rsps = pdBean.getRsps();
            performanceTiming.rspe = pdBean.getRspe();
            performanceTiming.dcles = pdBean.getDcles();
            performanceTiming.dclee = pdBean.getDclee();
            performanceTiming.di = pdBean.getDi();
            performanceTiming.dc = pdBean.getDc();
            performanceTiming.dl = pdBean.getDl();
            performanceTiming.les = pdBean.getLes();
            performanceTiming.lee = pdBean.getLee();
            performanceTiming.ues = pdBean.getUes();
            performanceTiming.uee = pdBean.getUee();
            performanceTiming.cs = pdBean.getCs();
            performanceTiming.ce = pdBean.getCe();
            performanceTiming.dls = pdBean.getDls();
            performanceTiming.dle = pdBean.getDle();
            performanceTiming.rds = pdBean.getRds();
            performanceTiming.rde = pdBean.getRde();
            performanceTiming.scs = pdBean.getScs();
            WebViewInfoBean webViewInfo = new WebViewInfoBean();
            webViewInfo.pvid = (pdBean.getPvid());
            webViewInfo.url = pdBean.getUrl();
            webViewInfo.webviewName = webviewName;
            webViewInfo.webviewPerformanceTiming = (performanceTiming);
            webViewInfo.webviewResources = (resources);
            webViewInfo.webViewErrors = (errors);
            webViewInfo.jsErrorNumber = pdBean.getJen();
            webViewInfo.pfl = pdBean.getPfl();
            if (!StringUtils2.isEmpty(pageDomain) && webViewInfo.webviewResources != null && !webViewInfo.webviewResources.isEmpty()) {
                Iterator iterator = webViewInfo.webviewResources.iterator();
                while (iterator.hasNext()) {
                    WebviewResourceBean resourceBean = (WebviewResourceBean) iterator.next();
                    if (pageDomain.equals(extractHost(resourceBean.name))) {
                        webViewInfo.nextHopProtocol = resourceBean.nextHopProtocol;
                        break;
                    }
                }
            }
            webViewInfoQueue.offer(webViewInfo);
            // Stores the page's ns under its URL so addXhrData and bindNavigationStart can give
            // xhr records of this page the same start.
            navigationStartMap.put(webViewInfo.url, pdBean.getNs());
            // The bridge receives raw ns and lee, the URL, then dcles and ten differences of
            // timing pairs as strings, e.g. rde 150 minus rds 120 gives "30", followed by raw
            // values with two empty strings between dclee and uee.
            WelvilioJavaScriptBridge.getInstance().logView(performanceTiming.ns, performanceTiming.lee, pdBean.getUrl(), String.valueOf(performanceTiming.dcles), String.valueOf(performanceTiming.uee - performanceTiming.ues), String.valueOf(performanceTiming.rde - performanceTiming.rds), String.valueOf(performanceTiming.dls - performanceTiming.fs), String.valueOf(performanceTiming.dle - performanceTiming.dls), String.valueOf(performanceTiming.ce - performanceTiming.cs), String.valueOf(performanceTiming.rsps - performanceTiming.reqs), String.valueOf(performanceTiming.rspe - performanceTiming.rsps), String.valueOf(performanceTiming.dclee - performanceTiming.dl), String.valueOf(performanceTiming.lee - performanceTiming.dclee), performanceTiming.dc, performanceTiming.dcles, performanceTiming.dclee, "", "", performanceTiming.uee, performanceTiming.ues, performanceTiming.rds, performanceTiming.rde, performanceTiming.dls, performanceTiming.dle, performanceTiming.fs, performanceTiming.reqs, performanceTiming.cs, performanceTiming.ce, performanceTiming.rsps, performanceTiming.rspe, performanceTiming.dl, performanceTiming.scs, performanceTiming.di, performanceTiming.les);
        }
    }

    /**
     * 判断血缘数据中的页面与资源的域名是否匹配
     */
    private boolean isPageMatchingResources(PDBean pageData, List<RDBean> resources) {
        if (pageData != null && resources != null) {
            String pageUrl = pageData.getUrl();
            if (StringUtils2.isEmpty(pageUrl)) {
                return false;
            } else if (pageUrl.startsWith("file://")) {
                return true;
            } else if (pageData.getNs() >= 0L && pageData.getFs() >= 0 && pageData.getReqs() >= 0) {
                if (resources.isEmpty()) {
                    return true;
                } else {
                    String pageDomain = extractHost(pageUrl);
                    if (StringUtils2.isEmpty(pageDomain)) {
                        return false;
                    } else {
                        String[] pageDomainParts = pageDomain.split("\\.");
                        String[] ignoreParts = new String[]{"www", "com", "cn"};
                        Iterator iterator = resources.iterator();
                        String resourceDomain;
                        do {
                            if (!iterator.hasNext()) {
                                return false;
                            }
                            RDBean resourceBean = (RDBean) iterator.next();
                            String resourceUrl = resourceBean.getName();
                            resourceDomain = extractHost(resourceUrl);
                        } while (StringUtils2.isEmpty(resourceDomain) || !StringUtils2.isSameDomain(pageDomainParts, resourceDomain.split("\\."), ignoreParts));
                        return true;
                    }
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private List<WebviewResourceBean> convertResources(List<RDBean> resources, long navigationStart) {
        // Returns null for null or empty input, else one WebviewResourceBean per RDBean with
        // fields copied one to one and the page's navigationStart on each.
        if (resources != null && !resources.isEmpty()) {
            List<WebviewResourceBean> parsedResources = new ArrayList();
            try {
                WebviewResourceBean resourceBean;
                // The add sits in the loop update, so a bean is added only after all its fields
                // are copied; an exception ends the loop and the beans copied so far are returned.
                for (Iterator iterator = resources.iterator(); iterator.hasNext(); parsedResources.add(resourceBean)) {
                    RDBean rdBean = (RDBean) iterator.next();
                    resourceBean = new WebviewResourceBean();
                    resourceBean.navigationStart = navigationStart;
                    resourceBean.startTime = rdBean.getSt();
                    resourceBean.resourceType = rdBean.getRt();
                    resourceBean.name = rdBean.getName();
                    resourceBean.duration = rdBean.getDr();
                    resourceBean.fetchStart = rdBean.getFs();
                    resourceBean.domainLookupStart = rdBean.getDls();
                    resourceBean.domainLookupEnd = rdBean.getDle();
                    resourceBean.connectStart = rdBean.getCs();
                    resourceBean.connectEnd = rdBean.getCe();
                    resourceBean.secureConnectionStart = rdBean.getScs();
                    resourceBean.requestStart = rdBean.getReqs();
                    resourceBean.responseStart = rdBean.getRsps();
                    resourceBean.responseEnd = rdBean.getRspe();
                    resourceBean.transferSize = rdBean.getTs();
                    resourceBean.encodedBodySize = rdBean.getEns();
                    resourceBean.decodedBodySize = rdBean.getDes();
                    resourceBean.nextHopProtocol = rdBean.getNhp();
                }
            } catch (Exception e) {
                e.printStackTrace();
                WebViewLog.exception("add webview resource exception:", e);
            }

            return parsedResources;
        } else {
            return null;
        }
    }

    private static List<WebViewErrorBean> convertErrors(List<List<String>> errors) {
        // Null or empty input gives null. Each ED entry is a list of strings read by position: 0
        // msg, 1 line, 2 col, 3 file, 4 num, 5 stack, 7 flag, 8 name, 9 time; position 6 is not
        // read.
        if (errors != null && !errors.isEmpty()) {
            List<WebViewErrorBean> webViewErrors = new ArrayList();
            Iterator iterator = errors.iterator();
            while (iterator.hasNext()) {
                List<String> jenObj = (List) iterator.next();
                try {
                    WebViewErrorBean error = new WebViewErrorBean();
                    // pvid and url are set to a single space rather than read from the entry.
                    error.pvid = " ";
                    error.url = " ";
                    error.msg = (String) jenObj.get(0);
                    error.line = Integer.parseInt((String) jenObj.get(1));
                    error.col = Integer.parseInt((String) jenObj.get(2));
                    error.file = (String) jenObj.get(3);
                    error.num = Integer.parseInt((String) jenObj.get(4));
                    error.stack = (String) jenObj.get(5);
                    error.flag = Integer.parseInt((String) jenObj.get(7));
                    error.name = (String) jenObj.get(8);
                    error.time = Long.parseLong((String) jenObj.get(9));
                    webViewErrors.add(error);
                } catch (Exception ignored) {
                }
            }

            return webViewErrors;
        } else {
            return null;
        }
    }

    /**
     * 将页面数据转换为WebViewInfoBean并记录下来
     */
    private void recordPageInfo(String webviewName, PDBean pdBean, List<WebviewResourceBean> resources, List<WebViewErrorBean> errors) {
        if (pdBean != null && !StringUtils2.isEmpty(pdBean.getUrl())) {
            String domain = extractHost(pdBean.getUrl());
            WebviewPerformanceTiming performanceTiming = new WebviewPerformanceTiming();
            performanceTiming.ns = pdBean.getNs();
            performanceTiming.fs = pdBean.getFs();
            performanceTiming.reqs = pdBean.getReqs();
            performanceTiming.rsps = pdBean.getRsps();
            performanceTiming.rspe = pdBean.getRspe();
            performanceTiming.dcles = pdBean.getDcles();
            performanceTiming.dclee = pdBean.getDclee();
            performanceTiming.di = pdBean.getDi();
            performanceTiming.dc = pdBean.getDc();
            performanceTiming.dl = pdBean.getDl();
            performanceTiming.les = pdBean.getLes();
            performanceTiming.lee = pdBean.getLee();
            performanceTiming.ues = pdBean.getUes();
            performanceTiming.uee = pdBean.getUee();
            performanceTiming.cs = pdBean.getCs();
            performanceTiming.ce = pdBean.getCe();
            performanceTiming.dls = pdBean.getDls();
            performanceTiming.dle = pdBean.getDle();
            performanceTiming.rds = pdBean.getRds();
            performanceTiming.rde = pdBean.getRde();
            performanceTiming.scs = pdBean.getScs();
            WebViewInfoBean info = new WebViewInfoBean();
            info.pvid = pdBean.getPvid();
            info.url = pdBean.getUrl();
            info.webviewName = webviewName;
            info.webviewPerformanceTiming = performanceTiming;
            info.webviewResources = resources;
            info.webViewErrors = errors;
            info.jsErrorNumber = pdBean.getJen();
            info.pfl = pdBean.getPfl();
            if (!StringUtils2.isEmpty(domain) && info.webviewResources != null && !info.webviewResources.isEmpty()) {
                Iterator iterator = info.webviewResources.iterator();
                while (iterator.hasNext()) {
                    WebviewResourceBean resourceBean = (WebviewResourceBean) iterator.next();
                    if (domain.equals(extractHost(resourceBean.name))) {
                        info.nextHopProtocol = resourceBean.nextHopProtocol;
                        break;
                    }
                }
            }
            webViewInfoQueue.offer(info);
            navigationStartMap.put(info.url, pdBean.getNs());
            WelvilioJavaScriptBridge.getInstance().logView(performanceTiming.ns, performanceTiming.lee, pdBean.getUrl(), String.valueOf(performanceTiming.dcles), String.valueOf(performanceTiming.uee - performanceTiming.ues), String.valueOf(performanceTiming.rde - performanceTiming.rds), String.valueOf(performanceTiming.dls - performanceTiming.fs), String.valueOf(performanceTiming.dle - performanceTiming.dls), String.valueOf(performanceTiming.ce - performanceTiming.cs), String.valueOf(performanceTiming.rsps - performanceTiming.reqs), String.valueOf(performanceTiming.rspe - performanceTiming.rsps), String.valueOf(performanceTiming.dclee - performanceTiming.dl), String.valueOf(performanceTiming.lee - performanceTiming.dclee), performanceTiming.dc, performanceTiming.dcles, performanceTiming.dclee, "", "", performanceTiming.uee, performanceTiming.ues, performanceTiming.rds, performanceTiming.rde, performanceTiming.dls, performanceTiming.dle, performanceTiming.fs, performanceTiming.reqs, performanceTiming.cs, performanceTiming.ce, performanceTiming.rsps, performanceTiming.rspe, performanceTiming.dl, performanceTiming.scs, performanceTiming.di, performanceTiming.les);
        }
    }

    /**
     * 从请求url中抽取host
     */
    private String extractHost(String requestUrl) {
        // Only http, https, ws and wss URLs are parsed; anything else, and any failure during the
        // scan, gives an empty string.
        if (!StringUtils2.isEmpty(requestUrl) && (requestUrl.startsWith("http://") || requestUrl.startsWith("https://") || requestUrl.startsWith("ws://") || requestUrl.startsWith("wss://"))) {
            try {
                // start is the first slash, which for these schemes is the first of "://", so the
                // host begins at start + 2.
                int start = requestUrl.indexOf("/");
                Pattern pattern = Pattern.compile("/");
                Matcher m = pattern.matcher(requestUrl);
                int count = 0;
                int end = 0;
                while (m.find()) {
                    ++count;
                    if (count == 3) {
                        break;
                    }
                }
                if (count != 0) {
                    end = m.start();
                }
                return end > 0 && end >= start + 2 && end < requestUrl.length() ? requestUrl.substring(start + 2, end) : "";
            } catch (Exception e) {
                WebViewLog.exception("get domain by requestUrl exception,requestUrl:" + requestUrl, e);
            }

        }
        return "";
    }

    /**
     * Returns a copy of resourceQueue taken under its lock; the queued resources stay, so later
     * calls hand out the same items again until clearResources, flushAndFilter or stop removes
     * them.
     */
    private List<WebviewResourceBean> getPendingResources(boolean drain, boolean ignoreLimit) {
        List resources;
        synchronized (resourceQueue) {
            resources = drainQueue(resourceQueue, false);
        }
        return resources;
    }

    /**
     * With clear set, items are polled until the queue is empty, including any added meanwhile;
     * without it the queue is copied and left intact. Either way the caller gets a new list that
     * shares the element objects.
     */
    private static <T> List<T> drainQueue(Queue<T> queue, boolean clear) {
        List<T> items = new ArrayList();
        if (clear) {
            while (!queue.isEmpty()) {
                items.add(queue.poll());
            }
        } else {
            items.addAll(queue);
        }
        return items;
    }

    public final void addXhrData(String jsonData) {
        // Null or empty input is ignored.
        if (StringUtils2.isEmpty(jsonData)) {
            return;
        } else {
            if (SdkConfig.getInstance().uploadEnabled.get()) {
                WebViewLog.debug("create meta xhr,curr thread:" + Thread.currentThread().getName());
                WebViewLog.debug("create meta xhr:" + jsonData);
            }
            try {
                XhrDataBean xhrData = (XhrDataBean) (new Gson()).fromJson(jsonData, XhrDataBean.class);
                // The navigation start is looked up by exact pageUrl; if that page has not been
                // processed yet the parsed value stays and bindNavigationStart looks again later.
                Long navigationStart = (Long) navigationStartMap.get(xhrData.pageUrl);
                if (navigationStart != null) {
                    xhrData.timingNavigationStart = navigationStart;
                    // A negative stored value is still applied; it is only logged.
                    if (navigationStart < 0L && SdkConfig.getInstance().uploadEnabled.get()) {
                        WebViewLog.warn("invalid timing navigationStart:" + navigationStart);
                    }
                }
                xhrDataQueue.offer(xhrData);
            } catch (Exception e) {
                WebViewLog.exception("parse xhr bean exception:", e);
            }
        }
    }

    /**
     * This and the other clear methods lock the same queue object as the matching readers, so a
     * clear and a locked copy of that queue do not interleave.
     */
    public final void clearResources() {
        synchronized (resourceQueue) {
            resourceQueue.clear();
        }
    }

    public final void clearWebViewInfos() {
        synchronized (webViewInfoQueue) {
            webViewInfoQueue.clear();
        }
    }

    public final void clearXhrData() {
        synchronized (xhrDataQueue) {
            xhrDataQueue.clear();
        }
    }

    /**
     * Returns a copy; resourceQueue keeps its items.
     */
    public final List<WebviewResourceBean> pollResources() {
        return getPendingResources(true, false);
    }

    /**
     * Removes and returns every request result, so matchesRequestInfo has nothing to match
     * afterwards until new ones arrive.
     */
    public final List<WebViewError> drainRequestInfos() {
        synchronized (requestInfoQueue) {
            return drainQueue(requestInfoQueue, true);
        }
    }

    /**
     * Copy only; page records remain queued until clearWebViewInfos, flushAndFilter or stop
     * removes them.
     */
    public final List<WebViewInfoBean> getWebViewInfos() {
        synchronized (webViewInfoQueue) {
            return drainQueue(webViewInfoQueue, false);
        }
    }

    /**
     * Copy only; the list shares the xhr objects that bindNavigationStart updates.
     */
    public final List<XhrDataBean> getXhrData() {
        synchronized (xhrDataQueue) {
            return drainQueue(xhrDataQueue, false);
        }
    }

    /**
     * Unlike the copying getters this drains errorQueue, so each error is returned once.
     */
    public final List<WebViewErrorBean> getWebViewErrors() {
        return drainErrors();
    }

    private List<WebViewErrorBean> drainErrors() {
        synchronized (errorQueue) {
            return drainQueue(errorQueue, true);
        }
    }

    /**
     * values() of a ConcurrentHashMap is a live view, not a copy, so clearing the map empties the
     * returned collection too; flushAndFilter therefore iterates it before clearing.
     */
    private Collection<BridgeData> getPendingPageData() {
        Collection pendingPages;
        synchronized (pendingPageDataMap) {
            pendingPages = pendingPageDataMap.values();
        }
        return pendingPages;
    }

    private void clearPendingPageData() {
        synchronized (pendingPageDataMap) {
            pendingPageDataMap.clear();
        }
    }

    private boolean matchesRequestInfo(String url) {
        if (StringUtils2.isEmpty(url)) {
            return false;
        }
        boolean isHttps = url.startsWith("https://");
        Iterator it = requestInfoQueue.iterator();
        while (it.hasNext()) {
            WebViewError info = (WebViewError) it.next();
            if (info != null && !StringUtils2.isEmpty(info.url)) {
                if (url.equals(info.url)) {
                    return true;
                }
                if (isHttps && info.url.startsWith("http://")) {
                    String httpUrl = info.url.substring("http://".length());
                    if (url.contains(httpUrl)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 处理暂存的血缘数据，并移除与页面请求反馈中记录的url匹配的页面信息、资源；
     * API<=23时移除http的错误记录
     */
    public final void flushAndFilter() {
        // Everything below, including the page-record and resource pruning and the API 23 step,
        // runs only when some parked page data exists.
        Collection<BridgeData> pendingPages = this.getPendingPageData();
        if (pendingPages != null && !pendingPages.isEmpty()) {
            Iterator pendingIterator = pendingPages.iterator();

            while (pendingIterator.hasNext()) {
                BridgeData pending = (BridgeData) pendingIterator.next();
                // Parked data whose URL matches a request result is dropped; the rest is parsed as
                // on the immediate path of receivePageData.
                if (!this.matchesRequestInfo(pending.url)) {
                    this.processPageDataJson(pending.data, pending.webviewName);
                }
            }

            // Cleared only after the loop, since the collection iterated above is a view of this
            // map.
            synchronized (pendingPageDataMap) {
                pendingPageDataMap.clear();
            }

            // Runs after the parked data is processed, so queued xhr records can pick up ns values
            // from the pages just parsed.
            this.bindNavigationStart();
            // Iterates a copy of the page records, so removing from the live queue does not
            // disturb the loop.
            Iterator iterator = this.getWebViewInfos().iterator();

            StringBuilder sb;
            label70:
            while (true) {
                WebViewInfoBean node;
                do {
                    if (!iterator.hasNext()) {
                        iterator = this.getPendingResources(true, false).iterator();
                        break label70;
                    }

                    // A page record is kept when it has resources or errors or its URL matches no
                    // request result; only a record with neither resources nor errors and a
                    // matching URL is removed.
                    node = (WebViewInfoBean) iterator.next();
                } while ((node.webviewResources != null && !node.webviewResources.isEmpty()) || (node.webViewErrors != null && !node.webViewErrors.isEmpty()) || !this.matchesRequestInfo(node.url));

                webViewInfoQueue.remove(node);
                if (SdkConfig.getInstance().uploadEnabled.get()) {
                    sb = new StringBuilder();
                    WebViewLog.warn(sb.append("remove webviewInfo:").append(node).toString());
                }
            }

            while (iterator.hasNext()) {
                WebviewResourceBean webviewResourceBean = (WebviewResourceBean) iterator.next();
                // The same copy-and-remove pass over resources drops each one whose name matches a
                // request result.
                if (this.matchesRequestInfo(webviewResourceBean.name)) {
                    resourceQueue.remove(webviewResourceBean);
                    if (SdkConfig.getInstance().uploadEnabled.get()) {
                        sb = new StringBuilder();
                        WebViewLog.warn(sb.append("remove webviewResource:").append(webviewResourceBean).toString());
                    }
                }
            }

            if (Build.VERSION.SDK_INT <= 23) {
                ArrayList errorToRemove = new ArrayList();
                Iterator errorIterator = requestInfoQueue.iterator();

                while (errorIterator.hasNext()) {
                    WebViewError errorRes = (WebViewError) errorIterator.next();
                    if (errorRes != null && errorRes.url.startsWith("http://")) {
                        errorToRemove.add(errorRes);
                        if (SdkConfig.getInstance().uploadEnabled.get()) {
                            sb = new StringBuilder();
                            WebViewLog.warn(sb.append("remove webviewError:").append(errorRes).toString());
                        }
                    }
                }

                requestInfoQueue.removeAll(errorToRemove);
            }

        }
    }

    //绑定导航开始时间
    private void bindNavigationStart() {
        synchronized (navigationStartMap) {
            Iterator iterator = xhrDataQueue.iterator();

            while (true) {
                while (iterator.hasNext()) {
                    XhrDataBean bean = (XhrDataBean) iterator.next();
                    Long navigationStart = (Long) navigationStartMap.get(bean.pageUrl);
                    // For each queued xhr record, an exact pageUrl hit sets the navigation start
                    // directly.
                    if (navigationStart != null) {
                        bean.timingNavigationStart = navigationStart;
                    } else {
                        if (!StringUtils2.isEmpty(bean.pageUrl) && bean.pageUrl.startsWith("http://")) {
                            String httpsPageUrl = "https://" + bean.pageUrl.substring("http://".length());
                            navigationStart = (Long) navigationStartMap.get(httpsPageUrl);
                        }

                        // With no value either way the current time is used, so every queued
                        // record leaves this loop with a navigation start.
                        bean.timingNavigationStart = navigationStart == null ? System.currentTimeMillis() : navigationStart;
                        if (navigationStart == null && SdkConfig.getInstance().uploadEnabled.get()) {
                            WebViewLog.warn("no navigationStart for pageUrl:" + bean.pageUrl);
                        }
                    }
                }

                return;
            }
        }
    }

    /**
     * Null or empty url is ignored; otherwise the parked page data under exactly this url is
     * discarded, whether or not any existed.
     */
    public final void removePendingPageData(String url) {
        if (StringUtils2.isEmpty(url)) {
            return;
        }
        synchronized (pendingPageDataMap) {
            BridgeData info = (BridgeData) pendingPageDataMap.remove(url);
            if (SdkConfig.getInstance().uploadEnabled.get()) {
                WebViewLog.debug("remove exception page data success:" + (info != null) + "\npage data:" + (info == null ? null : info.data));
            }
        }
    }

    //秒转毫秒
    private static long secondsToMillis(long seconds) {
        return seconds * 1000L;
    }
}
