/*
 * Android Handler tied to the given Looper; each message delivered to it goes straight to the
 * WebViewMessenger given at construction, so that messenger's handleMessage runs on the looper's
 * thread.
 */
package com.welvilio.agent.android.services.webview;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * handler获取消息
 */
final class WebViewMessageHandler extends Handler {
    private WebViewMessenger collector;

    WebViewMessageHandler(WebViewMessenger collector, Looper looper) {
        super(looper);
        this.collector = collector;
    }

    /**
     * 消息回调接口
     */
    @Override
    public final void handleMessage(Message msg) {
        this.collector.handleMessage(msg);
    }
}
