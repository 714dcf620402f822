/*
 * Holds the single shared WebViewMessenger that the static submit methods of WebViewDataCollector
 * use.
 */
package com.welvilio.agent.android.services.webview;

final class WebViewCollectorHolder {
    static final WebViewMessenger collector = new WebViewMessenger();

    private WebViewCollectorHolder() {
    }
}
