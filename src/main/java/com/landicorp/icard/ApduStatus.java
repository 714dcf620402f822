package com.landicorp.icard;

/**
 * How a card operation ended, as the status word at the end of a gas-card reply.
 */
public enum ApduStatus {
	SUCCESS(0x9000), ERROR(0x6F00), AUTH_ERROR(0x6982), LE_ERROR(0x6C00), LC_ERROR(0x6700);

	final int statusWord;

	ApduStatus(int statusWord) {
		this.statusWord = statusWord;
	}
}
