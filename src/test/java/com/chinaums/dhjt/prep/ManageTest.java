/*
 * Checks the my-account screen reached from the home menu: its password entry, its about page and
 * the standalone web page screen. Each test logs in against the local gateway and clicks through
 * the screens. It then picks up the started activity with App.next before reading that activity's
 * views.
 */
package com.chinaums.dhjt.prep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.chinaums.dhjt.R;
import com.chinaums.dhjt.activity.AboutActivity;
import com.chinaums.dhjt.activity.MainActivity;
import com.chinaums.dhjt.activity.ManageActivity;
import com.chinaums.dhjt.activity.WebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.App;
import testsupport.Gateway;

@RunWith(RobolectricTestRunner.class)
public class ManageTest {

    @Before
    public void setUp() throws Exception {
        Gateway.start();
    }

    @After
    public void tearDown() {
        Gateway.stop();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void myScreenOpensAboutWithTheBundledTextAndVersion() throws Exception {
        ManageActivity manage = Prep.openMy("10001", "123456");
        assertEquals(View.VISIBLE, manage.findViewById(R.id.tv_edit_password).getVisibility());
        manage.findViewById(R.id.tv_about).performClick();
        // The expected version text is the same version string that LegacyApiTest sends with its
        // login.
        AboutActivity about = App.next(manage, AboutActivity.class);
        assertEquals("关于", text(about, R.id.page_title));
        assertTrue(text(about, R.id.textview_about).startsWith("　　云帆收银是面向快递派送员的移动收银应用"));
        assertEquals("版本:4.4.5.2", text(about, R.id.button_quit));
    }

    @Test
    public void passwordChangeNeedsAuthCode28() throws Exception {
        ManageActivity manage = Prep.openMy("10002", "654321");
        // Account 10002 gets no password entry at all. Its login reply in LegacyApiTest carries
        // authList 04;05;97;xj;, which has no 28 in it.
        assertEquals(View.GONE, manage.findViewById(R.id.tv_edit_password).getVisibility());
    }

    @Test
    public void webPageLoadsTheLinkWithItsTitle() throws Exception {
        MainActivity main = App.toHome("10001", "123456");
        // Opened through the static helper rather than from a menu, with the link and the title it
        // should show. The shadow WebView then reports the last URL that was loaded.
        WebViewActivity.showPage(main, "http://127.0.0.1:18080/ad/1.html", "活动");
        WebViewActivity page = App.next(main, WebViewActivity.class);
        assertEquals("活动", text(page, R.id.page_title));
        assertEquals("http://127.0.0.1:18080/ad/1.html", shadowOf((WebView) page.findViewById(R.id.wv)).getLastLoadedUrl());
    }
}
