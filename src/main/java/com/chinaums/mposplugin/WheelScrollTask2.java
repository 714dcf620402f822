/*
 * Timer step that animates a wheel fling. On the first run it caps the initial velocity at ±2000.
 * Each run then shifts the wheel's total scroll by velocity/100, moves the velocity 20 toward
 * zero, and posts message 1000 to the wheel's handler. Once the velocity is within ±20, it cancels
 * further runs with cancelFuture and posts 2000 instead. Non-looping wheels are stopped at their
 * first and last items by setting the velocity to ±40.
 */
package com.chinaums.mposplugin;

import android.os.Handler;

import com.chinaums.mposplugin.view.WheelView;

import java.util.TimerTask;

public final class WheelScrollTask2 extends TimerTask {
	private final WheelView wheelView;

	/**
	 * Integer.MAX_VALUE is an unset marker, meaning the initial velocity has not been read yet.
	 */
	private float currentVelocity = Integer.MAX_VALUE;

	private final float initialVelocity;

	public WheelScrollTask2(WheelView wheelView, float initialVelocity) {
		this.wheelView = wheelView;
		this.initialVelocity = initialVelocity;
	}

	@Override
	public final void run() {
		if (currentVelocity == Integer.MAX_VALUE) {
			if (Math.abs(initialVelocity) > 2000f) {
				currentVelocity = initialVelocity > 0 ? 2000f : -2000f;
			} else {
				currentVelocity = initialVelocity;
			}
		}

		// Reaching ±20 ends the animation before any further scroll is applied.
		if (Math.abs(currentVelocity) >= 0f && Math.abs(currentVelocity) <= 20f) {
			wheelView.cancelFuture();
			Handler handler = wheelView.getHandler();
			handler.sendEmptyMessage(2000);
			return;
		}

		// Truncates toward zero: velocity 2000 moves 20 pixels and the next run, at 1980, moves
		// 19. Any velocity from -99 to 99 moves 0.
		int i = (int) (currentVelocity / 100f);
		wheelView.setTotalScrollY(wheelView.getTotalScrollY() - i);

		if (!wheelView.isLoop()) {

			float itemHeight = wheelView.getItemHeight();
			float top = -wheelView.getInitPosition() * itemHeight;
			float bottom = (wheelView.getItemsCount() - 1
					- wheelView.getInitPosition())
					* itemHeight;
			// Within a quarter item of an edge, that edge becomes the position before this step
			// (total + i). The clamp below then puts the wheel back there.
			if (wheelView.getTotalScrollY() - itemHeight * 0.25 < top) {
				top = wheelView.getTotalScrollY() + i;
			} else if (wheelView.getTotalScrollY() + itemHeight * 0.25 > bottom) {
				bottom = wheelView.getTotalScrollY() + i;
			}

			if (wheelView.getTotalScrollY() <= top) {
                // 40 drops to 20 in the decay below, so the next run sees ±20 and ends the
                // animation.
                currentVelocity = 40f;
                wheelView.setTotalScrollY((int) top);
			} else if (wheelView.getTotalScrollY() >= bottom) {
				wheelView.setTotalScrollY((int) bottom);
                currentVelocity = -40f;
			}
		}
		if (currentVelocity < 0f) {
			currentVelocity = currentVelocity + 20f;
		} else {
			currentVelocity = currentVelocity - 20f;
		}
		Handler handler = wheelView.getHandler();
		handler.sendEmptyMessage(1000);
	}

}
