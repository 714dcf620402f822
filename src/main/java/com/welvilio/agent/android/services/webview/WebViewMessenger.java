/*
 * Moves WebView data from calling threads onto a background handler thread, where handleMessage
 * gives each non-empty item to a WebViewDataCollector listener. The items are bridge page data,
 * XHR text, script error JSON, events and native errors. start stores the listener and creates the
 * thread and handler. The synchronized send methods post a message only while both exist and the
 * thread is alive. stop tears them down, so sends made after it post nothing until start runs
 * again. The message's what code selects which listener method receives the payload.
 */
package com.welvilio.agent.android.services.webview;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.welvilio.logging.AgentLogger;
import com.welvilio.logging.Logger2;
import com.welvilio.common.util.NamedHandlerThread;
import com.welvilio.common.util.StringUtils2;

class WebViewMessenger {
    /**
     * These values match the literal what codes that the send methods post and handleMessage
     * checks: 2 bridge data, 3 script, 4 XHR, 5 event, 6 native error.
     */
    private static int WEBVIEW_JSBRIDGE = 2;
    private static int WEBVIEW_JSEVENT = 5;
    private static int WEBVIEW_JSOBSERVER = 3;
    private static int WEBVIEW_JSXHR = 4;
    private static int WEBVIEW_NATIVE_ERROR = 6;
    /**
     * Receives every delivered item; start sets it and the handler thread reads it, and while it
     * is null handleMessage drops each message.
     */
    WebViewDataCollector listener;
    private HandlerThread mHandlerThread;
    private Handler mHandler = null;
    private Logger2 logger = AgentLogger.getLogger();

    /**
     * Returns the static collector field of WebViewCollectorHolder.
     */
    static WebViewMessenger getInstance() {
        return WebViewCollectorHolder.collector;
    }

    /**
     * Quitting ends the thread's looper; on API 18 and up quitSafely still delivers messages
     * already due, while quit drops them.
     */
    public synchronized void stop() {
        if (this.mHandlerThread != null) {
            if (Build.VERSION.SDK_INT >= 18) {
                this.mHandlerThread.quitSafely();
            } else {
                this.mHandlerThread.quit();
            }
            this.mHandlerThread = null;
        }
        if (this.mHandler != null) {
            // Removes every callback and message still queued on this handler, then the null
            // fields make each send method skip posting.
            this.mHandler.removeCallbacksAndMessages(null);
            this.mHandler = null;
        }
    }

    public void start(WebViewDataCollector dataCollector) {
        this.listener = dataCollector;
        startHandler();
    }

    private void startHandler() {
        try {
            // If any step throws, the error is logged and mHandler may stay null, so later send
            // calls post nothing.
            this.mHandlerThread = new NamedHandlerThread("webviewHandler");
            this.mHandlerThread.start();
            // The handler is bound to the new thread's looper and is given this messenger.
            this.mHandler = new WebViewMessageHandler(this, this.mHandlerThread.getLooper());
        } catch (Throwable t) {
            t.printStackTrace();
            this.logger.e("start webview handler exception:", t);
        }
    }

    // Runs on the handler thread and passes queued data on to the listener.
    void handleMessage(Message msg) {
        // Each code picks one listener method, and an empty payload returns early; for example
        // what 4 with an empty string never reaches addXhrData. Codes other than 2 to 6 do
        // nothing.
        if (msg.what == 2) {
            BridgeData data = (BridgeData) msg.obj;
            if (data != null) {
                if (StringUtils2.isEmpty(data.content) || this.listener == null) {
                    return;
                }
                this.listener.receivePageData(data);
            }
        } else if (msg.what == 5) {
            String data2 = (String) msg.obj;
            if (StringUtils2.isEmpty(data2) || this.listener == null) {
                return;
            }
            this.listener.removePendingPageData(data2);
        } else if (msg.what == 4) {
            String data3 = (String) msg.obj;
            if (StringUtils2.isEmpty(data3) || this.listener == null) {
                return;
            }
            this.listener.addXhrData(data3);
        } else if (msg.what == 3) {
            String data4 = (String) msg.obj;
            if (StringUtils2.isEmpty(data4) || this.listener == null) {
                return;
            }
            this.listener.addErrorFromJson(data4);
        } else if (msg.what != 6) {
        } else {
            // Native errors travel in the message's data Bundle under this key rather than in obj,
            // matching how sendError stores them.
            WebViewError data5 = (WebViewError) msg.getData().getParcelable("MetaWebViewError");
            if (data5 == null || StringUtils2.isEmpty(data5.content) || this.listener == null) {
                return;
            }
            this.listener.enqueueRequestInfo(data5);
        }
    }

    /**
     * Applies the same checks as the what 2 branch of handleMessage, but calls the listener on the
     * current thread.
     */
    private void dispatchBridgeData(BridgeData bridgeData) {
        if (bridgeData == null) {
            return;
        }
        if (!StringUtils2.isEmpty(bridgeData.content) && this.listener != null) {
            this.listener.receivePageData(bridgeData);
        }
    }

    private void dispatchEvent(String event) {
        if (!StringUtils2.isEmpty(event) && this.listener != null) {
            this.listener.removePendingPageData(event);
        }
    }

    private void dispatchXhrData(String data) {
        if (!StringUtils2.isEmpty(data) && this.listener != null) {
            this.listener.addXhrData(data);
        }
    }

    private void dispatchScript(String scriptText) {
        if (!StringUtils2.isEmpty(scriptText) && this.listener != null) {
            this.listener.addErrorFromJson(scriptText);
        }
    }

    private void dispatchError(WebViewError webViewError) {
        if (webViewError != null && !StringUtils2.isEmpty(webViewError.content) && this.listener != null) {
            this.listener.enqueueRequestInfo(webViewError);
        }
    }

    public synchronized void sendBridgeData(BridgeData bridgeData) {
        // Posts only while the handler exists and its thread is alive; otherwise the data is
        // dropped without a log. A null bridgeData is still posted and is ignored in
        // handleMessage.
        if (this.mHandler != null && this.mHandlerThread != null && this.mHandlerThread.isAlive()) {
            Message message = Message.obtain();
            message.what = 2;
            message.obj = bridgeData;
            this.mHandler.sendMessage(message);
        }
    }

    public synchronized void sendXhrData(String xhr) {
        if (this.mHandler != null && this.mHandlerThread != null && this.mHandlerThread.isAlive()) {
            Message message = Message.obtain();
            message.what = 4;
            message.obj = xhr;
            this.mHandler.sendMessage(message);
            return;
        }
        // The thread part prints null when no thread exists and true when the thread is no longer
        // alive.
        this.logger.d("handle xhr data: send message fail,mHandler:" + this.mHandler + " , mHandlerThread:" + (this.mHandlerThread == null ? null : Boolean.valueOf(!this.mHandlerThread.isAlive())));
        this.logger.d("handle xhr data: send message fail,xhr:\n" + xhr);
    }

    public synchronized void sendScript(String script) {
        if (this.mHandler != null && this.mHandlerThread != null && this.mHandlerThread.isAlive()) {
            Message message = Message.obtain();
            message.what = 3;
            message.obj = script;
            this.mHandler.sendMessage(message);
        }
    }

    public synchronized void sendError(WebViewError error) {
        if (this.mHandler != null && this.mHandlerThread != null && this.mHandlerThread.isAlive()) {
            // Obtaining the message with mHandler sets it as the target; sendMessage still
            // delivers it through that same handler.
            Message msg = Message.obtain(this.mHandler);
            msg.what = 6;
            Bundle bundle = new Bundle(1);
            bundle.putParcelable("MetaWebViewError", error);
            msg.setData(bundle);
            this.mHandler.sendMessage(msg);
        }
    }

    public synchronized void sendEvent(String event) {
        // Unlike the other send methods, this one rejects an empty event before any message is
        // obtained.
        if (!StringUtils2.isEmpty(event) && this.mHandler != null && this.mHandlerThread != null && this.mHandlerThread.isAlive()) {
            Message message = Message.obtain();
            message.what = 5;
            message.obj = event;
            this.mHandler.sendMessage(message);
        }
    }
}
