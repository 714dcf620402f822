/*
 * Handler bound to the LooperThread's looper. It feeds byte arrays received as messages with what
 * == 2 into downloader.receiveData. A ProtocolException from parsing is reported by posting
 * FRAME_FORMAT_ERROR (7) to the static Downloader.handler.
 */
package com.dorsaza.tms_for_noack;

import android.os.Handler;
import android.os.Message;

class DataHandler extends Handler {

	final LooperThread thread;
	
    DataHandler(LooperThread thread) {
    	this.thread = thread;
    }

    public void handleMessage(Message msg) {
    	// arg1 is only logged; the length passed on is data.length.
    	LogUtil2.debug("landiDownload", "UnpackDataThread handleMessage data len=:" + msg.arg1);
		if (2 == msg.what) {
	    	byte[] data = (byte[])msg.obj;
	    	LogUtil2.debug("landiDownload", "data len=" + data.length);
	    	try {
				this.thread.downloader.receiveData(data, data.length);
			} catch (ProtocolException e) {
				LogUtil2.error("landiDownload", e.toString());
				// If Downloader.handler is null the parse error is only logged.
				if (Downloader.handler != null) {
					Message tMsg = Downloader.handler.obtainMessage();
					tMsg.arg1 = DownloadStatus.FRAME_FORMAT_ERROR;
					tMsg.obj = null;
					tMsg.sendToTarget();
				}
			}
		}
    }
}
