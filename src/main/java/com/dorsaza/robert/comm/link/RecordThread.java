/*
 * Captures microphone audio on its own thread. start opens and starts the AudioRecord on the
 * caller's thread, and run then reads 4096-sample blocks into a queue until stopRecording, a read
 * error or a failed open. The consumer polls that queue with readSamples, and the AudioRecord is
 * released only by the thread itself, when it finishes.
 */
package com.dorsaza.robert.comm.link;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Handler;

import com.dorsaza.robert.comm.control.Logger;
import com.dorsaza.robert.comm.setting.CommSetting;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Capture thread: records blocks of samples from the AudioRecord (or takes the frames of a reader
 * plugged in the AudioJack) and queues them for readSamples. A failed init is reported to the
 * setting's handler as -2.
 */
public class RecordThread extends Thread {

	private static final String LOG_FILE = "I-RecordThread.txt";
	public static final int EVENT_RECORD_INIT_FAIL = -2;
	private static final int BLOCK_SIZE = 4096;
	private static final long POLL_MS = 100;

	private final CommSetting setting;
	private final AudioJack jack;
	private final LinkedBlockingQueue<short[]> blocks = new LinkedBlockingQueue<short[]>();
	private AudioRecord record;
	private volatile boolean recording = false;
	/**
	 * Checked once per block, so the thread ends after the current read returns, not at once.
	 */
	private volatile boolean stopped = false;
	private volatile boolean finished = false;

	public RecordThread(CommSetting setting) {
		super("Robert.RecordThread");
		this.setting = setting;
		this.jack = AudioJack.plugged;
	}

	/** Starts recording before the thread runs, so isRecording tells at once whether it works. */
	@Override
	public synchronized void start() {
		// Set before the thread starts, so a failed open makes run exit immediately and set
		// finished.
		recording = jack != null || openRecord();
		super.start();
	}

	private boolean openRecord() {
		try {
			int minSize = AudioRecord.getMinBufferSize(setting.getRecvSampleRate(),
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			record = new AudioRecord(setting.getAudioSource(), setting.getRecvSampleRate(),
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, BLOCK_SIZE * 2));
			if (record.getState() == AudioRecord.STATE_INITIALIZED) {
				record.startRecording();
				// Creation and initialization can succeed while recording still fails to start,
				// for example when another recorder holds the microphone. Both cases post the
				// init-fail event.
				if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
					return true;
				}
			}
		} catch (Exception e) {
			Logger.shareInstance().writeLog(LOG_FILE, "openRecord exception:" + e.getMessage());
		}
		Handler handler = setting.getHandler();
		if (handler != null) {
			handler.obtainMessage(EVENT_RECORD_INIT_FAIL).sendToTarget();
		}
		return false;
	}

	@Override
	public void run() {
		try {
			while (recording && !stopped) {
				short[] block = null;
				if (jack != null) {
					byte[] frame = jack.record(POLL_MS);
					if (frame != null) {
						block = AudioJack.toSamples(frame);
					}
				} else {
					short[] buffer = new short[BLOCK_SIZE];
					int count = record.read(buffer, 0, buffer.length);
					if (count < 0) {
						Logger.shareInstance().writeLog(LOG_FILE, "read error:" + count);
						break;
					}
					// Copies only the samples read, so a short read does not queue stale samples
					// from the buffer.
					block = new short[count];
					System.arraycopy(buffer, 0, block, 0, count);
				}
				if (block != null && block.length > 0) {
					// The queue is unbounded: if the consumer stops polling, blocks accumulate
					// until resetRecording clears them.
					blocks.offer(block);
				}
			}
		} finally {
			// Runs on every exit, including a read error, so isRecording turns false and
			// isFinished true even when stopRecording was never called.
			recording = false;
			finished = true;
			if (record != null) {
				record.release();
				record = null;
			}
		}
	}

	/** The next recorded block, or null when none comes within 100 ms. */
	public short[] readSamples() {
		try {
			return blocks.poll(POLL_MS, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return null;
		}
	}

	public boolean isRecording() {
		return recording;
	}

	public boolean isFinished() {
		return finished;
	}

	public void resetRecording() {
		blocks.clear();
	}

	public void stopRecording() {
		stopped = true;
	}
}
