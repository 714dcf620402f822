package com.dorsaza.tms_for_noack;

class CompleteNotifier extends Thread {
	final Downloader downloader;

    CompleteNotifier(Downloader downloader) {
        this.downloader = downloader;
    }

    /**
     * Reports completion to listener off the caller's thread; nothing happens when no listener is
     * set.
     */
    public void run() {
        if (this.downloader.listener != null) {
            this.downloader.listener.onDownloadComplete();
        }
    }
}
