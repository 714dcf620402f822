/*
 * Checked exception that the TlvParser read methods throw on short or incomplete tag, length or
 * value bytes.
 */
package com.landicorp.icard;

public class TlvException extends Exception {
	private static final long serialVersionUID = -5338216933203693041L;

	public TlvException(String message) {
		super(message);
	}

	public TlvException(String message, Throwable cause) {
		super(message, cause);
	}

	public TlvException(Throwable cause) {
		super(cause);
	}
}
