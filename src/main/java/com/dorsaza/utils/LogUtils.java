/*
 * Builds log prefixes from the call stack and formats bytes as hex through StringUtil.
 */
package com.dorsaza.utils;

import com.dorsaza.robert.comm.util.StringUtil;

/**
 * Helpers for the device SDK's log lines: where a line comes from, and bytes as hex text.
 */
public class LogUtils {

	/** "Class.method(line): " of the caller. */
	public static String prefix() {
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		// Fewer than three frames gives an empty prefix instead of an index error.
		if (stack.length < 3) {
			return "";
		}
		StackTraceElement caller = stack[2];
		String className = caller.getClassName();
		return className.substring(className.lastIndexOf('.') + 1) + "." + caller.getMethodName() + "("
				+ caller.getLineNumber() + "): ";
	}

	/** Hex text of the bytes, spaced between bytes when spaced is set. */
	public static String toHex(byte[] data, boolean spaced) {
		return StringUtil.byte2HexStr(data, spaced);
	}
}
