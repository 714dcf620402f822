/*
 * Plain holder for one script error: page id and URL, message, line and column, file, stack, name,
 * time, num and flag.
 */
package com.welvilio.agent.android.business.entity;

/**
 * A JavaScript error of a WebView page.
 */
public class WebViewErrorBean {

    public String pvid;
    public String url;
    public String msg;
    public int line;
    public int col;
    public String file;
    public int num;
    public String stack;
    public int flag;
    public String name;
    public long time;
}
