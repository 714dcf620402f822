/*
 * Signals a frame that cannot be parsed; the code stays 0 until setErrorCode is called, because
 * the constructor takes only a message.
 */
package com.dorsaza.bluetooth.comm.api;

/**
 * A malformed frame; the error code is one of FrameUtil's ERR_ values.
 */
public class FrameException extends Exception {
	private int errorCode;

	public FrameException(String message) {
		super(message);
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
}
