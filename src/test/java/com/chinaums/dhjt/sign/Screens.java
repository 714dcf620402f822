/*
 * Collects the steps that the sign-for tests repeat on the app's screens under Robolectric. No
 * screen runs on its own: a helper reads the intent the previous activity recorded, builds the
 * target activity from it, and answers screens started for a result with back so the caller
 * receives the result. Waits go through Gateway.waitFor with a condition on a screen, a dialog or
 * the next started intent.
 */
package com.chinaums.dhjt.sign;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.chinaums.dhjt.R;
import com.chinaums.dhjt.activity.MainActivity;
import com.chinaums.dhjt.activity.PayTypeSelectActivity;
import com.chinaums.dhjt.activity.SendASignActivity;
import com.chinaums.dhjt.activity.SignForDetailActivity;
import com.chinaums.dhjt.model.page.MainMenuItem;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import testsupport.App;
import testsupport.Gateway;

/** What the sign-for tests do on the screens: menu items, the waybill form, screens opened for a result. */
class Screens {

    /** Taps the home menu item and returns the controller of the screen it opens. */
    static <T extends Activity> ActivityController<T> open(MainActivity main, String menuId, Class<T> type) {
        // Scans the adapter for the item whose menu id matches, clicks that position, and builds
        // the started activity with setup so it is created, started and resumed. A menu id that is
        // not present fails with AssertionError instead of returning null.
        GridView grid = (GridView) main.findViewById(R.id.home_gridView);
        ListAdapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (menuId.equals(((MainMenuItem) adapter.getItem(i)).getMenuId())) {
                grid.performItemClick(null, i, i);
                Intent intent = shadowOf(main).getNextStartedActivity();
                return Robolectric.buildActivity(type, intent).setup();
            }
        }
        throw new AssertionError("no menu item " + menuId);
    }

    /** From the home menu to the waybill's sign-for screen. */
    static SignForDetailActivity signFor(MainActivity main, String itemId) throws Exception {
        // Menu 04 opens the search screen. The detail screen appears only after the lookup starts
        // it, hence the wait before App.next.
        SendASignActivity send = open(main, "04", SendASignActivity.class).get();
        search(send, itemId);
        waitForStart(send);
        return App.next(send, SignForDetailActivity.class);
    }

    /** Next step, then the pay type of the given button (R.id.pay_card, pay_qrcode, pay_cb, ...). */
    static void choosePayType(Activity detail, int payTypeButton) {
        // Detail starts the pay type screen for a result. After the pay button and OK are clicked,
        // the result goes back to detail, which decides what screen comes next.
        detail.findViewById(R.id.button_next_step).performClick();
        PayTypeSelectActivity payType = forResult(detail, PayTypeSelectActivity.class);
        payType.findViewById(payTypeButton).performClick();
        payType.findViewById(R.id.button_ok).performClick();
        back(detail, payType);
    }

    /** Types the waybill number into the first field of the form and presses search on the keyboard. */
    static void search(Activity screen, String itemId) {
        // The number goes into the first row's field, and the search action fires on the last
        // row's field; with a single row both are the same field.
        LinearLayout content = (LinearLayout) screen.findViewById(R.id.activity_content);
        ((EditText) content.getChildAt(0).findViewById(R.id.edt_itemid)).setText(itemId);
        ((EditText) content.getChildAt(content.getChildCount() - 1).findViewById(R.id.edt_itemid))
                .onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /**
     * Returns once the activity has recorded a started intent. Peeking leaves the intent in place
     * for App.next or getNextStartedActivity to take.
     */
    static void waitForStart(final Activity from) throws Exception {
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        });
    }

    static void waitForFinish(final Activity screen) throws Exception {
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });
    }

    /** Waits for the hint dialog (GlobalData.showHintDialog) and returns its message. */
    static String waitForHint() throws Exception {
        // Only a showing dialog that contains text1 counts, so other dialogs do not end the wait.
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.text1) != null;
            }
        });
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text1)).getText().toString();
    }

    /** Waits for an alert dialog and returns its message. */
    static String waitForAlert() throws Exception {
        // Once the latest alert dialog is showing, its message is read through its shadow.
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing();
            }
        });
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Starts the screen that the caller started for a result. */
    static <T extends Activity> T forResult(Activity from, Class<T> type) {
        // The intent is peeked first, so a wrong screen fails the type check without being
        // consumed. It is then removed from both the for-result queue and the started queue,
        // because Robolectric records startActivityForResult in both. If it were left there, a
        // later waitForStart or App.next on the same screen would see it again.
        Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
        if (!type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + ", got " + intent);
        }
        shadowOf(from).getNextStartedActivityForResult();
        shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the finished screen's result back to the screen that started it. */
    static void back(Activity to, Activity finished) {
        // The finished screen's own intent is passed as the request because Robolectric matches it
        // to the pending startActivityForResult to find the request code. The result code and data
        // are whatever the screen set before it finished.
        shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** What the payer's phone does with the receive-QR code: opens the link it holds. */
    static void payQrCode(String qrcode) throws Exception {
        // The body is read to the end and thrown away; only the request made by opening the link
        // matters to the tests.
        InputStream in = new URL(qrcode).openStream();
        while (in.read() != -1) {
        }
        in.close();
    }
}
