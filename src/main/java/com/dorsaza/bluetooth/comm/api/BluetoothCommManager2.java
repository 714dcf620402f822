/*
 * Opens an RFCOMM socket to a device by its address, writes requests through an ExchangeThread2,
 * and tracks the channel in a state field guarded by stateLock. The constructor starts the control
 * and callback threads and waits for their handlers; broadcast receivers for adapter state,
 * disconnection and pairing are registered on ctrlHandler the first time initialize runs.
 * openDevice and closeResource coordinate with helper threads through ConditionVariables, and each
 * wait is bounded by the matching timeout constant. download, calibrateCommParameter and
 * searchDevices reuse the same socket, open path and adapter. Static fields such as ctrlHandler
 * and closeDeviceCondition are shared by all instances.
 */
package com.dorsaza.bluetooth.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Message;

import com.dorsaza.robert.comm.adapter.CommParameter;
import com.dorsaza.robert.comm.adapter.CommParameter.CommParamType;
import com.dorsaza.robert.comm.api.CommunicationCallBack;
import com.dorsaza.robert.comm.api.CommunicationManagerBase;
import com.dorsaza.robert.comm.api.ConnectInfoListener;
import com.dorsaza.robert.comm.api.DeviceSearchListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The raw Bluetooth channel: requests and replies are the bytes themselves, with no framing and
 * no ACK. A request is confirmed with onSendOK once written; the bytes of the next read are its
 * reply. ControlHandler, on the control thread, runs the states; CallbackHandler tells the reply.
 */
public class BluetoothCommManager2 extends CommunicationManagerBase {

	private static final String TAG = "BluetoothCommManager_raw";

	/** States: closed, idle (master-slave), idle (duplex), sending, receiving, cancelling, shutdown. */
	static final int STATE_CLOSED = 0;
	static final int STATE_IDLE = 1;
	static final int STATE_IDLE_DUPLEX = 2;
	static final int STATE_SENDING = 3;
	static final int STATE_RECVING = 4;

	/**
	 * These limits are in ms: enabling the adapter, the whole open, pairing, each wait while
	 * closing, and each download reply.
	 */
	private static final long ENABLE_TIMEOUT = 10000;
	private static final long OPEN_TIMEOUT = 20000;
	private static final long BOND_TIMEOUT = 30000;
	private static final long CLOSE_TIMEOUT = 1000;
	private static final long DOWNLOAD_REPLY_TIMEOUT = 10000;
	/**
	 * Files are sent in blocks of this size. For example, a 2500-byte file gives (2500 + 1023) /
	 * 1024 = 3 blocks of 1024, 1024 and 452 bytes.
	 */
	private static final int DOWNLOAD_BLOCK_SIZE = 1024;

	static ControlHandler ctrlHandler;
	static Handler disconnectHandler;
	static BluetoothDevice btDeviceCmp;
	static BluetoothDevice lastDevice;
	static ConditionVariable closeDeviceCondition;
	static boolean closeDeviceFlag;
	static volatile boolean readBlockFlag;
	static boolean testMode;

	CallbackHandler callbackHandler;
	CommunicationCallBack commListener;
	CommunicationCallBack errorListener;
	ConnectInfoListener infoListener;
	DeviceSearchListener discoverListener;
	DownloadCallback downloadListener;

	/**
	 * stateLock guards state and the move from idle into an exchange; socketLock keeps a write and
	 * its onSendOK together.
	 */
	final ReentrantLock stateLock = new ReentrantLock();
	final ReentrantLock socketLock = new ReentrantLock();
	final Object timerLock = new Object();
	final ConditionVariable openCondition = new ConditionVariable();
	final ConditionVariable cancelFinishedCondition = new ConditionVariable();
	final ConditionVariable adapterReadyCondition = new ConditionVariable();
	ConditionVariable setupBondCondition;
	Timer waitDataTimer;
	BluetoothAdapter bluetoothAdapter;
	BluetoothCommParam bluetoothParam = new BluetoothCommParam();
	Set<BluetoothDevice> bondedDevices;
	final Map<String, String> foundDevices = new HashMap<String, String>();
	BroadcastReceiver foundReceiver;
	Context context;
	ConnectionStage discoveryState = ConnectionStage.NOTSTART;
	int commMode = MODE_MASTERSLAVE;
	volatile boolean isDownloading;
	volatile boolean isExchanging;
	volatile boolean isUserClosed = true;
	volatile boolean adapterReady;
	volatile boolean pairing;
	boolean searchCompleted;
	boolean needSetPin;
	boolean defaultNeedSetPin;
	volatile boolean isBreakOpenProcess;
	int createBondCount;
	int progressCurrent;
	int progressTotal;
	String userPin;
	BluetoothDevice targetDevice;

	/** Connecting, closing the channel and the download's reply handler. */
	final BluetoothCommManager2 connector = this;
	final BluetoothCommManager2 channelThread = this;
	final BluetoothCommManager2 downloadTask = this;
	Handler handler;

	private final Timer timer = new Timer("BluetoothCommManager_raw.Timer", true);
	private ScanTimeoutTask2 scanTimeoutTask;
	private BluetoothSocket socket;
	private ExchangeThread2 exchangeThread;
	private BroadcastReceiver[] receivers;
	private int state = STATE_CLOSED;
	private volatile boolean calibrationStopped;
	private final ConditionVariable downloadCondition = new ConditionVariable();
	private byte[] downloadReply;

	public BluetoothCommManager2(Context context) {
		this.context = context;
		// The static is cleared so that the wait below sees the handler of this instance's control
		// thread rather than one left by an earlier instance.
		ctrlHandler = null;
		ControlThread controlThread = new ControlThread(this);
		controlThread.setDaemon(true);
		controlThread.start();
		CallbackThread callbackThread = new CallbackThread(this);
		callbackThread.setDaemon(true);
		callbackThread.start();
		// This loop sleeps in 5 ms steps with no upper limit until both handlers are set.
		while (ctrlHandler == null || callbackHandler == null) {
			BluetoothManager.sleep(5);
		}
		disconnectHandler = ctrlHandler;
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	@Override
	public DeviceCommunicationChannel getDeviceCommunicationChannel() {
		return DeviceCommunicationChannel.BLUETOOTH;
	}

	@Override
	public int getCommunicationMode() {
		return commMode;
	}

	@Override
	public void setCommunicationMode(int mode) {
		commMode = mode;
		stateLock.lock();
		// Only an idle channel is switched now; during an exchange the new mode takes effect at
		// the next resetState.
		if (state == STATE_IDLE || state == STATE_IDLE_DUPLEX) {
			resetState();
		}
		stateLock.unlock();
	}

	int getState() {
		return state;
	}

	void setState(int state) {
		this.state = state;
	}

	/** Back to idle: in duplex mode data from the device is taken at any time. */
	void resetState() {
		// In the shown code this is always called while stateLock is held.
		state = commMode == MODE_DUPLEX ? STATE_IDLE_DUPLEX : STATE_IDLE;
	}

	@Override
	public boolean isConnected() {
		// Any state other than closed counts as connected, including sending and receiving.
		return state != STATE_CLOSED;
	}

	private boolean initialize() {
		if (bluetoothAdapter == null) {
			return false;
		}
		// The receivers are registered once and stay registered until closeResource unregisters
		// them and sets the array back to null.
		if (receivers == null) {
			receivers = new BroadcastReceiver[] { new AdapterStateReceiver(this), new DisconnectReceiver(),
					new BluetoothPairingReceiver(this) };
			register(receivers[0], BluetoothAdapter.ACTION_STATE_CHANGED);
			register(receivers[1], BluetoothDevice.ACTION_ACL_DISCONNECTED, BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
			register(receivers[2], BluetoothDevice.ACTION_PAIRING_REQUEST, BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		}
		if (bluetoothAdapter.isEnabled()) {
			adapterReady = true;
			return true;
		}
		adapterReady = false;
		// The condition is closed before enable is called, so the await below waits for a fresh
		// signal rather than returning at once on an earlier one.
		adapterReadyCondition.close();
		bluetoothAdapter.enable();
		await(adapterReadyCondition, ENABLE_TIMEOUT, timer);
		// A timed-out wait still succeeds if the adapter turned on without signalling.
		return adapterReady || bluetoothAdapter.isEnabled();
	}

	private void register(BroadcastReceiver receiver, String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// Passing ctrlHandler makes these receivers run on the control thread.
		context.registerReceiver(receiver, filter, null, ctrlHandler);
	}

	@Override
	public int openDevice(String identifier, CommParameter parameter) {
		if (identifier == null || !BluetoothAdapter.checkBluetoothAddress(identifier)) {
			return ERROR_PARAMETER;
		}
		// An open link is closed first, so a second openDevice call replaces the first connection.
		if (isConnected()) {
			closeResource();
		}
		if (!initialize()) {
			return ERROR_CHANNEL;
		}
		// A null parameter falls back to the default BluetoothCommParam.
		bluetoothParam = parameter == null ? new BluetoothCommParam() : parameter.getBluetoothCommParam();
		isUserClosed = false;
		disconnectHandler = ctrlHandler;
		closeDeviceFlag = false;
		isBreakOpenProcess = false;
		targetDevice = bluetoothAdapter.getRemoteDevice(identifier);
		btDeviceCmp = targetDevice;
		lastDevice = targetDevice;
		bluetoothAdapter.cancelDiscovery();
		socket = null;
		openCondition.close();
		new OpenChannelThread(this).start();
		// await returns false once OPEN_TIMEOUT passes without openCondition being opened.
		if (!await(openCondition, OPEN_TIMEOUT, timer)) {
			// The flag tells prepare to discard a socket that connects too late, and opening
			// setupBondCondition releases a pending wait for pairing.
			isBreakOpenProcess = true;
			if (setupBondCondition != null) {
				setupBondCondition.open();
			}
		}
		// socket stays null unless prepare stored a connected socket before the open was
		// abandoned.
		if (socket == null) {
			return ERROR_OPEN;
		}
		exchangeThread = new ExchangeThread2(this, socket);
		exchangeThread.start();
		stateLock.lock();
		resetState();
		stateLock.unlock();
		return RESULT_OK;
	}

	/** Pairs when the parameters ask for it, then connects the socket (on OpenChannelThread). */
	void prepare() {
		BluetoothSocket created = null;
		try {
			// Pairing is attempted only when XCP_getNeedPair returns 1 and the device is not
			// already bonded.
			if (bluetoothParam.XCP_getNeedPair() == 1 && targetDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
				createBondCount = 1;
				pairing = false;
				setupBondCondition = new ConditionVariable();
				if (!ClsUtils.createBond(targetDevice.getClass(), targetDevice)) {
					// If the bond request is refused, socket stays null and openDevice returns
					// ERROR_OPEN.
					return;
				}
				await(setupBondCondition, BOND_TIMEOUT, timer);
				if (isBreakOpenProcess || targetDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
					return;
				}
				// After bonding, the code pauses for the configured sleep time before it connects.
				BluetoothManager.sleep(bluetoothParam.XCP_getSleepTime());
			}
			created = BluetoothManager.createSocket(targetDevice, bluetoothParam.XCP_getRfCommMethod());
			created.connect();
			if (!isBreakOpenProcess) {
				socket = created;
			} else {
				// The open was abandoned, so the late socket is closed instead of being published.
				created.close();
			}
		} catch (Exception e) {
			BluetoothLog.errorWithThrowable(TAG, "connect failed", e);
			if (created != null) {
				try {
					created.close();
				} catch (IOException closeError) {
					BluetoothLog.warn(TAG, "socket close failed");
				}
			}
		}
	}

	/** Stops the exchange thread, which closes the socket (on CloseOpenThreadA). */
	void cancel() {
		if (exchangeThread != null) {
			exchangeThread.cancel3();
			exchangeThread = null;
		}
	}

	@Override
	public void closeResource() {
		isUserClosed = true;
		isBreakOpenProcess = true;
		// the link goes down now on purpose: nothing is told of it
		disconnectHandler = null;
		commListener = null;
		errorListener = null;
		stateLock.lock();
		// This records whether a link existed, which decides below whether to wait for the device
		// to close.
		boolean connected = state != STATE_CLOSED;
		state = STATE_CLOSED;
		cancelWaitData();
		stateLock.unlock();
		closeDeviceCondition = new ConditionVariable();
		closeDeviceFlag = true;
		cancelFinishedCondition.close();
		new CloseOpenThreadA(this).start();
		// Each wait is bounded by CLOSE_TIMEOUT, so closing takes at most about 2 seconds.
		await(cancelFinishedCondition, CLOSE_TIMEOUT, timer);
		if (connected) {
			await(closeDeviceCondition, CLOSE_TIMEOUT, timer);
		}
		closeDeviceFlag = false;
		socket = null;
		if (receivers != null) {
			for (BroadcastReceiver receiver : receivers) {
				try {
					context.unregisterReceiver(receiver);
				} catch (IllegalArgumentException e) {
					BluetoothLog.warn(TAG, "receiver not registered");
				}
			}
			receivers = null;
		}
	}

	private void cancelWaitData() {
		// timerLock guards waitDataTimer, which is replaced on every exchange in master-slave
		// mode.
		synchronized (timerLock) {
			if (waitDataTimer != null) {
				waitDataTimer.cancel();
				waitDataTimer = null;
			}
		}
	}

	@Override
	public int exchangeData(List<Byte> data, long timeout, CommunicationCallBack callback) {
		stateLock.lock();
		try {
			if (state == STATE_CLOSED) {
				return ERROR_NOT_OPENED;
			}
			if (state != STATE_IDLE && state != STATE_IDLE_DUPLEX) {
				return ERROR_BUSY;
			}
			commListener = callback;
			errorListener = callback;
			isExchanging = true;
			state = STATE_SENDING;
			cancelWaitData();
			// Only master-slave mode waits for a reply; duplex mode schedules no reply timeout.
			if (commMode == MODE_MASTERSLAVE) {
				synchronized (timerLock) {
					waitDataTimer = new Timer("BluetoothCommManager_raw.WaitData", true);
					waitDataTimer.schedule(new WaitDataTimeoutTask2(this), timeout);
				}
			}
		} finally {
			stateLock.unlock();
		}
		byte[] bytes = new byte[data.size()];
		// Unboxing a null element of data throws a NullPointerException after the state has
		// already been set to sending.
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = data.get(i);
		}
		// the socket lock keeps the exchange thread from reading the reply before the state is set
		// and the send is reported
		socketLock.lock();
		try {
			exchangeThread.write(bytes);
			stateLock.lock();
			// This changes the state only if it is still SENDING, so a cancel or close that
			// happened during the write is not overwritten.
			if (state == STATE_SENDING) {
				state = commMode == MODE_DUPLEX ? STATE_IDLE_DUPLEX : STATE_RECVING;
			}
			stateLock.unlock();
			// onSendOK runs while socketLock is still held, so the send is reported before the
			// exchange thread can hand over a reply.
			callback.onSendOK();
		} finally {
			socketLock.unlock();
		}
		return RESULT_OK;
	}

	/** Stops waiting for the reply; with no exchange in progress, error 13 is told. */
	@Override
	public int cancelExchange() {
		stateLock.lock();
		try {
			if (state != STATE_SENDING && state != STATE_RECVING) {
				new CancelFailedThread2(this).start();
				return ERROR_NOT_OPENED;
			}
			cancelWaitData();
			isExchanging = false;
			resetState();
		} finally {
			stateLock.unlock();
		}
		return RESULT_OK;
	}

	// ---- file download ----

	/**
	 * Sends a file as BluetoothManager.download does, with each step answered by the device's bytes
	 * (blocks with 0). It fails with -6 when it cannot start, -7 when the device does not answer
	 * as expected, -11 when the link is lost.
	 */
	public int download(String path, DownloadCallback callback) {
		downloadListener = callback;
		File file = path == null ? null : new File(path);
		// It fails with -6 when the path is null or not a regular file, when the channel is closed
		// or busy, or when another download is already running.
		if (file == null || !file.isFile() || state == STATE_CLOSED || isDownloading
				|| (state != STATE_IDLE && state != STATE_IDLE_DUPLEX)) {
			new DownloadAbortThread(this).start();
			return -6;
		}
		// The reply to each step arrives as message 2 on the callback looper, with the reply bytes
		// in obj.
		handler = new Handler(callbackHandler.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 2) {
					downloadReply = (byte[]) msg.obj;
					downloadCondition.open();
				}
			}
		};
		isDownloading = true;
		try {
			byte[] content = readFile(file);
			int size = content.length;
			short crc = new Crc16Calculator().calculate(content);
			// The 'L' frame is 7 bytes: the size in 4 bytes and the CRC in 2 bytes, both
			// big-endian. For example, a size of 2500 is written as 00 00 09 C4.
			byte[] reply = downloadStep(new byte[] { 'L', (byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8),
					(byte) size, (byte) (crc >> 8), (byte) crc });
			if (reply == null || reply.length < 3 || reply[0] != 0) {
				return downloadFailed();
			}
			int total = (size + DOWNLOAD_BLOCK_SIZE - 1) / DOWNLOAD_BLOCK_SIZE;
			// Reply bytes 1 and 2 give the first block to send, clamped to total. For example, a
			// reply of 00 00 02 with 3 blocks sends only block 2.
			for (int block = Math.min(((reply[1] & 0xFF) << 8) | (reply[2] & 0xFF), total); block < total; block++) {
				int offset = block * DOWNLOAD_BLOCK_SIZE;
				int length = Math.min(DOWNLOAD_BLOCK_SIZE, size - offset);
				// The 'B' frame holds the block number in 2 bytes followed by at most 1024 bytes
				// of data.
				byte[] payload = new byte[3 + length];
				payload[0] = 'B';
				payload[1] = (byte) (block >> 8);
				payload[2] = (byte) block;
				System.arraycopy(content, offset, payload, 3, length);
				reply = downloadStep(payload);
				if (reply == null || reply.length < 1 || reply[0] != 0) {
					return downloadFailed();
				}
				// Progress counts from 1, so the last call reports total of total.
				callback.onDownloadProgress(block + 1, total);
			}
			reply = downloadStep(new byte[] { 'E' });
			if (reply == null || reply.length < 1 || reply[0] != 0) {
				return downloadFailed();
			}
			callback.onDownloadComplete();
			return 0;
		} catch (IOException e) {
			return downloadFailed();
		} finally {
			// The finally block runs on every return path, so a later download is never blocked by
			// a stale flag.
			isDownloading = false;
			handler = null;
		}
	}

	private int downloadFailed() {
		// No failure thread is started after the user has closed the channel.
		if (!isUserClosed) {
			new DownloadFailThread(this).start();
		}
		return -7;
	}

	private byte[] downloadStep(byte[] payload) {
		// The condition is closed and the old reply cleared before writing, so a reply left over
		// from an earlier step cannot be taken for this one.
		downloadCondition.close();
		downloadReply = null;
		// The local copy keeps a concurrent cancel, which sets the field to null, from causing a
		// NullPointerException between the check and the write.
		ExchangeThread2 thread = exchangeThread;
		if (thread == null) {
			return null;
		}
		thread.write(payload);
		// When no reply comes within DOWNLOAD_REPLY_TIMEOUT, downloadReply is still null, and the
		// caller treats that as a failure.
		await(downloadCondition, DOWNLOAD_REPLY_TIMEOUT, timer);
		return downloadReply;
	}

	static byte[] readFile(File file) throws IOException {
		// The buffer is sized once from the file's length, and the loop below fills it completely
		// or throws.
		byte[] content = new byte[(int) file.length()];
		FileInputStream in = new FileInputStream(file);
		try {
			int read = 0;
			while (read < content.length) {
				int n = in.read(content, read, content.length - read);
				if (n < 0) {
					throw new IOException("file shorter than its length");
				}
				read += n;
			}
		} finally {
			in.close();
		}
		return content;
	}

	// ---- parameter search ----

	/** Tries the parameter presets in turn until the device's socket connects. */
	@Override
	public int calibrateCommParameter(final String identifier, ConnectInfoListener listener) {
		infoListener = listener;
		calibrationStopped = false;
		if (identifier == null || !BluetoothAdapter.checkBluetoothAddress(identifier)) {
			new InfoCompleteThread(this, "Invalid Bluetooth address.").start();
			return ERROR_PARAMETER;
		}
		// The presets are tried on this thread; the method returns RESULT_OK at once, and the
		// outcome reaches the listener through helper threads.
		new Thread("BluetoothCommManager_raw.Calibrate") {
			@Override
			public void run() {
				if (!initialize()) {
					new InfoCompleteErrorThread(BluetoothCommManager2.this, "Bluetooth is not available.").start();
					return;
				}
				progressTotal = BluetoothCommParam.PARAMETER_NUMBER_SIZE;
				for (short number = 1; number <= BluetoothCommParam.PARAMETER_NUMBER_SIZE; number++) {
					// The stop flag is checked only between attempts, so a stop request waits for
					// the current openDevice to finish, which can take up to OPEN_TIMEOUT.
					if (calibrationStopped) {
						new InfoCompleteCancelThread(BluetoothCommManager2.this, "Search stopped.").start();
						return;
					}
					progressCurrent = number;
					new InformationThread2(BluetoothCommManager2.this, "Try parameter " + number + ".").start();
					BluetoothCommParam param = new BluetoothCommParam(number);
					if (openDevice(identifier, new CommParameter(param, CommParamType.TYPE_BLUETOOTH)) == RESULT_OK) {
						// A working link is closed straight away; only the preset number is kept,
						// in bluetoothParam.
						closeResource();
						bluetoothParam = param;
						new SuccessCompleteThread(BluetoothCommManager2.this, "Parameter " + number + " works.").start();
						return;
					}
					new ProgressThread(BluetoothCommManager2.this, "Parameter " + number + " failed.").start();
				}
				new InfoCompleteFailedThread(BluetoothCommManager2.this, "No parameter works.").start();
			}
		}.start();
		return RESULT_OK;
	}

	@Override
	public void stopCalibrate() {
		calibrationStopped = true;
	}

	// ---- device search ----

	public int searchDevices(DeviceSearchListener listener, long timeout) {
		// initialize may turn the adapter on, which can block for up to ENABLE_TIMEOUT.
		if (!initialize()) {
			return ERROR_CHANNEL;
		}
		discoverListener = listener;
		searchCompleted = false;
		foundDevices.clear();
		bondedDevices = bluetoothAdapter.getBondedDevices();
		foundReceiver = new DeviceFoundReceiver(this);
		register(foundReceiver, BluetoothDevice.ACTION_FOUND, BluetoothAdapter.ACTION_DISCOVERY_STARTED,
				BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		if (!bluetoothAdapter.startDiscovery()) {
			stopScan();
			return ERROR_CHANNEL;
		}
		// The previous search's timeout is cancelled so that it cannot end this new search early.
		if (scanTimeoutTask != null) {
			scanTimeoutTask.cancel();
		}
		scanTimeoutTask = new ScanTimeoutTask2(this);
		timer.schedule(scanTimeoutTask, timeout);
		return RESULT_OK;
	}

	public void stopScan() {
		bluetoothAdapter.cancelDiscovery();
		discoveryState = ConnectionStage.NOTSTART;
		// searchCompleted ensures discoverComplete is sent at most once per search, even when the
		// timeout and an explicit stop both arrive.
		if (discoverListener != null && !searchCompleted) {
			searchCompleted = true;
			discoverListener.discoverComplete();
		}
		if (foundReceiver != null) {
			try {
				context.unregisterReceiver(foundReceiver);
			} catch (IllegalArgumentException e) {
				BluetoothLog.warn(TAG, "search receiver not registered");
			}
			foundReceiver = null;
		}
	}

	public static void setTestMode(boolean enabled) {
		testMode = enabled;
	}

	public void setPin(String pin) {
		userPin = pin;
		// A null pin clears needSetPin, and any non-null pin sets it.
		needSetPin = pin != null;
	}

	public void setDefaultPin(boolean enabled) {
		defaultNeedSetPin = enabled;
	}
}
