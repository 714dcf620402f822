/*
 * Logs in through the app's screens with two accounts and checks what each session grants: the
 * three menu grids, the employee id and pay-type globals, and the company name. It also checks a
 * wrong password, an empty field and the offer of a newer version. The gateway is kept in a field
 * so that a test can change its settings before it logs in.
 */
package com.chinaums.dhjt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.chinaums.commondhjt.model.ServerParams;
import com.chinaums.dhjt.activity.LoginActivity;
import com.chinaums.dhjt.activity.MainActivity;
import com.chinaums.dhjt.model.page.MainMenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import gateway.GatewayServer;
import testsupport.App;
import testsupport.Gateway;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private GatewayServer gateway;

    @Before
    public void setUp() throws Exception {
        gateway = Gateway.start();
    }

    @After
    public void tearDown() {
        Gateway.stop();
    }

    /**
     * Collects menu names in adapter order, so the toString comparisons also check the order.
     */
    private static List<String> menu(MainActivity main, int gridId) {
        ListAdapter adapter = ((GridView) main.findViewById(gridId)).getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((MainMenuItem) adapter.getItem(i)).getMenuName());
        }
        return names;
    }

    @Test
    public void goodPasswordOpensTheMenuOfTheAccount() throws Exception {
        MainActivity main = App.toHome("10001", "123456");
        // The employee id is set in both GlobalData and ServerParams.
        assertEquals("10001", GlobalData._employeeID);
        assertEquals("10001", ServerParams.getInstance()._employeeID);
        assertEquals("[派件签收, 快速签收, 合单签收, 消费撤销]", menu(main, R.id.home_gridView).toString());
        assertEquals("[运单查询, 问题件, 统计, 余额查询, 重打签购单]", menu(main, R.id.query_gridView).toString());
        assertEquals("[任务, 代付]", menu(main, R.id.other_gridView).toString());
        assertEquals("内蒙古邮政速递", ((TextView) main.findViewById(R.id.physicsCompanyName)).getText().toString());
    }

    @Test
    public void authListLimitsTheMenuAndThePayTypes() throws Exception {
        // Account 10002 gets shorter menus, a hidden other row, no cash payment and CB allowed.
        MainActivity main = App.toHome("10002", "654321");
        assertEquals("[派件签收]", menu(main, R.id.home_gridView).toString());
        assertEquals("[运单查询, 问题件, 统计]", menu(main, R.id.query_gridView).toString());
        assertEquals(View.GONE, main.findViewById(R.id.ll_other).getVisibility());
        assertFalse(GlobalData._canPayByCash);
        assertTrue(GlobalData._canPayByCB);
    }

    @Test
    public void wrongPasswordStaysWithTheServersMessage() throws Exception {
        final LoginActivity login = App.typeLogin(App.toLogin(), "10001", "000000");
        // The server's reply arrives asynchronously; the test polls until the latest dialog
        // contains a text1 view.
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.findViewById(R.id.text1) != null;
            }
        });
        assertEquals("密码错误", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text1)).getText().toString());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void emptyFieldSendsNothing() throws Exception {
        LoginActivity login = App.typeLogin(App.toLogin(), "10001", "");
        // There is no reply to wait for, so a short sleep and an idle of the main looper give any
        // request time to take effect before the checks.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        // Passes when no dialog was ever shown or when the latest one is no longer showing.
        assertFalse("no waiting spinner is left", ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void homeOffersANewerVersionFromTheUpdateServer() throws Exception {
        // A latest version set on the gateway before login leads the home screen to offer it in an
        // alert.
        gateway.getSettings().setProperty("xgb.latestVersion", "4.5.0");
        App.toHome("10001", "123456");
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        assertEquals("发现新版本：4.5.0",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
