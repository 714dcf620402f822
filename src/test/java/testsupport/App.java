/*
 * Helpers that chain into one path: toHome calls toLogin, which launches the start page, accepts
 * the privacy prompt, moves to the login activity and waits for the key token. typeLogin fills the
 * form, and next checks which activity was started before building it. KeyUtil.TOKEN is static, so
 * toLogin resets it before each use.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.chinaums.commondhjt.utils.KeyUtil;
import com.chinaums.dhjt.R;
import com.chinaums.dhjt.StartPageActivity;
import com.chinaums.dhjt.activity.LoginActivity;
import com.chinaums.dhjt.activity.MainActivity;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives the app the way a courier does: launcher, privacy prompt, login. */
public class App {

    /** Launches the start page and lets its three-second delay pass. */
    public static StartPageActivity launch() {
        StartPageActivity start = Robolectric.buildActivity(StartPageActivity.class).setup().get();
        // Four simulated seconds is more than the delay, so the start page has acted by the time
        // this returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        return start;
    }

    /** Accepts the privacy prompt if one is showing. */
    public static void acceptPrivacy() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling runs the work the click posted, such as starting the next activity, before
            // next reads it.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts the activity that the given one started last. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // A null intent means nothing was started; a different class fails here with the intent
        // printed instead of building the wrong activity.
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to be started, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** From the launcher to the login screen, with the SDK's key handshake done. */
    public static LoginActivity toLogin() throws Exception {
        // A static token from an earlier test in the same JVM would make the waitFor below return
        // at once, so it is cleared before the launch.
        KeyUtil.TOKEN = null;
        // Granted before launch so the start page's permission checks pass.
        Gateway.grantPermissions();
        StartPageActivity start = launch();
        acceptPrivacy();
        LoginActivity login = next(start, LoginActivity.class);
        // The handshake runs asynchronously; this pumps the looper until the token is set, or
        // fails after ten seconds.
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return KeyUtil.TOKEN != null;
            }
        });
        return login;
    }

    /** Types the credentials and presses login; returns the login screen. */
    public static LoginActivity typeLogin(LoginActivity login, String account, String password) {
        ((EditText) login.findViewById(R.id.input_username)).setText(account);
        ((EditText) login.findViewById(R.id.input_password)).setText(password);
        login.findViewById(R.id.button_login).performClick();
        return login;
    }

    /** Logs in from the launcher and opens the home menu. */
    public static MainActivity toHome(String account, String password) throws Exception {
        final LoginActivity login = typeLogin(toLogin(), account, password);
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The login activity finishing is the sign that the login went through and the
                // next activity was started.
                return login.isFinishing();
            }
        });
        return next(login, MainActivity.class);
    }
}
