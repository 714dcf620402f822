package com.dorsaza.download;

/**
 * Thread that reports error code -2 to the downloader's callback, skipping the call when the
 * callback is null.
 */
class ErrorMinus2Notifier extends Thread{
    final ChannelFileDownloader downloader;

    ErrorMinus2Notifier(ChannelFileDownloader channelFileDownloader) {
        this.downloader = channelFileDownloader;
    }

    @Override
    public void run() {
        if (this.downloader.downloadCallback != null) {
            this.downloader.downloadCallback.onDownloadError(-2);
        }
    }
}
