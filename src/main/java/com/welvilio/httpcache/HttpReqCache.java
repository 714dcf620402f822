/*
 * Keeps a process-wide record of outgoing HTTP requests so that later network events can be tied
 * back to a URL. collectFromUrl and collectFromUri parse a request and resolve its host to an IP.
 * They then store the URL in a deduplicated string list and add an HttpReqInfo record. matchTarget
 * and matchTargetWithPort each take the first fitting unmatched record out of the list, and
 * removeExpired drops records older than maxAge. The string list is guarded by locking on itself,
 * while the record mutators lock on the instance.
 */
package com.welvilio.httpcache;

import android.os.Looper;
import android.os.SystemClock;

import com.welvilio.agent.AgentContext2;
import com.welvilio.agent.SdkConfig;
import com.welvilio.agent.android.Agent;
import com.welvilio.common.util.TimedTask;
import com.welvilio.logging.AgentLogger;
import com.welvilio.logging.Logger2;
import com.welvilio.netbackup.NetRecordManager;

import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 单利，记录请求过程中获取到的域名对应的ip信息。
 */
public final class HttpReqCache {
	/**
	 * Measured in microseconds, the same unit as startReqTimeUs: 120,000,000 µs is 120 s.
	 */
	private static long maxAge = 120 *1000 * 1000;		//最多保存2分钟内的有效数据。
    Logger2 logger = AgentLogger.getLogger();
	private List<HttpReqInfo> netUrls =	new CopyOnWriteArrayList<HttpReqInfo>();
	private List<String> urls =	new ArrayList<String>();

    // 供HttpReqCacheHolder创建单例
    HttpReqCache(byte dummy) {
        this();
    }

    private HttpReqCache() {
		
	}

    public static HttpReqCache getInstance() {
        return HttpReqCacheHolder.INSTANCE;
    }

	private void addUrl(String url) {
		synchronized (urls) {
			if (urls.contains(url)) {
				return;
			}

			urls.add(url);
			if (SdkConfig.getInstance().uploadEnabled.get()) {
				logger.debug("add url: " + url);
			}
		}
	}
	
	public final List<String> getUrls(){
		return urls;
	}
	
	public final void removeUrls(List<String> result) {
		synchronized (urls) {
			if (urls.size() > 0 && (result != null && !result.isEmpty()))
				urls.removeAll(result);
		}
	}
	
	private void clearUrls(){
		synchronized (urls) {
			if(!urls.isEmpty()){
				urls.clear();
			}
		}
	}

    private synchronized void addNetUrl(HttpReqInfo reqInfo) {
        if(SdkConfig.getInstance().uploadEnabled.get()){
        	logger.debug("add NetUrl:" + reqInfo);
        }
		netUrls.add(reqInfo);
	}

	/**
	 * 清空netUrls列表。
	 */
    private synchronized void clearNetUrls() {
		netUrls.clear();
	}
	
	//将过期的记录清除
	public final synchronized void removeExpired(){
			try{
			List<HttpReqInfo> expiredUrls = new ArrayList<HttpReqInfo>();
			long nowUs = 0;

			if (!NetRecordManager.flushing) {
				nowUs = SystemClock.uptimeMillis();
			} else {
				nowUs = SystemClock.uptimeMillis();
			}
			nowUs = (nowUs - SdkConfig.getInstance().getLaunchUptime()) * 1000;

			for (HttpReqInfo info : netUrls) {
				if (nowUs - info.getStartReqTimeUs() > maxAge) {
					expiredUrls.add(info);
				}
			}
			// Removal happens only after the loop has collected the expired records, so the loop
			// never changes the list it is walking.
			netUrls.removeAll(expiredUrls);
			
			}catch (Exception e) {
				e.printStackTrace();
			}
	}
    private synchronized List<HttpReqInfo> getNetUrls() {
		return netUrls;
	}

	/**
	 * 从netUrls中移除给定的记录。
	 */
    private synchronized void removeNetUrls(List<HttpReqInfo> matchedUrls) {
		netUrls.removeAll(matchedUrls);
	}

	/**
	 * The timestamp must be strictly later than the record's start, in microseconds. Records
	 * already marked matched are skipped, so each record pairs with at most one event.
	 */
	public final String matchTarget(String dnsName, long timestamp) {
		
		String reqUrl = null;;
		//匹配网络访问记录信息，获取到访问url
		for (HttpReqInfo info : netUrls) {
			//遍历连接缓存记录，域名必须相等
			if(info.isMatched() == false   
					&&	timestamp > info.getStartReqTimeUs()
					&&	dnsName.equals(info.getHost()))
			{
				info.markMatched(true);
				reqUrl = info.getReqUrl();
				
				// Removing inside the loop is allowed because a CopyOnWriteArrayList iterator
				// walks a snapshot, and the method breaks out right after.
				netUrls.remove(info);
				break ;
			}
		}
		
		// When no record fits, the DNS name itself is returned as the label.
		return null != reqUrl ? reqUrl:dnsName ;
	}
	
	/**
	 * 在30秒内记录的请求中寻找目标ip和端口都相同的url，做匹配；
	 * 找不到时返回 host:port 形式的地址。
	 */
	public final String matchTargetWithPort(String host, String targetIp,
			int targetPort, long timeUs) {
		String reqUrl = null;

		for (HttpReqInfo info : netUrls) {
			if (info.isMatched() == false) {
				// Only records started within the past 30,000,000 µs (30 s) qualify, and an equal
				// timestamp is rejected.
				long timeRang = timeUs - info.getStartReqTimeUs();
				if ((timeRang > 0 && timeRang < 30000000L)
						&& targetIp.equals(info.getTargetIp())
						&& targetPort == info.getTargetPort()) {
					info.markMatched(true);
					reqUrl = info.getReqUrl();

					netUrls.remove(info);
					return reqUrl;
				}
			}
		}
		if ((host == null) || host.trim().length() == 0) {
			host = targetIp;
		}
		if (host.contains(":")) {
			reqUrl = host;
		} else {
			reqUrl = host + ":" + targetPort;
		}
		    return reqUrl;
		}
		
	
	/**
	 * 通过解析url记录url、端口、目标ip、域名信息
	 * @param url 请求的url
	 * @param timeUs 请求开始时间，为0时取当前时间
	 * @return 记录的url，失败时返回空串
	 */

	public final String collectFromUrl(URL url,long timeUs){
		
    	try{
    		// The URL is percent-decoded and all whitespace is stripped before reparsing. Any
    		// parse failure is logged and returns the empty string.
    		String surl = URLDecoder.decode(url.toString());
			 surl = surl.replaceAll("\\s*", "");
			 return  collectFromUri(new URL(surl).toURI(),timeUs);
    	}
    	catch (Exception e) {
			logger.error("collec http request info exception",e);
		}
    	return "";
	}

	public final String collectFromUri(URI uri,long timeUs){
		// With WebView enabled, nothing is recorded and both lists are emptied. Removing urls from
		// itself removes every element.
		if (!Agent.isNullAgentImpl() &&((AgentContext2) Agent.getImpl()).isWebViewEnabled()) {
			clearNetUrls();
			removeUrls(urls);
			return "";
		}
		else{

			// Collection is skipped entirely unless saving crashes is enabled.
			if (!SdkConfig.getInstance().isSaveCrashEnabled()) {
				return "";
			}
			// A zero timeUs is replaced by milliseconds since launch, which the multiply by 1000
			// below turns into microseconds.
			if(timeUs == 0){
				timeUs = SystemClock.uptimeMillis() - SdkConfig.getInstance().getLaunchUptime();
			}
			String reqUrl = "";
			String host = "";
			String targetIp = "";
			int targetPort = -1;
	    	try{
	    		reqUrl = uri.toString();
	    		host = uri.getHost();
				targetPort = uri.getPort();
				// A URI without an explicit port gets 443 for https and 80 otherwise.
				if (targetPort == -1) {
					targetPort = "https".equals(uri.getScheme())?443:80;
				}
				// The blocking lookup runs directly only off the main looper. On the main thread
				// it is bounded by TimedTask instead.
				if (Looper.myLooper() != Looper.getMainLooper()) {
					targetIp= InetAddress.getByName(host).getHostAddress();
				} else {
					// 主线程中在限时任务里解析域名
					targetIp = resolveHostAsync(host);
				}
	    	}
	    	catch (Exception e) {
	    		// After a failure the fields keep whatever was set before the exception, so a
	    		// record is still added, possibly with an empty IP or a -1 port.
	    		logger.error("Exception collectHttpReqInfo",e);
			}
	    	long timestamp = timeUs * 1000;
	    	return addNetUrlInfo(host, targetIp, targetPort, reqUrl, timestamp);
		}
	   }

		private String resolveHostAsync(String host)
		{
			// Waits for the resolver under a limit of 4000. When the task yields no result,
			// targetIp becomes null.
			TimedTask task = new TimedTask(4000,new HostResolver(this, host));
			task.startAndWait();
			Object result = task.getResult();	
			return null != result ? (String)result:null;
		}

		private String addNetUrlInfo(String host, String targetIp,
				int targetPort, String reqUrl, long timestamp) {
			// The URL string is added only once, but every call adds a new HttpReqInfo. A repeated
			// URL can therefore have several records to match.
			synchronized (urls) {
				if (!urls.contains(reqUrl)) {
					urls.add(reqUrl);
					if (SdkConfig.getInstance().uploadEnabled.get()) {
						logger.debug("add url: " + reqUrl);
					}
				}
			}

			HttpReqInfo rInfo = new HttpReqInfo(host, targetIp,
					targetPort, reqUrl, timestamp);
			addNetUrl(rInfo);
			return rInfo.getReqUrl();
		}

}
