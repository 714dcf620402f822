/*
 * Stateless helpers that map a menu item to its view and label a clicked view.
 */
package com.welvilio.methodtrace;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * Finds the views behind traced clicks and describes them.
 */
final class MethodTraceHelper {

    MethodTraceHelper() {
    }

    /**
     * The view showing the menu item in the activity's window, or null when it has none (an
     * overflow item).
     */
    final View findMenuItemView(Object menuItem, Object target) {
        // The arguments arrive as Object, so a wrong type gives null instead of a
        // ClassCastException.
        if (!(menuItem instanceof MenuItem) || !(target instanceof Activity)) {
            return null;
        }
        return ((Activity) target).findViewById(((MenuItem) menuItem).getItemId());
    }

    /**
     * The text or content description of the clicked view, after the event name.
     */
    final String getExtraMessage(View view, String event) {
        // TextView text wins over the content description: a Button showing "OK" with event
        // "click" gives "click:OK".
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        return text == null ? event : event + ":" + text;
    }
}
