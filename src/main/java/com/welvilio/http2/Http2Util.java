/*
 * Holds byte values for frame types, flags, settings, stream states and error codes, plus helpers
 * that detect the connection preface in a byte array. Each public contains method forwards to a
 * guarded search that rejects null or empty input and turns any exception into a logged false. The
 * search itself, indexOfSequenceFrom, scans for the pattern's first byte and then compares the
 * remaining bytes.
 */
package com.welvilio.http2;

import com.welvilio.logging.AgentLogger;

public final class Http2Util {

	private static  byte ERROR_STREAM_CLOSED             = 0x5;
	private static  byte ERROR_FRAME_SIZE                = 0x6;

	/**
	 * SETTING_NONE, FRAME_TYPE_NONE and ERROR_NONE have no initializer and so hold 0.
	 */
	private static  byte SETTING_NONE;
	private static  byte SETTING_HEADER_TABLE_SIZE       = 0x1;
	private static  byte SETTING_ENABLE_PUSH             = 0x2;
	private static  byte SETTING_MAX_CONCURRENT_STREAMS  = 0x3;
	private static  byte SETTING_INITIAL_WINDOW_SIZE     = 0x4;
	private static  byte SETTING_MAX_FRAME_SIZE          = 0x5;

	private static   byte FRAME_TYPE_NONE;
	private static   byte FRAME_TYPE_DATA = 0x1;
	private static   byte FRAME_TYPE_HEADERS = 0x2;
	private static   byte FRAME_TYPE_PRIORITY = 0x3;
	private static   byte FRAME_TYPE_RST_STREAM = 0x4;
	private static   byte FRAME_TYPE_SETTINGS = 0x5;
	private static   byte FRAME_TYPE_PUSH_PROMISE = 0x6;
	private static   byte FRAME_TYPE_PING = 0x7;
	private static   byte FRAME_TYPE_GOAWAY = 0x8;
	private static   byte FRAME_TYPE_WINDOW_UPDATE = 0x9;
	private static   byte FRAME_TYPE_CONTINUATION = 0xa;
	private static   byte FRAME_TYPE_UNKNOWN = 0xb;

 	/**
 	 * Ack and end stream share 0x1, priority and its alias share 0x20, and end headers and end
 	 * push promise share 0x4; which meaning applies depends on the frame type.
 	 */
 	private static  byte FLAG_ACK = 0x1;
 	private static  byte FLAG_END_STREAM = 0x1;
 	private static  byte FLAG_PRIORITY = 0x20;
 	private static  byte FLAG_PRIORITY_ALIAS = 0x20;
 	private static  byte FLAG_PADDED = 0x8;
 	private static  byte FLAG_END_HEADERS = 0x4;
	private static  byte FLAG_END_PUSH_PROMISE = 0x4;

	private static  byte STATE_IDLE = 0x1;
	private static  byte STATE_OPEN = 0x2;
	private static  byte STATE_HALF_CLOSED = 0x3;
	private static  byte STATE_CLOSED = 0x4;

	private static  byte ERROR_NONE;
	private static  byte ERROR_PROTOCOL = 0x1;
	private static  byte ERROR_INTERNAL = 0x2;
	private static  byte ERROR_FLOW_CONTROL = 0x3;
	private static  byte ERROR_SETTINGS_TIMEOUT = 0x4;
	private static  byte ERROR_STREAM_CLOSED_ALIAS = 0x5;
	private static  byte ERROR_FRAME_SIZE_ALIAS = 0x6;
	private static  byte ERROR_REFUSED_STREAM = 0x7;
	private static  byte ERROR_CANCEL = 0x8;
	private static  byte ERROR_COMPRESSION = 0x9;
	private static  byte ERROR_CONNECT = 0xa;
	private static  byte ERROR_ENHANCE_YOUR_CALM = 0xb;
	private static  byte ERROR_INADEQUATE_SECURITY = 0xc;
	private static  byte ERROR_HTTP_1_1_REQUIRED = 0xd;

	/**
	 * Names follow FRAME_TYPE_DATA through FRAME_TYPE_CONTINUATION in order, so a name's index is
	 * the constant minus one, e.g. FRAME_TYPE_SETTINGS 0x5 is index 4.
	 */
	private static  String[] FRAME_NAMES = {"DATA", "HEADERS", "PRIORITY", "RST_STREAM", "SETTINGS", "PUSH_PROMISE", "PING", "GOAWAY", "WINDOW_UPDATE", "CONTINUATION"};

	private static int DEFAULT_MAX_FRAME_SIZE      = 16384;
	/**
	 * 16777215, the largest value three length bytes can hold.
	 */
	private static int MAX_FRAME_LENGTH      = (1<<24)-1;

	/**
	 * Every character is ASCII, so getBytes yields 24 bytes under any ASCII-compatible default
	 * charset.
	 */
	private static String PREFACE_TEXT = "PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n"; //24b
	private static final byte[] PREFACE_TEXT_BYTES = PREFACE_TEXT.getBytes();
	// "PRI * HTTP/2.0\r\n\r\n"
	public static final byte[] PREFACE_BYTES = new byte[]{0x50,0x52,0x49,0x20,0x2a,0x20,0x48,0x54,0x54,0x50,0x2f,0x32,0x2e,0x30,0x0d,0x0a,0x0d,0x0a};

	/**
	 * Matches the 24-byte text anywhere in buf, not only at its start.
	 */
	public static boolean containsPreface(byte[] buf){
		return containsSequence(buf, PREFACE_TEXT_BYTES);
	}

	public static boolean containsPrefaceFrom(byte[] buf, int offset){
		return containsSequenceFrom(buf, offset, PREFACE_TEXT_BYTES);
	}

	private static boolean containsConnectionPreface(byte[] buf){
		return containsSequence(buf, PREFACE_BYTES);
	}

	/**
	 * Searches from the offset for the 18-byte PREFACE_BYTES instead of the 24-byte text, so fewer
	 * bytes need to be present for a match.
	 */
	public static boolean containsConnectionPrefaceFrom(byte[] buf, int offest){
		return containsSequenceFrom(buf, offest, PREFACE_BYTES);
	}

	private static boolean containsSequence(byte[] buf, byte[] pattern) {
		if(buf==null || buf.length==0 || pattern==null || pattern.length==0){ return false; }
		try {
			int size = indexOfSequenceFrom(buf, pattern, 0);
			return (size >= 0);
		} catch (Exception e) {
			e.printStackTrace();
			AgentLogger.getInstance().error("get target array index in source array exception", e);
		}
		return false;
	}

	/**
	 * An offset past the end makes the search return -1, so the result is false.
	 */
	private static boolean containsSequenceFrom(byte[] buf, int offset, byte[] pattern) {
		if(buf==null || buf.length==0 || pattern==null || pattern.length==0){ return false; }
		try {
			int size = indexOfSequenceFrom(buf, pattern, offset);
			return (size >= 0);
		} catch (Exception e) {
			e.printStackTrace();
			AgentLogger.getInstance().error("get target array index in source array exception", e);
		}
		return false;
	}

	private static int indexOfSequence(byte[] buf, byte[] pattern){
		return indexOfSequenceFrom(buf, pattern, 0);
	}

	/**
	 *
	 * @param buf
	 * @param pattern
	 * @param search
	 * @return the start of the pattern within buf[] or -1 if the pattern is not found
	 */
	private static int indexOfSequenceFrom(byte[] buf, byte[] pattern, int search) {
		// With a nonempty pattern, a start at or past the end returns -1, and a negative start is
		// treated as 0. A pattern longer than buf makes last negative, so the loop never runs and
		// -1 is returned.
		final int olen = buf.length,
				plen = pattern.length;
		if (search >= olen) {
			if (plen != 0)
				return -1;
			return olen;
		}
		if (search < 0)
			search = 0;
		if (plen == 0)
			return search;

		final byte first = pattern[0];
		final int last = olen - plen;
		// Example: buf {1,2,3,2,3} with pattern {2,3} gives last 3. At i 0 the byte 1 does not
		// match, so the skip loop moves i to 1. Comparing from index 2 matches 3, index0 reaches
		// end 3, and the method returns 1.
		for (int i = search; i <= last; i++) {
			// Look for first byte.
			if (buf[i] != first) {
				while (++i <= last && buf[i] != first) {}
			}
			// Found first byte, now compare the rest of the pattern
			if (i <= last) {
				int index0 = i + 1;
				int end = index0 + plen - 1;
				for (int index1 = 1; index0 < end && buf[index0] == pattern[index1]; index0++, index1++) {}
				// index0 reaches end only if pattern bytes 1 through plen-1 all matched; for a
				// one-byte pattern, end equals index0 at once and any first-byte hit is returned.
				if (index0 == end) {
					return i;
				}
			}
		}
		return -1;
	}

	// sourceOffset and targetOffset are not used by the search
	private static int indexOfRange(byte[] source, int sourceOffset, int sourceCount, byte[] pattern, int targetOffset, int targetCount, int search) {
		final int olen = sourceCount,
				plen = targetCount;
		if (search >= olen) {
			if (plen == 0)
				return olen;
			return -1;
		}
		if (search < 0)
			search = 0;
		if (plen == 0)
			return search;

		final byte first = pattern[0];
		final int last = olen - plen;
		for (int i = search; i <= last; i++) {
			// Look for first byte.
			if (source[i] != first) {
				while (++i <= last && source[i] != first) {}
			}
			// Found first byte, now compare the rest of the pattern
			if (i <= last) {
				int index0 = i + 1;
				int end = index0 + plen - 1;
				for (int index1 = 1; index0 < end && source[index0] == pattern[index1]; index0++, index1++) {}
				if (index0 == end) {
					return i;
				}
			}
		}
		return -1;
	}
}
