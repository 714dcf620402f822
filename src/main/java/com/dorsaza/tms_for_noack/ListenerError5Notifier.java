/*
 * Thread that, when run, reports error -5 to the downloader's errorListener rather than its
 * listener, doing nothing if errorListener is null.
 */
package com.dorsaza.tms_for_noack;

class ListenerError5Notifier extends Thread {
	final Downloader downloader;

    ListenerError5Notifier(Downloader downloader) {
        this.downloader = downloader;
    }

    public void run() {
        if (this.downloader.errorListener != null) {
        	this.downloader.errorListener.onDownloadError(-5);
        }
    }
}
