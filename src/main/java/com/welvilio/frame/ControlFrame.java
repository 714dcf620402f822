/*
 * Wraps a TLV object built from a time span, offset and limit, always passing type byte 5.
 */
package com.welvilio.frame;

import com.welvilio.codec.TlvObject;

public final class ControlFrame extends TlvObject {

	public ControlFrame(long startTime, long endTime, int offset, int limit, byte flag) {
		super(startTime, endTime, offset, limit, (byte) 5);
	}
}
