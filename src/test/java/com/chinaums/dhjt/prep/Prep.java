/*
 * Shared helpers for the prep tests. Each one logs in through App.toHome, clicks its way from the
 * home menu to a screen, and returns the activity that App.next finds started.
 */
package com.chinaums.dhjt.prep;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.chinaums.dhjt.R;
import com.chinaums.dhjt.activity.MainActivity;
import com.chinaums.dhjt.activity.ManageActivity;
import com.chinaums.dhjt.activity.PrepareActivity;
import com.chinaums.dhjt.model.page.MainMenuItem;

import java.util.concurrent.Callable;

import testsupport.App;
import testsupport.Gateway;

/** Ways into the payout and my-account screens from the home menu. */
class Prep {

    static PrepareActivity openPayout() throws Exception {
        MainActivity main = App.toHome("10001", "123456");
        GridView other = (GridView) main.findViewById(R.id.other_gridView);
        ListAdapter adapter = other.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The loop does not stop at a match, so every item with menu id df gets clicked. If no
            // item has that id, nothing is clicked before App.next runs.
            if ("df".equals(((MainMenuItem) adapter.getItem(i)).getMenuId())) {
                other.performItemClick(null, i, 0);
            }
        }
        return App.next(main, PrepareActivity.class);
    }

    static ManageActivity openMy(String account, String password) throws Exception {
        MainActivity main = App.toHome(account, password);
        main.findViewById(R.id.activity_main_my).performClick();
        return App.next(main, ManageActivity.class);
    }

    /** Waits until the activity has started another one (after a gateway reply). */
    static void waitForStart(final Activity from) throws Exception {
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peek leaves the started intent in place, so App.next can still take it
                // afterwards.
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        });
    }
}
