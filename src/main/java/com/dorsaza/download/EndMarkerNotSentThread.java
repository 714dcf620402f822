/*
 * Delivers -3 from a thread body, with the callback read when run() executes. Many send and
 * interrupt failure classes in this package also use -3.
 */
package com.dorsaza.download;

/**
 * Thread that reports error code -3 to the downloader's callback, skipping the call when the
 * callback is null.
 */
class EndMarkerNotSentThread extends Thread{
    final ChannelFileDownloader downloader;

    EndMarkerNotSentThread(ChannelFileDownloader channelFileDownloader) {
        this.downloader = channelFileDownloader;
    }

    @Override
    public void run() {
        if (this.downloader.downloadCallback != null) {
            this.downloader.downloadCallback.onDownloadError(-3);
        }
    }
}
