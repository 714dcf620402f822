/*
 * Pairs an error code with a message and defines the status codes and message texts used across
 * the package. setMessageForCode looks up text for a code and stores it in errorMessage. It leaves
 * errorCode as it was, so callers set the code separately.
 */
package com.dorsaza.tms_for_noack;

/**
 * 状态码及错误信息
 */
public class DownloadStatus {
	public static final int SUCCESS = 0;
	/**
	 * 14 is the value ReceiveTimeoutTask posts as arg1. Its message text is the same as
	 * TIMEOUT_MESSAGE.
	 */
	public static final int DEVICE_TIMEOUT = 14;

	public static final String DEVICE_TIMEOUT_MESSAGE = "Timeout,prompt check the device is power on. ";

	/**
	 * These three codes have no message constant; setMessageForCode gives them the unknown-error
	 * text.
	 */
	public static final int STATUS_17 = 17;
	public static final int STATUS_18 = 18;
	public static final int STATUS_20 = 20;

	public static final String BLUETOOTH_DISCONNECTED_MESSAGE = "Bluetooth channel disconnected";


	/**
	 * Codes 1 and 2 are protected, so only package and subclass code can name them.
	 */
	protected static final int PARSE_NOT_OVER = 1;
	protected static final String PARSE_NOT_OVER_MESSAGE = "Parse the wave data isn't over!";

	protected static final int PARSE_ALREADY_OVER = 2;
	protected static final String PARSE_ALREADY_OVER_MESSAGE = "Parse the wave data is already over!";

	public static final int DECODE_FAILED = 3;
	public static final String DECODE_FAILED_MESSAGE = "Failed to decode audio waveform, prompt send command again.";

	public static final int OUT_OF_MEMORY = 4;
	public static final String OUT_OF_MEMORY_MESSAGE = "Not enough memory, call closeAudioResource and open device again.";

	public static final int TIMEOUT = 5;
	public static final String TIMEOUT_MESSAGE = "Timeout,prompt check the device is power on. ";

	public static final int BYTE_FORMAT_ERROR = 6;
	public static final String BYTE_FORMAT_ERROR_MESSAGE = "Byte format error, prompt send command again.";

	public static final int FRAME_FORMAT_ERROR = 7;
	public static final String FRAME_FORMAT_ERROR_MESSAGE = "Frame format error, prompt send command again.";

	public static final int UNKNOWN_ERROR = 8;
	public static final String UNKNOWN_ERROR_MESSAGE = "Unknown Error, call closeResource and open device again.";

	public static final int AUDIO_TRACK_WRITE_ERROR = 9;
	public static final String AUDIO_TRACK_WRITE_ERROR_MESSAGE = "AudioTrack write data error, you must call openDevice again.";

	public static final int AUDIO_RECORD_READ_ERROR = 10;
	public static final String AUDIO_RECORD_READ_ERROR_MESSAGE = "AudioRecord read data error, you must call openDevice again.";

	public static final int EXCHANGE_STATE_ERROR = 11;
	public static final String EXCHANGE_STATE_ERROR_MESSAGE = "Exchage state error,prompt send command again.";

	/**
	 * Codes 12 and 13 have no case in setMessageForCode, so setMessageForCode(12) stores
	 * UNKNOWN_ERROR_MESSAGE, not CANCEL_SUCCESS_MESSAGE.
	 */
	public static final int CANCEL_SUCCESS = 12;
	public static final String CANCEL_SUCCESS_MESSAGE = "Cancel success.";

	public static final int CANCEL_FAILED = 13;
	public static final String CANCEL_FAILED_MESSAGE = "Cancel failed.";



	/**
	 * Both fields stay mutable. Nothing keeps errorMessage matched to errorCode except callers
	 * using setMessageForCode.
	 */
	private int errorCode;
	private String errorMessage;

	/**
	 * @param errorCode    错误码
	 * @param errorMessage 错误信息
	 */
	public DownloadStatus(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	/**
	 * @return 错误码
	 */
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * @param errorCode 错误码
	 */
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * @param errorMessage 错误信息
	 */
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * @return 错误信息
	 */
	public String getErrorMessage() {
		return this.errorMessage;
	}

	/**
	 * 根据错误码设置错误信息
	 *
	 * @param code 错误码
	 */
	public void setMessageForCode(int code) {
		// Example: setMessageForCode(7) stores FRAME_FORMAT_ERROR_MESSAGE. setMessageForCode(0)
		// has no case, so it reaches default and stores UNKNOWN_ERROR_MESSAGE.
		String errorMsg = "";
		switch (code) {
			case PARSE_NOT_OVER: {
				errorMsg = PARSE_NOT_OVER_MESSAGE;
				break;
			}
			case PARSE_ALREADY_OVER: {
				errorMsg = PARSE_ALREADY_OVER_MESSAGE;
				break;
			}
			case DECODE_FAILED: {
				errorMsg = DECODE_FAILED_MESSAGE;
				break;
			}
			case OUT_OF_MEMORY: {
				errorMsg = OUT_OF_MEMORY_MESSAGE;
				break;
			}
			case TIMEOUT: {
				errorMsg = TIMEOUT_MESSAGE;
				break;
			}
			case BYTE_FORMAT_ERROR: {
				errorMsg = BYTE_FORMAT_ERROR_MESSAGE;
				break;
			}
			case FRAME_FORMAT_ERROR: {
				errorMsg = FRAME_FORMAT_ERROR_MESSAGE;
				break;
			}
			case UNKNOWN_ERROR: {
				errorMsg = UNKNOWN_ERROR_MESSAGE;
				break;
			}
			case AUDIO_TRACK_WRITE_ERROR: {
				errorMsg = AUDIO_TRACK_WRITE_ERROR_MESSAGE;
				break;
			}
			case AUDIO_RECORD_READ_ERROR: {
				errorMsg = AUDIO_RECORD_READ_ERROR_MESSAGE;
				break;
			}
			case EXCHANGE_STATE_ERROR: {
				errorMsg = EXCHANGE_STATE_ERROR_MESSAGE;
				break;
			}
			default: {
				errorMsg = UNKNOWN_ERROR_MESSAGE;
				break;
			}
		}

		// Only errorMessage changes here.
		setErrorMessage(errorMsg);
	}
}
