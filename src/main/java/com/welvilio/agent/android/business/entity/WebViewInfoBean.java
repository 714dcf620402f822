/*
 * Plain holder for one WebView page load: page id, URL and WebView name, navigation timing,
 * resources, script errors with their count, pfl and next-hop protocol.
 */
package com.welvilio.agent.android.business.entity;

import java.util.List;

/**
 * One WebView page load with its timing, resources and script errors.
 */
public class WebViewInfoBean {

    public String pvid;
    public String url;
    public String webviewName;
    public WebviewPerformanceTiming webviewPerformanceTiming;
    public List<WebviewResourceBean> webviewResources;
    public List<WebViewErrorBean> webViewErrors;
    public int jsErrorNumber;
    public int pfl;
    public String nextHopProtocol;
}
