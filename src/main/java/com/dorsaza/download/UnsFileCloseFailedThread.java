/*
 * Delivers -100 from a thread body, reading the callback at run time. Several file read, size and
 * length classes in this package send the same code.
 */
package com.dorsaza.download;

/**
 * Runs on its own thread and reports error code -100 to the downloader's callback, doing nothing
 * when no callback is set.
 */
class UnsFileCloseFailedThread extends Thread{
    final ChannelFileDownloader downloader;

    UnsFileCloseFailedThread(ChannelFileDownloader channelFileDownloader) {
        this.downloader = channelFileDownloader;
    }

    @Override
    public void run() {
        if (this.downloader.downloadCallback != null) {
            this.downloader.downloadCallback.onDownloadError(-100);
        }
    }
}
