/*
 * Delivers -6 from a thread body, with the callback read at run time. ConfigModeNotDuplexThread
 * sends the same code through the same callback method.
 */
package com.dorsaza.download;

/**
 * Thread that reports error code -6 to the downloader's callback, skipping the call when the
 * callback is null.
 */
class ModeNotDuplexThread extends Thread{
    final ChannelFileDownloader downloader;

    ModeNotDuplexThread(ChannelFileDownloader channelFileDownloader) {
        this.downloader = channelFileDownloader;
    }

    @Override
    public void run() {
        if (this.downloader.downloadCallback != null) {
            this.downloader.downloadCallback.onDownloadError(-6);
        }
    }
}
