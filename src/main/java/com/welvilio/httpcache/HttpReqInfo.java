/*
 * Holds one recorded request: the host, its resolved IP, the port, the URL and its start time in
 * microseconds since launch. It also carries a matched flag that HttpReqCache sets when it
 * consumes the record. The setters are private, so the fields are fixed at construction apart from
 * that flag.
 */
package com.welvilio.httpcache;

public final class HttpReqInfo {
    private String host;
    private String targetIp;
    private int targetPort;
    private String reqUrl;
    /**
     * Compared against microsecond event times in matchTarget, matchTargetWithPort and
     * removeExpired.
     */
    private long startReqTimeUs;
    private boolean matched = false;

    public HttpReqInfo(String host, String targetIp, int targetPort, String url,
                       long timestamp) {
        this.host = host;
        this.targetIp = targetIp;
        this.targetPort = targetPort;
        this.reqUrl = url;
        startReqTimeUs = timestamp;
        matched = false;
    }

    public final String getHost() {
        return host;
    }

    private void setHost(String host) {
        this.host = host;
    }

    public final String getTargetIp() {
        return targetIp;
    }

    private void setTargetIp(String ip) {
        targetIp = ip;
    }

    public final int getTargetPort() {
        return targetPort;
    }

    private void setTargetPort(int port) {
        targetPort = port;
    }

    public final String getReqUrl() {
        // A null URL is reported as an empty string, so callers never receive null.
        return null != reqUrl? reqUrl: "";
    }

    private void setReqUrl(String url) {
        reqUrl = url;
    }

    public final long getStartReqTimeUs() {
        return startReqTimeUs;
    }

    private void setStartReqTimeUs(long timestamp) {
        startReqTimeUs = timestamp;
    }

    public final boolean isMatched() {
        return matched;
    }

    public final void markMatched(boolean matched) {
        // Sets the flag to true. Both matchers skip records whose flag is already set.
        this.matched = true;
    }

    @Override
    public final String toString() {
        return "HttpReqInfo [mHost=" + host + ", mTargetIp=" + targetIp
                + ", mTargetPort=" + targetPort + ", mReqUrl=" + reqUrl
                + ", mStartReqTimeUs=" + startReqTimeUs + ", mMatched="
                + matched + "]";
    }

}
