/*
 * Full-screen web page for links and agreements. The URL and optional title come from intent
 * extras set by showPage, and the page title is used when no title is given.
 */
package com.chinaums.dhjt.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.chinaums.dhjt.R;

/**
 * 网页：广告链接、隐私协议
 */
public class WebViewActivity extends BaseActivity {

    /**
     * Puts the URL and title into extras and starts the page from the given context.
     */
    public static void showPage(Context context, String url, String title) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        setStatusTextLight();
        final String title = getIntent().getStringExtra("title");
        setTitle(title);
        WebView wv = (WebView) findViewById(R.id.wv);
        WebSettings ws = wv.getSettings();
        // JavaScript is on so script-driven pages work.
        ws.setJavaScriptEnabled(true);
        // A fixed 100% text zoom keeps the system font scale from resizing page text.
        ws.setTextZoom(100);
        // 页内跳转留在本页；未给标题时显示网页标题
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // title is the captured final value from the intent, so a page title is used only
                // when no title was passed.
                if (TextUtils.isEmpty(title)) {
                    setTitle(view.getTitle());
                }
            }
        });
        wv.loadUrl(getIntent().getStringExtra("url"));
    }
}
