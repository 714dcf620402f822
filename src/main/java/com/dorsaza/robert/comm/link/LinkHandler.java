/*
 * Plays frames on one worker thread. Callers encode a frame into samples, queue them with play and
 * control the worker through startPlay, stopPlay, pause, resume and stopThread. The worker writes
 * the queued items in order and posts one handler event for each item. It takes a frame from the
 * queue only while playing is set, paused is clear and the queue is non-empty. The jack is read
 * once at construction, so a handler keeps the audio path it was made with.
 */
package com.dorsaza.robert.comm.link;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

import com.dorsaza.robert.comm.control.Logger;
import com.dorsaza.robert.comm.encode.AudioEncoder;
import com.dorsaza.robert.comm.setting.CommSetting;

import java.util.LinkedList;

/**
 * Playback thread (a Thread's start, setDaemon and join, as Thread's own pause and resume cannot
 * be overridden): encodes frames into FSK samples and plays them in order on an AudioTrack (or
 * hands them to a reader plugged in the AudioJack). Each written frame is reported to the
 * setting's handler: 0 written, -1 write failed (arg1 the frame type), -4 playback init failed.
 */
public class LinkHandler implements Runnable {

	private static final String LOG_FILE = "I-LinkHandler.txt";
	public static final int EVENT_PLAY_WRITE_COMPLETE = 0;
	public static final int EVENT_PLAY_WRITE_FAIL = -1;
	public static final int EVENT_PLAY_INIT_FAIL = -4;

	private static class Item {
		short[] samples;
		byte type;
		short sequence;
	}

	private final CommSetting setting;
	private final AudioEncoder encoder;
	private final AudioJack jack;
	private final LinkedList<Item> queue = new LinkedList<Item>();
	private AudioTrack track;
	private volatile boolean playing = false;
	private volatile boolean paused = false;
	private volatile boolean stopped = false;
	/**
	 * Wraps a Thread instead of extending it, so that the handler's own pause, resume and
	 * setDaemon do not clash with Thread's final methods of the same names.
	 */
	private final Thread thread = new Thread(this, "Robert.LinkHandler");

	public LinkHandler(CommSetting setting) {
		this.setting = setting;
		this.jack = AudioJack.plugged;
		// No encoder is made when a reader is plugged, because encode then only widens the bytes.
		this.encoder = jack == null ? setting.createEncoder() : null;
	}

	/** The samples that play the frame, followed by 10 ms of silence. */
	public short[] encode(byte[] frame) {
		if (jack != null) {
			return AudioJack.toSamples(frame);
		}
		// One hundredth of the sample rate is 10 ms of silence; at 44100 Hz that is 441 samples
		// appended after the tone.
		int silence = setting.getSendSampleRate() / 100;
		short[] samples = new short[encoder.estimateLength(frame) + silence];
		// The encoder returns the index just past the samples it wrote. Everything from there to
		// the end is filled with silence, which also covers any slack left by estimateLength.
		int end = encoder.encode(samples, 0, frame, frame.length);
		encoder.fillSilence(samples, end, samples.length - end);
		return samples;
	}

	/** Milliseconds the samples take to play. */
	public int getPlayTime(short[] samples) {
		// Multiplies as a long so that long buffers do not overflow int. For example, 88200
		// samples at 44100 Hz gives 2000 ms.
		return (int) ((long) samples.length * 1000 / setting.getSendSampleRate());
	}

	public void play(short[] samples, byte type, short sequence) {
		Item item = new Item();
		item.samples = samples;
		item.type = type;
		item.sequence = sequence;
		synchronized (queue) {
			queue.add(item);
			queue.notifyAll();
		}
	}

	/** Plays a frame that needs no reply handling (ACK or NAK). */
	public void sendData(byte[] frame) {
		byte type = frame.length > 1 ? frame[1] : -1;
		// Reads the type from the second byte and a big-endian sequence from the third and fourth.
		// For example, bytes 0x01 0x02 give sequence 258. Shorter frames get type -1 or sequence
		// 0.
		short sequence = frame.length > 3 ? (short) (((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF)) : 0;
		play(encode(frame), type, sequence);
	}

	public boolean startPlay() {
		if (jack == null) {
			try {
				// The track is created once and kept across stopPlay and startPlay, until
				// releaseTrack drops it.
				if (track == null) {
					int minSize = AudioTrack.getMinBufferSize(setting.getSendSampleRate(),
							AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
					track = new AudioTrack(AudioManager.STREAM_MUSIC, setting.getSendSampleRate(),
							AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
							Math.max(minSize, 4096), AudioTrack.MODE_STREAM);
					track.setVolume(setting.getSendVolume());
				}
				// A track that failed to initialize reports init failure on every start, until
				// releaseTrack lets a new one be built.
				if (track.getState() != AudioTrack.STATE_INITIALIZED) {
					notifyHandler(EVENT_PLAY_INIT_FAIL, -1, 0);
					return false;
				}
				track.play();
			} catch (Exception e) {
				Logger.shareInstance().writeLog(LOG_FILE, "startPlay exception:" + e.getMessage());
				notifyHandler(EVENT_PLAY_INIT_FAIL, -1, 0);
				return false;
			}
		}
		// Setting the flag under the queue lock and notifying wakes a worker already waiting in
		// next, so frames queued before the start begin to play.
		synchronized (queue) {
			playing = true;
			queue.notifyAll();
		}
		return true;
	}

	public void stopPlay() {
		playing = false;
		if (track != null) {
			try {
				// Pause and flush drop audio already written to the track, but items still in the
				// queue stay there and play on the next startPlay unless clearQueue runs first.
				track.pause();
				track.flush();
			} catch (IllegalStateException e) {
				Logger.shareInstance().writeLog(LOG_FILE, "stopPlay exception:" + e.getMessage());
			}
		}
	}

	public void pause() {
		// Takes effect only at the worker's next wait: an item already taken is still written.
		paused = true;
	}

	public void resume() {
		synchronized (queue) {
			paused = false;
			queue.notifyAll();
		}
	}

	public void clearQueue() {
		synchronized (queue) {
			queue.clear();
		}
	}

	public void releaseTrack() {
		if (track != null) {
			track.release();
			track = null;
		}
	}

	public void start() {
		thread.start();
	}

	public void setDaemon(boolean on) {
		thread.setDaemon(on);
	}

	public void join(long millis) throws InterruptedException {
		thread.join(millis);
	}

	public void stopThread() {
		synchronized (queue) {
			stopped = true;
			queue.notifyAll();
		}
	}

	private Item next() {
		synchronized (queue) {
			// Stop wins over everything else, and any queued items are then abandoned. An
			// interrupt also ends the worker.
			while (!stopped && (queue.isEmpty() || paused || !playing)) {
				try {
					queue.wait();
				} catch (InterruptedException e) {
					return null;
				}
			}
			return stopped ? null : queue.removeFirst();
		}
	}

	private void notifyHandler(int event, int type, int sequence) {
		Handler handler = setting.getHandler();
		if (handler != null) {
			handler.obtainMessage(event, type, sequence).sendToTarget();
		}
	}

	@Override
	public void run() {
		Item item;
		while ((item = next()) != null) {
			boolean written;
			if (jack != null) {
				jack.play(AudioJack.toBytes(item.samples));
				written = true;
			} else {
				// Read once into a local, since releaseTrack on another thread may set the field
				// to null. A null or released track counts as a failed write.
				AudioTrack current = track;
				written = current != null && current.write(item.samples, 0, item.samples.length) >= 0;
			}
			// Every item yields one event, carrying the frame type and sequence from play, so the
			// receiver can match the event to the frame.
			notifyHandler(written ? EVENT_PLAY_WRITE_COMPLETE : EVENT_PLAY_WRITE_FAIL, item.type, item.sequence);
		}
	}
}
