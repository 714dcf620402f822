/*
 * Appends a byte array to a named file in the logger's current debug output directory.
 */
package com.dorsaza.robert.comm.util;

import com.dorsaza.robert.comm.control.Logger;

/**
 * Appends raw data to a file of the logger's output directory.
 */
public class LogFile {

	public static void writeLog(String fileName, byte[] data) {
		LogUtil.writeLog(Logger.shareInstance().getCurrentDebugOutputDir(), fileName, data, true);
	}
}
