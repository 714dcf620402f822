/*
 * Gives callers one per-channel manager object and the shared contract for open, exchange, cancel
 * and calibrate. It also keeps the negative result codes and the two exchange modes common to both
 * channels. The await helper turns an engine callback that opens a ConditionVariable into a
 * blocking call with a timeout.
 */
package com.dorsaza.robert.comm.api;

import android.content.Context;
import android.os.ConditionVariable;

import com.dorsaza.bluetooth.comm.api.BluetoothManager;
import com.dorsaza.robert.comm.adapter.CommParameter;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One channel to the reader: the audio jack or Bluetooth. getInstance gives the manager of a
 * channel (one per channel); it opens the device, exchanges data frames with it and closes it.
 */
public abstract class CommunicationManagerBase {

	public static enum DeviceCommunicationChannel {
		AUDIOJACK,
		BLUETOOTH
	}

	/** One reply for each request; a timeout is reported to the request's callback. */
	public static final int MODE_MASTERSLAVE = 0;
	/** Either side may send at any time (the file downloader needs this mode). */
	public static final int MODE_DUPLEX = 1;

	public static final int RESULT_OK = 0;
	public static final int ERROR_PARAMETER = -1;
	public static final int ERROR_CHANNEL = -2;
	public static final int ERROR_OPEN = -3;
	public static final int ERROR_BUSY = -4;
	public static final int ERROR_NOT_OPENED = -5;

	/**
	 * One cached manager per channel, each tied to the application context it was made with.
	 */
	private static CommunicationManagerBase audioManager;
	private static CommunicationManagerBase bluetoothManager;
	private static Context audioContext;
	private static Context bluetoothContext;

	/**
	 * Read by subclasses on every exchange and reply, so a change applies from the next exchange
	 * on.
	 */
	protected int communicationMode = MODE_MASTERSLAVE;

	/** The manager of the channel; one for each application context (null without a context). */
	public static synchronized CommunicationManagerBase getInstance(DeviceCommunicationChannel channel, Context context) {
		if (context == null) {
			return null;
		}
		// Compared by identity: a different application context makes a fresh manager, and the old
		// one is simply dropped from the cache.
		Context application = context.getApplicationContext();
		if (channel == DeviceCommunicationChannel.AUDIOJACK) {
			if (audioManager == null || audioContext != application) {
				audioManager = new AudioCommManager(application);
				audioContext = application;
			}
			return audioManager;
		}
		// Any channel other than AUDIOJACK, including null, gives the Bluetooth manager.
		if (bluetoothManager == null || bluetoothContext != application) {
			bluetoothManager = new BluetoothManager(application);
			bluetoothContext = application;
		}
		return bluetoothManager;
	}

	public abstract DeviceCommunicationChannel getDeviceCommunicationChannel();

	/**
	 * Opens the device with the default parameters; the identifier is the Bluetooth address, and
	 * is not used by the audio jack.
	 */
	public int openDevice(String identifier) {
		return openDevice(identifier, null);
	}

	/** Opens the device with parameters found by calibrateCommParameter (null for the defaults). */
	public abstract int openDevice(String identifier, CommParameter parameter);

	/** Closes the device and releases what openDevice took. */
	public abstract void closeResource();

	public abstract boolean isConnected();

	/** Sends one request; its result comes to the callback. */
	public abstract int exchangeData(List<Byte> data, long timeout, CommunicationCallBack callback);

	/** Cancels the exchange in progress; the outcome comes to its callback as code 12 or 13. */
	public abstract int cancelExchange();

	/** Tries the channel's parameter sets on the device and reports the one that works. */
	public abstract int calibrateCommParameter(String identifier, ConnectInfoListener listener);

	public abstract void stopCalibrate();

	/**
	 * Waits at most timeout ms for the condition to open; true when it did. The timer keeps the
	 * time, so the wait also ends where SystemClock stands still (as on a paused test clock).
	 */
	protected static boolean await(final ConditionVariable condition, long timeout, Timer timer) {
		// A one-element array, so the timer task can write the flag and the waiting thread can
		// read it under the same lock.
		final boolean[] expired = new boolean[1];
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				synchronized (expired) {
					expired[0] = true;
				}
				// Opening the condition is what releases block. It is left open afterwards, which
				// is why callers close it before their next wait.
				condition.open();
			}
		};
		timer.schedule(task, timeout);
		condition.block();
		// Cancelled once the real event has woken the wait, so a later timeout cannot open a
		// condition the caller has closed again.
		task.cancel();
		synchronized (expired) {
			return !expired[0];
		}
	}

	public int getCommunicationMode() {
		return communicationMode;
	}

	public void setCommunicationMode(int mode) {
		this.communicationMode = mode;
	}
}
