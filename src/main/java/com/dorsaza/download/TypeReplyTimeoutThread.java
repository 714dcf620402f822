/*
 * Delivers -5 from a thread body. The callback comes from the downloader when run() executes, and
 * SizeReplyTimeoutThread sends the same code.
 */
package com.dorsaza.download;

/**
 * Thread that reports error code -5 to the downloader's callback, skipping the call when the
 * callback is null.
 */
class TypeReplyTimeoutThread extends Thread{
    final ChannelFileDownloader downloader;

    TypeReplyTimeoutThread(ChannelFileDownloader channelFileDownloader) {
        this.downloader = channelFileDownloader;
    }

    @Override
    public void run() {
        if (this.downloader.downloadCallback != null) {
            this.downloader.downloadCallback.onDownloadError(-5);
        }
    }
}
