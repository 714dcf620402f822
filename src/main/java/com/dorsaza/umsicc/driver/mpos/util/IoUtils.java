/*
 * Blocking helpers for fixed-length reads, draining a stream and quiet closing.
 */
package com.dorsaza.umsicc.driver.mpos.util;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public class IoUtils {

	/** Fills the buffer; EOFException when the stream ends first. */
	public static void readBytes(InputStream in, byte[] buffer) throws IOException {
		int read = 0;
		while (read < buffer.length) {
			// A read may return fewer bytes than asked, so the loop asks only for what is still
			// missing; bytes already read stay in the buffer when EOFException is thrown.
			int count = in.read(buffer, read, buffer.length - read);
			if (count < 0) {
				throw new EOFException();
			}
			read += count;
		}
	}

	/** Copies the rest of the stream. */
	public static void readToStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int count;
		// Stops at the end of the stream; out is neither flushed nor closed here.
		while ((count = in.read(buffer)) > 0) {
			out.write(buffer, 0, count);
		}
	}

	/** Closes it, if there is one, saying nothing of a failure. */
	public static void closeStream(Closeable stream) {
		if (stream == null) {
			return;
		}
		try {
			stream.close();
		} catch (IOException e) {
			// nothing left to do with it
		}
	}
}
