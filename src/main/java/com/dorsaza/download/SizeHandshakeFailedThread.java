/*
 * Delivers -1 from a thread body, with the callback fetched at run time. The type, header and
 * start handshake classes here send the same code.
 */
package com.dorsaza.download;

/**
 * Thread that reports error code -1 to the downloader's callback, skipping the call when the
 * callback is null.
 */
class SizeHandshakeFailedThread extends Thread{
    final ChannelFileDownloader downloader;

    SizeHandshakeFailedThread(ChannelFileDownloader channelFileDownloader) {
        this.downloader = channelFileDownloader;
    }

    @Override
    public void run() {
        if (this.downloader.downloadCallback != null) {
            this.downloader.downloadCallback.onDownloadError(-1);
        }
    }
}
