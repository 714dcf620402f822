/*
 * Listener for download progress counts, error codes and completion.
 */
package com.dorsaza.bluetooth.comm.api;

public interface DownloadCallback {
	void onDownloadProgress(int current, int total);
	void onDownloadError(int error);
	void onDownloadComplete();
}
