/*
 * Process-wide logger configured by a bitmask debug level. Bit 1 writes text lines to files, bit 2
 * writes to Logcat, and bit 4 writes raw byte or short streams to files. The level starts at
 * COMM_DEBUG_NONE, so nothing is written until setDebugLevel() is called. Files go to a directory
 * on external storage named from the device manufacturer and model, and setDebugOutputDir() can
 * replace it. Text and stream calls both resolve to synchronized methods that check the level bits
 * before delegating to LogUtil.
 */
package com.dorsaza.robert.comm.control;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.dorsaza.robert.comm.util.LogUtil;

import java.io.File;
import java.util.Date;

public class Logger implements ICommDebug
{
	private int debugLevel;
	private static Logger instance = null;
	private File outputDir;

	private Logger() {
		debugLevel = ICommDebug.COMM_DEBUG_NONE;
		outputDir = null;
		String tmpf = "CommDebug_" + Build.MANUFACTURER + "_" + Build.MODEL;
		File ext = Environment.getExternalStorageDirectory();
		outputDir = new File(ext.getPath() + File.separator + tmpf);
		LogUtil.mkdirs(outputDir);
	}

	/**
	 * Creates the instance on first call and returns the same one after that.
	 */
	public static Logger shareInstance() {
		if (null == instance) {
			instance = new Logger();
		}
		return instance;
	}

	public synchronized int getCurrentDebugLevel() {
		return debugLevel;
	}

	public String getCurrentDebugOutputDir() {
		return outputDir.getAbsolutePath();
	}

	public synchronized boolean setDebugLevel(int which) {
		debugLevel = which;
		return true;
	}

	/**
	 * The directory changes only when LogUtil.mkdirs succeeds. Otherwise the previous one stays.
	 */
	public synchronized boolean setDebugOutputDir(String dir) {
		File newdir = new File(dir);
		if (LogUtil.mkdirs(newdir)) {
			outputDir = newdir;
			return true;
		} else {
			return false;
		}
	}

	public void writeLog(String msg)
	{
		writeLog("StrDebugLog.txt", msg);
	}
	
	public synchronized void writeLog(String tag, String msg) {
		// The locale-formatted time is the file entry's timestamp, and it becomes the Logcat tag
		// when tag is null.
		String tmpf = new Date().toLocaleString();
		// COMM_DEBUG_ALL (-1) has every bit set, so it enables the file, Logcat and stream
		// branches.
		if ((debugLevel & ICommDebug.COMM_DEBUG_FILE_ALONE) != 0) {
			LogUtil.writeLog(outputDir.getAbsolutePath(), tag, tmpf, msg);
		}
		if ((debugLevel & ICommDebug.COMM_DEBUG_LOG_ALONE) != 0) {
			if (null == tag) {
				Log.d(tmpf, msg);
			} else {
				// The tag's first letter picks the Logcat priority. For example,
				// "I-CCommController.txt" logs with Log.i, and unrecognized letters fall back to
				// Log.d.
				char tmpc = tag.charAt(0);
				switch (tmpc) {
				case 'D':
				case 'd':
					Log.d(tag, msg);
					break;
				case 'I':
				case 'i':
					Log.i(tag, msg);
					break;
				case 'W':
				case 'w':
					Log.w(tag, msg);
					break;
				case 'E':
				case 'e':
					Log.e(tag, msg);
					break;
				default:
					Log.d(tag, msg);
					break;
				}
			}
		}
	}
	
	public void writeLog(byte[] data)
	{
		writeLog("AudioLog.pcm", data);
	}

	public void writeLog(String tag, byte[] data) {
		writeLog(tag, data, true);
	}

	/**
	 * Stream data is written only when bit 4 is set. The single-argument overloads above always
	 * append.
	 */
	public synchronized void writeLog(String tag, byte[] data, boolean append) {
		if ((debugLevel & ICommDebug.COMM_DEBUG_STREAM_ALONE) != 0) {
			LogUtil.writeLog(outputDir.getAbsolutePath(), tag, data, append);
		}
	}

	public void writeLog(String tag, short[] data) {
		writeLog(tag, data, true);
	}

	public synchronized void writeLog(String tag, short[] data, boolean append) {
		if ((debugLevel & ICommDebug.COMM_DEBUG_STREAM_ALONE) != 0) {
			LogUtil.writeLog(outputDir.getAbsolutePath(), tag, data, append);
		}
	}
}
