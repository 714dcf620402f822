/*
 * Receives the reports of one calibrateCommParameter run, with progress as a percentage from 0 to
 * 100.
 */
package com.dorsaza.robert.comm.api;

import com.dorsaza.robert.comm.adapter.CommParameter;

/**
 * Follows a search for working communication parameters: text on each step, the progress in
 * percent, then the result (0 with the parameters found, or a negative code with null).
 */
public interface ConnectInfoListener {

	void onInformation(String information);

	void onProgress(double progress);

	void onComplete(int result, CommParameter parameter);
}
