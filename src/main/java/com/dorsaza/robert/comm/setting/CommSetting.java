/*
 * Holds the working audio link settings as int and float fields and acts as the factory for the
 * encoder, decoder, LinkHandler and DecodeThread. Values come from an AudioCommParam through
 * applyParams (defaults when it is null), from another CommSetting through the copy constructor,
 * or from individual setters.
 */
package com.dorsaza.robert.comm.setting;

import android.os.Handler;

import com.dorsaza.robert.comm.decode.SquareDecode;
import com.dorsaza.robert.comm.decode.WaveDecoder;
import com.dorsaza.robert.comm.encode.AudioEncoder;
import com.dorsaza.robert.comm.encode.LeadInSineEncoder;
import com.dorsaza.robert.comm.encode.LeadInSquareEncoder;
import com.dorsaza.robert.comm.link.AudioJack;
import com.dorsaza.robert.comm.link.DecodeThread;
import com.dorsaza.robert.comm.link.LinkHandler;

/**
 * LinkSession's parameters,creating encoder/decoder/LinkHandler/LinkSession's
 * factory.
 * Including wave/baudrate/audiosource/framelength/sampleRate
 */
public class CommSetting 
{

	
	/**
	 * point to Handler object ,receive message from LinkSession
	 */
	protected Handler handler = null;
	
	/**
	 * audio wave type, selects the encoder
	 */
	protected int wave = 1;

	/**
	 * Both baud rates default to 3675, the same as AudioCommParam. The non-copy constructors
	 * overwrite them through applyParams.
	 */
	protected int sendBaudrate = 3675;

	/**
	 * play audio sample freqency, default is 44.1kHZ.
	 */
	protected int sendSampleRate = 44100;

	/**
	 * android playsound's volume
	 */
	protected float sendVolume = 1.0F;

	protected int recvBaudrate = 3675;

	/**
	 * record audio sample freqency, default is 44.1kHZ.
	 */
	protected int recvSampleRate = 44100;

	/**
	 * voltage level
	 */
	protected int voltage = 3300;

	/**
	 * bitsPerSymbol and samplesPerSymbol have no counterpart in AudioCommParam, so applyParams
	 * never touches them. They stay 2 and 4 unless set directly or copied from another setting.
	 */
	protected int bitsPerSymbol = 2;

	protected int samplesPerSymbol = 4;

	/**
	 * package data's length
	 */
	protected int frameLength = 256;

	/**
	 * android record sound source, 1 = AudioSource.MIC
	 */
	protected int audioSource = 1;

	public static final int MODE_DIRECT = 0;

	public static final int MODE_ENCODED = 1;

	public static final int MIN_FRAME_LENGTH = 64;

	public CommSetting() {
		// With null, applyParams uses a fresh AudioCommParam, so the voltage initializer 3300 is
		// replaced by that class's 1500. The other fields receive the same defaults they already
		// had.
		applyParams(null);
	}

	public CommSetting(AudioCommParam initParam) {
		applyParams(initParam);
	}

	public CommSetting(CommSetting other) {
		// Copies every field, including the per-symbol counts, without going through applyParams,
		// so no frame length check runs. The Handler reference is shared, not duplicated.
		this.voltage = other.voltage;
		this.frameLength = other.frameLength;
		this.handler = other.handler;

		this.sendBaudrate = other.sendBaudrate;
		this.bitsPerSymbol = other.bitsPerSymbol;
		this.sendSampleRate = other.sendSampleRate;
		this.sendVolume = other.sendVolume;

		this.recvBaudrate = other.recvBaudrate;
		this.recvSampleRate = other.recvSampleRate;
		this.audioSource = other.audioSource;
		this.samplesPerSymbol = other.samplesPerSymbol;

		this.wave = other.wave;
	}

	public int getSendSampleRate() {
		return sendSampleRate;
	}

	/**
	 * set sent volume.
	 * 
	 * @param sendVolume
	 *            the play volume
	 */
	public void setSendVolume(float sendVolume) {
		this.sendVolume = sendVolume;
	}

	/**
	 * @param sampleRate
	 *            play sample rate, e.g. 44100hz or 22050hz
	 */
	public void setSendSampleRate(int sampleRate) {
		this.sendSampleRate = sampleRate;
	}

	/**
	 * 
	 * set observer
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * @param initParam
	 *            null means default params
	 */
	public void applyParams(AudioCommParam initParam) {
		if (initParam == null) {
			initParam = new AudioCommParam();
		}
		// The check runs before any setter, so a rejected parameter object leaves this setting
		// unchanged; for example, frameLength 32 throws while 64 passes.
		if (initParam.getFrameLength() < MIN_FRAME_LENGTH) {
			throw new IllegalArgumentException("CSetting : initSetting argument param's framelength is too small,"
					+ "it should be larger than " + MIN_FRAME_LENGTH);
		}

		// The short baud rates, voltage and frame length widen to int unchanged.
		setSendBaudrate(initParam.getSendBaud());
		setRecvBaudrate(initParam.getRecvBaud());
		setSendVolume(initParam.getSendVolume());
		setWave(initParam.getWave());

		setVoltage(initParam.getVoltage());
		setFrameLength(initParam.getFrameLength());
		setAudioSource(initParam.getAudioSource());

		setSendSampleRate(initParam.getPlaySampleFrequency());
		setRecvSampleRate(initParam.getRecordSampleFrequency());
	}

	public int getRecvSampleRate() {
		return recvSampleRate;
	}

	public void setRecvSampleRate(int sampleRate) {
		this.recvSampleRate = sampleRate;
	}

	public int getSamplesPerSymbol() {
		return samplesPerSymbol;
	}

	public void setSamplesPerSymbol(int samplesPerSymbol) {
		this.samplesPerSymbol = samplesPerSymbol;
	}

	public int getBitsPerSymbol() {
		return bitsPerSymbol;
	}

	public void setBitsPerSymbol(int bitsPerSymbol) {
		this.bitsPerSymbol = bitsPerSymbol;
	}

	public int getRecvBaudrate() {
		return recvBaudrate;
	}

	public void setRecvBaudrate(int baudrate) {
		this.recvBaudrate = baudrate;
	}

	public int getAudioSource() {
		return audioSource;
	}

	public void setAudioSource(int audioSource) {
		this.audioSource = audioSource;
	}

	public int getSendBaudrate() {
		return sendBaudrate;
	}

	public void setSendBaudrate(int baudrate) {
		this.sendBaudrate = baudrate;
	}

	public int getWave() {
		return wave;
	}

	public void setWave(int wave) {
		this.wave = wave;
	}

	public float getSendVolume() {
		return sendVolume;
	}

	public void setVoltage(int voltage) {
		this.voltage = voltage;
	}

	public int getVoltage() {
		return voltage;
	}

	public void setFrameLength(int frameLength) {
		this.frameLength = frameLength;
	}

	public int getFrameLength() {
		return frameLength;
	}

	public Handler getHandler() {
		return this.handler;
	}

	/**
	 * create a decoder
	 */
	public WaveDecoder createDecoder() {
		// The choice is made on every call from the value of AudioJack.plugged at that moment.
		if (AudioJack.plugged != null) {
			return new AudioJack.Decoder();
		}
		return new SquareDecode();
	}

	/**
	 * create an encoder matching the wave type
	 */
	public AudioEncoder createEncoder() {
		// Only wave 0 selects the sine lead-in encoder; 1 (the default) and any other value,
		// including negatives, select the square one.
		if(getWave() != 0)
		{
			return new LeadInSquareEncoder(this);
		}else
		{
			return new LeadInSineEncoder(this);
		}
	}

	/**
	 * create a LinkHandler
	 */
	public LinkHandler createLinkHandler() {
		// This factory and createLinkSession both pass this setting object itself as the
		// constructor argument.
		return new LinkHandler(this) ;
	}

	/**
	 * @see createLinkHandler
	 */
	public DecodeThread createLinkSession() {
		return new DecodeThread(this);
	}

	public String toString() {
		String s = " setting: wave = " + wave + "; sendBaudrate = " + sendBaudrate + "; sendVolume = " + sendVolume
				+ "; recvBaudrate = " + recvBaudrate + "; ; voltage = " + voltage + "; AudioSource = " + audioSource
				+ "; FrameLength = " + frameLength + "; sendSampleRate = " + sendSampleRate + "; recvSampleRate = "
				+ recvSampleRate;
		// bitsPerSymbol, samplesPerSymbol and the handler are left out of the text.
		return super.toString() + s;
	}

}
