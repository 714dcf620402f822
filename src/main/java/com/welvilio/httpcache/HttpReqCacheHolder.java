/*
 * Holds the singleton, built once by JVM class initialization the first time getInstance reads
 * INSTANCE.
 */
package com.welvilio.httpcache;

    /**
     * HttpReqCache的单利持有者
     */
	final class HttpReqCacheHolder {
        static final HttpReqCache INSTANCE = new HttpReqCache((byte) 0);

        private HttpReqCacheHolder() {}
    }
