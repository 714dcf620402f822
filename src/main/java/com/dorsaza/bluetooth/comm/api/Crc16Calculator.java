/*
 * Computes a 16-bit CRC of a byte array, one bit at a time. Empty input returns 0xFFFF, which
 * becomes (short) -1.
 */
package com.dorsaza.bluetooth.comm.api;

/**
 * CRC-16 of a file sent to the device (polynomial 0x1021, initial value 0xFFFF, no reflection).
 */
public class Crc16Calculator {

	public short calculate(byte[] data) {
		int crc = 0xFFFF;
		for (int i = 0; i < data.length; i++) {
			crc ^= (data[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				// crc is never masked to 16 bits, and the higher bits that build up never move
				// into the low 16 bits, so the final short cast gives the right value.
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return (short) crc;
	}
}
