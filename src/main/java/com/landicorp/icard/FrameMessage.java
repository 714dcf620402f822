package com.landicorp.icard;

/**
 * First byte of a gas-card reply: whether the request's parameters were accepted.
 */
public enum FrameMessage {
	SUCCESS(0x00), PARA_ERROR(0x02);

	final int code;

	FrameMessage(int code) {
		this.code = code;
	}
}
