/*
 * Timer task that, while holding downloader.lock, posts a message with arg1 = 14 (DEVICE_TIMEOUT)
 * to the static Downloader.handler. Nothing is posted if the handler is null.
 */
package com.dorsaza.tms_for_noack;

import android.os.Message;

import java.util.TimerTask;

class ReceiveTimeoutTask extends TimerTask {
	final Downloader downloader;
	
	ReceiveTimeoutTask(Downloader downloader) {
		this.downloader = downloader;
	}

	@Override
	public void run() {
		// Taking downloader.lock orders this post with other code that holds the same lock.
		downloader.lock.lock();
		
		if (Downloader.handler != null) {
			Message msg = Downloader.handler.obtainMessage();
			msg.arg1 = 14;
			msg.obj = null;
			msg.sendToTarget();
		}
		
		downloader.lock.unlock();
	}
}
