/*
 * Single failure callback shared by every listener in this package, so one implementation can
 * report errors for any command the same way.
 */
package com.chinaums.umsicc.api.listener;

/**
 * Told when a command fails: the reader's status word or the driver's own code, and its text.
 */
public interface BaseListener {

	void onError(int code, String message);
}
