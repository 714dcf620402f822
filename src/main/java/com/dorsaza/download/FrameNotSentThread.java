/*
 * Turns the downloader's stored sendFailed value into one of two error codes on a separate thread.
 * The value is read when run() executes, so it must be set before the thread runs.
 */
package com.dorsaza.download;

/**
 * Thread that maps the stored send failure to a callback error code.
 */
class FrameNotSentThread extends Thread{
    /**
     * Read in run() for both its callback and its sendFailed field.
     */
    final ChannelFileDownloader downloader;

    FrameNotSentThread(ChannelFileDownloader channelFileDownloader) {
        this.downloader = channelFileDownloader;
    }

    @Override
    public void run() {
        if (this.downloader.downloadCallback != null) {
            // A send failure of exactly 20 becomes -11; any other value, including 0, becomes -3.
            if (this.downloader.sendFailed == 20) {
                this.downloader.downloadCallback.onDownloadError(-11);
            } else {
                this.downloader.downloadCallback.onDownloadError(-3);
            }
        }
    }
}
