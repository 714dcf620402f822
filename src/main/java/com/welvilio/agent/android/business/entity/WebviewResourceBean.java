/*
 * Plain holder for one page resource: type, name and next-hop protocol, double millisecond
 * timings, long sizes, and the page's navigation start as the base.
 */
package com.welvilio.agent.android.business.entity;

/**
 * One resource of a WebView page with its Resource Timing values in milliseconds.
 */
public class WebviewResourceBean {

    public long navigationStart;
    /**
     * The double timings are relative, so an absolute fetch time is navigationStart plus
     * fetchStart.
     */
    public double startTime;
    public String resourceType;
    public String name;
    public double duration;
    public double fetchStart;
    public double domainLookupStart;
    public double domainLookupEnd;
    public double connectStart;
    public double connectEnd;
    public double secureConnectionStart;
    public double requestStart;
    public double responseStart;
    public double responseEnd;
    public long transferSize;
    public long encodedBodySize;
    public long decodedBodySize;
    public String nextHopProtocol;
}
