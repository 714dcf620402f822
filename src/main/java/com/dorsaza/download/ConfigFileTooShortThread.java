/*
 * Delivers -100 from a thread body. The callback comes from the downloader at run time, so a
 * callback registered after construction but before running is still used.
 */
package com.dorsaza.download;

/**
 * Thread that reports error code -100 to the downloader's callback, skipping the call when the
 * callback is null.
 */
class ConfigFileTooShortThread extends Thread{
    final ChannelFileDownloader downloader;

    ConfigFileTooShortThread(ChannelFileDownloader channelFileDownloader) {
        this.downloader = channelFileDownloader;
    }

    @Override
    public void run() {
        if (this.downloader.downloadCallback != null) {
            this.downloader.downloadCallback.onDownloadError(-100);
        }
    }
}
