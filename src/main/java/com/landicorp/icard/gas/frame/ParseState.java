package com.landicorp.icard.gas.frame;

/**
 * Outcome of parsing the parameters of a gas-card read/write frame; NONE adds no status word to the
 * reply.
 */
public enum ParseState {
	NONE(-1), SUCCESS(0x9000), LC_ERROR(0x6700);

	final int statusWord;

	ParseState(int statusWord) {
		this.statusWord = statusWord;
	}
}
