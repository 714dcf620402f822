/*
 * Pairs an integer result code with a message string. The constants define the codes and their
 * default texts, and setMessageForCode fills in the message from a code while leaving the code
 * field untouched.
 */
package com.dorsaza.bluetooth.comm.api;

public class ResultCode {
	/**
	 * Has no message constant, so setMessageForCode(0) yields the unknown-error text.
	 */
	public static final int SUCCESS_CODE = 0;

	public static final int NO_MEMORY_CODE = 4;
	public static final String NO_MEMORY_MESSAGE = "Not enough memory, call closeAudioResource and open device again.";
	public static final int BYTE_FORMAT_CODE = 6;
	public static final String BYTE_FORMAT_MESSAGE = "Byte format error, prompt send command again.";
	public static final int FRAME_FORMAT_CODE = 7;
	public static final String FRAME_FORMAT_MESSAGE = "Frame format error, prompt send command again.";
	public static final int UNKNOWN_CODE = 8;
	public static final String UNKNOWN_MESSAGE = "Unknown Error, call closeResource and open device again.";
	public static final int AUDIO_TRACK_WRITE_CODE = 9;
	public static final String AUDIO_TRACK_WRITE_MESSAGE = "AudioTrack write data error, you must call openDevice again.";
	public static final int AUDIO_RECORD_READ_CODE = 10;
	public static final String AUDIO_RECORD_READ_MESSAGE = "AudioRecord read data error, you must call openDevice again.";
	public static final int EXCHANGE_STATE_CODE = 11;
	public static final String EXCHANGE_STATE_MESSAGE = "Exchage state error,prompt send command again.";
	/**
	 * Codes 12, 14, 17 and 20 have message constants but no case in setMessageForCode, so passing
	 * any of them produces the unknown-error text.
	 */
	public static final int CANCEL_SUCCESS_CODE = 12;
	public static final String CANCEL_SUCCESS_MESSAGE = "Cancel success.";
	public static final int CANCEL_FAILED_CODE = 14;
	public static final String CANCEL_FAILED_MESSAGE = "Cancel failed.";
	public static final int TIMEOUT_PROMPT_CODE = 17;
	public static final String TIMEOUT_PROMPT_MESSAGE = "Timeout,prompt check the device is power on. ";
	public static final int CHANNEL_DISCONNECTED_CODE = 20;
	public static final String CHANNEL_DISCONNECTED_MESSAGE = "Bluetooth channel disconnected";

	/**
	 * Reserved codes 13 and 18 have no message and fall to the unknown-error text in
	 * setMessageForCode.
	 */
	public static final int RESERVED_CODE_13 = 13;
	public static final int RESERVED_CODE_18 = 18;

	/**
	 * Protected, so these are visible only within this package and to subclasses, unlike the
	 * public codes.
	 */
	protected static final int WAVE_NOT_OVER_CODE = 1;
	protected static final String WAVE_NOT_OVER_MESSAGE = "Parse the wave data isn't over!";
	protected static final int WAVE_ALREADY_OVER_CODE = 2;
	protected static final String WAVE_ALREADY_OVER_MESSAGE = "Parse the wave data is already over!";
	public static final int DECODE_FAILED_CODE = 3;
	public static final String DECODE_FAILED_MESSAGE = "Failed to decode audio waveform, prompt send command again.";
	/**
	 * Same text as TIMEOUT_PROMPT_MESSAGE but a different code, 5 instead of 17; only 5 is mapped
	 * by setMessageForCode.
	 */
	public static final int TIMEOUT_CODE = 5;
	public static final String TIMEOUT_MESSAGE = "Timeout,prompt check the device is power on. ";

	private int code;
	private String message;

	public ResultCode(int code, String message) {
		super();
		this.code = code;
		this.message = message;
	}

	/**
	 * @return the code
	 */
	public int getCode() {
		return code;
	}

	/**
	 * @param code
	 *            the code to set
	 */
	public void setCode(int code) {
		this.code = code;
	}

	/**
	 * @param message
	 *            the message to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Maps the argument to a message through the switch below and stores it via setMessage. The
	 * parameter shadows the code field, so getCode() still returns the old value. Example: 5 gives
	 * the timeout text, while 17 or any unlisted value gives UNKNOWN_MESSAGE.
	 */
	public void setMessageForCode(int code) {
		String message = null;
		switch (code) {
		case WAVE_NOT_OVER_CODE:
			message = WAVE_NOT_OVER_MESSAGE;
			break;
		case WAVE_ALREADY_OVER_CODE:
			message = WAVE_ALREADY_OVER_MESSAGE;
			break;
		case DECODE_FAILED_CODE:
			message = DECODE_FAILED_MESSAGE;
			break;
		case NO_MEMORY_CODE:
			message = NO_MEMORY_MESSAGE;
			break;
		case TIMEOUT_CODE:
			message = TIMEOUT_MESSAGE;
			break;
		case BYTE_FORMAT_CODE:
			message = BYTE_FORMAT_MESSAGE;
			break;
		case FRAME_FORMAT_CODE:
			message = FRAME_FORMAT_MESSAGE;
			break;
		case AUDIO_TRACK_WRITE_CODE:
			message = AUDIO_TRACK_WRITE_MESSAGE;
			break;
		case AUDIO_RECORD_READ_CODE:
			message = AUDIO_RECORD_READ_MESSAGE;
			break;
		case EXCHANGE_STATE_CODE:
			message = EXCHANGE_STATE_MESSAGE;
			break;
		default:
			message = UNKNOWN_MESSAGE;
			break;
		}

		// The local variable shadows the field of the same name, so the setter is what updates the
		// object.
		this.setMessage(message);

	}

}
