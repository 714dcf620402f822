/*
 * Routes messages posted to this handler onto one WheelView on the handler's looper thread,
 * choosing by the three WHAT_ codes among item selection, redraw and a fling-style smooth scroll.
 */
package com.chinaums.mposplugin;

import android.os.Handler;
import android.os.Message;

import com.chinaums.mposplugin.view.WheelView;

public final class WheelViewHandler extends Handler {
    public static final int WHAT_INVALIDATE_WHEEL_VIEW = 1000;
    public static final int WHAT_SMOOTH_SCROLL = 2000;
    public static final int WHAT_ITEM_SELECT = 3000;

    private final WheelView wheelView;

    public WheelViewHandler(WheelView view) {
        this.wheelView = view;
    }

    @Override
    public final void handleMessage(Message msg) {
        // Any other what value falls through with no action.
        switch (msg.what) {
            case WHAT_ITEM_SELECT:
                wheelView.onItemSelected();
                break;
            case WHAT_INVALIDATE_WHEEL_VIEW:
                wheelView.invalidate();
                break;
            case WHAT_SMOOTH_SCROLL:
                wheelView.smoothScroll(WheelView.ACTION.FLING);
                break;
        }
    }
}
