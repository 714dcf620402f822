/*
 * Holds the state that a Bluetooth channel without ACK frames needs: the adapter, a device search
 * with its own timeout, a reply timeout, and a thread that unpacks received bytes through the
 * abstract unpack. start must run first, because it creates the handler that stopDiscovery posts
 * to and starts the unpack thread. searchDevices registers a receiver and schedules a timer task
 * that ends the search through stopDiscovery. The daemon timer is shared by both the reply timeout
 * and the search timeout.
 */
package com.dorsaza.bluetooth.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;

import com.dorsaza.robert.comm.api.CommunicationManagerBase;
import com.dorsaza.robert.comm.api.DeviceSearchListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The part of the Bluetooth channel without ACK frames that BluetoothCommManagerNoAck builds on:
 * the adapter, the device search, the reply timeout and the unpacking of received frames.
 */
public abstract class BluetoothCommManager extends CommunicationManagerBase {

	static final String TAG = "BluetoothCommManager_noAck";

	static Handler commHandler;
	static boolean testMode;

	BluetoothAdapter bluetoothAdapter;
	/**
	 * adapterLock is the monitor that start waits on while the adapter is obtained; discoveryLock
	 * guards the search listener, the found and bonded devices, and the pending search timeout.
	 */
	final Object adapterLock = new Object();
	final Object discoveryLock = new Object();
	final Object syncLock = new Object();
	final ReentrantLock dataLock = new ReentrantLock();
	final Context context;
	DeviceSearchListener discoverListener;
	final Map<String, String> discoveredDevices = new HashMap<String, String>();
	Set<BluetoothDevice> bondedDevices;
	BroadcastReceiver discoveryReceiver;
	StartStatus discoveryStatus = StartStatus.NOTSTART;
	boolean discoverCompleted;
	Handler unpackHandler;

	/**
	 * A daemon timer does not keep the process alive; one timer runs both the reply timeout and
	 * the search timeout.
	 */
	final Timer timer = new Timer("BluetoothCommManager_noAck.Timer", true);
	private TimeoutTask timeoutTask;
	private DiscoveryCompleteHandler discoveryCompleteHandler;
	private TimerTask discoveryTimeoutTask;

	BluetoothCommManager(Context context) {
		this.context = context;
	}

	/** Gets the adapter on the given looper, and starts the thread that unpacks received frames. */
	void start(Handler looperHandler) {
		// discoveryCompleteHandler is created here, so calling stopDiscovery before start would
		// throw a NullPointerException.
		discoveryCompleteHandler = new DiscoveryCompleteHandler(this, looperHandler.getLooper());
		UnpackDataThread unpackThread = new UnpackDataThread(this);
		unpackThread.setDaemon(true);
		unpackThread.start();
		synchronized (adapterLock) {
			new AdapterInitHandler(this, looperHandler.getLooper()).sendEmptyMessage(1);
			try {
				// The wait lasts at most 10000 ms; if nothing notifies adapterLock in that time,
				// start carries on and bluetoothAdapter may still be null.
				adapterLock.wait(10000);
			} catch (InterruptedException e) {
				BluetoothLog.warn(TAG, "interrupted while getting the adapter");
			}
		}
		// This loop waits in 5 ms steps, with no upper limit, until unpackHandler has been set.
		while (unpackHandler == null) {
			BluetoothManager.sleep(5);
		}
	}

	/** Unpacks bytes read from the socket (on the unpack thread). */
	abstract void unpack(byte[] data, int length) throws FrameException;

	/** Reports a timeout (event 14) when no reply comes within timeout ms. */
	void startTimeout(long timeout) {
		// Cancelling first means at most one timeout task is ever pending; a new request replaces
		// the previous deadline.
		cancelTimeout();
		timeoutTask = new TimeoutTask(this);
		timer.schedule(timeoutTask, timeout);
	}

	void cancelTimeout() {
		if (timeoutTask != null) {
			timeoutTask.cancel();
			timeoutTask = null;
		}
	}

	/** Searches for devices for at most timeout ms; each one found is told to the listener. */
	public int searchDevices(DeviceSearchListener listener, long timeout) {
		// When the adapter is missing or switched off, the method returns before registering
		// anything, so there is nothing to undo.
		if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
			return ERROR_CHANNEL;
		}
		synchronized (discoveryLock) {
			// Cancelling the earlier search's timeout task keeps that task from stopping this new
			// search early.
			if (discoveryTimeoutTask != null) {
				discoveryTimeoutTask.cancel();
				discoveryTimeoutTask = null;
			}
			discoverListener = listener;
			discoverCompleted = false;
			discoveredDevices.clear();
			bondedDevices = bluetoothAdapter.getBondedDevices();
		}
		discoveryReceiver = new DiscoveryReceiver(this);
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// Passing commHandler makes the receiver's callbacks run on that handler's thread rather
		// than on the main thread.
		context.registerReceiver(discoveryReceiver, filter, null, commHandler);
		if (!bluetoothAdapter.startDiscovery()) {
			// stopDiscovery unregisters the receiver that was just registered, so a failed start
			// does not leave it registered.
			stopDiscovery();
			return ERROR_CHANNEL;
		}
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				stopDiscovery();
			}
		};
		synchronized (discoveryLock) {
			discoveryTimeoutTask = task;
		}
		// After timeout ms the task calls stopDiscovery. For example, a timeout of 12000 ends the
		// search 12 seconds after this call unless stopDiscovery has already been called.
		timer.schedule(task, timeout);
		return RESULT_OK;
	}

	/** Ends the search; the listener is told that it is complete. */
	public void stopDiscovery() {
		if (bluetoothAdapter != null) {
			bluetoothAdapter.cancelDiscovery();
		}
		discoveryStatus = StartStatus.NOTSTART;
		// Message 1 is sent on every call, even when no search is running.
		discoveryCompleteHandler.sendEmptyMessage(1);
		if (discoveryReceiver != null) {
			try {
				// unregisterReceiver throws IllegalArgumentException for a receiver that is not
				// registered, and the catch here absorbs that case.
				context.unregisterReceiver(discoveryReceiver);
			} catch (IllegalArgumentException e) {
				BluetoothLog.warn(TAG, "search receiver not registered");
			}
			discoveryReceiver = null;
		}
	}

	public static void setTestMode(boolean enabled) {
		testMode = enabled;
	}
}
