/*
 * Callback interface for download completion, progress reported as current out of all, and an
 * integer error code.
 */
package com.dorsaza.tms_for_noack;

/**
 * 下载事件回调类
 */
public interface ProgressCallback {
	public void onDone();

	public void onProgress(int current, int all);

	public void onError(int ret);
}
