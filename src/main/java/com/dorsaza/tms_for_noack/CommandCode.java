package com.dorsaza.tms_for_noack;

/**
 * 帧命令码
 */
public class CommandCode {
	/**
	 * Each code is the ASCII letter the frame type starts with, so 0x41 is 'A'.
	 */
	public static final byte ACK = 0x41;
	public static final byte NAK = 0x4E;
	public static final byte DATA = 0x44;
	public static final byte PAUSE = 0x50;
	public static final byte CANCEL = 0x43;
	public static final byte SETUP = 0x53;
	public static final byte MESSAGE = 0x4D;
}
