/*
 * Signals success from a thread body by calling onDownloadComplete on the callback the downloader
 * holds at run time. UnsDownloadSuccessThread makes the same call.
 */
package com.dorsaza.download;

/**
 * Runs on its own thread and tells the downloader's callback the download completed, only if a
 * callback is set.
 */
class DownloadSuccessThread extends Thread{
    final ChannelFileDownloader downloader;

    DownloadSuccessThread(ChannelFileDownloader channelFileDownloader) {
        this.downloader = channelFileDownloader;
    }

    @Override
    public void run() {
        if (this.downloader.downloadCallback != null) {
            this.downloader.downloadCallback.onDownloadComplete();
        }
    }
}
