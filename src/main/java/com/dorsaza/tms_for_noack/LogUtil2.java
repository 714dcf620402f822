/*
 * Static wrappers over android.util.Log, one per priority, passing tag and message through
 * unchanged; errorWithCause also hands the throwable to Log.e.
 */
package com.dorsaza.tms_for_noack;

import android.util.Log;

/**
 * Log lines of the TMS sender.
 */
class LogUtil2 {

	static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	static void warn(String tag, String msg) {
		Log.w(tag, msg);
	}

	static void error(String tag, String msg) {
		Log.e(tag, msg);
	}

	static void errorWithCause(String tag, String msg, Throwable cause) {
		Log.e(tag, msg, cause);
	}
}
