/*
 * Gesture listener that passes each fling's vertical velocity to WheelView.scrollBy and reports
 * the fling as consumed. The horizontal velocity and both motion events are ignored.
 */
package com.chinaums.mposplugin;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.chinaums.mposplugin.view.WheelView;

public final class WheelFlingListener extends GestureDetector.SimpleOnGestureListener {

    private final WheelView wheelView;

    public WheelFlingListener(WheelView wheelView) {
        this.wheelView = wheelView;
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2,
                                 float velocityX, float velocityY) {

        wheelView.scrollBy(velocityY);
        return true;
    }
}
