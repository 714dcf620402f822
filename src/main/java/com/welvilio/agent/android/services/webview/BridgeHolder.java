/*
 * Holds one WelvilioJavaScriptBridge, created when this class is first initialized.
 */
package com.welvilio.agent.android.services.webview;

final class BridgeHolder {
    static final WelvilioJavaScriptBridge bridge = new WelvilioJavaScriptBridge();

    private BridgeHolder() {
    }
}
