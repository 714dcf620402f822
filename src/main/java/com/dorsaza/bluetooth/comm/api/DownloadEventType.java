/*
 * Six download event kinds: start, end, send ok, receive, timeout and error.
 */
package com.dorsaza.bluetooth.comm.api;

enum DownloadEventType {
    DOWNLOAD_START,
    DOWNLOAD_END,
    DOWNLOAD_SEND_OK,
    DOWNLOAD_RECEIVE,
    DOWNLOAD_TIMEOUT,
    DOWNLOAD_ERROR;

    private DownloadEventType() {
    }
}
