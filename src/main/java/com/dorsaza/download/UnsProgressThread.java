/*
 * Reports cumulative progress. The numerator adds suspendTotal to the one-based frame number, and
 * the denominator is allFileFrames. All three fields are read from the downloader when run()
 * executes, so they must be updated before the thread runs.
 */
package com.dorsaza.download;

/**
 * Thread that reports progress counted across all files rather than within the current one.
 */
class UnsProgressThread extends Thread{
    final ChannelFileDownloader downloader;

    UnsProgressThread(ChannelFileDownloader channelFileDownloader) {
        this.downloader = channelFileDownloader;
    }

    @Override
    public void run() {
        if (this.downloader.downloadCallback != null) {
            // Current position is the zero-based suspendFrame plus one plus suspendTotal; with
            // frame 4 and total 10 it reports 15 of allFileFrames.
            this.downloader.downloadCallback.onDownloadProgress(this.downloader.suspendFrame + 1 + this.downloader.suspendTotal, this.downloader.allFileFrames);
        }
    }
}
