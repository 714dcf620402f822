/*
 * Launches the start page under Robolectric and checks three things. First, the privacy prompt on
 * a first launch and what each answer does. Second, the permission request when permissions are
 * denied. Third, the cleanup a launch does on stored data. setUp starts the gateway and grants the
 * permissions, so every test starts fully permitted unless it denies them itself.
 */
package com.chinaums.dhjt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.chinaums.dhjt.activity.LoginActivity;
import com.chinaums.dhjt.api.dao.SearchHisDao;
import com.chinaums.dhjt.model.business.SearchHis;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.App;
import testsupport.Gateway;

/**
 * Each test launches StartPageActivity afresh through App.launch and inspects dialogs and started
 * intents through Robolectric shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() throws Exception {
        Gateway.start();
        Gateway.grantPermissions();
    }

    @After
    public void tearDown() {
        Gateway.stop();
    }

    @Test
    public void firstLaunchAsksForPrivacyOnceThenOpensLogin() {
        StartPageActivity first = App.launch();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("privacy prompt", prompt);
        assertTrue(prompt.isShowing());
        // getNextStartedActivity returns null here, so no activity has been started while the
        // prompt is open.
        assertNull("nothing starts before the prompt is answered", shadowOf(first).getNextStartedActivity());
        App.acceptPrivacy();
        LoginActivity login = App.next(first, LoginActivity.class);
        assertTrue(first.isFinishing());
        login.findViewById(R.id.tv_privacy).performClick();
        assertEquals("file:///android_asset/welcome_pri_content",
                shadowOf(login).getNextStartedActivity().getStringExtra("url"));

        // Resetting the dialog record means a null latest dialog on the second launch proves no
        // prompt was shown, so acceptance is remembered between launches.
        ShadowAlertDialog.reset();
        StartPageActivity second = App.launch();
        assertNull("no prompt on the second launch", ShadowAlertDialog.getLatestAlertDialog());
        Intent intent = shadowOf(second).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void refusingPrivacyLeavesTheApp() {
        StartPageActivity start = App.launch();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The negative click's effects are posted to the main looper; idling it runs them before
        // the finish check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(start.isFinishing());
        assertNull(shadowOf(start).getNextStartedActivity());
    }

    @Test
    public void deniedPermissionsKeepTheStartPage() {
        // With the permissions denied, launch only starts the system permission request: no prompt
        // and no login, and the page does not finish.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Gateway.PERMISSIONS);
        StartPageActivity start = App.launch();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(start).getNextStartedActivity().getAction());
        assertNull("no privacy prompt and no login", ShadowAlertDialog.getLatestAlertDialog());
        // getNextStartedActivity consumes the intent it returns, so null here means the permission
        // request was the only one started.
        assertNull(shadowOf(start).getNextStartedActivity());
        assertFalse(start.isFinishing());
    }

    @Test
    public void newDayClearsTheSearchHistoryAndNewVersionClearsSettings() {
        Context app = RuntimeEnvironment.getApplication();
        SearchHis his = new SearchHis();
        his.setShopId("898150100000001");
        his.setItemId("1100000000001");
        his.setSignType("0");
        new SearchHisDao(app).save(his);
        app.getSharedPreferences("com.chinaums", Context.MODE_PRIVATE).edit().putString("authList", "04;").commit();
        // Seeds a search-history row, an authList entry and a last-login value before launch;
        // afterwards the row is gone, authList reads empty and appInfo holds the current version
        // name.
        app.getSharedPreferences("time", Context.MODE_PRIVATE).edit().putString("_lastlogin_time", "00").commit();

        App.launch();

        assertTrue(new SearchHisDao(app).getAllBySignType("898150100000001", "0").isEmpty());
        assertEquals("", app.getSharedPreferences("com.chinaums", Context.MODE_PRIVATE).getString("authList", ""));
        assertEquals(GlobalData.getVersionName(app),
                app.getSharedPreferences("appInfo", Context.MODE_PRIVATE).getString("appVersion", ""));
    }
}
