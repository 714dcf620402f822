/*
 * Lets a reader object stand in for the speaker and microphone. When plugged is set, LinkHandler
 * and RecordThread pass raw frame bytes to it instead of FSK audio. Frames travel as one byte per
 * short sample, and Decoder queues each recorded block back as a frame.
 */
package com.dorsaza.robert.comm.link;

import com.dorsaza.robert.comm.decode.WaveDecoder;
import com.dorsaza.robert.comm.setting.CommSetting;

import java.util.LinkedList;

/**
 * The byte seam under LinkHandler and RecordThread. On a phone nothing is plugged here: frames go
 * through the encoder to the AudioTrack and come back from the AudioRecord through the decoder.
 * A reader plugged here instead takes each frame that LinkHandler plays as bytes, unmodulated,
 * and the frames it sends back are what RecordThread records; they are carried one byte to a
 * sample, which Decoder turns back into the frame.
 */
public abstract class AudioJack {

	/** The reader in the jack, or null for the phone's audio path. */
	public static volatile AudioJack plugged;

	/** Takes one frame that the phone plays. */
	public abstract void play(byte[] frame);

	/** The next frame the reader sends, or null when none comes within timeout ms. */
	public abstract byte[] record(long timeout);

	/**
	 * Masks each byte to 0..255 so no sample is negative. For example, byte -1 becomes sample 255,
	 * and toBytes casts it back to -1, so the round trip is exact.
	 */
	static short[] toSamples(byte[] frame) {
		short[] samples = new short[frame.length];
		for (int i = 0; i < frame.length; i++) {
			samples[i] = (short) (frame[i] & 0xFF);
		}
		return samples;
	}

	static byte[] toBytes(short[] samples) {
		byte[] frame = new byte[samples.length];
		for (int i = 0; i < samples.length; i++) {
			frame[i] = (byte) samples[i];
		}
		return frame;
	}

	/** Decoder of the frames recorded from a plugged reader. */
	public static class Decoder extends WaveDecoder {

		/**
		 * Each decode call queues one whole frame. A recorded block is therefore never split or
		 * joined with another.
		 */
		private final LinkedList<byte[]> frames = new LinkedList<byte[]>();

		@Override
		public synchronized int decode(short[] samples) {
			frames.add(toBytes(samples));
			// Returns the number of frames waiting, not the number decoded by this call.
			return frames.size();
		}

		@Override
		public synchronized void configure(CommSetting setting) {
			// A new setting discards frames left from the earlier one.
			frames.clear();
		}

		@Override
		public synchronized byte[] poll() {
			return frames.poll();
		}
	}
}
