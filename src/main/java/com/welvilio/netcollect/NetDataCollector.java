/*
 * Turns captured network activity into NetResultBean reports. DNS and socket events from the
 * native hook enter through the static handlers into the shared NetDataHandler. takeNetResults, or
 * buildSessionResults for a given handler, scans that handler's record list: self and inactive
 * records are dropped, DNS records become error results or per-domain timing entries, and TCP
 * connections have their request and response frames paired into results whose URL, webview flag,
 * protocol type and error codes are then filled in. JS-side webview data (resources, page infos,
 * XHRs, errors) is merged after the socket results. Non-https entries are skipped when their URL
 * already reached the socket path as webview traffic, and a per-instance domain-to-IP cache feeds
 * target resolution and CNAME lookups. start loads the native library and starts the shared
 * listener; stop stops it and clears caches and capture state.
 */
package com.welvilio.netcollect;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.welvilio.agent.AgentContext2;
import com.welvilio.agent.BaseConfigured;
import com.welvilio.agent.SdkConfig;
import com.welvilio.agent.android.business.entity.NetResultBean;
import com.welvilio.agent.android.business.entity.NetStateInfoBean;
import com.welvilio.agent.android.business.entity.WebViewInfoBean;
import com.welvilio.agent.android.business.entity.WebviewPerformanceTiming;
import com.welvilio.agent.android.business.entity.WebviewResourceBean;
import com.welvilio.agent.android.business.entity.XhrDataBean;
import com.welvilio.agent.android.services.webview.WebViewDataCollector;
import com.welvilio.agent.android.services.webview.WebViewError;
import com.welvilio.codec.AbstractParser;
import com.welvilio.common.util.AgentException;
import com.welvilio.common.util.FrameParser;
import com.welvilio.common.util.StringUtils2;
import com.welvilio.custom.UserCustomService;
import com.welvilio.device.DeviceMonitor;
import com.welvilio.error.ErrorCodes;
import com.welvilio.event.NetworkEvent;
import com.welvilio.http.HttpRequest;
import com.welvilio.http.HttpResponse2;
import com.welvilio.http2.Http2Stream;
import com.welvilio.httpcache.HttpReqCache;
import com.welvilio.interact.InteractiveService;
import com.welvilio.foreground.ActivityReporter;
import com.welvilio.logging.AgentLogger;
import com.welvilio.logging.Logger2;
import com.welvilio.net.format.DnsEventData;
import com.welvilio.net.format.NetJniUtil;
import com.welvilio.net.format.SocketEventData;
import com.welvilio.header.HeaderUtil;
import com.welvilio.stream.TrafficRecord;
import com.welvilio.session.NetState;
import com.welvilio.state.AgentFlags;
import com.welvilio.tcp.TcpConnection;
import com.welvilio.websocket.CloseFrame;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * log, config and enabled are inherited from BaseConfigured. takeNetResults synchronizes on this
 * instance, and start holds the same lock around its load-and-start step.
 */
public final class NetDataCollector
  extends BaseConfigured
{
  /**
   * Compared with ActivityReporter.getBackgroundDuration() in both static event handlers; once the
   * app has been in the background longer than this, new events are dropped. 1800000 is 30 minutes
   * when read as milliseconds. The field is static and not final, so one value governs every
   * instance.
   */
  private static int backgroundLimitMs = 1800000;
  private static final byte webviewResourceSetLimit = 50;
  /**
   * The JS-side webview builders use the same 0.8 as a literal: download time is 0.8 of the
   * request-to-response gap, so a gap of 60000 gives 48000.
   */
  private static final float downloadTimeRatio = 0.8F;
  private static final int microsPerMilli = 1000;
  private static final int oneSecondUs = 1000000;
  /**
   * Set by the URL classification in fillSessionUrls and checkWebviewRequest when the name set
   * already holds 50 entries. While it is set, every non-secure JS-side webview entry is skipped
   * instead of being checked against the set.
   */
  private AtomicBoolean webviewResourceSetFull = new AtomicBoolean(false);
  /**
   * Holds up to 50 request URLs that the socket path classified as webview traffic. A non-https
   * JS-side resource, page info, XHR or error is reported only when its URL is absent here and the
   * set is not full, so the same request is not counted from both sides.
   */
  private Set<String> webviewResourceNameSet = Collections.synchronizedSet(new HashSet<>());
  private String logTag = "BRSDK-NC";
  /**
   * Turned on by checkInitResult when native init returns 0. While it is on, loadNetLib skips
   * re-initialisation. clearCaptureData and stop turn it off, which lets a later load create a new
   * NetJniUtil.
   */
  private AtomicBoolean captureEnabled = new AtomicBoolean(false);
  /**
   * Maps a host (any port removed) to the address InetAddress resolved for it. Filled only by
   * resolveIpAndPort and read by getCnameArray, so CNAMEs are fetched only for domains resolved
   * here. Cleared in stop().
   */
  private Map<String, String> domainIpCache = Collections.synchronizedMap(new HashMap<>());
  /**
   * Keyed by connection id plus socket id. Records which open, failed connections takeNetResults
   * has already reported as errors, so each is reported once.
   */
  private Map<Long, Boolean> reportedErrorKeys = Collections.synchronizedMap(new HashMap<>());
  private NetJniUtil netJni;
  /**
   * Same object as NetDataHandlerHolder.INSTANCE when built with a context. stop() sets it to
   * null.
   */
  private NetDataHandler netListener;
  
  public NetDataCollector()
  {
    // With a null context no NetJniUtil or listener is created here. loadNetLib creates the
    // NetJniUtil on first use, but netListener stays null, so start() has no listener to start for
    // an instance built this way.
    super(null);
  }
  
  public NetDataCollector(AgentContext2 agentContext)
  {
    super(agentContext);
    // The ptrace setting is read at construction. loadNetLib builds a fresh NetJniUtil with the
    // setting current at that time whenever capture is not yet on.
    this.netJni = new NetJniUtil(SdkConfig.getInstance().isPtraceEnabled());
    // The listener is the process-wide handler that the static methods also use, so every instance
    // shares one record list.
    this.netListener = NetDataHandlerHolder.INSTANCE;
  }
  
  /**
   * Static entry for DNS events. Forwards to the shared handler only when
   * SdkConfig.isSaveCrashEnabled() is on and data is non-null; otherwise it returns false. A
   * background duration of 1800001 against the default limit drops the event and returns false.
   * Otherwise the handler's result is returned.
   */
  public static boolean handleDnsEvent(DnsEventData data)
  {
    if (SdkConfig.getInstance().isSaveCrashEnabled() && (data != null))
    {
      if (ActivityReporter.isInBackground())
      {
        // The background flag is set before the duration check, so an event that is dropped has
        // already been marked as background.
        data.setBackground(true);
        if (ActivityReporter.getBackgroundDuration() > backgroundLimitMs) {
          return false;
        }
      }
      return NetDataHandlerHolder.INSTANCE.sendDnsEvent(data);
    }
    return false;
  }
  
  /**
   * Same gating and background rule as handleDnsEvent, applied to socket events.
   */
  public static boolean handleSocketEvent(SocketEventData data)
  {
    if (SdkConfig.getInstance().isSaveCrashEnabled() && (data != null))
    {
      if (ActivityReporter.isInBackground())
      {
        data.setBackground(true);
        if (ActivityReporter.getBackgroundDuration() > backgroundLimitMs) {
          return false;
        }
      }
      return NetDataHandlerHolder.INSTANCE.sendSocketEvent(data);
    }
    return false;
  }
  
  /**
   * Pause and resume act on the shared handler rather than on an instance, so they affect every
   * collector that reads NetDataHandlerHolder.INSTANCE.
   */
  public static void pauseCapture()
  {
    NetDataHandlerHolder.INSTANCE.pause();
  }
  
  public static void resumeCapture()
  {
    NetDataHandlerHolder.INSTANCE.resume();
  }
  
  /**
   * Rounds value to 20 decimal places with rounding mode 4 (half-up), multiplies by one and
   * truncates toward zero with longValue. Callers scale by 1000 first: 12.7 * 1000 gives 12700,
   * 0.9999 gives 0 and -1.5 gives -1. NaN or infinite input makes new BigDecimal throw
   * NumberFormatException, and values beyond the long range keep only their low-order bits.
   */
  private static long toMicros(double value, double factor)
  {
    return new BigDecimal(value).setScale(20, 4).multiply(new BigDecimal(1.0D)).longValue();
  }
  
  /**
   * Loads the native capture library and, on success, starts the shared listener and sets enabled.
   * A failed load stops the whole agent through config.stopAgent(). A later call after a failure
   * tries the load again, because enabled is still false.
   */
  @Override
  public final boolean start()
  {
    if (SdkConfig.getInstance().uploadEnabled.get()) {
      this.log.info("Net started...isCollectorStarted == " + this.enabled);
    }
    // The check of enabled and the start of the listener run under the instance lock, so two
    // concurrent calls cannot both start the listener.
    synchronized (this)
    {
      if (!this.enabled)
      {
        int started;
        if (!loadNetLib(2))
        {
          // The native version is logged after either outcome, so a failed load still records
          // which library answered, provided getSoVersion itself can be called.
          logSoVersion();
          AgentLogger.getInstance().printError("BRAgent initialize net hook exception!");
          StringUtils2.printMessage("SDK\u542f\u52a8\u5931\u8d25\nso\u521d\u59cb\u5316\u5f02\u5e38");
          // A failed load shuts down the agent as a whole, not just network capture.
          this.config.stopAgent();
          started = 0;
        }
        else
        {
          logSoVersion();
          started = 1;
        }
        // enabled becomes true only when the library loaded and a listener exists.
        if ((started != 0) && (this.netListener != null))
        {
          this.netListener.start();
          this.enabled = true;
        }
      }
      return false;
    }
  }
  
  /**
   * Stops and releases the listener, clears the MIME, webview-name and domain caches, turns native
   * capture off and forgets reported error keys. enabled ends as false and true is returned even
   * when a step throws.
   */
  @Override
  public final boolean stop()
  {
    if (SdkConfig.getInstance().uploadEnabled.get()) {
      this.log.info("Net stopped...");
    }
    try
    {
      if (this.netListener != null)
      {
        this.netListener.stop();
        this.netListener = null;
      }
      // The caches are emptied so that data collected before stop is not used to resolve targets
      // or to skip webview entries afterwards.
      MimeTypeUtil.clear();
      if (this.webviewResourceNameSet != null) {
        this.webviewResourceNameSet.clear();
      }
      if (this.domainIpCache != null) {
        this.domainIpCache.clear();
      }
      // Native buffers are cleared only while capture is on. The next statement turns the flag off
      // in every case, including a null netJni.
      if ((this.netJni != null) && (this.captureEnabled.get())) {
        clearCaptureData();
      }
      this.captureEnabled.getAndSet(false);
      this.reportedErrorKeys.clear();
    }
    catch (Exception exception)
    {
      // A failure during teardown is only logged; enabled is still reset below.
      this.log.logException(this.logTag, exception);
    }
    this.enabled = false;
    return true;
  }
  
  /**
   * Turns capture off before the native calls. A later loadNetLib therefore re-creates NetJniUtil
   * and runs native init again, even if one of these calls throws.
   */
  private void clearCaptureData()
  {
    if (this.captureEnabled.get())
    {
      this.captureEnabled.getAndSet(false);
      this.netJni.A73B6E14A665E8A0757D352AB7D5CD06();
      if (SdkConfig.getInstance().uploadEnabled.get()) {
        this.log.info("disable capture, clear net data");
      }
      this.netJni.clearDnsMsg();
      this.netJni.clearSocketMsg();
    }
  }
  
  /**
   * Same load-or-stop-agent sequence as the body of start(), but it returns the outcome and does
   * not touch the listener or enabled.
   */
  private boolean initNetHook()
  {
    if (!loadNetLib(2))
    {
      logSoVersion();
      AgentLogger.getInstance().printError("BRAgent initialize net hook exception!");
      StringUtils2.printMessage("SDK\u542f\u52a8\u5931\u8d25\nso\u521d\u59cb\u5316\u5f02\u5e38");
      this.config.stopAgent();
      return false;
    }
    logSoVersion();
    return true;
  }
  
  /**
   * Creates and initialises the native bridge only while capture is off; once checkInitResult has
   * seen 0, later calls skip init and return true. Native init gets the config's context and the
   * literal 2. Any Throwable, including the AgentException thrown by checkInitResult and errors
   * raised while binding native code, is logged and returns false.
   */
  private boolean loadNetLib(int mode)
  {
    try
    {
      if (!this.captureEnabled.get())
      {
        this.netJni = new NetJniUtil(SdkConfig.getInstance().isPtraceEnabled());
        checkInitResult(this.netJni.DB559E062E10D35448AC161EE6542097(this.config.getContext(), 2));
      }
      return this.captureEnabled.get();
    }
    catch (Throwable throwable)
    {
      this.log.logException(this.logTag, throwable);
      return false;
    }
  }
  
  /**
   * Throwable is caught so that a version call the loaded library cannot serve, such as one that
   * raises an UnsatisfiedLinkError or hits a null netJni, is only logged.
   */
  private void logSoVersion()
  {
    try
    {
      if (SdkConfig.getInstance().uploadEnabled.get()) {
        this.log.info("so version " + this.netJni.getSoVersion());
      }
      return;
    }
    catch (Throwable throwable)
    {
      this.log.error("Maybe old so?");
      this.log.logException(this.logTag, throwable);
    }
  }
  
  /**
   * 0 is the only success value. Any other result stops the agent, clears the capture flag,
   * reports the error through SdkConfig and throws, so loadNetLib returns false.
   */
  private void checkInitResult(int result)
    throws Exception
  {
    if (result != 0)
    {
      this.config.stopAgent();
      this.captureEnabled.getAndSet(false);
      SdkConfig.instance.reportError("BRAgent 832 check unkown exception");
      throw new AgentException("BRAgent 832 check unkown exception");
    }
    this.captureEnabled.getAndSet(true);
  }
  
  public final boolean isCapturing()
  {
    return this.captureEnabled.get();
  }
  
  /**
   * Single-argument native init that takes an explicit context. It is skipped when capture is
   * already on, and its result goes through the same checkInitResult rule.
   */
  private void initNetJni(Context context)
    throws Exception
  {
    if (this.captureEnabled.get()) {
      return;
    }
    checkInitResult(this.netJni.DB559E062E10D35448AC161EE6542097(context));
  }
  
  /**
   * Drains the shared handler's records into results, adds JS-side webview data, and removes
   * consumed records from the shared list. When the collector is not enabled the list comes back
   * empty, but records are still consumed. The method is synchronized on the instance, so two
   * calls never interleave their scans of the shared list.
   */
  public final synchronized List<NetResultBean> takeNetResults()
  {
    // Expired cache entries are dropped first, so the URL lookups made while building results only
    // match current requests.
    HttpReqCache.getInstance().removeExpired();
    // SystemClock.uptimeMillis() * 1000 is microseconds since boot; subtracting the handler's app
    // start time gives the clock that the 300000000 and 1000000 age checks below compare with
    // record start times.
    long nowUs = SystemClock.uptimeMillis() * 1000L - NetDataHandlerHolder.INSTANCE.getAppStartTimeUs();
    List results = new ArrayList<>();
    List<TrafficRecord> sessions = NetDataHandlerHolder.INSTANCE.getRecords();
    // With no records, only JS-side webview data is collected, further down.
    if ((sessions != null) && (!sessions.isEmpty()))
    {
      List removeSessions = new ArrayList<>();
      List selfSessions = new ArrayList<>();
      List tcpErrRecords = new ArrayList<>();
      List<TcpConnection> reportedTcp = new ArrayList<>();
      // DNS events keyed by start time and ordered by StartTimeComparator. Two events with the
      // same start time keep only the later one put. findDnsEvent returns the first match in this
      // order.
      Map dnsEvents = new TreeMap<>(newTimeComparator());
      new ArrayList<>();
      AgentContext2.getInstance();
      // URLs requested from native code. fillSessionUrls uses them to mark a result as app traffic
      // instead of webview traffic.
      List<String> nativeUrls = InteractiveService.getNativeRequestUrls();
      // Collects socket-side webview URLs; they are handed to InteractiveService after all TCP
      // results are built.
      ArrayList<String> webviewUrls = new ArrayList<>();
      List tcpSessions = new ArrayList<>();
      Map latestDnsByDomain = new HashMap<>();
      int size = sessions.size();
      int index = 0;
      while (true)
      {
        // isFirst is reset on each pass, so it only describes the DNS record handled in this pass.
        int isFirst = 1;
        if (index >= size) {
          break;
        }
        TrafficRecord session = sessions.get(index);
        // Inactive records of any type, and TCP records made by the SDK itself, are collected for
        // removal and produce no result. This also sweeps records that an earlier call deactivated
        // without removing.
        if (isSelfRequest(session))
        {
          selfSessions.add(session);
        }
        else if (session.getSessionType() == 1)
        {
          NetworkEvent event = (NetworkEvent)session;
          if (event.getErrorCode() > 0)
          {
            // A failed lookup becomes an error result straight away.
            NetResultBean bean = buildDnsErrorResult(event);
            if (bean != null)
            {
              results.add(bean);
              // buildDnsErrorResult calls setActive(false) before returning a bean, so in practice
              // every record that produced a bean is queued for removal here.
              if (!event.isActive())
              {
                if (SdkConfig.getInstance().uploadEnabled.get()) {
                  this.log.warn("dns error and remove dns session domain:" + event.getName());
                }
                removeSessions.add(session);
              }
            }
          }
          else
          {
            String domain = event.getName();
            long startUs = event.getStartTimeUs();
            Long monitorTime = event.getMonitorTime();
            long lookupTimeUs = event.getDurationUs();
            // Only lookups with a name, a nonzero duration and monitor time, and a non-empty
            // address list are kept for matching. The address list is what findDnsEvent searches
            // when a connection has no domain.
            if ((!StringUtils2.isEmpty(domain)) && (lookupTimeUs != 0L) && (monitorTime.longValue() != 0L) && (event.getCategory() != null)
                && (!TextUtils.isEmpty(event.getCategory())))
            {
              // Every qualifying lookup goes into the time-ordered map, including one that is
              // about to be removed from the shared list, so this call can still match it to
              // connections.
              dnsEvents.put(startUs, event);
              NetworkEvent previous = (NetworkEvent)latestDnsByDomain.get(domain);
              Long previousMonitorTime;
              // With monitor times 5, 9 and 7 for one domain: 5 is stored and nothing is removed
              // (equal times, first sighting); 9 replaces 5 and 5 is removed; 7 is not newer than
              // 9, so 7 itself is removed.
              if (previous == null)
              {
                previousMonitorTime = event.getMonitorTime();
                latestDnsByDomain.put(domain, event);
              }
              else
              {
                previousMonitorTime = previous.getMonitorTime();
                isFirst = 0;
              }
              // keep only the newest DNS session per domain, the older one is removed
              if (previousMonitorTime < monitorTime)
              {
                NetworkEvent replaced = (NetworkEvent)latestDnsByDomain.get(domain);
                latestDnsByDomain.put(domain, event);
                event = replaced;
              }
              else if (isFirst != 0)
              {
                event = null;
              }
              if (event == null)
              {
                if (SdkConfig.getInstance().uploadEnabled.get()) {
                  this.log.info("no need remove dns session domain:" + domain + ",monitorTime:" + monitorTime);
                }
              }
              else
              {
                if (SdkConfig.getInstance().uploadEnabled.get()) {
                  this.log.warn("dns session keep alive ,remove dns session domain:" + event.getName() + ",monitorTime:"
                      + event.getMonitorTime() + ",dns total time:" + event.getDurationUs());
                }
                removeSessions.add(event);
              }
            }
          }
        }
        else if (session.getSessionType() == 2)
        {
          // TCP records are only gathered in this pass and are handled after self requests are
          // removed.
          tcpSessions.add((TcpConnection)session);
        }
        index++;
      }
      // Removal synchronizes on the shared list. The scan above reads it by index against the size
      // taken before the loop.
      synchronized (sessions)
      {
        if (SdkConfig.getInstance().uploadEnabled.get()) {
          this.log.warn("remove self request session size:" + selfSessions.size());
        }
        sessions.removeAll(selfSessions);
      }
      // Connections that never became established produce nothing and stay in the list.
      for (TcpConnection connection : (List<TcpConnection>)tcpSessions) {
        if (connection.isEstablished())
        {
          if (connection.isClosed())
          {
            // Closed connections that carry an error code are handled in the error pass below, not
            // from their frames.
            if (connection.getErrorCode() > 0)
            {
              tcpErrRecords.add(connection);
              continue;
            }
            // A closed connection reports whatever frames it holds. It is deactivated and removed
            // whether or not any result came out.
            List<NetResultBean> connectionResults = buildTcpSessionResults(connection);
            if ((connectionResults != null) && (connectionResults.size() > 0))
            {
              connection.setReported(true);
              fillSessionUrls(connectionResults, dnsEvents, connection, nativeUrls, webviewUrls);
              results.addAll(connectionResults);
              reportedTcp.add(connection);
            }
            connection.setActive(false);
            removeSessions.add(connection);
            continue;
          }
          // The key is the sum of the two ids, boxed as Long for the map.
          Long errorKey = new Long(connection.getConnectionId() + connection.getSocketId());
          Boolean reported = this.reportedErrorKeys.get(errorKey);
          // an open connection that failed more than 300s ago without any data is reported once as an error
          if ((connection.getErrorCode() > 0) && (connection.getStartTimeUs() != 0L) && (nowUs - connection.getStartTimeUs() > 300000000L)
              && ((reported == null) || (!reported)))
          {
            Queue<AbstractParser> requests = connection.getRequests();
            Queue<AbstractParser> responses = connection.getResponses();
            if (((requests == null) || (requests.isEmpty())) && ((responses == null) || (responses.isEmpty()))
                && (connection.getInboundResult() == null) && (connection.getOutboundResult() == null))
            {
              tcpErrRecords.add(connection);
              this.reportedErrorKeys.put(errorKey, true);
              continue;
            }
          }
          // Open connections stay in the list. buildTcpSessionResults polls the frames it pairs
          // from the connection's queues, so a later call reports only traffic that arrived since.
          List<NetResultBean> connectionResults = buildTcpSessionResults(connection);
          if ((connectionResults != null) && (connectionResults.size() > 0))
          {
            connection.setReported(true);
            fillSessionUrls(connectionResults, dnsEvents, connection, nativeUrls, webviewUrls);
            results.addAll(connectionResults);
            reportedTcp.add(connection);
          }
        }
      }
      if (SdkConfig.getInstance().uploadEnabled.get()) {
        this.log.info("tcpErrRecord size : " + tcpErrRecords.size());
      }
      // Error records are reported only once they are older than 1000000. Younger ones stay active
      // for a later call.
      for (int i = 0; i < tcpErrRecords.size(); i++)
      {
        TcpConnection connection = (TcpConnection)tcpErrRecords.get(i);
        if ((connection.isActive()) && (nowUs - connection.getStartTimeUs() > 1000000L))
        {
          // No separate error is reported when a result for the same host and port, starting
          // within 1000000 of it, was already produced in this call.
          if (!hasSimilarTcpSession(connection, reportedTcp))
          {
            NetResultBean bean = buildTcpResultWithDns(dnsEvents, connection);
            // Later error records to the same target within 1000000 are deactivated, so they are
            // skipped here and swept out by isSelfRequest on the next call.
            markSameTargetDone(tcpErrRecords, connection, i, nowUs);
            int mErrorId = bean.mErrorId;
            results.add(bean);
          }
          // Each old enough record is deactivated and removed whether or not it produced a result.
          connection.setActive(false);
          removeSessions.add(connection);
        }
      }
      AgentContext2.getInstance();
      // Socket-side webview URLs are registered before the JS-side data is merged.
      InteractiveService.addWebviewUrls(webviewUrls);
      // Only the socket-side results are marked here; JS-side webview results are added afterwards
      // with their protocol type already set.
      for (NetResultBean bean : (List<NetResultBean>)results) {
        markNonHttpProtocol(bean);
      }
      // Webview data comes after the socket results because its de-duplication and error matching
      // search the results list and the webview name set filled above.
      addWebviewResults(results);
      synchronized (sessions)
      {
        if (SdkConfig.getInstance().uploadEnabled.get()) {
          this.log.warn("remove other tcp and dns sessions size:" + removeSessions.size());
        }
        sessions.removeAll(removeSessions);
      }
      // When the collector is not enabled, records are still consumed but nothing is returned.
      if (!this.enabled)
      {
        if (SdkConfig.getInstance().uploadEnabled.get()) {
          this.log.info("remove netResults list ,no upload net data");
        }
        results.clear();
      }
      return results;
    }
    addWebviewResults(results);
    if (!this.enabled)
    {
      if (SdkConfig.getInstance().uploadEnabled.get()) {
        this.log.info("remove webviewResults list ,no upload net data");
      }
      results.clear();
    }
    return results;
  }
  
  /**
   * The TreeMap uses this comparator for its start-time keys, and the order it defines is the
   * order findDnsEvent searches.
   */
  private Comparator<Long> newTimeComparator()
  {
    return new StartTimeComparator(this);
  }
  
  /**
   * Merges one batch of JS-side webview data into results: resources, page timing infos, XHRs,
   * then errors. Nothing is added when there is no config or no webview collector.
   */
  private void addWebviewResults(List<NetResultBean> results)
  {
    if (this.config == null) {
      return;
    }
    WebViewDataCollector collector = this.config.getWebViewDataCollector();
    if (collector == null) {
      return;
    }
    // Resources are filtered, taken and then cleared in the collector, so each resource is
    // reported by one call only.
    collector.flushAndFilter();
    List<WebviewResourceBean> resources = collector.pollResources();
    collector.clearResources();
    if ((resources != null) && (results != null)) {
      for (WebviewResourceBean resource : resources)
      {
        String name = resource.name;
        if (!StringUtils2.isEmpty(name))
        {
          // https resources are always added. Other schemes are added only when the socket side
          // has not seen the URL and the name set is not full.
          if (name.startsWith("https://"))
          {
            NetResultBean bean = buildWebviewResourceResult(resource, name);
            if (bean != null) {
              results.add(bean);
            }
            continue;
          }
          if ((!this.webviewResourceNameSet.contains(resource.name)) && (!this.webviewResourceSetFull.get()))
          {
            NetResultBean bean = buildWebviewResourceResult(resource, name);
            if (bean != null) {
              results.add(bean);
            }
          }
        }
      }
    }
    // Page infos follow the same rule as resources: https always, others only when unseen and the
    // set is not full.
    List<WebViewInfoBean> webViewInfos = collector.getWebViewInfos();
    if ((webViewInfos != null) && (results != null)) {
      for (WebViewInfoBean info : webViewInfos) {
        if (!StringUtils2.isEmpty(info.url))
        {
          if (info.url.startsWith("https://"))
          {
            NetResultBean bean = buildWebViewInfoResult(info);
            if (bean != null) {
              results.add(bean);
            }
            continue;
          }
          if ((!this.webviewResourceNameSet.contains(info.url)) && (!this.webviewResourceSetFull.get()))
          {
            NetResultBean bean = buildWebViewInfoResult(info);
            if (bean != null) {
              results.add(bean);
            }
          }
        }
      }
    }
    List<XhrDataBean> xhrs = collector.getXhrData();
    if (SdkConfig.getInstance().uploadEnabled.get()) {
      this.log.info(new StringBuilder("fillup xhrs:").append(xhrs == null ? null : Integer.valueOf(xhrs.size())).toString());
    }
    fillXhrResults(xhrs, results);
    // Errors go last because fillWebviewErrors removes matching success results that were just
    // added and socket results added earlier.
    fillWebviewErrors(collector.drainRequestInfos(), results);
  }
  
  /**
   * Accepts http, https, ws, wss, h2c and h2 prefixes. Empty or null input is false.
   */
  private static boolean isHttpUrl(String url)
  {
    if (StringUtils2.isEmpty(url)) {
      return false;
    }
    return (url.startsWith("http://")) || (url.startsWith("https://")) || (url.startsWith("ws://")) || (url.startsWith("wss://"))
        || (url.startsWith("h2c://")) || (url.startsWith("h2://"));
  }
  
  /**
   * Turns collected XHRs into results. A relative URL is first resolved against its page URL, and
   * an XHR whose URL cannot be resolved is skipped. Secure schemes (https, wss, h2) are always
   * reported; others only when the socket side has not seen the URL and the name set is not full.
   */
  private void fillXhrResults(List<XhrDataBean> xhrs, List<NetResultBean> results)
  {
    if ((xhrs != null) && (!xhrs.isEmpty()) && (results != null))
    {
      if (SdkConfig.getInstance().uploadEnabled.get())
      {
        this.log.info("fillup xhrs:webviewResourceNameSetInSo.size:" + this.webviewResourceNameSet.size());
        this.log.info("fillup xhrs:isWebviewResourceSetFull:" + this.webviewResourceSetFull);
      }
      for (XhrDataBean xhr : xhrs) {
        if (!StringUtils2.isEmpty(xhr.url))
        {
          // A URL without a known scheme and without a page URL is kept relative; getDomain then
          // yields an empty domain, and the result carries no target address.
          if (!isHttpUrl(xhr.url))
          {
            String pageUrl = xhr.pageUrl;
            if (!StringUtils2.isEmpty(pageUrl))
            {
              String absoluteUrl = StringUtils2.resolveRelativeUrl(pageUrl, xhr.url);
              if (StringUtils2.isEmpty(absoluteUrl)) {
                continue;
              }
              // The resolved URL is written back into the XHR, so the collector's object now holds
              // the absolute URL.
              xhr.url = absoluteUrl;
            }
          }
          if ((!xhr.url.startsWith("https://")) && (!xhr.url.startsWith("wss://")) && (!xhr.url.startsWith("h2://")))
          {
            if ((!this.webviewResourceNameSet.contains(xhr.url)) && (!this.webviewResourceSetFull.get()))
            {
              NetResultBean bean = buildXhrResult(xhr);
              if (bean != null) {
                results.add(bean);
              }
            }
            continue;
          }
          NetResultBean bean = buildXhrResult(xhr);
          if (bean != null) {
            results.add(bean);
          }
        }
      }
    }
  }
  
  /**
   * Builds a webview result from one XHR, or returns null without a URL. The XHR timings are
   * scaled by 1000 and rounded with toMicros; start and end are made relative to the handler's
   * start time where possible, and the status code becomes both error ids.
   */
  private NetResultBean buildXhrResult(XhrDataBean xhr)
  {
    if ((xhr != null) && (!StringUtils2.isEmpty(xhr.url)))
    {
      String url = xhr.url;
      String domain = getDomain(url);
      NetResultBean bean = new NetResultBean();
      bean.mRequestUrl = url;
      bean.mSocketId = 0;
      // Resolution runs before the CNAME lookup because getCnameArray only queries domains that
      // resolveIpAndPort has put into the cache.
      String[] ipAndPort = resolveIpAndPort(url, domain);
      bean.mTargetIpNew = ipAndPort[0];
      bean.mTargetPort = Integer.parseInt(ipAndPort[1]);
      List<String> cnames = getCnameArray(domain);
      if (cnames.size() - 1 >= 0) {
        bean.mLastCName = cnames.get(cnames.size() - 1);
      }
      bean.mCNameArray = cnames;
      long hookStartUs = NetDataHandlerHolder.INSTANCE.getStartTimeUs();
      // Start is navigation start plus XHR start, scaled, minus the hook start. With startTime
      // 250.5, timingNavigationStart 1000000 and hook start 999000000 this gives 1000250500 -
      // 999000000 = 1250500.
      long currentStartUs = toMicros((xhr.startTime + xhr.timingNavigationStart) * 1000.0D, 1.0D);
      long startUs = currentStartUs - hookStartUs;
      if (startUs < 0L)
      {
        if (SdkConfig.getInstance().uploadEnabled.get())
        {
          this.log.warn("xhr startTimeUs less than 0,currentStartTimeUs:" + currentStartUs + ",appStartHookTimeUsForJs:" + hookStartUs);
          this.log.warn("xhr startTimeUs less than 0,xhrDataBean.startTime:" + xhr.startTime
              + ",xhrDataBean.timingNavigationStart:" + xhr.timingNavigationStart + ",url:" + xhr.url);
        }
        // If the hook started after the navigation, the offset would be negative, so the XHR start
        // alone is used, 250500 in the example above.
        startUs = toMicros(xhr.startTime * 1000.0D, 1.0D);
      }
      bean.mStartTimeUs = startUs;
      if (!StringUtils2.isEmpty(domain)) {
        // DNS time is set only when the URL has a domain; otherwise the field keeps its default.
        bean.mDnsTimeUs = ((int)toMicros((xhr.dnsEnd - xhr.dnsStart) * 1000.0D, 1.0D));
      }
      // SSL time is reported only for https URLs; others get 0.
      bean.mSslTimeUs = (url.startsWith("https://") ? (int)toMicros(xhr.ssl * 1000.0D, 1.0D) : 0);
      bean.mConnectTimeUs = ((int)toMicros((xhr.connectEnd - xhr.connectStart) * 1000.0D, 1.0D));
      // The int casts keep only the low 32 bits, so scaled values above Integer.MAX_VALUE wrap.
      bean.mRequestTimeUs = ((int)toMicros(xhr.endTime * 1000.0D, 1.0D));
      bean.mResponseTimeUs = ((int)toMicros(xhr.firstByteEndTime * 1000.0D, 1.0D));
      bean.mDownloadTimeUs = ((int)toMicros(xhr.duration * 1000.0D, 1.0D));
      // End is computed on the same base as start: endTime plus startTime plus navigation start,
      // scaled, minus the hook start.
      long currentEndUs = toMicros((xhr.endTime + xhr.startTime + xhr.timingNavigationStart) * 1000.0D, 1.0D);
      long endUs = currentEndUs - hookStartUs;
      if (endUs < 0L)
      {
        if (SdkConfig.getInstance().uploadEnabled.get()) {
          this.log.warn("xhr endTimeUs less than 0,currentEndTimeUs:" + currentEndUs + ",appStartHookTimeUsForJs:" + hookStartUs);
        }
        endUs = toMicros((xhr.endTime + xhr.startTime) * 1000.0D, 1.0D);
      }
      // An end still before the start is replaced by start plus request time.
      if (endUs < bean.mStartTimeUs)
      {
        if (SdkConfig.getInstance().uploadEnabled.get()) {
          this.log.warn("xhr endTimeUs less than startTime!!!");
        }
        endUs = bean.mStartTimeUs + bean.mRequestTimeUs;
      }
      bean.mEndTimeUs = endUs;
      bean.mRequestHeader = "";
      bean.mRequestDataSize = xhr.requestLength;
      bean.mResponseHeader = xhr.responseHeader;
      bean.mResponseDataSize = xhr.responseLength;
      bean.mErrorId = xhr.statusCode;
      // For status 200 the response header is cleared as well; the request header was already
      // empty.
      if (bean.mErrorId == 200)
      {
        bean.mRequestHeader = "";
        bean.mResponseHeader = "";
      }
      bean.mNetStateInfo = DeviceMonitor.getInstance().getNetStateInfo();
      bean.mSubErrorId = xhr.statusCode;
      bean.mProtocolType = protocolTypeOfNextHop(url, xhr.nextHopProtocol);
      if ((bean.mProtocolType == 4) && (bean.mRequestUrl.startsWith("http://")))
      {
        bean.mRequestUrl = ("https://" + bean.mRequestUrl.substring(7));
        xhr.url = bean.mRequestUrl;
      }
      bean.mIsBackground = false;
      String headerMimeType = MimeTypeUtil.getMimeTypeFromHeader(xhr.responseHeader, null);
      // A MIME type from the response header wins; the URL extension is used only when the header
      // gives none.
      bean.mMimeType = (StringUtils2.isEmpty(headerMimeType) ? MimeTypeUtil.getMimeTypeFromUrl(url) : headerMimeType);
      try
      {
        bean.mDeviceLocalDnsIp = getLocalDnsIp();
      }
      catch (Exception exception)
      {
        this.log.logException("get local dns exception:", exception);
        bean.mDeviceLocalDnsIp = "0.0.0.0";
      }
      bean.mIsWebview = true;
      bean.mRequestHeaderGuid = "";
      bean.mResponseHeaderGuid = "";
      AgentContext2.getInstance();
      bean.mMemberId = UserCustomService.getCustomerFlag();
      AgentContext2.getInstance();
      bean.mKeyValue = UserCustomService.getCustomData();
      bean.mNetworkStandard = DeviceMonitor.getInstance().getNetworkStandard();
      return bean;
    }
    return null;
  }
  
  /**
   * Same steps as the page-info block in addWebviewResults: https infos always, others only when
   * unseen and the name set is not full.
   */
  private void fillWebViewInfos(List<WebViewInfoBean> infos, List<NetResultBean> results)
  {
    if ((infos != null) && (results != null)) {
      for (WebViewInfoBean info : infos) {
        if (!StringUtils2.isEmpty(info.url))
        {
          if (info.url.startsWith("https://"))
          {
            NetResultBean bean = buildWebViewInfoResult(info);
            if (bean != null) {
              results.add(bean);
            }
            continue;
          }
          if ((!this.webviewResourceNameSet.contains(info.url)) && (!this.webviewResourceSetFull.get()))
          {
            NetResultBean bean = buildWebViewInfoResult(info);
            if (bean != null) {
              results.add(bean);
            }
          }
        }
      }
    }
  }
  
  /**
   * Builds a webview result from page navigation timing, or returns null when the URL or timing is
   * missing. Each timing point is scaled by 1000. Durations are absolute differences between
   * points, so out-of-order points still give positive values. The entry is always recorded as
   * status 200.
   */
  private NetResultBean buildWebViewInfoResult(WebViewInfoBean info)
  {
    if ((info != null) && (!StringUtils2.isEmpty(info.url)) && (info.webviewPerformanceTiming != null))
    {
      String url = info.url;
      String domain = getDomain(url);
      WebviewPerformanceTiming timing = info.webviewPerformanceTiming;
      NetResultBean bean = new NetResultBean();
      double dnsEnd = timing.dle * 1000;
      double dnsStart = timing.dls * 1000;
      double connectEnd = timing.ce * 1000;
      double connectStart = timing.cs * 1000;
      int requestStartUs = timing.reqs * 1000;
      int secureStartUs = timing.scs * 1000;
      double requestStart = requestStartUs;
      int responseStartUs = timing.rsps * 1000;
      double secureStart = secureStartUs;
      double responseStart = responseStartUs;
      double responseEnd = timing.rspe * 1000;
      bean.mRequestUrl = url;
      bean.mSocketId = 0;
      String[] ipAndPort = resolveIpAndPort(url, domain);
      bean.mTargetIpNew = ipAndPort[0];
      bean.mTargetPort = Integer.parseInt(ipAndPort[1]);
      List<String> cnames = getCnameArray(domain);
      if (cnames.size() - 1 >= 0) {
        bean.mLastCName = cnames.get(cnames.size() - 1);
      }
      bean.mCNameArray = cnames;
      long hookStartUs = NetDataHandlerHolder.INSTANCE.getStartTimeUs();
      // Start is fetch start plus navigation start, scaled, minus the hook start; the long
      // multiplier keeps the product from overflowing int.
      long currentStartUs = (timing.fs + timing.ns) * 1000L;
      long startUs = currentStartUs - hookStartUs;
      if (startUs < 0L)
      {
        if (SdkConfig.getInstance().uploadEnabled.get()) {
          this.log.warn("webviewinfo startTimeUs less than 0,currentStartTimeUs:" + currentStartUs + ",appStartHookTimeUsForJs:" + hookStartUs);
        }
        // A negative offset falls back to fetch start alone.
        startUs = timing.fs * 1000;
      }
      bean.mStartTimeUs = startUs;
      double dnsDelta = dnsEnd - dnsStart;
      int dnsTimeUs = (int)toMicros(Math.abs(dnsDelta), 1.0D);
      int connectTimeUs = (int)toMicros(Math.abs(connectEnd - connectStart), 1.0D);
      double sslDelta = requestStart - secureStart;
      int sslTimeUs = (int)toMicros(Math.abs(sslDelta), 1.0D);
      int requestTimeUs = (int)toMicros(Math.abs(responseStart - requestStart), 1.0D);
      int responseTimeUs = (int)toMicros(Math.abs(responseEnd - responseStart), 1.0D);
      int downloadBaseUs = (int)toMicros(Math.abs(requestStart - responseStart), 1.0D);
      if (!StringUtils2.isEmpty(domain)) {
        // With a domain, a DNS gap under 1000 (for example equal start and end on a cached lookup)
        // is reported as 1000.
        bean.mDnsTimeUs = (Math.abs(dnsDelta) < 1000.0D ? 1000 : dnsTimeUs);
      }
      // https gets at least 1000 of SSL time; every other scheme gets 0, whatever the timing says.
      if (url.startsWith("https://"))
      {
        if (Math.abs(sslDelta) < 1000.0D) {
          sslTimeUs = 1000;
        }
      }
      else
      {
        sslTimeUs = 0;
      }
      bean.mSslTimeUs = sslTimeUs;
      bean.mConnectTimeUs = connectTimeUs;
      bean.mRequestTimeUs = requestTimeUs;
      bean.mResponseTimeUs = responseTimeUs;
      // Download time is 0.8 of the request-to-response gap. With reqs 120 and rsps 180 the gap is
      // 60000, so request time is 60000 and download time is 48000.
      bean.mDownloadTimeUs = ((int)(downloadBaseUs * 0.8F));
      // End is start plus request time; the response phase is not added.
      bean.mEndTimeUs = (bean.mStartTimeUs + requestTimeUs);
      bean.mRequestHeader = "";
      bean.mRequestDataSize = 0;
      bean.mResponseHeader = "";
      // Response size comes from the info's pfl value; request size is fixed at 0.
      bean.mResponseDataSize = info.pfl;
      bean.mErrorId = 200;
      bean.mNetStateInfo = DeviceMonitor.getInstance().getNetStateInfo();
      bean.mSubErrorId = 200;
      bean.mProtocolType = protocolTypeOfNextHop(url, info.nextHopProtocol);
      bean.mIsBackground = false;
      bean.mMimeType = MimeTypeUtil.getMimeTypeFromUrl(url);
      bean.mDeviceLocalDnsIp = getLocalDnsIp();
      bean.mIsWebview = true;
      bean.mRequestHeaderGuid = "";
      bean.mResponseHeaderGuid = "";
      AgentContext2.getInstance();
      bean.mMemberId = UserCustomService.getCustomerFlag();
      AgentContext2.getInstance();
      bean.mKeyValue = UserCustomService.getCustomData();
      bean.mNetworkStandard = DeviceMonitor.getInstance().getNetworkStandard();
      return bean;
    }
    return null;
  }
  
  /**
   * Same steps as the resource block in addWebviewResults: https resources always, others only
   * when unseen and the name set is not full.
   */
  private void fillWebviewResources(List<WebviewResourceBean> resources, List<NetResultBean> results)
  {
    if ((resources != null) && (results != null)) {
      for (WebviewResourceBean resource : resources)
      {
        String name = resource.name;
        if (!StringUtils2.isEmpty(name))
        {
          if (name.startsWith("https://"))
          {
            NetResultBean bean = buildWebviewResourceResult(resource, name);
            if (bean != null) {
              results.add(bean);
            }
            continue;
          }
          if ((!this.webviewResourceNameSet.contains(resource.name)) && (!this.webviewResourceSetFull.get()))
          {
            NetResultBean bean = buildWebviewResourceResult(resource, name);
            if (bean != null) {
              results.add(bean);
            }
          }
        }
      }
    }
  }
  
  /**
   * Adds a 691 result for each webview error and removes results it supersedes. https errors are
   * always handled; others only when the socket side has not seen the URL and the name set is not
   * full.
   */
  private void fillWebviewErrors(List<WebViewError> errors, List<NetResultBean> results)
  {
    if ((errors != null) && (results != null)) {
      for (WebViewError error : errors)
      {
        String url = error.url;
        if ((!StringUtils2.isEmpty(url)) && (url.startsWith("https://")))
        {
          // Looks for a JS-side success result with the same URL and target.
          NetResultBean jsResult = findMatchingResult(results, url, true, true, false);
          // That result is dropped when the error has a 4xx or 5xx status, or when the result has
          // no connect time (its error id is already 200 from the search).
          if ((jsResult != null) && (((error.statusCode >= 400) && (error.statusCode < 600)) || ((jsResult.mErrorId == 200) && (jsResult.mConnectTimeUs == 0))))
          {
            results.remove(jsResult);
            if (SdkConfig.getInstance().uploadEnabled.get()) {
              this.log.warn("fillup https webview error\uff0cbut remove correct js netresult :" + jsResult);
            }
          }
          // On API level 23 and below, a matching socket result of protocol type 7 that is not a
          // success is also checked.
          if (Build.VERSION.SDK_INT <= 23)
          {
            NetResultBean soResult = findMatchingResult(results, url, false, false, true);
            if (soResult != null)
            {
              // When the socket result carries a sub error, it is kept and the JS error is not
              // added.
              if (soResult.mSubErrorId != 0)
              {
                if (SdkConfig.getInstance().uploadEnabled.get()) {
                  this.log.warn("so can get this webview https error data.remove js webview error:" + error);
                }
                continue;
              }
              // A socket result without a sub error is removed and replaced by the JS error built
              // below.
              results.remove(soResult);
              if (SdkConfig.getInstance().uploadEnabled.get()) {
                this.log.warn("so has no suberrorId\uff0cwill remove this webview https error data:" + soResult);
              }
            }
          }
          NetResultBean errorResult = buildWebviewErrorResult(error);
          if (errorResult != null) {
            results.add(errorResult);
          }
          continue;
        }
        if ((!this.webviewResourceNameSet.contains(url)) && (!this.webviewResourceSetFull.get()))
        {
          NetResultBean jsResult = findMatchingResult(results, url, true, true, false);
          if ((jsResult != null) && (((error.statusCode >= 400) && (error.statusCode < 600)) || ((jsResult.mErrorId == 200) && (jsResult.mConnectTimeUs == 0))))
          {
            results.remove(jsResult);
            if (SdkConfig.getInstance().uploadEnabled.get()) {
              this.log.warn("fillup http webview error\uff0cbut remove correct js netresult :" + jsResult);
            }
          }
          if (Build.VERSION.SDK_INT <= 23)
          {
            NetResultBean soResult = findMatchingResult(results, url, false, false, true);
            if (soResult != null)
            {
              if (soResult.mSubErrorId != 0)
              {
                if (SdkConfig.getInstance().uploadEnabled.get()) {
                  this.log.warn("so can get this webview http error data.remove js webview error:" + error);
                }
                continue;
              }
              results.remove(soResult);
              if (SdkConfig.getInstance().uploadEnabled.get()) {
                this.log.warn("so has no suberrorId\uff0cwill remove this webview http error data:" + soResult);
              }
            }
          }
          NetResultBean errorResult = buildWebviewErrorResult(error);
          if (errorResult != null) {
            results.add(errorResult);
          }
        }
      }
    }
  }
  
  /**
   * Finds a result with the same target ip and port as the url.
   * successOnly selects results with error id 200 (or the others), jsOnly selects results
   * built from JS data with the same url, otherwise results captured from sockets are matched
   * and nonHttpOnly decides whether those must have protocol type 7.
   */
  private NetResultBean findMatchingResult(List<NetResultBean> results, String url, boolean successOnly, boolean jsOnly, boolean nonHttpOnly)
  {
    if ((results != null) && (!StringUtils2.isEmpty(url)))
    {
      // Results are matched by address, so a URL without a domain cannot match anything.
      String domain = getDomain(url);
      if (StringUtils2.isEmpty(domain)) {
        return null;
      }
      // This may resolve the host through InetAddress when it is not cached yet; the first lookup
      // of a domain can block on the network.
      String[] ipAndPort = resolveIpAndPort(url, domain);
      String ip = ipAndPort[0];
      int port = Integer.parseInt(ipAndPort[1]);
      // A failed resolution leaves the address null, and an empty domain gives an empty string;
      // both end the search with null.
      if ((ip != null) && (!"".equals(ip))) {
        for (NetResultBean bean : results)
        {
          String mRequestUrl = bean.mRequestUrl;
          // The first result in list order that passes every test is returned.
          if ((!StringUtils2.isEmpty(mRequestUrl)) && (successOnly ? bean.mErrorId == 200 : bean.mErrorId != 200)
              && (ip.equals(bean.mTargetIpNew)) && (port == bean.mTargetPort))
          {
            if (jsOnly)
            {
              // A JS-side match has socket id 0, a protocol type other than 7 and exactly the same
              // URL.
              if ((bean.mProtocolType != 7) && (bean.mSocketId == 0) && (mRequestUrl.equals(url))) {
                return bean;
              }
              continue;
            }
            // A socket-side match needs a nonzero socket id; results with socket id 0 are skipped
            // when jsOnly is false.
            if (bean.mSocketId != 0)
            {
              if (nonHttpOnly)
              {
                if (bean.mProtocolType == 7) {
                  return bean;
                }
                continue;
              }
              if (bean.mProtocolType != 7) {
                return bean;
              }
            }
          }
        }
      }
    }
    return null;
  }
  
  /**
   * Builds a 691 result for one webview error, or returns null for a null error or an empty URL.
   * Target address and CNAMEs are filled only when the URL has a domain. Headers and their sizes
   * are copied only when present.
   */
  private NetResultBean buildWebviewErrorResult(WebViewError error)
  {
    NetResultBean bean = null;
    if (error == null) {
      return null;
    }
    String url = error.url;
    if (!StringUtils2.isEmpty(url))
    {
      bean = new NetResultBean();
      bean.mRequestUrl = url;
      String domain = getDomain(url);
      if (!StringUtils2.isEmpty(domain))
      {
        String[] ipAndPort = resolveIpAndPort(url, domain);
        bean.mTargetIpNew = ipAndPort[0];
        bean.mTargetPort = Integer.parseInt(ipAndPort[1]);
        List<String> cnames = getCnameArray(domain);
        if (cnames.size() - 1 >= 0) {
          bean.mLastCName = cnames.get(cnames.size() - 1);
        }
        bean.mCNameArray = cnames;
      }
      if (!StringUtils2.isEmpty(error.requestHeader))
      {
        bean.mRequestHeader = error.requestHeader;
        bean.mRequestDataSize = error.requestDataSize;
      }
      if (!StringUtils2.isEmpty(error.responseHeader))
      {
        bean.mResponseHeader = error.responseHeader;
        bean.mResponseDataSize = error.responseDataSize;
      }
      bean.mErrorId = 691;
      // The HTTP status goes into the sub error id, while the main id is always 691.
      bean.mSubErrorId = error.statusCode;
      bean.mIsBackground = false;
      if (!StringUtils2.isEmpty(error.mimeType)) {
        bean.mMimeType = error.mimeType;
      } else {
        bean.mMimeType = MimeTypeUtil.getMimeTypeFromUrl(url);
      }
      bean.mDeviceLocalDnsIp = getLocalDnsIp();
      bean.mIsWebview = true;
      bean.mNetStateInfo = DeviceMonitor.getInstance().getNetStateInfo();
      AgentContext2.getInstance();
      bean.mMemberId = UserCustomService.getCustomerFlag();
      AgentContext2.getInstance();
      bean.mKeyValue = UserCustomService.getCustomData();
      // The protocol type comes from the URL scheme alone, since an error carries no next-hop
      // protocol.
      bean.mProtocolType = protocolTypeOf(url);
    }
    return bean;
  }
  
  /**
   * Builds a webview result from one resource timing entry, or returns null without a resource or
   * URL. Same duration, floor and 0.8 rules as buildWebViewInfoResult, but start and size go
   * through toMicros.
   */
  private NetResultBean buildWebviewResourceResult(WebviewResourceBean resource, String mRequestUrl)
  {
    if ((resource != null) && (!StringUtils2.isEmpty(mRequestUrl)))
    {
      String domain = getDomain(mRequestUrl);
      NetResultBean bean = new NetResultBean();
      double dnsEnd = resource.domainLookupEnd * 1000.0D;
      double dnsStart = resource.domainLookupStart * 1000.0D;
      double connectEnd = resource.connectEnd * 1000.0D;
      double connectStart = resource.connectStart * 1000.0D;
      double requestStart = resource.requestStart * 1000.0D;
      double secureStart = resource.secureConnectionStart * 1000.0D;
      double responseStart = resource.responseStart * 1000.0D;
      double responseEnd = resource.responseEnd * 1000.0D;
      // Body size stays in bytes; the rounding helper leaves it as it is.
      double bodySize = resource.encodedBodySize;
      bean.mRequestUrl = mRequestUrl;
      bean.mSocketId = 0;
      String[] ipAndPort = resolveIpAndPort(mRequestUrl, domain);
      bean.mTargetIpNew = ipAndPort[0];
      bean.mTargetPort = Integer.parseInt(ipAndPort[1]);
      List<String> cnames = getCnameArray(domain);
      if (cnames.size() - 1 >= 0) {
        bean.mLastCName = cnames.get(cnames.size() - 1);
      }
      bean.mCNameArray = cnames;
      long hookStartUs = NetDataHandlerHolder.INSTANCE.getStartTimeUs();
      // Start is fetch start plus navigation start, scaled, minus the hook start, with a fall back
      // to fetch start alone when the result is negative.
      long currentStartUs = toMicros((resource.fetchStart + resource.navigationStart) * 1000.0D, 1.0D);
      long startUs = currentStartUs - hookStartUs;
      if (startUs < 0L)
      {
        if (SdkConfig.getInstance().uploadEnabled.get()) {
          this.log.warn("webview resource startTimeUs less than 0,currentStartTimeUs:" + currentStartUs + ",appStartHookTimeUsForJs:"
              + hookStartUs);
        }
        startUs = toMicros(resource.fetchStart * 1000.0D, 1.0D);
      }
      bean.mStartTimeUs = startUs;
      double dnsDelta = dnsEnd - dnsStart;
      int dnsTimeUs = (int)toMicros(Math.abs(dnsDelta), 1.0D);
      int connectTimeUs = (int)toMicros(Math.abs(connectEnd - connectStart), 1.0D);
      double sslDelta = requestStart - secureStart;
      int sslTimeUs = (int)toMicros(Math.abs(sslDelta), 1.0D);
      int requestTimeUs = (int)toMicros(Math.abs(responseStart - requestStart), 1.0D);
      int responseTimeUs = (int)toMicros(Math.abs(responseEnd - responseStart), 1.0D);
      int downloadBaseUs = (int)toMicros(Math.abs(requestStart - responseStart), 1.0D);
      // toMicros drops the fractional part, so an encoded size of 1536.7 is reported as 1536.
      int responseDataSize = (int)toMicros(Math.abs(bodySize), 1.0D);
      if (!StringUtils2.isEmpty(domain)) {
        // The DNS gap floor of 1000 applies only when the URL has a domain.
        bean.mDnsTimeUs = (Math.abs(dnsDelta) < 1000.0D ? 1000 : dnsTimeUs);
      }
      if (mRequestUrl.startsWith("https://"))
      {
        if (Math.abs(sslDelta) < 1000.0D) {
          sslTimeUs = 1000;
        }
      }
      else
      {
        sslTimeUs = 0;
      }
      bean.mSslTimeUs = sslTimeUs;
      bean.mConnectTimeUs = connectTimeUs;
      bean.mRequestTimeUs = requestTimeUs;
      bean.mResponseTimeUs = responseTimeUs;
      bean.mDownloadTimeUs = ((int)(downloadBaseUs * 0.8F));
      bean.mEndTimeUs = (bean.mStartTimeUs + requestTimeUs);
      bean.mRequestHeader = "";
      bean.mRequestDataSize = 0;
      bean.mResponseHeader = "";
      bean.mResponseDataSize = responseDataSize;
      bean.mErrorId = 200;
      bean.mNetStateInfo = DeviceMonitor.getInstance().getNetStateInfo();
      bean.mSubErrorId = 200;
      bean.mProtocolType = protocolTypeOfNextHop(mRequestUrl, resource.nextHopProtocol);
      bean.mIsBackground = false;
      bean.mMimeType = MimeTypeUtil.getMimeTypeFromUrl(mRequestUrl);
      bean.mDeviceLocalDnsIp = getLocalDnsIp();
      bean.mIsWebview = true;
      bean.mRequestHeaderGuid = "";
      bean.mResponseHeaderGuid = "";
      AgentContext2.getInstance();
      bean.mMemberId = UserCustomService.getCustomerFlag();
      AgentContext2.getInstance();
      bean.mKeyValue = UserCustomService.getCustomData();
      bean.mNetworkStandard = DeviceMonitor.getInstance().getNetworkStandard();
      return bean;
    }
    return null;
  }
  
  private String getDomain(String url)
  {
    if (!isHttpUrl(url)) {
      return "";
    }
    try
    {
      // The first slash begins "//", so the host starts two characters after it.
      int slashIndex = url.indexOf("/");
      Matcher matcher = Pattern.compile("/").matcher(url);
      int pathStart = 0;
      int count = 0;
      // the third slash ends the host part
      while ((matcher.find()) && (++count != 3)) {}
      if (count != 0) {
        pathStart = matcher.start();
      }
      if (pathStart > 0)
      {
        slashIndex += 2;
        if ((pathStart >= slashIndex) && (pathStart < url.length())) {
          return url.substring(slashIndex, pathStart);
        }
      }
    }
    catch (Exception exception)
    {
      this.log.logException("get domain by requestUrl exception,requestUrl:" + url, exception);
    }
    return "";
  }
  
  /**
   * Returns a pair of address and port text. Port defaults to 80 for http and 443 for anything
   * else, and a numeric port in the domain overrides it. An empty URL or domain gives an empty
   * address and port "0". A failed resolution leaves the address null and keeps the default port.
   */
  private String[] resolveIpAndPort(String url, String domain)
  {
    String[] ipAndPort = new String[2];
    if ((!StringUtils2.isEmpty(url)) && (!StringUtils2.isEmpty(domain)))
    {
      if (url.startsWith("http://")) {
        ipAndPort[1] = "80";
      } else {
        ipAndPort[1] = "443";
      }
      try
      {
        // A domain without a port is resolved only for http and https URLs. ws, wss, h2 and h2c
        // URLs without an explicit port keep a null address.
        if (!domain.contains(":"))
        {
          if (url.startsWith("http://"))
          {
            String cachedIp = this.domainIpCache.get(domain);
            if (cachedIp != null)
            {
              ipAndPort[0] = cachedIp;
            }
            else
            {
              // InetAddress.getByName may block on a network lookup. Caching the result here means
              // later calls for the same host do not repeat it.
              String ip = ipAndPort[0] = InetAddress.getByName(domain).getHostAddress();
              this.domainIpCache.put(domain, ip);
            }
            ipAndPort[1] = "80";
          }
          else if (url.startsWith("https://"))
          {
            String cachedIp = this.domainIpCache.get(domain);
            if (cachedIp != null)
            {
              ipAndPort[0] = cachedIp;
            }
            else
            {
              String ip = ipAndPort[0] = InetAddress.getByName(domain).getHostAddress();
              this.domainIpCache.put(domain, ip);
            }
            ipAndPort[1] = "443";
          }
        }
        else
        {
          // With a port, the cache is keyed by the host part alone, so every port of a host shares
          // one address.
          String[] parts = domain.split(":");
          String host = parts[0];
          String cachedIp = this.domainIpCache.get(host);
          if (cachedIp != null)
          {
            ipAndPort[0] = cachedIp;
          }
          else
          {
            String ip = ipAndPort[0] = InetAddress.getByName(host).getHostAddress();
            this.domainIpCache.put(host, ip);
          }
          // A non-numeric port falls back to the scheme default, 80 for http and 443 otherwise.
          if (StringUtils2.isNumeric(parts[1])) {
            ipAndPort[1] = parts[1];
          } else if (url.startsWith("http://")) {
            ipAndPort[1] = "80";
          } else {
            ipAndPort[1] = "443";
          }
        }
      }
      catch (UnknownHostException exception)
      {
        this.log.logException("getIPAndPortByDomain error", exception);
      }
      catch (Exception exception)
      {
        this.log.logException("getIPAndPortByDomain error", exception);
      }
      return ipAndPort;
    }
    ipAndPort[0] = "";
    ipAndPort[1] = "0";
    return ipAndPort;
  }
  
  /**
   * Returns the CNAME chain for a domain (port removed) from the native resolver, or an empty
   * list. Only domains already in domainIpCache are queried, so callers run resolveIpAndPort
   * first.
   */
  private List<String> getCnameArray(String domain)
  {
    List<String> cnames = new ArrayList<>();
    if (StringUtils2.isEmpty(domain)) {
      return cnames;
    }
    boolean hasPort = domain.contains(":");
    boolean cached = false;
    if (hasPort) {
      domain = domain.split(":")[0];
    }
    if (StringUtils2.isEmpty(domain))
    {
      if (SdkConfig.getInstance().uploadEnabled.get()) {
        this.log.warn("js merge netresult domain is empty");
      }
    }
    else
    {
      cached = this.domainIpCache.containsKey(domain);
    }
    // The native call is made only for cached domains, and any Throwable from it is logged,
    // leaving whatever was parsed so far.
    if (cached) {
      try
      {
        String dnsCname = this.netJni.getDNSCNAME(domain);
        if (dnsCname != null)
        {
          // The native reply is split on '#'. Element 0 is skipped and the rest are trimmed, so
          // x#a.cdn.example#b.cdn.example gives [a.cdn.example, b.cdn.example], and callers take
          // the last one as the final CNAME.
          String[] parts = dnsCname.split("#");
          for (int i = 1; i < parts.length; i++) {
            cnames.add(parts[i].trim());
          }
        }
      }
      catch (Throwable throwable)
      {
        this.log.logException("get CNAME Array by domain error,domain =" + domain, throwable);
      }
    }
    return cnames;
  }
  
  /**
   * Same empty-domain warning and cache test that getCnameArray applies before querying.
   */
  private boolean isDomainCached(String domain)
  {
    if (StringUtils2.isEmpty(domain))
    {
      if (SdkConfig.getInstance().uploadEnabled.get()) {
        this.log.warn("js merge netresult domain is empty");
      }
      return false;
    }
    return this.domainIpCache.containsKey(domain);
  }
  
  /**
   * Maps a URL scheme to a protocol type: http, file and about:blank give 1, https 2, h2c 3, h2 4,
   * ws 5, wss 6. Empty input and any other scheme give 7.
   */
  private static int protocolTypeOf(String url)
  {
    boolean empty = StringUtils2.isEmpty(url);
    int type = 7;
    if (empty) {
      return 7;
    }
    if (!url.startsWith("http://"))
    {
      if (url.startsWith("https://")) {
        return 2;
      }
      if (url.startsWith("h2://")) {
        return 4;
      }
      if (url.startsWith("h2c://")) {
        return 3;
      }
      if (url.startsWith("ws://")) {
        return 5;
      }
      if (url.startsWith("wss://")) {
        return 6;
      }
      if ((!url.startsWith("file://")) && (!url.equals("about:blank"))) {
        return type;
      }
    }
    return 1;
  }
  
  /**
   * Prefers the browser-reported next-hop protocol over the scheme. http/1.1 gives 1 or 2 by
   * scheme and 7 for any other scheme; h2c, h2, ws and wss give 3 to 6. Any other value, such as
   * h3, gives 7. An empty next hop falls back to protocolTypeOf.
   */
  private int protocolTypeOfNextHop(String url, String nextHopProtocol)
  {
    boolean empty = StringUtils2.isEmpty(url);
    int type = 7;
    if (empty) {
      return 7;
    }
    if (StringUtils2.isEmpty(nextHopProtocol)) {
      return protocolTypeOf(url);
    }
    if ("http/1.1".equals(nextHopProtocol))
    {
      if (url.startsWith("http://")) {
        type = 1;
      } else if (url.startsWith("https://")) {
        type = 2;
      }
    }
    else if ("h2c".equals(nextHopProtocol)) {
      type = 3;
    } else if ("h2".equals(nextHopProtocol)) {
      type = 4;
    } else if ("ws".equals(nextHopProtocol)) {
      type = 5;
    } else if ("wss".equals(nextHopProtocol)) {
      type = 6;
    }
    return type;
  }
  
  /**
   * Socket-side part of takeNetResults applied to the given handler's records, without webview
   * data and without the enabled check. It returns whatever it built.
   */
  public final List<NetResultBean> buildSessionResults(NetDataHandler handler)
  {
    HttpReqCache.getInstance().removeExpired();
    // This value is compared with record start times in the 1000000 age checks below.
    long nowUs = SdkConfig.getLaunchElapsedMillis();
    List results = new ArrayList<>();
    List<TrafficRecord> sessions = handler.getRecords();
    if ((sessions != null) && (!sessions.isEmpty()))
    {
      List removeSessions = new ArrayList<>();
      List selfSessions = new ArrayList<>();
      List tcpErrRecords = new ArrayList<>();
      List<TcpConnection> reportedTcp = new ArrayList<>();
      Map dnsEvents = new TreeMap<>(newTimeComparator());
      new ArrayList<>();
      AgentContext2.getInstance();
      List<String> nativeUrls = InteractiveService.getNativeRequestUrls();
      ArrayList<String> webviewUrls = new ArrayList<>();
      List tcpSessions = new ArrayList<>();
      Map latestDnsByDomain = new HashMap<>();
      int size = sessions.size();
      for (int index = 0; index < size; index++)
      {
        TrafficRecord session = sessions.get(index);
        if (isSelfRequest(session))
        {
          selfSessions.add(session);
        }
        else if (session.getSessionType() == 1)
        {
          NetworkEvent event = (NetworkEvent)session;
          if (event.getErrorCode() > 0)
          {
            NetResultBean bean = buildDnsErrorResult(event);
            if (bean != null)
            {
              results.add(bean);
              if (!event.isActive())
              {
                if (SdkConfig.getInstance().uploadEnabled.get()) {
                  this.log.warn("dns error and remove dns session domain:" + event.getName());
                }
                removeSessions.add(session);
              }
            }
          }
          else
          {
            String domain = event.getName();
            long startUs = event.getStartTimeUs();
            Long monitorTime = event.getMonitorTime();
            long lookupTimeUs = event.getDurationUs();
            if ((!StringUtils2.isEmpty(domain)) && (lookupTimeUs != 0L) && (monitorTime.longValue() != 0L)
                && (!StringUtils2.isEmpty(event.getCategory())))
            {
              dnsEvents.put(startUs, event);
              NetworkEvent previous = (NetworkEvent)latestDnsByDomain.get(domain);
              Long previousMonitorTime;
              int isFirst;
              if (previous == null)
              {
                previousMonitorTime = event.getMonitorTime();
                latestDnsByDomain.put(domain, event);
                isFirst = 1;
              }
              else
              {
                previousMonitorTime = previous.getMonitorTime();
                isFirst = 0;
              }
              if (previousMonitorTime < monitorTime)
              {
                NetworkEvent replaced = (NetworkEvent)latestDnsByDomain.get(domain);
                latestDnsByDomain.put(domain, event);
                event = replaced;
              }
              else if (isFirst != 0)
              {
                event = null;
              }
              if (event == null)
              {
                if (SdkConfig.getInstance().uploadEnabled.get()) {
                  this.log.info("no need remove dns session domain:" + domain + ",monitorTime:" + monitorTime);
                }
              }
              else
              {
                if (SdkConfig.getInstance().uploadEnabled.get()) {
                  this.log.warn("dns session keep alive ,remove dns session domain:" + event.getName() + ",monitorTime:"
                      + event.getMonitorTime() + ",dns total time:" + event.getDurationUs());
                }
                removeSessions.add(event);
              }
            }
          }
        }
        else if (session.getSessionType() == 2)
        {
          tcpSessions.add((TcpConnection)session);
        }
      }
      synchronized (sessions)
      {
        if (SdkConfig.getInstance().uploadEnabled.get()) {
          this.log.warn("remove self request session size:" + selfSessions.size());
        }
        sessions.removeAll(selfSessions);
      }
      for (TcpConnection connection : (List<TcpConnection>)tcpSessions) {
        if (connection.isEstablished()) {
          if (connection.isClosed())
          {
            if (connection.getErrorCode() > 0)
            {
              tcpErrRecords.add(connection);
              continue;
            }
            List<NetResultBean> connectionResults = buildTcpSessionResults(connection);
            if ((connectionResults != null) && (connectionResults.size() > 0))
            {
              connection.setReported(true);
              fillSessionUrls(connectionResults, dnsEvents, connection, nativeUrls, webviewUrls);
              results.addAll(connectionResults);
              reportedTcp.add(connection);
            }
            connection.setActive(false);
            removeSessions.add(connection);
          }
          else
          {
            // Unlike takeNetResults, an open, failed connection with no frames goes to the error
            // pass on every call, with no 300000000 age rule and no once-only key.
            if (connection.getErrorCode() > 0)
            {
              Queue<AbstractParser> requests = connection.getRequests();
              Queue<AbstractParser> responses = connection.getResponses();
              if (((requests == null) || (requests.isEmpty())) && ((responses == null) || (responses.isEmpty()))
                  && (connection.getInboundResult() == null) && (connection.getOutboundResult() == null))
              {
                tcpErrRecords.add(connection);
                continue;
              }
            }
            List<NetResultBean> connectionResults = buildTcpSessionResults(connection);
            if ((connectionResults != null) && (connectionResults.size() > 0))
            {
              connection.setReported(true);
              fillSessionUrls(connectionResults, dnsEvents, connection, nativeUrls, webviewUrls);
              results.addAll(connectionResults);
              reportedTcp.add(connection);
            }
          }
        }
      }
      // The whole error list is logged on every pass of this loop.
      for (int i = 0; i < tcpErrRecords.size(); i++)
      {
        if (SdkConfig.getInstance().uploadEnabled.get()) {
          this.log.info("tcpErrRecord : " + tcpErrRecords.toString());
        }
        TcpConnection connection = (TcpConnection)tcpErrRecords.get(i);
        if ((connection.isActive()) && (nowUs - connection.getStartTimeUs() > 1000000L))
        {
          if (!hasSimilarTcpSession(connection, reportedTcp))
          {
            NetResultBean bean = buildTcpResultWithDns(dnsEvents, connection);
            markSameTargetDone(tcpErrRecords, connection, i, nowUs);
            int mErrorId = bean.mErrorId;
            results.add(bean);
          }
          connection.setActive(false);
          removeSessions.add(connection);
        }
      }
      AgentContext2.getInstance();
      InteractiveService.addWebviewUrls(webviewUrls);
      synchronized (sessions)
      {
        if (SdkConfig.getInstance().uploadEnabled.get()) {
          this.log.warn("remove other tcp and dns sessions size:" + removeSessions.size());
        }
        sessions.removeAll(removeSessions);
      }
      // Types are adjusted after the records are removed. The list holds socket-side results only.
      for (NetResultBean bean : (List<NetResultBean>)results) {
        markNonHttpProtocol(bean);
      }
      return results;
    }
    return results;
  }
  
  /**
   * Any URL without one of the six web schemes, such as a bare host:port address, is given
   * protocol type 7. An empty URL is left unchanged.
   */
  private static void markNonHttpProtocol(NetResultBean bean)
  {
    String mRequestUrl = bean.mRequestUrl;
    if ((!StringUtils2.isEmpty(mRequestUrl)) && (!mRequestUrl.startsWith("http://"))
        && (!mRequestUrl.startsWith("https://")) && (!mRequestUrl.startsWith("h2://"))
        && (!mRequestUrl.startsWith("h2c://")) && (!mRequestUrl.startsWith("ws://"))
        && (!mRequestUrl.startsWith("wss://"))) {
      bean.mProtocolType = 7;
    }
  }
  
  /**
   * Deactivates the following error records to the same target within one second of the given one.
   */
  private static void markSameTargetDone(List<TcpConnection> records, TcpConnection connection, int index, long nowUs)
  {
    while (true)
    {
      index++;
      if (index >= records.size()) {
        return;
      }
      TcpConnection other = records.get(index);
      // Later records younger than 1000000 are skipped and left for a later call.
      if (nowUs - other.getStartTimeUs() <= 1000000L) {
        continue;
      }
      long delta = other.getStartTimeUs() - connection.getStartTimeUs();
      // Records that started before the reference record are skipped.
      if (delta < 0L) {
        continue;
      }
      // The scan stops at the first record starting more than 1000000 after the reference. With a
      // reference at 5000000, records to the same host and port at 5400000 are deactivated, one at
      // 4800000 is skipped, and one at 6200000 ends the loop.
      if (delta > 1000000L) {
        break;
      }
      if ((TextUtils.equals(connection.getRemoteHost(), other.getRemoteHost())) && (connection.getRemotePort() == other.getRemotePort())) {
        other.setActive(false);
      }
    }
  }
  
  /**
   * Builds the error result for a failed connection. DNS time, CNAMEs and domain come from the
   * lookup that preceded it, or zero and none when there is none. The URL is matched from the
   * request cache by domain, address, port and start time.
   */
  private NetResultBean buildTcpResultWithDns(Map<Long, NetworkEvent> dnsEvents, TcpConnection connection)
  {
    String noCname = null;
    if (connection == null) {
      return null;
    }
    List cnames = new ArrayList<>();
    NetworkEvent dnsEvent = findDnsEvent(dnsEvents, connection);
    int dnsTimeUs;
    String domain;
    if (dnsEvent != null)
    {
      dnsTimeUs = (int)dnsEvent.getDurationUs();
      domain = dnsEvent.getName();
      cnames = dnsEvent.getTags();
    }
    else
    {
      domain = null;
      dnsTimeUs = 0;
    }
    if (SdkConfig.getInstance().uploadEnabled.get()) {
      this.log.info("getDnsTimeUsFromMap cnameArray:" + cnames);
    }
    NetResultBean bean = buildTcpResult(connection);
    bean.mDnsTimeUs = dnsTimeUs;
    bean.mLastCName = ((cnames != null) && (!cnames.isEmpty()) ? (String)cnames.get(cnames.size() - 1) : noCname);
    bean.mCNameArray = cnames;
    String mTargetIpNew = bean.mTargetIpNew;
    HttpReqCache reqCache = HttpReqCache.getInstance();
    int mTargetPort = bean.mTargetPort;
    long mStartTimeUs = bean.mStartTimeUs;
    int mErrorId = bean.mErrorId;
    // With no DNS match the domain is null, so the cache match relies on address, port and time.
    bean.mRequestUrl = reqCache.matchTargetWithPort(domain, mTargetIpNew, mTargetPort, mStartTimeUs);
    bean.mIsWebview = false;
    bean.mDeviceLocalDnsIp = getLocalDnsIp();
    return bean;
  }
  
  /**
   * True when a connection in the reported list has the same host and port as this one. The scan
   * stops at the first reported connection whose start differs by more than 1000000, so only a
   * leading run close in time is compared; the list is in record order.
   */
  private static boolean hasSimilarTcpSession(TcpConnection connection, List<TcpConnection> reported)
  {
    if (connection == null) {
      return false;
    }
    for (TcpConnection other : reported)
    {
      if (Math.abs(other.getStartTimeUs() - connection.getStartTimeUs()) > 1000000L) {
        break;
      }
      if ((TextUtils.equals(other.getRemoteHost(), connection.getRemoteHost())) && (other.getRemotePort() == connection.getRemotePort())) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Completes the results of one connection. It sets DNS time and CNAMEs, rebuilds relative
   * request URLs into absolute ones or uses a host:port address when there is no URL, classifies
   * webview traffic, normalises error ids and headers, and flags requests to the agent's own
   * upload and config addresses.
   */
  private void fillSessionUrls(List<NetResultBean> results, Map<Long, NetworkEvent> dnsEvents, TcpConnection connection, List<String> nativeUrls,
      List<String> webviewUrls)
  {
    if ((results != null) && (connection != null))
    {
      // The host comes from the connection first and from the matched DNS lookup only when the
      // connection has none.
      String host = connection.getProcessInfo();
      List<String> cnames = new ArrayList<>();
      NetworkEvent dnsEvent = findDnsEvent(dnsEvents, connection);
      int dnsTimeUs;
      if (dnsEvent != null)
      {
        dnsTimeUs = (int)dnsEvent.getDurationUs();
        if ((host == null) || (host.trim().length() == 0)) {
          host = dnsEvent.getName();
        }
        cnames = dnsEvent.getTags();
      }
      else
      {
        dnsTimeUs = 0;
      }
      int size = results.size();
      for (int index = 0; index < size; index++)
      {
        NetResultBean bean = results.get(index);
        // Every result of the connection gets the same DNS time and the same CNAME list object.
        bean.mDnsTimeUs = dnsTimeUs;
        String scheme = null;
        bean.mLastCName = ((cnames != null) && (!cnames.isEmpty()) ? cnames.get(cnames.size() - 1) : null);
        bean.mCNameArray = cnames;
        String requestUrl = bean.mRequestUrl == null ? null : bean.mRequestUrl.trim();
        if ((requestUrl != null) && (requestUrl.length() != 0))
        {
          buildUrl:
          {
            // https URLs and URLs without a known host are left as they are. Otherwise a relative
            // URL is made absolute with the connection's host.
            if ((!StringUtils2.isEmpty(requestUrl)) && (!StringUtils2.isEmpty(host)) && (bean != null) && (connection != null)
                && (!requestUrl.startsWith("https://")))
            {
              if (!StringUtils2.isEmpty(requestUrl))
              {
                if (!requestUrl.startsWith("http://"))
                {
                  if (requestUrl.startsWith("https://")) {
                    scheme = "https://";
                  } else if (requestUrl.startsWith("h2://")) {
                    scheme = "h2://";
                  } else if (requestUrl.startsWith("h2c://")) {
                    scheme = "h2c://";
                  } else if (requestUrl.startsWith("ws://")) {
                    scheme = "ws://";
                  } else if (requestUrl.startsWith("wss://")) {
                    scheme = "wss://";
                  } else if (requestUrl.startsWith("/")) {
                    scheme = "http://";
                  }
                }
                else
                {
                  scheme = "http://";
                }
                if (scheme == null) {
                  scheme = "unknown://";
                }
              }
              String urlHost;
              // urlHost is the host part of an URL that already carries the chosen scheme, and is
              // empty otherwise.
              if ((!StringUtils2.isEmpty(requestUrl)) && (!StringUtils2.isEmpty(scheme)) && (requestUrl.startsWith(scheme)))
              {
                String rest = requestUrl.substring(scheme.length());
                int slashIndex = rest.indexOf("/");
                urlHost = slashIndex < 0 ? rest : rest.substring(0, slashIndex);
              }
              else
              {
                urlHost = "";
              }
              // Nothing is rebuilt when the URL already contains the scheme followed by the host
              // or by the target address.
              if ((!requestUrl.contains(scheme + host)) && (!requestUrl.contains(scheme + bean.mTargetIpNew)))
              {
                String authority;
                if ((host != null) && (host.trim().length() != 0))
                {
                  // A port in the host is replaced by the connection's target port when they
                  // differ, so a host of api.example.com:80 on target port 8080 becomes
                  // api.example.com:8080.
                  if (host.contains(":"))
                  {
                    String[] parts = host.split(":");
                    if (parts.length >= 2)
                    {
                      String portText = parts[1];
                      if (!StringUtils2.isEmpty(portText))
                      {
                        try
                        {
                          if (Integer.parseInt(portText) != bean.mTargetPort) {
                            authority = parts[0] + ":" + bean.mTargetPort;
                          } else {
                            authority = host;
                          }
                        }
                        catch (NumberFormatException exception)
                        {
                          this.log.error("parse targetPort exception\uff0chostname:" + host);
                          this.log.logException("parse targetPort exception:", exception);
                          authority = host;
                        }
                      }
                      else
                      {
                        authority = host;
                      }
                    }
                    else
                    {
                      authority = host;
                    }
                  }
                  else
                  {
                    authority = host;
                  }
                }
                else
                {
                  authority = bean.mTargetIpNew;
                }
                // The scheme is upgraded to its secure form when there was TLS time or the port is
                // 443.
                int secure = (bean.mSslTimeUs <= 0) && (bean.mTargetPort != 443) ? 0 : 1;
                if ((!StringUtils2.isEmpty(scheme)) && (secure != 0)) {
                  if ("http://".equals(scheme)) {
                    scheme = "https://";
                  } else if ("h2c://".equals(scheme)) {
                    scheme = "h2://";
                  } else if ("ws://".equals(scheme)) {
                    scheme = "wss://";
                  } else if ("unknown://".equals(scheme)) {
                    scheme = "unknowns://";
                  }
                }
                String fullUrl;
                if (requestUrl.startsWith("/"))
                {
                  fullUrl = scheme + authority + requestUrl;
                }
                else
                {
                  // An absolute URL whose own host differs from the connection host is left
                  // unchanged.
                  if ((!StringUtils2.isEmpty(urlHost)) && (!StringUtils2.isEmpty(authority)) && (!authority.equals(urlHost))) {
                    break buildUrl;
                  }
                  fullUrl = scheme + authority + "/" + requestUrl;
                }
                if ((connection != null) && (fullUrl != null)) {
                  // HTTP/2 and WebSocket connections turn unknown schemes into http(s) or ws(s)
                  // before FrameParser sets the protocol type; plain connections only reclassify
                  // http and https.
                  if (connection.isHttp2())
                  {
                    if (fullUrl.startsWith("unknown://")) {
                      fullUrl = "http://" + fullUrl.substring(10);
                    } else if (fullUrl.startsWith("unknowns://")) {
                      fullUrl = "https://" + fullUrl.substring(11);
                    }
                    bean.mProtocolType = FrameParser.getH2SchemeType(fullUrl);
                  }
                  else if (connection.isWebSocket())
                  {
                    if (fullUrl.startsWith("unknown://")) {
                      fullUrl = "ws://" + fullUrl.substring(10);
                    } else if (fullUrl.startsWith("unknowns://")) {
                      fullUrl = "wss://" + fullUrl.substring(11);
                    }
                    bean.mProtocolType = FrameParser.getWssSchemeType(fullUrl);
                  }
                  else if ((fullUrl.startsWith("http://")) || (fullUrl.startsWith("https://")))
                  {
                    bean.mProtocolType = FrameParser.getHttpSchemeType(fullUrl);
                  }
                }
                // A scheme that is still unknown is stripped, so a path foo/bar on host h ends up
                // as h/foo/bar with protocol type 7.
                if ((fullUrl != null) && (fullUrl.trim().length() != 0)) {
                  if (fullUrl.startsWith("unknown://"))
                  {
                    bean.mProtocolType = 7;
                    fullUrl = fullUrl.substring(10);
                  }
                  else if (fullUrl.startsWith("unknowns://"))
                  {
                    bean.mProtocolType = 7;
                    fullUrl = fullUrl.substring(11);
                  }
                }
                bean.mRequestUrl = fullUrl;
              }
            }
          }
          // Webview classification: URLs that native code requested are app traffic; others count
          // as webview unless a User-Agent is present and names none of Mozilla, AppleWebKit,
          // Chrome or Safari.
          if ((nativeUrls != null) && (webviewUrls != null) && (bean != null) && (!StringUtils2.isEmpty(bean.mRequestUrl)))
          {
            String mRequestUrl = bean.mRequestUrl;
            String decodedUrl;
            try
            {
              // URLDecoder.decode throws IllegalArgumentException on a malformed percent escape.
              // The raw URL is then compared instead.
              decodedUrl = URLDecoder.decode(mRequestUrl);
            }
            catch (Exception exception)
            {
              this.log.logException("handle is webview :decode url exception!", exception);
              decodedUrl = mRequestUrl;
            }
            boolean isNative = nativeUrls.contains(decodedUrl);
            if (!isNative) {
              isNative = nativeUrls.contains(decodedUrl.replaceAll("\\s*", ""));
            }
            if (isNative)
            {
              bean.mIsWebview = false;
            }
            else
            {
              bean.mIsWebview = true;
              String userAgent;
              if ((!StringUtils2.isEmpty(bean.mRequestHeader))
                  && (!StringUtils2.isEmpty((userAgent = HeaderUtil.getHeader("User-Agent", bean.mRequestHeader))))
                  && (!userAgent.contains("Mozilla")) && (!userAgent.contains("AppleWebKit")) && (!userAgent.contains("Chrome"))
                  && (!userAgent.contains("Safari")))
              {
                bean.mIsWebview = false;
              }
              else
              {
                webviewUrls.add(mRequestUrl);
                // The name set grows to 50 URLs. The next new URL clears it and marks it full,
                // after which non-secure JS-side webview entries are skipped. Nothing is added in
                // restricted mode.
                if ((!AgentFlags.restricted) && (!this.webviewResourceSetFull.get())) {
                  if (this.webviewResourceNameSet.size() < 50)
                  {
                    this.webviewResourceNameSet.add(mRequestUrl);
                  }
                  else
                  {
                    this.webviewResourceSetFull.getAndSet(true);
                    this.webviewResourceNameSet.clear();
                  }
                }
              }
            }
          }
        }
        else
        {
          // Without a request URL the result gets an address. A host containing a dot becomes
          // host:port, a bare IPv6 host becomes [host]:port, and without a host the target address
          // is used the same way, for example [fe80::1]:80.
          String address;
          if ((host != null) && (host.trim().length() != 0))
          {
            if (host.contains("."))
            {
              if (!host.contains(":")) {
                address = host + ":" + bean.mTargetPort;
              } else {
                address = host;
              }
            }
            else if (!host.contains("[")) {
              address = "[" + host + "]:" + bean.mTargetPort;
            } else {
              address = host;
            }
          }
          else if (bean.mTargetIpNew.contains(".")) {
            address = bean.mTargetIpNew + ":" + bean.mTargetPort;
          } else {
            address = "[" + bean.mTargetIpNew + "]:" + bean.mTargetPort;
          }
          if ((bean != null) && (connection != null) && (address != null) && (address.trim().length() != 0)) {
            if (connection.isHttp2())
            {
              bean.mProtocolType = FrameParser.getH2SchemeType(address);
            }
            else if (connection.isWebSocket())
            {
              // WebSocket addresses get wss when there was TLS time (getDuration, the same value
              // buildTcpResult stores as SSL time) or the port is 443, and ws otherwise.
              if ((connection.getDuration() <= 0) && (connection.getRemotePort() != 443)) {
                address = "ws://" + address;
              } else {
                address = "wss://" + address;
              }
              bean.mProtocolType = FrameParser.getWssSchemeType(address);
            }
            else if ((!address.startsWith("http://")) && (!address.startsWith("https://")))
            {
              bean.mProtocolType = 7;
            }
          }
          // For error id 641 the address is replaced by the request URL that the cache matches for
          // this target and start time.
          if (bean.mErrorId == 641)
          {
            String mTargetIpNew = bean.mTargetIpNew;
            HttpReqCache reqCache = HttpReqCache.getInstance();
            int mTargetPort = bean.mTargetPort;
            long mStartTimeUs = bean.mStartTimeUs;
            int mErrorId = bean.mErrorId;
            address = reqCache.matchTargetWithPort(address, mTargetIpNew, mTargetPort, mStartTimeUs);
          }
          bean.mRequestUrl = address;
        }
        if ((bean != null) && (connection != null)) {
          if ((!connection.isHttp2()) && (!connection.isWebSocket()))
          {
            // For plain HTTP, an error id of 0 is taken from the response status line. For
            // HTTP/1.1 404 Not Found, 404 goes through ErrorCodes.toErrorId and becomes the sub
            // error.
            if (bean.mErrorId == 0)
            {
              int statusCode = parseStatusCode(bean.mResponseHeader);
              bean.mErrorId = ErrorCodes.toErrorId(statusCode, statusCode);
              bean.mSubErrorId = statusCode;
            }
            // A connection error of 652 puts the connection's result code in the sub error, but
            // any error id below 600 then overwrites it.
            if (connection.getErrorCode() == 652) {
              bean.mSubErrorId = connection.getResultCode();
            }
            // Headers are kept only for error ids of 400 and above.
            if (bean.mErrorId < 400)
            {
              bean.mRequestHeader = "";
              bean.mResponseHeader = "";
            }
            if (bean.mErrorId < 600) {
              bean.mSubErrorId = bean.mErrorId;
            }
          }
          else if ((bean.mErrorId == 200) || (bean.mErrorId == 101)
              || ((bean.mErrorId > 300) && (bean.mErrorId < 400)))
          {
            bean.mRequestHeader = "";
            bean.mResponseHeader = "";
          }
        }
        // A 101 switching response is always recorded as protocol type 1.
        if (bean.mErrorId == 101) {
          bean.mProtocolType = 1;
        }
        // requests to the agent's own upload and config addresses are never counted as webview traffic
        if (bean != null)
        {
          String mRequestUrl = bean.mRequestUrl;
          if ((!StringUtils2.isEmpty(mRequestUrl))
              && ((mRequestUrl.startsWith("http://")) || (mRequestUrl.startsWith("https://"))))
          {
            String uploadAddress = SdkConfig.getInstance().getDataServerUrl();
            String configAddress = SdkConfig.getInstance().getConfigUrl();
            String normalizedUrl = mRequestUrl.trim();
            if (!StringUtils2.isEmpty(uploadAddress))
            {
              uploadAddress = uploadAddress.trim();
              if (uploadAddress.lastIndexOf(":") > 5)
              {
                try
                {
                  URL parsedUrl = new URL(normalizedUrl);
                  String query = parsedUrl.getQuery();
                  normalizedUrl = new StringBuilder().append(parsedUrl.getProtocol()).append("://")
                      .append(parsedUrl.getHost()).append(":").append(bean.mTargetPort)
                      .append(parsedUrl.getPath()).append(query == null ? "" : "?" + query).toString();
                }
                catch (MalformedURLException exception)
                {
                  exception.printStackTrace();
                }
                if (normalizedUrl.equals(uploadAddress))
                {
                  bean.mIsWebview = false;
                  bean.mRequestUrl = normalizedUrl;
                  continue;
                }
              }
            }
            if (!StringUtils2.isEmpty(configAddress))
            {
              configAddress = configAddress.trim();
              if (configAddress.lastIndexOf(":") > 5)
              {
                try
                {
                  URL parsedUrl = new URL(normalizedUrl);
                  String query = parsedUrl.getQuery();
                  normalizedUrl = new StringBuilder().append(parsedUrl.getProtocol()).append("://")
                      .append(parsedUrl.getHost()).append(":").append(bean.mTargetPort)
                      .append(parsedUrl.getPath()).append(query == null ? "" : "?" + query).toString();
                }
                catch (MalformedURLException exception)
                {
                  exception.printStackTrace();
                }
                // The config address only has to be a prefix of the normalised URL.
                if (normalizedUrl.startsWith(configAddress))
                {
                  bean.mIsWebview = false;
                  bean.mRequestUrl = normalizedUrl;
                  continue;
                }
              }
            }
            // Without a port-bearing address, the raw URL is compared: exact match for upload,
            // prefix for config.
            String currentUrl = bean.mRequestUrl;
            if ((currentUrl.equals(uploadAddress)) || ((!StringUtils2.isEmpty(configAddress)) && (currentUrl.startsWith(configAddress)))) {
              bean.mIsWebview = false;
            }
          }
        }
      }
    }
  }
  
  /**
   * Same native, User-Agent and name-set rules as the classification step in fillSessionUrls,
   * applied to one bean.
   */
  private void checkWebviewRequest(List<String> nativeUrls, List<String> webviewUrls, NetResultBean bean)
  {
    if ((nativeUrls != null) && (webviewUrls != null) && (bean != null) && (!StringUtils2.isEmpty(bean.mRequestUrl)))
    {
      String mRequestUrl = bean.mRequestUrl;
      String decodedUrl;
      try
      {
        decodedUrl = URLDecoder.decode(mRequestUrl);
      }
      catch (Exception exception)
      {
        this.log.logException("handle is webview :decode url exception!", exception);
        decodedUrl = mRequestUrl;
      }
      boolean isNative = nativeUrls.contains(decodedUrl);
      // A URL counts as native when it is in the list either decoded or decoded with all
      // whitespace removed.
      if (!isNative ? nativeUrls.contains(decodedUrl.replaceAll("\\s*", "")) : isNative)
      {
        bean.mIsWebview = false;
        return;
      }
      bean.mIsWebview = true;
      if (!StringUtils2.isEmpty(bean.mRequestHeader))
      {
        String userAgent = HeaderUtil.getHeader("User-Agent", bean.mRequestHeader);
        if ((!StringUtils2.isEmpty(userAgent)) && (!userAgent.contains("Mozilla")) && (!userAgent.contains("AppleWebKit"))
            && (!userAgent.contains("Chrome")) && (!userAgent.contains("Safari")))
        {
          bean.mIsWebview = false;
          return;
        }
      }
      webviewUrls.add(mRequestUrl);
      if ((!AgentFlags.restricted) && (!this.webviewResourceSetFull.get()))
      {
        if (this.webviewResourceNameSet.size() < 50)
        {
          this.webviewResourceNameSet.add(mRequestUrl);
          return;
        }
        this.webviewResourceSetFull.getAndSet(true);
        this.webviewResourceNameSet.clear();
      }
    }
  }
  
  /**
   * Same upload and config address matching as the last step of fillSessionUrls, returning instead
   * of moving to the next bean.
   */
  private static void markAgentRequest(NetResultBean bean)
  {
    if (bean == null) {
      return;
    }
    String mRequestUrl = bean.mRequestUrl;
    if ((!StringUtils2.isEmpty(mRequestUrl))
        && ((mRequestUrl.startsWith("http://")) || (mRequestUrl.startsWith("https://"))))
    {
      String uploadAddress = SdkConfig.getInstance().getDataServerUrl();
      String configAddress = SdkConfig.getInstance().getConfigUrl();
      String normalizedUrl = mRequestUrl.trim();
      boolean noUploadAddress = StringUtils2.isEmpty(uploadAddress);
      String emptyQuery = "";
      if (!noUploadAddress)
      {
        uploadAddress = uploadAddress.trim();
        if (uploadAddress.lastIndexOf(":") > 5)
        {
          try
          {
            URL parsedUrl = new URL(normalizedUrl);
            String query = parsedUrl.getQuery();
            normalizedUrl = new StringBuilder().append(parsedUrl.getProtocol()).append("://").append(parsedUrl.getHost())
                .append(":").append(bean.mTargetPort).append(parsedUrl.getPath())
                .append(query == null ? "" : "?" + query).toString();
          }
          catch (MalformedURLException exception)
          {
            exception.printStackTrace();
          }
          if (normalizedUrl.equals(uploadAddress))
          {
            bean.mIsWebview = false;
            bean.mRequestUrl = normalizedUrl;
            return;
          }
        }
      }
      if (!StringUtils2.isEmpty(configAddress))
      {
        configAddress = configAddress.trim();
        if (configAddress.lastIndexOf(":") > 5)
        {
          try
          {
            URL parsedUrl = new URL(normalizedUrl);
            String query = parsedUrl.getQuery();
            normalizedUrl = new StringBuilder().append(parsedUrl.getProtocol()).append("://").append(parsedUrl.getHost())
                .append(":").append(bean.mTargetPort).append(parsedUrl.getPath())
                .append(query != null ? "?" + query : emptyQuery).toString();
          }
          catch (MalformedURLException exception)
          {
            exception.printStackTrace();
          }
          if (normalizedUrl.startsWith(configAddress))
          {
            bean.mIsWebview = false;
            bean.mRequestUrl = normalizedUrl;
            return;
          }
        }
      }
      String currentUrl = bean.mRequestUrl;
      if ((currentUrl.equals(uploadAddress)) || (currentUrl.startsWith(configAddress))) {
        bean.mIsWebview = false;
      }
    }
  }
  
  /**
   * Same status and header rules as the error step of fillSessionUrls, for one bean.
   */
  private void applyErrorCode(NetResultBean bean, TcpConnection connection)
  {
    if ((bean != null) && (connection != null))
    {
      if ((!connection.isHttp2()) && (!connection.isWebSocket()))
      {
        if (bean.mErrorId == 0)
        {
          int statusCode = parseStatusCode(bean.mResponseHeader);
          bean.mErrorId = ErrorCodes.toErrorId(statusCode, statusCode);
          bean.mSubErrorId = statusCode;
        }
        if (connection.getErrorCode() == 652) {
          bean.mSubErrorId = connection.getResultCode();
        }
        if (bean.mErrorId < 400)
        {
          bean.mRequestHeader = "";
          bean.mResponseHeader = "";
        }
        if (bean.mErrorId < 600) {
          bean.mSubErrorId = bean.mErrorId;
        }
        return;
      }
      if ((bean.mErrorId == 200) || (bean.mErrorId == 101) || ((bean.mErrorId > 300) && (bean.mErrorId < 400)))
      {
        bean.mRequestHeader = "";
        bean.mResponseHeader = "";
      }
    }
  }
  
  private static String applyProtocolType(NetResultBean bean, TcpConnection connection, String address)
  {
    if ((bean != null) && (connection != null) && (address != null) && (address.trim().length() != 0)) {
      if (connection.isHttp2())
      {
        bean.mProtocolType = FrameParser.getH2SchemeType(address);
      }
      else if (connection.isWebSocket())
      {
        address = (connection.getDuration() <= 0) && (connection.getRemotePort() != 443) ? "ws://" + address : "wss://" + address;
        bean.mProtocolType = FrameParser.getWssSchemeType(address);
      }
      else if ((!address.startsWith("http://")) && (!address.startsWith("https://")))
      {
        bean.mProtocolType = 7;
      }
    }
    return address;
  }
  
  /**
   * Reads the status code as the second space-separated token: HTTP/1.1 200 OK gives 200. Empty
   * input or a single token gives 0, and a non-numeric token gives -1 after logging.
   */
  private int parseStatusCode(String responseHeader)
  {
    if ((responseHeader != null) && (responseHeader.length() > 0))
    {
      String[] parts = responseHeader.split(" ");
      if (parts.length <= 1) {
        return 0;
      }
      int statusCode;
      try
      {
        statusCode = Integer.valueOf(parts[1]);
        if (SdkConfig.getInstance().uploadEnabled.get()) {
          this.log.info("getStateCode:" + statusCode);
        }
      }
      catch (NumberFormatException exception)
      {
        exception.printStackTrace();
        this.log.warn("get state code error,header:" + responseHeader);
        this.log.logException("get state code error,header:", exception);
        statusCode = -1;
      }
      return statusCode;
    }
    return 0;
  }
  
  /**
   * Single-bean form of the URL rebuilding in fillSessionUrls. It returns early for https URLs and
   * for URLs that already contain the scheme with the host or target address.
   */
  private void fillSessionUrl(NetResultBean bean, String requestUrl, String host, TcpConnection connection)
  {
    String authority = host;
    if ((!StringUtils2.isEmpty(requestUrl)) && (!StringUtils2.isEmpty(host)) && (bean != null) && (connection != null))
    {
      if (requestUrl.startsWith("https://")) {
        return;
      }
      boolean emptyUrl = StringUtils2.isEmpty(requestUrl);
      String scheme = null;
      if (!emptyUrl)
      {
        if (!requestUrl.startsWith("http://"))
        {
          if (requestUrl.startsWith("https://")) {
            scheme = "https://";
          } else if (requestUrl.startsWith("h2://")) {
            scheme = "h2://";
          } else if (requestUrl.startsWith("h2c://")) {
            scheme = "h2c://";
          } else if (requestUrl.startsWith("ws://")) {
            scheme = "ws://";
          } else if (requestUrl.startsWith("wss://")) {
            scheme = "wss://";
          } else if (requestUrl.startsWith("/")) {
            scheme = "http://";
          }
        }
        else
        {
          scheme = "http://";
        }
        if (scheme == null) {
          scheme = "unknown://";
        }
      }
      boolean emptyUrlAgain = StringUtils2.isEmpty(requestUrl);
      String urlHost = "";
      if ((!emptyUrlAgain) && (!StringUtils2.isEmpty(scheme)) && (requestUrl.startsWith(scheme)))
      {
        String rest = requestUrl.substring(scheme.length());
        urlHost = rest.substring(0, rest.indexOf("/"));
      }
      if (requestUrl.contains(scheme + host)) {
        return;
      }
      if (requestUrl.contains(scheme + bean.mTargetIpNew)) {
        return;
      }
      int insecure;
      if ((host != null) && (host.trim().length() != 0))
      {
        if (host.contains(":"))
        {
          String[] parts = host.split(":");
          if (parts.length >= 2)
          {
            String portText = parts[1];
            if (!StringUtils2.isEmpty(portText))
            {
              try
              {
                if (Integer.parseInt(portText) != bean.mTargetPort) {
                  authority = parts[0] + ":" + bean.mTargetPort;
                }
                insecure = 0;
              }
              catch (NumberFormatException exception)
              {
                Logger2 logger = this.log;
                String message = "parse targetPort exception\uff0chostname:" + host;
                insecure = 0;
                logger.error(message);
                this.log.logException("parse targetPort exception:", exception);
                authority = host;
              }
            }
            else
            {
              insecure = 0;
              authority = host;
            }
          }
          else
          {
            insecure = 0;
            authority = host;
          }
        }
        else
        {
          insecure = 0;
          authority = host;
        }
      }
      else
      {
        insecure = 0;
        authority = bean.mTargetIpNew;
      }
      int secure = (bean.mSslTimeUs > 0) || (bean.mTargetPort == 443) ? 1 : insecure;
      if ((!StringUtils2.isEmpty(scheme)) && (secure != 0)) {
        if ("http://".equals(scheme)) {
          scheme = "https://";
        } else if ("h2c://".equals(scheme)) {
          scheme = "h2://";
        } else if ("ws://".equals(scheme)) {
          scheme = "wss://";
        } else if ("unknown://".equals(scheme)) {
          scheme = "unknowns://";
        }
      }
      String fullUrl;
      if (requestUrl.startsWith("/"))
      {
        fullUrl = scheme + authority + requestUrl;
      }
      else
      {
        if ((!StringUtils2.isEmpty(urlHost)) && (!StringUtils2.isEmpty(authority)) && (!authority.equals(urlHost))) {
          return;
        }
        fullUrl = scheme + authority + "/" + requestUrl;
      }
      if ((connection != null) && (fullUrl != null)) {
        if (connection.isHttp2())
        {
          if (fullUrl.startsWith("unknown://")) {
            fullUrl = "http://" + fullUrl.substring(10);
          } else if (fullUrl.startsWith("unknowns://")) {
            fullUrl = "https://" + fullUrl.substring(11);
          }
          bean.mProtocolType = FrameParser.getH2SchemeType(fullUrl);
        }
        else if (connection.isWebSocket())
        {
          if (fullUrl.startsWith("unknown://")) {
            fullUrl = "ws://" + fullUrl.substring(10);
          } else if (fullUrl.startsWith("unknowns://")) {
            fullUrl = "wss://" + fullUrl.substring(11);
          }
          bean.mProtocolType = FrameParser.getWssSchemeType(fullUrl);
        }
        else if ((fullUrl.startsWith("http://")) || (fullUrl.startsWith("https://")))
        {
          bean.mProtocolType = FrameParser.getHttpSchemeType(fullUrl);
        }
      }
      if ((fullUrl != null) && (fullUrl.trim().length() != 0)) {
        if (fullUrl.startsWith("unknown://"))
        {
          bean.mProtocolType = 7;
          fullUrl = fullUrl.substring(10);
        }
        else if (fullUrl.startsWith("unknowns://"))
        {
          bean.mProtocolType = 7;
          fullUrl = fullUrl.substring(11);
        }
      }
      bean.mRequestUrl = fullUrl;
    }
  }
  
  private static String stripUnknownScheme(NetResultBean bean, String url)
  {
    if ((url != null) && (url.trim().length() != 0))
    {
      if (url.startsWith("unknown://"))
      {
        bean.mProtocolType = 7;
        return url.substring(10);
      }
      if (url.startsWith("unknowns://"))
      {
        bean.mProtocolType = 7;
        return url.substring(11);
      }
    }
    return url;
  }
  
  /**
   * Replaces the placeholder scheme with http(s) for HTTP/2 and ws(s) for WebSocket connections
   * before FrameParser types the URL. Plain connections are typed only for http and https URLs.
   */
  private static String applySchemeProtocol(NetResultBean bean, TcpConnection connection, String url)
  {
    if ((connection != null) && (url != null)) {
      if (connection.isHttp2())
      {
        if (url.startsWith("unknown://")) {
          url = "http://" + url.substring(10);
        } else if (url.startsWith("unknowns://")) {
          url = "https://" + url.substring(11);
        }
        bean.mProtocolType = FrameParser.getH2SchemeType(url);
      }
      else if (connection.isWebSocket())
      {
        if (url.startsWith("unknown://")) {
          url = "ws://" + url.substring(10);
        } else if (url.startsWith("unknowns://")) {
          url = "wss://" + url.substring(11);
        }
        bean.mProtocolType = FrameParser.getWssSchemeType(url);
      }
      else if ((url.startsWith("http://")) || (url.startsWith("https://")))
      {
        bean.mProtocolType = FrameParser.getHttpSchemeType(url);
      }
    }
    return url;
  }
  
  /**
   * Secure forms: http to https, h2c to h2, ws to wss, unknown to unknowns. Other schemes, or
   * secure false, come back unchanged.
   */
  private static String upgradeScheme(String scheme, boolean secure)
  {
    if ((!StringUtils2.isEmpty(scheme)) && (secure))
    {
      if ("http://".equals(scheme)) {
        return "https://";
      }
      if ("h2c://".equals(scheme)) {
        return "h2://";
      }
      if ("ws://".equals(scheme)) {
        return "wss://";
      }
      if ("unknown://".equals(scheme)) {
        scheme = "unknowns://";
      }
    }
    return scheme;
  }
  
  private static String schemeOf(String url)
  {
    if (StringUtils2.isEmpty(url)) {
      return null;
    }
    String scheme = "http://";
    if (!url.startsWith("http://")) {
      if (url.startsWith("https://")) {
        scheme = "https://";
      } else if (url.startsWith("h2://")) {
        scheme = "h2://";
      } else if (url.startsWith("h2c://")) {
        scheme = "h2c://";
      } else if (url.startsWith("ws://")) {
        scheme = "ws://";
      } else if (url.startsWith("wss://")) {
        scheme = "wss://";
      } else if (!url.startsWith("/")) {
        scheme = null;
      }
    }
    return scheme == null ? "unknown://" : scheme;
  }
  
  private static String hostAfterScheme(String url, String scheme)
  {
    if ((!StringUtils2.isEmpty(url)) && (!StringUtils2.isEmpty(scheme)) && (url.startsWith(scheme)))
    {
      String rest = url.substring(scheme.length());
      return rest.substring(0, rest.indexOf("/"));
    }
    return "";
  }
  
  /**
   * Finds the DNS event that preceded the connection, by domain if known, else by resolved address.
   */
  private static NetworkEvent findDnsEvent(Map<Long, NetworkEvent> dnsEvents, TcpConnection connection)
  {
    // Only lookups that started before the connection are considered, and the first match in map
    // order wins.
    if ((dnsEvents != null) && (connection != null) && (!dnsEvents.isEmpty()))
    {
      String targetIp = connection.getRemoteHost();
      String dnsDomain = connection.getProcessName();
      long startUs = connection.getStartTimeUs();
      for (Map.Entry<Long, NetworkEvent> entry : dnsEvents.entrySet()) {
        if (entry.getValue().getStartTimeUs() < startUs)
        {
          String eventDomain = entry.getValue().getName();
          // When the connection knows its domain, only a lookup of that exact name matches.
          if ((dnsDomain != null) && (dnsDomain.length() > 0))
          {
            if ((eventDomain != null) && (eventDomain.equals(dnsDomain))) {
              return entry.getValue();
            }
            continue;
          }
          String ipList = entry.getValue().getCategory();
          // Lookups are admitted to the map only with a non-empty address list, so for maps built
          // in this class this early return is not reached.
          if (TextUtils.isEmpty(ipList)) {
            return null;
          }
          String[] ips = ipList.split("@");
          if ((ips != null) && (ips.length > 0)) {
            for (String ip : ips) {
              // Each '@'-separated address is normalised by NetDataHandler before it is compared
              // with the remote host.
              if (NetDataHandler.normalizeIp(ip).equals(targetIp)) {
                return entry.getValue();
              }
            }
          }
        }
      }
    }
    return null;
  }
  
  /**
   * Builds the results for one connection's frames, or returns null for a null connection. Request
   * and response frames are paired in queue order. A closed connection also reports leftover
   * requests and an inbound result. Results made from a single outbound frame set the orphan flag,
   * so that frame is not reported again.
   */
  private List<NetResultBean> buildTcpSessionResults(TcpConnection connection)
  {
    if (connection != null)
    {
      Queue requests = connection.getRequests();
      int size;
      if (requests != null) {
        size = requests.size();
      } else {
        size = 0;
      }
      List<NetResultBean> results = new ArrayList<>();
      // Without requests, a lone outbound frame becomes a connection-level result, but only when
      // there is no inbound frame and it is not an ignored close frame.
      if (size == 0)
      {
        if ((connection.getOutboundResult() != null) && (connection.getInboundResult() == null) && (!connection.isOrphanResponseHandled())
            && (!isIgnoredFrame(connection.getOutboundResult())))
        {
          NetResultBean bean = buildResponseOnlyResult(connection, connection.getOutboundResult());
          if (bean != null)
          {
            connection.setOrphanResponseHandled(true);
            results.add(bean);
          }
        }
      }
      else
      {
        Queue<AbstractParser> responses = connection.getResponses();
        if (responses != null)
        {
          int responseCount = responses.size();
          // Pairing starts only when there are at least as many requests as responses. With more
          // responses than requests, nothing is paired in this call.
          if ((size >= responseCount) && (!connection.isOrphanResponseHandled()))
          {
            AbstractParser response = responses.poll();
            int matched = 1;
            // pair requests and responses in order
            while ((response != null) && (responseCount >= matched))
            {
              AbstractParser request = (AbstractParser)requests.poll();
              // Three requests at 10, 40 and 70 against responses at 20 and 50 pair as (10,20) and
              // (40,50). The request at 70 stays queued for a later call or the closed-connection
              // step.
              if (request.getStartTime() < response.getStartTime())
              {
                if ((!isIgnoredFrame(request)) && (!isIgnoredFrame(response)))
                {
                  NetResultBean bean = buildRequestResult(connection, request, response);
                  if (bean != null) {
                    results.add(bean);
                  }
                }
                // matched counts the responses taken so far; once it passes the number of
                // responses the loop ends.
                if (responseCount >= ++matched)
                {
                  response = responses.poll();
                  continue;
                }
                response = null;
                continue;
              }
              if (SdkConfig.getInstance().uploadEnabled.get()) {
                this.log.info("\u8fc7\u6ee4\u5143\u7d20\u63a5\u6536\u65f6\u95f4\u5c0f\u4e8e\u5143\u7d20\u8bf7\u6c42\u65f6\u95f4\u7684\u6570\u636e....targetIp:"
                    + connection.getRemoteHost() + ":" + connection.getRemotePort());
              }
              // A response earlier than its request stops the pairing. The outbound frame is
              // reported once on its own instead.
              if (!isIgnoredFrame(connection.getOutboundResult()))
              {
                NetResultBean bean = buildResponseOnlyResult(connection, connection.getOutboundResult());
                if (bean != null)
                {
                  connection.setOrphanResponseHandled(true);
                  results.add(bean);
                }
              }
              break;
            }
          }
        }
        // When the connection has closed, remaining requests are reported. The first is paired
        // with the outbound frame and the rest have no response.
        if ((connection.isClosed()) && (!connection.isOrphanResponseHandled()))
        {
          int remaining = requests.size();
          if (requests.size() > 0)
          {
            AbstractParser[] pendingRequests = (AbstractParser[])requests.toArray(new AbstractParser[remaining]);
            AbstractParser response = connection.getOutboundResult();
            for (AbstractParser request : pendingRequests)
            {
              NetResultBean bean = buildRequestResult(connection, request, response);
              if (bean != null)
              {
                if (response != null)
                {
                  // A response with status 0 or no description drops the first request's result.
                  // That request is not reported, and the following ones get 642.
                  if ((response.getStatusCode() == 0) || (response.getDescription() == null)) {
                    response = null;
                    continue;
                  }
                }
                else
                {
                  // Requests with no response are reported with error id 642.
                  bean.mErrorId = 642;
                }
                results.add(bean);
                if (SdkConfig.getInstance().uploadEnabled.get()) {
                  this.log.info(bean.toString());
                }
              }
              response = null;
            }
          }
        }
      }
      // An inbound frame left on a closed connection becomes a request-only result with error id
      // 641.
      if ((connection.isClosed()) && (!connection.isOrphanResponseHandled()))
      {
        AbstractParser request = connection.getInboundResult();
        if ((request != null) && (!connection.isOrphanResponseHandled()))
        {
          NetResultBean bean = buildRequestResult(connection, request, null);
          if (bean != null)
          {
            bean.mErrorId = 641;
            results.add(bean);
            if (SdkConfig.getInstance().uploadEnabled.get()) {
              this.log.info(bean.toString());
            }
          }
        }
      }
      return results;
    }
    return null;
  }
  
  /**
   * Frames of mode 2 are read as close frames and ignored when their session is marked ignored.
   * Null and other frames are not ignored.
   */
  private static boolean isIgnoredFrame(AbstractParser frame)
  {
    if (frame == null) {
      return false;
    }
    if (frame.getMode() == 2)
    {
      TrafficRecord session = ((CloseFrame)frame).getSession();
      if ((session != null) && (session.isIgnored())) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Uses the network state captured with the record when there is one, and the device's current
   * state otherwise.
   */
  private static NetStateInfoBean toNetStateInfo(NetState netState)
  {
    NetStateInfoBean info;
    if (netState != null)
    {
      info = new NetStateInfoBean();
      info.mNetworkStandard = netState.getStandard();
      info.mSignal = netState.getSignal();
    }
    else
    {
      info = DeviceMonitor.getInstance().getNetStateInfo();
    }
    return info;
  }
  
  /**
   * Inactive records of any type count as removable here, so records deactivated in an earlier
   * pass are swept out. An active TCP record counts only when it is the SDK's own request.
   */
  private static boolean isSelfRequest(TrafficRecord session)
  {
    if (session == null) {
      return false;
    }
    if (!session.isActive()) {
      return true;
    }
    if (session.getSessionType() != 2) {
      return false;
    }
    if (((TcpConnection)session).isSdkRequest()) {
      return true;
    }
    return false;
  }
  
  /**
   * Builds an empty result with the current network state (skipped in restricted mode) and the
   * custom user flag and data.
   */
  private static NetResultBean newResultBean()
  {
    NetResultBean bean = new NetResultBean();
    if (!AgentFlags.restricted) {
      bean.mNetStateInfo = DeviceMonitor.getInstance().getNetStateInfo();
    }
    AgentContext2.getInstance();
    bean.mMemberId = UserCustomService.getCustomerFlag();
    AgentContext2.getInstance();
    bean.mKeyValue = UserCustomService.getCustomData();
    return bean;
  }
  
  /**
   * Turns a failed DNS lookup into a result, or returns null when the event or its name is
   * missing. The returned event is deactivated, so it is consumed. The result has no target
   * address, port or socket id.
   */
  private NetResultBean buildDnsErrorResult(NetworkEvent event)
  {
    String noCname = null;
    if ((event != null) && (event.getName() != null))
    {
      NetResultBean bean = new NetResultBean();
      // The URL is the cached request matched by domain and lookup start time.
      String requestUrl = bean.mRequestUrl = HttpReqCache.getInstance().matchTarget(event.getName(), event.getStartTimeUs());
      bean.mDnsTimeUs = ((int)event.getDurationUs());
      // The lookup duration is used as both DNS time and connect time.
      bean.mConnectTimeUs = ((int)event.getDurationUs());
      bean.mErrorId = ErrorCodes.toErrorId(event.getErrorCode(), 659);
      List<String> cnames = event.getTags();
      bean.mLastCName = ((cnames != null) && (!cnames.isEmpty()) ? cnames.get(cnames.size() - 1) : noCname);
      bean.mCNameArray = cnames;
      bean.mIsWebview = false;
      bean.mProtocolType = FrameParser.getHttpSchemeType(requestUrl);
      if (event.getNetState() != null)
      {
        NetStateInfoBean info = new NetStateInfoBean();
        info.mNetworkStandard = event.getNetState().getStandard();
        info.mSignal = event.getNetState().getSignal();
        bean.mNetStateInfo = info;
      }
      else if (!AgentFlags.restricted)
      {
        bean.mNetStateInfo = DeviceMonitor.getInstance().getNetStateInfo();
      }
      // A new bean starts with a start time of 0, so the lookup start is always used here.
      if (bean.mStartTimeUs == 0L) {
        bean.mStartTimeUs = event.getStartTimeUs();
      }
      bean.mEndTimeUs = event.getEndTimeUs();
      bean.mSubErrorId = event.getErrorCode();
      bean.mDeviceLocalDnsIp = getLocalDnsIp();
      AgentContext2.getInstance();
      bean.mMemberId = UserCustomService.getCustomerFlag();
      AgentContext2.getInstance();
      bean.mKeyValue = UserCustomService.getCustomData();
      bean.mIsBackground = event.isBackground();
      bean.mSocketId = 0;
      bean.mTargetIpNew = "";
      bean.mTargetPort = 0;
      event.setActive(false);
      if (SdkConfig.getInstance().uploadEnabled.get()) {
        this.log.info("NetResult {dns error, netId='" + bean.mSocketId + "' activityName='" + bean.mStartTimeUs
            + "' endTime='" + bean.mEndTimeUs + "' dns='" + bean.mDnsTimeUs + "' errId='" + bean.mErrorId
            + "' devState='' }");
      }
      return bean;
    }
    return null;
  }
  
  /**
   * A result for a lone outbound frame. Frame times are offsets from the connection start, so
   * start is connection start plus the frame's start.
   */
  private NetResultBean buildResponseOnlyResult(TcpConnection connection, AbstractParser response)
  {
    if ((connection != null) && (response != null))
    {
      NetResultBean bean = buildTcpResult(connection);
      bean.mStartTimeUs = (connection.getStartTimeUs() + response.getStartTime());
      return bean;
    }
    return null;
  }
  
  /**
   * Connection-level result without request details. Its error ids come from the connection,
   * unless a request or response frame carries an HTTP/2 reset or WebSocket close code.
   */
  private NetResultBean buildTcpResult(TcpConnection connection)
  {
    if (connection == null) {
      return null;
    }
    NetResultBean bean = new NetResultBean();
    bean.mSocketId = connection.getSocketId();
    bean.mStartTimeUs = connection.getStartTimeUs();
    bean.mEndTimeUs = connection.getEndTimeUs();
    bean.mConnectTimeUs = connection.getConnectTimeUs();
    // getDuration is stored as SSL time. fillSessionUrls relies on it when choosing secure
    // schemes.
    bean.mSslTimeUs = connection.getDuration();
    if (!AgentFlags.restricted) {
      bean.mNetStateInfo = toNetStateInfo(connection.getNetState());
    }
    bean.mTargetIpNew = connection.getRemoteHost();
    bean.mTargetPort = connection.getRemotePort();
    // The sub error is the connection error when that lies in 400 to 599, and the connection's
    // result code otherwise.
    bean.mSubErrorId = ((connection.getErrorCode() >= 400) && (connection.getErrorCode() < 600) ? connection.getErrorCode() : connection.getResultCode());
    bean.mProtocolType = FrameParser.getHttpSchemeType(null);
    bean.mErrorId = ErrorCodes.toErrorId(connection.getErrorCode(), 652);
    // the first request frame with an error code decides, else the first such response frame
    frameChecked:
    {
      if (connection != null)
      {
        Queue<AbstractParser> requests = connection.getRequests();
        scanResponses:
        {
          if ((requests != null) && (!requests.isEmpty()))
          {
            Iterator<AbstractParser> iterator = requests.iterator();
            do
            {
              // When requests exist but none carries a code, control leaves scanResponses and
              // falls through to the responses.
              if (!iterator.hasNext()) {
                break scanResponses;
              }
            } while (!applyFrameErrorCode(iterator.next(), bean));
            break frameChecked;
          }
        }
        Queue<AbstractParser> responses = connection.getResponses();
        if ((responses != null) && (!responses.isEmpty()))
        {
          Iterator<AbstractParser> iterator = responses.iterator();
          while ((iterator.hasNext()) && (!applyFrameErrorCode(iterator.next(), bean))) {}
        }
      }
    }
    // The protocol type is set again for HTTP/2 and WebSocket connections; other connections keep
    // the HTTP type.
    if (connection.isHttp2()) {
      bean.mProtocolType = FrameParser.getH2SchemeType(null);
    } else if (connection.isWebSocket()) {
      bean.mProtocolType = FrameParser.getWssSchemeType(null);
    }
    AgentContext2.getInstance();
    bean.mMemberId = UserCustomService.getCustomerFlag();
    AgentContext2.getInstance();
    bean.mKeyValue = UserCustomService.getCustomData();
    return bean;
  }
  
  /**
   * Builds a result for one request frame, with timing, sizes and headers, and with status data
   * when a response is given. Frame times are offsets from the connection start. Without a
   * response the error id is 642.
   */
  private NetResultBean buildRequestResult(TcpConnection connection, AbstractParser request, AbstractParser response)
  {
    if ((connection != null) && (request != null))
    {
      NetResultBean bean = new NetResultBean();
      long connectionStartUs = connection.getStartTimeUs();
      bean.mSocketId = connection.getSocketId();
      bean.mTargetIpNew = connection.getRemoteHost();
      bean.mTargetPort = connection.getRemotePort();
      bean.mDnsTimeUs = connection.getDnsTimeUs();
      bean.mConnectTimeUs = connection.getConnectTimeUs();
      bean.mSslTimeUs = connection.getDuration();
      bean.mIsBackground = connection.isBackground();
      bean.mStartTimeUs = connectionStartUs;
      // The first assignment is overwritten: start is the connection start plus the request's
      // offset.
      bean.mStartTimeUs = (request.getStartTime() + connectionStartUs);
      bean.mRequestTimeUs = request.getDuration();
      bean.mRequestDataSize = request.getCount();
      bean.mRequestHeader = request.getDescription();
      if ((request instanceof HttpRequest))
      {
        bean.mRequestHeaderGuid = HeaderUtil.getRequestGuid(bean.mRequestHeader);
        HttpRequest httpRequest = (HttpRequest)request;
        String url = httpRequest.getUrl();
        // A CONNECT target without a scheme or leading slash gets a leading /, so
        // api.example.com:443 becomes /api.example.com:443 and later URL building treats it as a
        // path.
        bean.mRequestUrl = ("connect".equalsIgnoreCase(httpRequest.getMethod()) && (!StringUtils2.isEmpty(url)) && (!url.startsWith("/"))
            && (!url.startsWith("http://")) && (!url.startsWith("https://")) ? "/" + url : url);
      }
      bean.mProtocolType = FrameParser.getHttpSchemeType(bean.mRequestUrl);
      if (connection.isHttp2())
      {
        // On HTTP/2 the stream's path value replaces the URL when it is not blank.
        String path = ((Http2Stream)request).getValue();
        if ((path != null) && (path.trim().length() != 0)) {
          bean.mRequestUrl = path;
        }
        bean.mProtocolType = FrameParser.getH2SchemeType(bean.mRequestUrl);
      }
      else if (connection.isWebSocket())
      {
        bean.mProtocolType = FrameParser.getWssSchemeType(bean.mRequestUrl);
      }
      if (!AgentFlags.restricted) {
        bean.mNetStateInfo = toNetStateInfo(request.getContext());
      }
      if (response != null)
      {
        // Response time is the gap between the end of the request and the start of the response,
        // both as offsets on the connection.
        bean.mResponseTimeUs = ((int)(response.getStartTime() - request.getEndTime()));
        int downloadTimeUs = response.getDuration();
        // A response that carried bytes but shows zero duration is given a download time of 999.
        bean.mDownloadTimeUs = ((response.getCount() != 0) && (downloadTimeUs == 0) ? 999 : downloadTimeUs);
        bean.mEndTimeUs = (connectionStartUs + response.getEndTime());
        bean.mResponseDataSize = response.getCount();
        bean.mErrorId = response.getStatusCode();
        bean.mSubErrorId = response.getStatusCode();
        // An HTTP/2 reset or WebSocket close frame overrides the status code set just above.
        applyFrameErrorCode(response, bean);
        bean.mResponseHeader = response.getDescription();
        if ((response instanceof HttpResponse2))
        {
          bean.mMimeType = HeaderUtil.getMimeType(((HttpResponse2)response).getDescription());
          bean.mResponseHeaderGuid = HeaderUtil.getResponseGuid(bean.mResponseHeader);
        }
      }
      else
      {
        bean.mErrorId = 642;
      }
      bean.mDeviceLocalDnsIp = getLocalDnsIp();
      bean.mIsWebview = false;
      AgentContext2.getInstance();
      bean.mMemberId = UserCustomService.getCustomerFlag();
      AgentContext2.getInstance();
      bean.mKeyValue = UserCustomService.getCustomData();
      bean.mNetworkStandard = DeviceMonitor.getInstance().getNetworkStandard();
      return bean;
    }
    return null;
  }
  
  /**
   * Applies the first reset or close code found among request frames, then among response frames.
   * Returns whether any frame supplied one.
   */
  private boolean applyFrameError(TcpConnection connection, NetResultBean bean)
  {
    if (connection == null) {
      return false;
    }
    Queue<AbstractParser> requests = connection.getRequests();
    if ((requests != null) && (!requests.isEmpty())) {
      for (AbstractParser request : requests) {
        if (applyFrameErrorCode(request, bean)) {
          return true;
        }
      }
    }
    Queue<AbstractParser> responses = connection.getResponses();
    if ((responses != null) && (!responses.isEmpty())) {
      for (AbstractParser response : responses) {
        if (applyFrameErrorCode(response, bean)) {
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * Maps HTTP/2 reset codes (frame type 3) and WebSocket close codes (frame type 2) to error ids.
   */
  private static boolean applyFrameErrorCode(AbstractParser frame, NetResultBean bean)
  {
    // Returns true for every reset or close frame, even when it maps to 200, so callers stop
    // scanning at the first such frame.
    int errorId = 0;
    if (frame == null) {
      return false;
    }
    byte frameType = frame.getMode();
    int closeErrorId = 616;
    if ((frameType == 3) && ((frame instanceof Http2Stream)))
    {
      int resetCode = ((Http2Stream)frame).getWidth();
      // Reset code 200 maps to 200 and code 0 leaves the error id at 0. For example, 1 gives 641,
      // 4 gives 615, 5 and 10 give 703, 6 gives 642, 7 gives 616, and 2, 3, 8, 9 and any other
      // code give 652.
      if (resetCode != 200) {
        switch (resetCode)
        {
        case 0: 
          break;
        case 1: 
          errorId = 641;
          break;
        case 4: 
          errorId = 615;
          break;
        case 5: 
        case 10: 
          errorId = 703;
          break;
        case 6: 
          errorId = 642;
          break;
        case 7: 
          errorId = 616;
          break;
        case 2: 
        case 3: 
        case 8: 
        case 9: 
        default: 
          errorId = 652;
          break;
        }
      } else {
        errorId = 200;
      }
      bean.mErrorId = errorId;
      bean.mSubErrorId = resetCode;
      return true;
    }
    if ((frameType == 2) && ((frame instanceof CloseFrame)))
    {
      int closeCode = ((CloseFrame)frame).getWidth();
      // Close codes from 1000 to 4999 are mapped: 1006 gives 641, 1003 gives 643, 1015 gives 653,
      // and 1007 to 1009, 1012 and 1013 keep 616. Codes outside that range give 200.
      if ((closeCode >= 1000) && (closeCode < 5000)) {
        switch (closeCode)
        {
        case 1001: 
        case 1005: 
        case 1010: 
          closeErrorId = 642;
          break;
        case 1002: 
        case 1006: 
        case 1011: 
          closeErrorId = 641;
          break;
        case 1003: 
          closeErrorId = 643;
          break;
        case 1007: 
        case 1008: 
        case 1009: 
        case 1012: 
        case 1013: 
          break;
        case 1015: 
          closeErrorId = 653;
          break;
        default: 
          // Codes without a case, such as 1000, 1004 or 4001, are recorded as 200.
          closeErrorId = 200;
          break;
        }
      } else {
        closeErrorId = 200;
      }
      bean.mErrorId = closeErrorId;
      bean.mSubErrorId = closeCode;
      // The raw close code is kept as the sub error.
      return true;
    }
    return false;
  }
  
  /**
   * Returns the device DNS server address from SdkConfig, or an empty string when there is none.
   */
  private static String getLocalDnsIp()
  {
    String dnsIp = SdkConfig.getDeviceDnsIp();
    return StringUtils2.isEmpty(dnsIp) ? "" : dnsIp;
  }
  
  private static boolean checkFlag(int flag)
  {
    return false;
  }
}
