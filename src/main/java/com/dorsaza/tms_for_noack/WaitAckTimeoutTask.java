/*
 * Timer task that, while holding downloader.lock, logs and posts a TIMEOUT (5) message to the
 * static Downloader.handler. If the handler is null, it only takes and releases the lock.
 */
package com.dorsaza.tms_for_noack;

import android.os.Message;

import java.util.TimerTask;

class WaitAckTimeoutTask extends TimerTask {
	final Downloader downloader;
	
	WaitAckTimeoutTask(Downloader downloader) {
		this.downloader = downloader;
	}

	@Override
	public void run() {
		downloader.lock.lock();

		if(Downloader.handler != null){
			LogUtil2.debug("landiDownload", "WaitAckTimeoutTask-send ack timeout error handle event");
			Message msg = Downloader.handler.obtainMessage();
			// Uses 5, while ReceiveTimeoutTask posts 14, so the handler can tell an ACK wait
			// timeout from a receive timeout by arg1.
			msg.arg1 = DownloadStatus.TIMEOUT;
			msg.obj = null;
			msg.sendToTarget();
		}

		downloader.lock.unlock();
	}
}
