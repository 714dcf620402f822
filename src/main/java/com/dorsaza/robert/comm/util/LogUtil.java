/*
 * Appends or writes byte data to files in a directory, creating the directory when needed; text
 * and 16-bit samples are converted to bytes first.
 */
package com.dorsaza.robert.comm.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the debug logs of the audio engine into files of a directory.
 */
public class LogUtil {

	public static boolean mkdirs(File dir) {
		return dir.isDirectory() || dir.mkdirs();
	}

	/** Appends one line "time msg" to the file named tag. */
	public static void writeLog(String dir, String tag, String time, String msg) {
		// Uses the platform default charset for the line's bytes.
		write(dir, tag, (time + " " + msg + "\n").getBytes(), true);
	}

	public static void writeLog(String dir, String tag, byte[] data, boolean append) {
		write(dir, tag, data, append);
	}

	public static void writeLog(String dir, String tag, short[] data, boolean append) {
		write(dir, tag, StringUtil.shortArrayToByteArray(data), append);
	}

	/**
	 * Synchronized, so lines from several threads to the same file do not interleave. Null data,
	 * or a directory that cannot be made, writes nothing, and I/O errors are printed but not
	 * thrown.
	 */
	private static synchronized void write(String dir, String tag, byte[] data, boolean append) {
		File folder = new File(dir);
		if (data == null || !mkdirs(folder)) {
			return;
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(new File(folder, tag == null ? "StrDebugLog.txt" : tag), append);
			out.write(data);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
