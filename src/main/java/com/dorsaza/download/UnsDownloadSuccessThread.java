/*
 * Signals success from a thread body by calling onDownloadComplete on the callback present at run
 * time. DownloadSuccessThread makes the identical call.
 */
package com.dorsaza.download;

/**
 * Thread that tells the downloader's callback the download completed, skipping the call when the
 * callback is null.
 */
class UnsDownloadSuccessThread extends Thread{
    final ChannelFileDownloader downloader;

    UnsDownloadSuccessThread(ChannelFileDownloader channelFileDownloader) {
        this.downloader = channelFileDownloader;
    }

    @Override
    public void run() {
        if (this.downloader.downloadCallback != null) {
            this.downloader.downloadCallback.onDownloadComplete();
        }
    }
}
