/*
 * Exercises the change-password screen opened from my-account, with the gateway holding the
 * account's stored password hash. The edit helper starts the screen from the intent that manage
 * launched for a result, fills the three fields and submits. Tests then wait for the screen to
 * finish or for a toast, because the change goes through the gateway asynchronously. The final
 * check is always the gateway's stored hash, which shows whether the change happened.
 */
package com.chinaums.dhjt.prep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.chinaums.dhjt.R;
import com.chinaums.dhjt.activity.EditPasswordActivity;
import com.chinaums.dhjt.activity.LoginActivity;
import com.chinaums.dhjt.activity.MainActivity;
import com.chinaums.dhjt.activity.ManageActivity;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import gateway.GatewayServer;
import testsupport.App;
import testsupport.Gateway;

@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

    private GatewayServer gateway;

    @Before
    public void setUp() throws Exception {
        gateway = Gateway.start();
    }

    @After
    public void tearDown() {
        Gateway.stop();
    }

    private static EditPasswordActivity edit(ManageActivity manage, String old, String renew1, String renew2) {
        manage.findViewById(R.id.tv_edit_password).performClick();
        // This is the intent that manage started for a result. The test builds the screen from
        // that intent itself, so the result later has to be handed back by hand.
        Intent intent = shadowOf(manage).getNextStartedActivityForResult().intent;
        EditPasswordActivity edit = Robolectric.buildActivity(EditPasswordActivity.class, intent).setup().get();
        ((EditText) edit.findViewById(R.id.et_old)).setText(old);
        ((EditText) edit.findViewById(R.id.et_new)).setText(renew1);
        ((EditText) edit.findViewById(R.id.et_renew)).setText(renew2);
        // Submits by calling the screen's method directly with a null view, instead of clicking a
        // button.
        edit.edit(null);
        return edit;
    }

    private static void waitForToast(final String text) throws Exception {
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void changedPasswordIsTheOneTheNextLoginNeeds() throws Exception {
        ManageActivity manage = Prep.openMy("10001", "123456");
        final EditPasswordActivity edit = edit(manage, "123456", "112233", "112233");
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return edit.isFinishing();
            }
        });
        // Manage reacts to result code 100 by finishing and opening the login screen, which is
        // checked next.
        assertEquals(100, shadowOf(edit).getResultCode());

        // The result is delivered by hand because the screen was built outside manage's own start.
        shadowOf(manage).receiveResult(edit.getIntent(), 100, null);
        assertTrue(manage.isFinishing());
        final LoginActivity login = App.typeLogin(App.next(manage, LoginActivity.class), "10001", "112233");
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.isFinishing();
            }
        });
        App.next(login, MainActivity.class);
        assertEquals(GatewayServer.md5("112233"), GatewayServer.passwordMd5(gateway.getAccountByEmployee("10001")));
    }

    @Test
    public void mismatchedOrWrongPasswordsChangeNothing() throws Exception {
        ManageActivity manage = Prep.openMy("10001", "123456");
        EditPasswordActivity edit = edit(manage, "123456", "112233", "112234");
        // This is read at once, without waiting, because the mismatch toast is already there when
        // edit() returns.
        assertEquals("两次密码输入不一致", ShadowToast.getTextOfLatestToast());

        edit = edit(manage, "654321", "112233", "112233");
        // This toast comes only after the gateway replies, so the test waits for it.
        waitForToast("原密码错误");
        assertFalse(edit.isFinishing());
        // Neither attempt touched the stored hash, which is still the hash of 123456.
        assertEquals(GatewayServer.md5("123456"), GatewayServer.passwordMd5(gateway.getAccountByEmployee("10001")));
    }
}
