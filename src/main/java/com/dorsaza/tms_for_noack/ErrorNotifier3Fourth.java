/*
 * Thread that, when run, reports error code -3 through the downloader's listener onDownloadError,
 * skipping the call when listener is null.
 */
package com.dorsaza.tms_for_noack;

class ErrorNotifier3Fourth extends Thread {
	final Downloader downloader;

    ErrorNotifier3Fourth(Downloader downloader) {
        this.downloader = downloader;
    }

    public void run() {
        if (this.downloader.listener != null) {
            this.downloader.listener.onDownloadError(-3);
        }
    }
}
