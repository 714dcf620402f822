/*
 * Holds the raw audio link parameters as plain primitive fields with defaults: wave type, baud
 * rates, volume, voltage, audio source, frame length and sample rates. Callers can duplicate them
 * through copy or clone. CommSetting.applyParams reads them through the getters and widens the
 * short fields to int, and CommParamLoader can create a parameter class by name and fill it from
 * XML.
 */
package com.dorsaza.robert.comm.setting;

import com.dorsaza.robert.comm.control.Logger;

/**
 * AudioComm interface's parameters object.
 * 
 * Including Audio frequency,vol 
 */
public class AudioCommParam implements Cloneable {
	/**
	 * wave type
	 */
	private int wave = 1;

	/**
	 * send baud rate
	 */
	private short sendBaud = (short) 3675;

	/**
	 * android play audio's volume
	 */
	private float sendVolume = 1f;

	/**
	 * recv baud rate
	 */
	private short recvBaud = (short) 3675;

	/**
	 * android record audio source
	 */
	private int audioSource = 1;

	/**
	 * voltage level
	 */
	private short voltage = (short) 1500;

	/**
	 * package data's length
	 */
	private short frameLength = (short) 0x100;

	/**
	 * android playsound's frequency
	 */
	private int playSampleFrequency = 44100;

	/**
	 * android recordsound's frequency
	 */
	private int recordSampleFrequency = 44100;

	private static final String LOG_FILE_NAME = "I-AudioCommParam.txt";

	/**
	 * Every field keeps its initializer here: wave 1, 3675 baud each way, volume 1, voltage 1500,
	 * source 1, frame length 256 (0x100) and 44100 Hz both ways. CommSetting uses this when it is
	 * given a null parameter object.
	 */
	public AudioCommParam() {
	}

	/*
	 * @param filePath is not used now.
	 */
	public AudioCommParam(int wave, short sendBaudRate, float sendVolume, short recvBaudRate, short voltage,
			int audioSource, short frameLength, String filePath) {
		this.wave = wave;
		this.sendBaud = sendBaudRate;
		this.sendVolume = sendVolume;
		this.recvBaud = recvBaudRate;
		this.audioSource = audioSource;
		this.voltage = voltage;
		this.frameLength = frameLength;
		// Both sample frequencies are forced to 44100 whatever the other arguments are, so callers
		// that need another rate must call the sample frequency setters afterwards.
		this.playSampleFrequency = 44100;
		this.recordSampleFrequency = 44100;
	}

	public int getPlaySampleFrequency() {
		return playSampleFrequency;
	}

	public void setSendVolume(float sendVolume) {
		this.sendVolume = sendVolume;
	}

	public void setPlaySampleFrequency(int playSampleFrequency) {
		this.playSampleFrequency = playSampleFrequency;
	}

	public void setSendBaud(short sendBaud) {
		this.sendBaud = sendBaud;
	}

	public int getRecordSampleFrequency() {
		return this.recordSampleFrequency;
	}

	public void setRecordSampleFrequency(int recordSampleFrequency) {
		this.recordSampleFrequency = recordSampleFrequency;
	}

	public void setRecvBaud(short recvBaud) {
		this.recvBaud = recvBaud;
	}

	public int getWave() {
		return wave;
	}

	public void setWave(int wave) {
		this.wave = wave;
	}

	public void setVoltage(short voltage) {
		this.voltage = voltage;
	}

	public short getSendBaud() {
		return sendBaud;
	}

	public void setAudioSource(int source) {
		this.audioSource = source;
	}

	public void setFrameLength(short frameLength) {
		this.frameLength = frameLength;
	}

	public float getSendVolume() {
		return sendVolume;
	}

	public short getRecvBaud() {
		return recvBaud;
	}

	public short getVoltage() {
		return voltage;
	}

	public int getAudioSource() {
		return audioSource;
	}

	public short getFrameLength() {
		return frameLength;
	}

	public AudioCommParam copy() {
		try {
			// Object.clone copies field by field, and every field is a primitive, so the copy
			// shares no mutable state with this object.
			return (AudioCommParam) super.clone();
		} catch (CloneNotSupportedException e) {
			// A failed clone is only logged and null is returned, so callers of both copy and
			// clone must handle null.
			Logger.shareInstance().writeLog(LOG_FILE_NAME,
					"AudioCommParam : clone throw CloneNotSupportedException = " + e.getMessage());
		}
		return null;
	}

	@Override
	public Object clone() {
		return this.copy();
	}

	public String toString() {
		String s = " { wave = " + wave + " sendBaud = " + sendBaud + " sendVolume = " + sendVolume + " recvBaud = " + recvBaud
				+ " audioSource = " + audioSource + " voltage = " + voltage + " frameLength = " + frameLength
				+ " playSampleFrequency = " + playSampleFrequency + " recordSampleFrequency = "
				+ recordSampleFrequency + " } ";
		// The text starts with Object's class-name-and-hash string, followed by all nine field
		// values.
		return super.toString() + s;
	}
}
