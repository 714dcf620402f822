/*
 * Defines the callback contract for a parameter search. A client implements it and registers it
 * through an adapter's setCallback to receive progress, per-step messages and the final outcome.
 */
package com.dorsaza.robert.comm.adapter;

import com.dorsaza.robert.comm.setting.AudioCommParam;

/**
 * Follows an adapter's search: progress from 0 to 1, text on each step with the parameters
 * tried, then the result with the parameters found (0), or a negative code.
 */
public interface AdapterListener {

	void onProgress(double progress);

	void onInformation(String information, AudioCommParam param);

	void onComplete(int result, AudioCommParam param);
}
