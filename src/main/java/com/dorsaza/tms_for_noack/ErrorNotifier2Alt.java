/*
 * Thread that, when run, reports error code -2 through the downloader's listener onDownloadError,
 * skipping the call when listener is null.
 */
package com.dorsaza.tms_for_noack;

class ErrorNotifier2Alt extends Thread {
	final Downloader downloader;

    ErrorNotifier2Alt(Downloader downloader) {
        this.downloader = downloader;
    }

    public void run() {
        if (this.downloader.listener != null) {
            this.downloader.listener.onDownloadError(-2);
        }
    }
}
