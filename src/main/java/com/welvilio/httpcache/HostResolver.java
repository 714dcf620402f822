/*
 * Resolves one host name to its textual IP address as a Task run by TimedTask. Any lookup failure
 * is logged through the cache's logger and yields null.
 */
package com.welvilio.httpcache;

import com.welvilio.common.util.Task;

import java.net.InetAddress;

final class HostResolver implements Task{
	
	private HttpReqCache cache;
	private String host;
		
	HostResolver(HttpReqCache cache ,String host)
	{
		this.cache = cache;
		this.host = host;
	}
	
	
	@Override
	public final Object call() {
		try {
			return InetAddress.getByName(host).getHostAddress();
		} catch (Exception e) {
			cache.logger.error("Exception getHostAddressAsync",e);
		}
		return null;
	}

}
