/*
 * Timer task that animates a fling on a WheelView. Each run moves the wheel by a tenth of the
 * remaining velocity, at least one unit, and sends handler message 1000. When velocity falls to 1
 * or a non-looping wheel reaches an end, it cancels the future and sends 3000.
 */
package com.chinaums.mposplugin;

import com.chinaums.mposplugin.view.WheelView;

import java.util.TimerTask;

public final class WheelScrollTask extends TimerTask {

    private int velocity;
    private int step;
    private int initialVelocity;
    private final WheelView wheelView;

    public WheelScrollTask(WheelView wheelView, int velocityY) {
        this.wheelView = wheelView;
        this.initialVelocity = velocityY;
        // Integer.MAX_VALUE marks that run has not yet loaded the initial velocity.
        this.velocity = Integer.MAX_VALUE;
        this.step = 0;
    }

    @Override
    public final void run() {
        if (velocity == Integer.MAX_VALUE) {
            velocity = initialVelocity;
        }

        // For example, velocity 50 moves 5 and leaves 45; at velocity 7, 0.7 truncates to 0 and
        // the step becomes 1 (or -1 for -7).
        step = (int) ((float) velocity * 0.10F);
        if (step == 0) {
            if (velocity < 0) {
                step = -1;
            } else {
                step = 1;
            }
        }

        if (Math.abs(velocity) <= 1) {
            wheelView.cancelFuture();
            wheelView.getHandler().sendEmptyMessage(3000);
        } else {
            wheelView.setTotalScrollY(wheelView.getTotalScrollY() + step);
            if (!wheelView.isLoop()) {
                float itemHeight = wheelView.getItemHeight();
                float top = -wheelView.getInitPosition() * itemHeight;
                // With item height 40, initial position 2 and 10 items, scrolling is limited to
                // between -80 and 280; reaching either limit reverts the step and stops the fling.
                float bottom = (wheelView.getItemsCount() - 1 - wheelView.getInitPosition()) * itemHeight;
                if (wheelView.getTotalScrollY() <= top || wheelView.getTotalScrollY() >= bottom) {
                    wheelView.setTotalScrollY(wheelView.getTotalScrollY() - step);
                    wheelView.cancelFuture();
                    wheelView.getHandler().sendEmptyMessage(3000);
                    return;
                }
            }
            wheelView.getHandler().sendEmptyMessage(1000);
            velocity -= step;
        }
    }

}
