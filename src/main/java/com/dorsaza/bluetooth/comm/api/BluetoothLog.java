package com.dorsaza.bluetooth.comm.api;

import android.util.Log;

/**
 * Static wrapper over android.util.Log that can be switched off for the whole process.
 */
public class BluetoothLog {
	private static boolean enabled = true;
	private static final String TAG = "BluetoothLog";
	
	/**
	 * Log at different levels, only when logging is enabled.
	 */
	public static int verbose(String tag, String msg) {
		if (enabled) {
			return Log.v(tag, msg);	
		} else {
			// When logging is disabled, returns 1 in place of the byte count that Log would
			// return.
			return 1;
		}
		
	}
	
	public static int debug(String tag, String msg){
		if (enabled) {
			return Log.d(tag, msg);
		} else {
			return 1;
		}
	}
	
	public static int info(String tag, String msg) {
		if (enabled) {
			return Log.i(tag, msg);
		} else {
			return 1;
		}
	}
	
	public static int warn(String tag, String msg) {
		if (enabled) {
			return Log.w(tag, msg);
		} else {
			return 1;
		}
	}
	
	public static int error(String tag, String msg) {
		if (enabled) {
			return Log.e(tag, msg);
		} else {
			return 1;
		}
	}
	
	/** Short name of debug. */
	public static int d(String tag, String msg) {
		return debug(tag, msg);
	}

	/** Short name of error. */
	public static int e(String tag, String msg) {
		return error(tag, msg);
	}

	public static int errorWithThrowable(String tag, String msg, Throwable t) {
		if (enabled) {
			return Log.e(tag, msg, t);
		} else {
			return 1;
		}
	}
	
	/**
	 * This method is mainly used to set if using log or not.The default value is true.You can turn off the
	 * log by this api when the sdk is working very well.
	 * @param enabled : true means you want to use log,false means turn off the log.
	 */
	public static void setEnabled(boolean enabled) {
		Log.d(TAG , "log enable=" + enabled);
		BluetoothLog.enabled = enabled;
	}

	public static boolean isEnabled() {
		return enabled;
	}
}
