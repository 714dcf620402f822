/*
 * Helpers that set the device's location through Robolectric's LocationManager shadow and tap a
 * home grid item by its displayed menu name.
 */
package com.chinaums.dhjt.task;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.chinaums.dhjt.model.page.MainMenuItem;

import org.robolectric.RuntimeEnvironment;

/** What the courier does outside the screens under test: stands somewhere, taps a home menu item. */
class Courier {

    /** The device's GPS fix, which the location stand-in reports. */
    static void standAt(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Stamped with the current time, so the fix is a fresh one.
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // simulateLocation sets the provider's last known location and passes it to registered
        // listeners.
        shadowOf(manager).simulateLocation(fix);
    }

    static void tapMenu(Activity main, int gridId, String name) {
        GridView grid = (GridView) main.findViewById(gridId);
        ListAdapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (name.equals(((MainMenuItem) adapter.getItem(i)).getMenuName())) {
                // Clicks with a null view and passes the position as the id; the first item with a
                // matching name is the one tapped.
                grid.performItemClick(null, i, i);
                return;
            }
        }
        // Reached only when no item carries the name, which fails the test and names the missing
        // item.
        throw new AssertionError("no menu item " + name);
    }
}
