/*
 * Plain holder for one XMLHttpRequest: its URL and page URL, double millisecond timings against
 * the page's navigation start, status code, request and response lengths, response header and
 * protocol.
 */
package com.welvilio.agent.android.business.entity;

/**
 * One XMLHttpRequest of a WebView page as the page-timing script reports it (times in
 * milliseconds).
 */
public class XhrDataBean {

    public String url;
    public String pageUrl;
    public long timingNavigationStart;
    public double startTime;
    public double endTime;
    public double duration;
    public double dnsStart;
    public double dnsEnd;
    public double connectStart;
    public double connectEnd;
    public double ssl;
    public double firstByteEndTime;
    public int statusCode;
    public int requestLength;
    public int responseLength;
    public String responseHeader;
    public String nextHopProtocol;
}
