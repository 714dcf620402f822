/*
 * Immutable record built from one bridge payload; content and data both hold the raw JSON text.
 */
package com.welvilio.agent.android.services.webview;

import com.welvilio.common.util.StringUtils2;

/**
 * Page data handed over by the JavaScript bridge. A page whose own URL was replaced by the
 * WebView's progress URL is an exception page and is held until the request records are checked.
 */
public final class BridgeData {

    public final String content;
    public final String data;
    public final String url;
    public final String webviewName;
    public final boolean isException;

    public BridgeData(String json, String webviewName, String progressUrl, boolean useProgressUrl) {
        this.content = json;
        this.data = json;
        this.webviewName = webviewName;
        this.isException = useProgressUrl;
        this.url = useProgressUrl ? progressUrl : StringUtils2.substringBetween(json, "\"url\":\"", "\"");
    }
}
