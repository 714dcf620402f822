/*
 * Reports per-transfer progress exactly as FileProgressThread does, reading suspendFrame and
 * suspendTotal from the downloader when run() executes, so it sends the values current at that
 * moment.
 */
package com.dorsaza.download;

/**
 * Thread that reports progress within the current transfer, skipping the call when the callback is
 * null.
 */
class UnsFrameProgressThread extends Thread{
    final ChannelFileDownloader downloader;

    UnsFrameProgressThread(ChannelFileDownloader channelFileDownloader) {
        this.downloader = channelFileDownloader;
    }

    @Override
    public void run() {
        if (this.downloader.downloadCallback != null) {
            // suspendFrame is zero-based, so frame 2 is reported as 3 of suspendTotal.
            this.downloader.downloadCallback.onDownloadProgress(this.downloader.suspendFrame + 1, this.downloader.suspendTotal);
        }
    }
}
