/*
 * Delivers -3 from a thread body, with the callback taken from the downloader at run time rather
 * than captured at construction.
 */
package com.dorsaza.download;

/**
 * Thread that reports error code -3 to the downloader's callback, skipping the call when the
 * callback is null.
 */
class TypeNotSentThread extends Thread{
    /**
     * Must not be null when the thread runs.
     */
    final ChannelFileDownloader downloader;

    TypeNotSentThread(ChannelFileDownloader channelFileDownloader) {
        this.downloader = channelFileDownloader;
    }

    @Override
    public void run() {
        if (this.downloader.downloadCallback != null) {
            this.downloader.downloadCallback.onDownloadError(-3);
        }
    }
}
