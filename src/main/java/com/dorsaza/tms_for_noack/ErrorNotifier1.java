/*
 * Thread that, when run, passes error code -1 to the downloader's listener, doing nothing if no
 * listener is set.
 */
package com.dorsaza.tms_for_noack;

class ErrorNotifier1 extends Thread {
	final Downloader downloader;

    ErrorNotifier1(Downloader downloader) {
        this.downloader = downloader;
    }

    public void run() {
        if (this.downloader.listener != null) {
            this.downloader.listener.onDownloadError(-1);
        }
    }
}
