/*
 * Starts the gateway, payment front and collector servers once for the class, then launches
 * whatever activity the manifest's launch intent names. It accepts any alert dialog still showing
 * after four simulated seconds and prints each screen's visible text. The login step runs only
 * when the account property is set. Either way, stop waits for the collector's first upload before
 * shutting the three servers down. next and print both drain the main looper first, so posted work
 * has run before an intent or a view is read.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.chinaums.dhjt.R;
import com.chinaums.front.PaymentFront;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.Collector;
import testsupport.Gateway;

/**
 * The start command: runs the launcher activity that the manifest declares, with the gateway, payment front and
 * monitoring collector stand-ins, and prints
 * each screen. -Daccount=... -Dpassword=... also logs in and prints the home menu. Last it prints what the
 * monitoring agent's first upload brought to the collector.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static PaymentFront front;

    /** The stand-ins run before Robolectric creates the app, whose monitoring agent asks the collector at start. */
    @BeforeClass
    public static void standIns() throws Exception {
        Gateway.start();
        System.out.println("gateway stand-in on 127.0.0.1:18080");
        // Both files are relative paths, so they resolve against the working directory and the
        // test must run from the project root.
        front = new PaymentFront(18461, new File("stubs/front/front-key.pem"), new File("stubs/front/front-data.json"));
        front.start();
        System.out.println("payment front stand-in on 127.0.0.1:18461");
        Collector.start();
        System.out.println("monitoring collector stand-in on 127.0.0.1:18470");
    }

    @Test
    public void start() throws Exception {
        // Granted before the activity is built, so permission checks made during onCreate already
        // see them as granted.
        Gateway.grantPermissions();
        Application app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when the manifest declares no launcher activity,
        // and the getComponent call below would then throw.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup drives the activity through create, start and resume, and makes it visible, before
        // print reads its views.
        ActivityController<? extends Activity> start = Robolectric.buildActivity(Class.forName(launch.getComponent()
                .getClassName()).asSubclass(Activity.class), launch).setup();
        print(start.get());
        // Advances the paused main looper by four simulated seconds, so delayed posts fire without
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // The latest dialog may already have been dismissed, which is why isShowing is checked as
        // well as null.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        if (prompt != null && prompt.isShowing()) {
            System.out.println("== " + shadowOf(prompt).getTitle());
            System.out.println(shadowOf(prompt).getMessage());
            System.out.println("[" + prompt.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
            // The positive click is what lets the flow go on to the activity that next picks up;
            // with no showing dialog, next relies on the launcher having started one by itself.
            prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        // final because the anonymous Callable below reads it.
        final ActivityController<? extends Activity> login = next(start);
        print(login.get());
        String account = System.getProperty("account");
        // An empty property counts as missing; stop still runs, so the collector upload is awaited
        // and the servers are shut down.
        if (account == null || account.isEmpty()) {
            stop(front);
            return;
        }
        // A real one-second sleep, not looper time, gives work on other threads a chance to finish
        // before the form is filled.
        Thread.sleep(1000);
        ((EditText) login.get().findViewById(R.id.input_username)).setText(account);
        ((EditText) login.get().findViewById(R.id.input_password)).setText(System.getProperty("password", ""));
        login.get().findViewById(R.id.button_login).performClick();
        // Pumps the looper until the login activity finishes itself; after ten seconds waitFor
        // throws AssertionError.
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.get().isFinishing();
            }
        });
        print(next(login).get());
        stop(front);
    }

    /** Waits for the agent's first upload (the collector prints it), then stops the stand-ins. */
    private static void stop(PaymentFront front) throws Exception {
        // nextUpload needs the collector running, so it must come before Collector.stop.
        System.out.println("== monitoring collector");
        Collector.nextUpload();
        Collector.stop();
        front.stop();
        Gateway.stop();
    }

    /** Starts the activity that the given one started; the given one is paused and stopped, as on a device. */
    private static ActivityController<? extends Activity> next(ActivityController<? extends Activity> from) throws Exception {
        // Idling first makes sure a startActivity posted to the looper has been recorded before
        // the next started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity consumes the intent; if nothing was started it is null, and the
        // getComponent call below throws.
        Intent intent = shadowOf(from.get()).getNextStartedActivity();
        // The old activity is paused before the new one is set up and stopped after it, the order
        // a device uses when one activity replaces another.
        from.pause();
        ActivityController<? extends Activity> to = Robolectric.buildActivity(Class.forName(intent.getComponent()
                .getClassName()).asSubclass(Activity.class), intent).setup();
        from.stop();
        return to;
    }

    private static void print(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextView is tested first, so its subclasses such as Button and EditText are printed as
        // text rather than recursed into.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Text wins over hint: an empty EditText with hint Account prints "_(Account)_", and a
            // clickable TextView reading Login prints "[Login]".
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() == null ? "" : "(" + text.getHint() + ")";
            // Views with neither text nor hint print nothing.
            if (!shown.isEmpty()) {
                System.out.println(indent + (view instanceof EditText ? "_" + shown + "_"
                        : view.isClickable() ? "[" + shown + "]" : shown));
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children get the same indent string, so the printed outline stays flat at every
                // depth.
                print(group.getChildAt(i), indent);
            }
        }
    }
}
