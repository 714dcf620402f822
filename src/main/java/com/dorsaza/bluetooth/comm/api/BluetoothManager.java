/*
 * Keeps one Bluetooth link to a device by address and runs an acknowledged request protocol over
 * it. openDevice turns the adapter on and registers receivers through initialize. connect then
 * pairs and opens the socket on OpenDeviceThread and starts ExchangeThread. Incoming frames are
 * reassembled by UnPackBluetoothFrame and posted to the looper's CommHandler. Every request passes
 * through send while stateLock is held: send sets the device state and arms the ACK timer, plus
 * the reply timer when a timeout is given, and cancelTimers must run when the exchange ends.
 * download, calibrate and searchDevices build on this path, each waiting on its own
 * ConditionVariable.
 */
package com.dorsaza.bluetooth.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;

import com.dorsaza.robert.comm.adapter.CommParameter;
import com.dorsaza.robert.comm.adapter.CommParameter.CommParamType;
import com.dorsaza.robert.comm.api.CommunicationCallBack;
import com.dorsaza.robert.comm.api.CommunicationManagerBase;
import com.dorsaza.robert.comm.api.ConnectInfoListener;
import com.dorsaza.robert.comm.api.DeviceSearchListener;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The Bluetooth channel with acknowledged frames (RFCOMM, FrameUtil protocol 1): every data frame
 * is answered with an 'A' frame carrying its number plus one. An exchange sends the request ('D'),
 * reports onSendOK when the device acknowledges it, then waits for the device's data frame, which
 * it acknowledges in turn. CommHandler, on the manager's looper thread, runs this state machine.
 */
public class BluetoothManager extends CommunicationManagerBase {

	private static final String TAG = "BluetoothCommManager";
	static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/** Device states, as getDeviceState gives them. */
	static final int STATE_CLOSED = 0;
	static final int STATE_IDLE = 1;
	static final int STATE_WAITING = 2;
	static final int STATE_SENDING = 3;
	static final int STATE_RECVING = 4;
	static final int STATE_CANCELING = 5;
	static final int STATE_SHUTDOWN = 6;

	/**
	 * Milliseconds, as scheduled on timer: how long send waits for an 'A' frame before
	 * WaitAckTimeoutTask runs.
	 */
	static final long ACK_TIMEOUT = 2000;
	/**
	 * Waits passed to await: turning Bluetooth on, the whole open, bonding, the close confirmation
	 * and the answer to a 'P' frame.
	 */
	private static final long ENABLE_TIMEOUT = 10000;
	private static final long OPEN_TIMEOUT = 20000;
	private static final long BOND_TIMEOUT = 30000;
	private static final long CLOSE_TIMEOUT = 1000;
	private static final long PARAMETER_TIMEOUT = 3000;
	private static final int MAX_CHUNK_SIZE = 1024;
	/**
	 * resend allows three repeats after the first write, so a request goes out at most four times.
	 */
	private static final int MAX_RESEND = 3;
	private static final int DOWNLOAD_BLOCK_SIZE = 1024;
	/**
	 * downloadStep waits ACK_TIMEOUT + DOWNLOAD_REPLY_TIMEOUT = 12000 ms in all for one step.
	 */
	private static final long DOWNLOAD_REPLY_TIMEOUT = 10000;

	/**
	 * Static: the constructor clears it and waits for the looper thread to set it, so the newest
	 * instance's handler is the one all instances see.
	 */
	static CommHandler handler;
	static Handler eventHandler;
	static Handler messageHandler;
	static BluetoothDevice btDeviceCmp;
	static ConditionVariable closeDeviceCondition;
	/**
	 * True only while closeResource waits for the close to be confirmed.
	 */
	static boolean closingDevice;
	static boolean isTestMode;
	static volatile boolean readBlockFlag;
	static int mPassKey;
	static PasskeyCallback passkeyCb;

	/**
	 * exchangeData stores the callback in both fields, and download stores its callback in all
	 * four download fields.
	 */
	CommunicationCallBack listener;
	CommunicationCallBack commListener;
	ConnectInfoListener connectListener;
	DeviceSearchListener discoveryListener;
	DeviceSearchListener discoverCallback;
	DownloadCallback downloadListener;
	DownloadCallback downloadCallback;
	DownloadCallback downloadErrorListener;
	DownloadCallback secondaryDownloadListener;

	/**
	 * Held by exchangeData, cancelExchange, downloadStep, downloadEvent, downloadFailed and the
	 * finally of download, so a check of deviceState and the change that follows it happen as one
	 * step.
	 */
	final ReentrantLock stateLock = new ReentrantLock();
	final ReentrantLock socketLock = new ReentrantLock();
	final Object dataLock = new Object();
	final Object adapterLock = new Object();
	final Object searchLock = new Object();
	/**
	 * Closed by connect before OpenDeviceThread starts; connect waits on it up to OPEN_TIMEOUT.
	 */
	final ConditionVariable openCondition = new ConditionVariable();
	/**
	 * Closed by prepare before ConnectSetupThread starts; prepare waits on it up to BOND_TIMEOUT.
	 */
	final ConditionVariable setupCondition = new ConditionVariable();
	final ConditionVariable bluetoothOnCondition = new ConditionVariable();
	/**
	 * Made anew by execute; connect opens it when the whole open times out, which ends the bond
	 * wait early.
	 */
	ConditionVariable mSetupBondCondition;
	final ConditionVariable parameterCondition = new ConditionVariable();

	BluetoothAdapter adapter;
	volatile boolean bluetoothOn;
	volatile boolean closed = true;
	volatile boolean pairing;
	boolean needSetpin;
	boolean defaultNeedSetpin;
	/**
	 * Set on an open timeout and by closeResource; prepare then fails the pairing or closes a
	 * socket that connected late.
	 */
	volatile boolean isBreakOpenProcess;
	boolean discoverCompleted;
	int bondState;
	int createBondCount;
	int downloadIndex;
	int downloadTotal;
	int packetIndex;
	/**
	 * Download progress kept for the notifier threads: packetIndex, packetCount and
	 * totalPacketCount are set by sendFile.
	 */
	int packetCount;
	int totalPacketCount;
	/**
	 * Calibration progress: the preset being tried and the number of presets.
	 */
	int connectStep;
	int connectStepCount;
	String userPin;
	String deviceAddress;
	BluetoothCommParam bluetoothParam = new BluetoothCommParam();
	BluetoothDevice bondingDevice;
	Set<BluetoothDevice> bondedDevices;
	/**
	 * Cleared at the start of each search.
	 */
	final Map<String, String> foundDevices = new HashMap<String, String>();
	ConnectState searchState = ConnectState.NOTSTART;
	Context searchDeviceContext;
	BroadcastReceiver searchReceiver;
	Handler unpackHandler;

	/** The steps of opening, reconnecting and pairing run on their own threads. */
	final BluetoothManager commChannel = this;
	final BluetoothManager channel = this;
	final BluetoothManager initializer = this;
	final BluetoothManager setupWorker = this;

	private final Context context;
	private final Timer timer = new Timer("BluetoothCommManager.Timer", true);
	private ScanTimeoutTask scanTimeoutTask;
	private final List<Byte> received = new ArrayList<Byte>();
	private BluetoothSocket socket;
	private ExchangeThread exchangeThread;
	private WaitAckTimeoutTask ackTask;
	private WaitDataTimeoutTask dataTask;
	private DiscoverCompleteHandler discoverCompleteHandler;
	private BroadcastReceiver[] receivers;
	/**
	 * Volatile so isConnected and getDeviceState can read it without stateLock.
	 */
	private volatile int deviceState = STATE_CLOSED;
	private volatile DeviceStateListener stateListener;
	/**
	 * The packed frames of the last request, kept so resend can write them again.
	 */
	private List lastFrames;
	private int resendCount;
	private volatile boolean calibrationStopped;
	volatile boolean downloading;
	private volatile boolean downloadCancelled;
	/**
	 * Whether the current download step waits for a data frame after its ACK; downloadEvent reads
	 * it.
	 */
	private volatile boolean downloadWantsReply;
	private final ConditionVariable downloadCondition = new ConditionVariable();
	private byte[] downloadReply;
	/**
	 * 0 unless downloadFailed sets -1; downloadStep returns it once downloadCondition opens.
	 */
	private int downloadResult;

	/**
	 * Starts the looper and unpack daemon threads and polls every 5 ms until both handlers exist.
	 * It then posts message 1 to an AdapterHandler and waits on adapterLock up to ENABLE_TIMEOUT.
	 * The wait simply ends on timeout, and while adapter is null, initialize and everything that
	 * needs it fail.
	 */
	public BluetoothManager(Context context) {
		this.context = context;
		handler = null;
		LooperThread looperThread = new LooperThread(this);
		looperThread.setDaemon(true);
		looperThread.start();
		UnpackDataThread unpackThread = new UnpackDataThread(this);
		unpackThread.setDaemon(true);
		unpackThread.start();
		while (handler == null || unpackHandler == null) {
			sleep(5);
		}
		eventHandler = handler;
		messageHandler = handler;
		discoverCompleteHandler = new DiscoverCompleteHandler(this, handler.getLooper());
		synchronized (adapterLock) {
			new AdapterHandler(this, handler.getLooper()).sendEmptyMessage(1);
			try {
				adapterLock.wait(ENABLE_TIMEOUT);
			} catch (InterruptedException e) {
				BluetoothLog.warn(TAG, "interrupted while getting the adapter");
			}
		}
	}

	/**
	 * Restores the interrupt flag instead of throwing, so callers just continue early.
	 */
	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public DeviceCommunicationChannel getDeviceCommunicationChannel() {
		return DeviceCommunicationChannel.BLUETOOTH;
	}

	int getDeviceState() {
		return deviceState;
	}

	/**
	 * The listener is read once and told only when the state actually changes; it runs on the
	 * calling thread, which may hold stateLock.
	 */
	void setDeviceState(int state) {
		DeviceStateListener listener = stateListener;
		boolean changed = deviceState != state;
		deviceState = state;
		if (changed && listener != null) {
			listener.onStateChanged(state);
		}
	}

	/** Told each new device state (0 closed, 1 idle, 3 sending, 4 receiving, 5 cancelling). */
	public void setDeviceStateListener(DeviceStateListener listener) {
		stateListener = listener;
	}

	@Override
	public boolean isConnected() {
		// Every state except closed counts as connected, including sending and cancelling.
		return deviceState != STATE_CLOSED;
	}

	@Override
	public int openDevice(String identifier, CommParameter parameter) {
		if (identifier == null || !BluetoothAdapter.checkBluetoothAddress(identifier)) {
			return ERROR_PARAMETER;
		}
		if (isConnected()) {
			closeResource();
		}
		if (!initialize()) {
			return ERROR_CHANNEL;
		}
		deviceAddress = identifier;
		bluetoothParam = parameter == null ? new BluetoothCommParam() : parameter.getBluetoothCommParam();
		return connect();
	}

	/** Gets the adapter ready: registers the receivers and switches Bluetooth on. */
	boolean initialize() {
		// Receivers are registered only once and stay until closeResource removes them; all of
		// them deliver on handler's looper thread. With Bluetooth off, it waits up to
		// ENABLE_TIMEOUT and then rechecks isEnabled.
		if (adapter == null) {
			return false;
		}
		if (receivers == null) {
			receivers = new BroadcastReceiver[] { new AdapterStateReceiver2(this), new DisconnectReceiver2(),
					new PairingRequestReceiver(this) };
			register(receivers[0], BluetoothAdapter.ACTION_STATE_CHANGED);
			register(receivers[1], BluetoothDevice.ACTION_ACL_DISCONNECTED, BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
			register(receivers[2], BluetoothDevice.ACTION_PAIRING_REQUEST, BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		}
		if (adapter.isEnabled()) {
			bluetoothOn = true;
			return true;
		}
		bluetoothOn = false;
		bluetoothOnCondition.close();
		adapter.enable();
		await(bluetoothOnCondition, ENABLE_TIMEOUT, timer);
		return bluetoothOn || adapter.isEnabled();
	}

	private void register(BroadcastReceiver receiver, String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		context.registerReceiver(receiver, filter, null, handler);
	}

	/** Connects to deviceAddress with bluetoothParam and starts the exchange thread. */
	int connect() {
		// Also used by open() to reconnect with the last address and parameters. On an open
		// timeout, the pairing wait is released and a late socket is dropped. The receive buffer
		// and the FrameUtil state are reset before ExchangeThread starts, and the state turns idle
		// only after that.
		closed = false;
		closingDevice = false;
		isBreakOpenProcess = false;
		btDeviceCmp = adapter.getRemoteDevice(deviceAddress);
		adapter.cancelDiscovery();
		socket = null;
		openCondition.close();
		new OpenDeviceThread(this).start();
		if (!await(openCondition, OPEN_TIMEOUT, timer)) {
			isBreakOpenProcess = true;
			if (mSetupBondCondition != null) {
				mSetupBondCondition.open();
			}
		}
		if (socket == null) {
			BluetoothLog.error(TAG, "open device failed");
			return ERROR_OPEN;
		}
		synchronized (received) {
			received.clear();
		}
		FrameUtil.configure(MAX_CHUNK_SIZE, (short) 0, (short) 0, (byte) 1);
		FrameUtil.resetFrameState();
		exchangeThread = new ExchangeThread(this, socket);
		exchangeThread.start();
		setDeviceState(STATE_IDLE);
		return RESULT_OK;
	}

	/** Pairs when the parameters ask for it, then connects the socket (on OpenDeviceThread). */
	void prepare() {
		// Pairing runs on ConnectSetupThread while this thread waits. It fails when the bond is
		// still missing or the open was abandoned, and a socket that connects after abandonment is
		// closed instead of kept.
		BluetoothDevice device = btDeviceCmp;
		BluetoothSocket created = null;
		try {
			if (bluetoothParam.XCP_getNeedPair() == 1 && device.getBondState() != BluetoothDevice.BOND_BONDED) {
				setupCondition.close();
				new ConnectSetupThread(this).start();
				await(setupCondition, BOND_TIMEOUT, timer);
				if (isBreakOpenProcess || device.getBondState() != BluetoothDevice.BOND_BONDED) {
					BluetoothLog.error(TAG, "pairing failed, bondState=" + bondState);
					return;
				}
				sleep(bluetoothParam.XCP_getSleepTime());
			}
			created = createSocket(device, bluetoothParam.XCP_getRfCommMethod());
			created.connect();
			if (!isBreakOpenProcess) {
				socket = created;
			} else {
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

	/** Method 2 is an insecure socket, 3 the RFCOMM channel 1, any other a secure SPP socket. */
	static BluetoothSocket createSocket(BluetoothDevice device, int rfCommMethod) throws Exception {
		if (rfCommMethod == 2) {
			return device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
		}
		if (rfCommMethod == 3) {
			// Looked up by reflection; if the lookup or call throws, prepare's catch handles it
			// and the open fails.
			Method method = device.getClass().getMethod("createRfcommSocket", int.class);
			return (BluetoothSocket) method.invoke(device, 1);
		}
		return device.createRfcommSocketToServiceRecord(SPP_UUID);
	}

	/** Pairs with the device (on ConnectSetupThread). */
	void execute() {
		// createBondCount counts the attempts, one per call. The wait on the fresh
		// mSetupBondCondition ends early when connect opens it on an open timeout.
		bondingDevice = btDeviceCmp;
		createBondCount = 0;
		pairing = false;
		mSetupBondCondition = new ConditionVariable();
		try {
			createBondCount++;
			if (!ClsUtils.createBond(bondingDevice.getClass(), bondingDevice)) {
				BluetoothLog.error(TAG, "createBond failed");
				return;
			}
		} catch (Exception e) {
			BluetoothLog.errorWithThrowable(TAG, "createBond failed", e);
			return;
		}
		await(mSetupBondCondition, BOND_TIMEOUT, timer);
	}

	/** Stops the exchange thread and closes the socket. */
	void releaseChannel() {
		// Sets the closed state first, so isConnected turns false and new requests are refused
		// before the timers and the exchange thread stop.
		setDeviceState(STATE_CLOSED);
		cancelTimers();
		if (exchangeThread != null) {
			exchangeThread.cancel();
			exchangeThread = null;
		}
		socket = null;
	}

	/** Connects again after the link was lost (on StartupThread); failing that, closes. */
	void open() {
		// On failure, a notifier matching the communication mode is started on handler before the
		// link is closed.
		if (connect() == RESULT_OK) {
			BluetoothLog.warn(TAG, "reconnected");
			return;
		}
		if (communicationMode == MODE_DUPLEX) {
			new ReconnectFailedDuplexThread(handler).start();
		} else {
			new ReconnectFailedMasterSlaveThread(handler).start();
		}
		closeResource();
	}

	@Override
	public void closeResource() {
		closed = true;
		isBreakOpenProcess = true;
		BluetoothDevice device = btDeviceCmp;
		boolean connected = socket != null;
		closeDeviceCondition = new ConditionVariable();
		closingDevice = true;
		releaseChannel();
		if (device != null && connected) {
			await(closeDeviceCondition, CLOSE_TIMEOUT, timer);
		}
		closingDevice = false;
		btDeviceCmp = null;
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

	@Override
	public int exchangeData(List<Byte> data, long timeout, CommunicationCallBack callback) {
		stateLock.lock();
		try {
			if (deviceState == STATE_CLOSED) {
				if (handler != null) {
					listener = callback;
					commListener = callback;
					new SendStateUnknownNotifier(handler).start();
				}
				return ERROR_NOT_OPENED;
			}
			if (deviceState != STATE_IDLE) {
				return ERROR_BUSY;
			}
			listener = callback;
			commListener = callback;
			send((byte) 'D', new ArrayList<Byte>(data), timeout);
		} finally {
			stateLock.unlock();
		}
		return RESULT_OK;
	}

	/** Packs and writes a request, and starts its ACK and reply timers (stateLock held). */
	private void send(byte type, List<Byte> data, long timeout) {
		// The state becomes cancelling for a 'C' frame and sending otherwise. The reply timer is
		// armed only for timeout > 0, so cancel requests and download blocks have none.
		// resendCount restarts at 0 for each request.
		lastFrames = FrameUtil.packFrames(new Message2(type, data));
		resendCount = 0;
		setDeviceState(type == 'C' ? STATE_CANCELING : STATE_SENDING);
		ackTask = new WaitAckTimeoutTask(this);
		timer.schedule(ackTask, ACK_TIMEOUT);
		if (timeout > 0) {
			dataTask = new WaitDataTimeoutTask(this);
			timer.schedule(dataTask, timeout);
		}
		writeFrames(lastFrames);
	}

	void writeFrames(List frames) {
		// Does nothing once the exchange thread is gone, for example after releaseChannel; frames
		// are written in order.
		ExchangeThread thread = exchangeThread;
		if (thread == null || frames == null) {
			return;
		}
		for (Object frame : frames) {
			thread.write(((Frame) frame).toBytes());
		}
	}

	/** Sends the request again after a NAK; false once it was resent MAX_RESEND times. */
	boolean resend() {
		// Example: calls one to three write the frames again, and the fourth returns false.
		if (resendCount >= MAX_RESEND) {
			return false;
		}
		resendCount++;
		writeFrames(lastFrames);
		return true;
	}

	void cancelAckTimer() {
		if (ackTask != null) {
			ackTask.cancel();
			ackTask = null;
		}
	}

	void cancelTimers() {
		cancelAckTimer();
		if (dataTask != null) {
			dataTask.cancel();
			dataTask = null;
		}
	}

	@Override
	public int cancelExchange() {
		stateLock.lock();
		try {
			// Only an exchange that is sending or receiving can be cancelled. Its timers are
			// dropped and 'C' is sent with no reply timer, which moves the state to cancelling.
			if (deviceState != STATE_SENDING && deviceState != STATE_RECVING) {
				return ERROR_NOT_OPENED;
			}
			cancelTimers();
			send((byte) 'C', null, 0);
		} finally {
			stateLock.unlock();
		}
		return RESULT_OK;
	}

	/** Unpacks the bytes read from the socket (on UnpackDataThread); data frames are acknowledged. */
	void UnPackBluetoothFrame(byte[] data, int len) throws FrameException {
		synchronized (received) {
			for (int i = 0; i < len; i++) {
				received.add(data[i]);
			}
			while (true) {
				// Bytes before the first 0x02 are dropped, and with no 0x02 the buffer is emptied.
				int start = received.indexOf((byte) 0x02);
				if (start < 0) {
					received.clear();
					return;
				}
				received.subList(0, start).clear();
				if (received.size() < 6) {
					return;
				}
				// Big-endian length at offsets 4 and 5 plus FRAME_OVERHEAD. Example: 01 00 there
				// means 256 + FRAME_OVERHEAD bytes; a shorter buffer waits for more data.
				int total = (((received.get(4) & 0xFF) << 8) | (received.get(5) & 0xFF)) + FrameUtil.FRAME_OVERHEAD;
				if (received.size() < total) {
					return;
				}
				List<Byte> frame = new ArrayList<Byte>(received.subList(0, total));
				received.subList(0, total).clear();
				Message2 message = new Message2();
				int result = FrameUtil.unpackFrame(frame, message);
				// Ignored frames are neither acknowledged nor delivered.
				if (result == FrameUtil.ERR_MESSAGE_IGNORE) {
					continue;
				}
				if (result != FrameUtil.RESULT_OK && result != FrameUtil.RESULT_QUEUED && result != 11) {
					FrameException e = new FrameException("unpack frame error " + result);
					e.setErrorCode(result);
					throw e;
				}
				if (message.getType() == 'D') {
					// a repeated frame (11) is acknowledged again, as the device missed the first ACK
					writeFrames(FrameUtil.packFrames(new Message2((byte) 'A', null)));
				}
				// Only RESULT_OK is posted, so a frame with result 11 or RESULT_QUEUED may be
				// acknowledged but is never delivered.
				if (result == FrameUtil.RESULT_OK && handler != null) {
					handler.obtainMessage(0, 0, 0, message).sendToTarget();
				}
			}
		}
	}

	// ---- file download ----

	/**
	 * Sends a file to the device: a request 'L' with the size (4 bytes) and CRC-16 (2 bytes), which
	 * the device answers with 0 and the number of 1024-byte blocks it already holds of that file
	 * (2 bytes), then the other blocks ('B', block number, data), each acknowledged, then 'E', which
	 * the device answers with 0 (done), 1 (CRC wrong) or another failure. Returns 0 or the error
	 * code that the callback is also told.
	 */
	public int download(String path, DownloadCallback callback) {
		// Checks run in this order: empty path -1, closed -2, busy -13, not a file -6, unreadable
		// -7, empty file -18, and a RuntimeException gives -100. The finally drops the timers and
		// returns the state to idle unless the link has closed.
		downloadListener = callback;
		downloadCallback = callback;
		downloadErrorListener = callback;
		secondaryDownloadListener = callback;
		downloadCancelled = false;
		if (path == null || path.length() == 0) {
			new DownloadErrorNeg1Thread(this).start();
			return -1;
		}
		if (deviceState == STATE_CLOSED) {
			new DownloadErrorNeg2Thread(this).start();
			return -2;
		}
		if (deviceState != STATE_IDLE || downloading) {
			new DownloadErrorNeg13Thread(this).start();
			return -13;
		}
		File file = new File(path);
		if (!file.isFile()) {
			new DownloadErrorNeg6Thread(this).start();
			return -6;
		}
		byte[] content;
		try {
			content = BluetoothCommManager2.readFile(file);
		} catch (IOException e) {
			new DownloadErrorNotifierF7(this).start();
			return -7;
		}
		if (content.length == 0) {
			new DownloadErrorNeg18Thread(this).start();
			return -18;
		}
		downloading = true;
		try {
			int result = sendFile(content);
			if (result == 0) {
				new DownloadCompleteThread(this).start();
			}
			return result;
		} catch (RuntimeException e) {
			BluetoothLog.errorWithThrowable(TAG, "download failed", e);
			new DownloadErrorNeg100Thread(this).start();
			return -100;
		} finally {
			downloading = false;
			stateLock.lock();
			if (deviceState != STATE_CLOSED) {
				cancelTimers();
				setDeviceState(STATE_IDLE);
			}
			stateLock.unlock();
		}
	}

	/** Stops the download in progress before its next block; it ends with -12. */
	public void downloadCancel() {
		// Checked only before each block, so the 'L' and 'E' steps still run to their end.
		downloadCancelled = true;
	}

	private int sendFile(byte[] content) {
		// Example: 2500 bytes give totalPacketCount 3. A device holding 1 block gets blocks 1 and
		// 2, with packetCount 1 and packetIndex 0, then 1. With nothing held, all three blocks go
		// out, with packetCount 3 and packetIndex 0, 1, 2.
		int size = content.length;
		short crc = new Crc16Calculator().calculate(content);
		// Size as 4 big-endian bytes, then the CRC-16 high byte and low byte.
		int result = downloadStep(new byte[] { 'L', (byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8),
				(byte) size, (byte) (crc >> 8), (byte) crc }, true);
		if (result != 0) {
			return result;
		}
		// The 'L' reply must hold at least 3 bytes starting with 0; anything else gives -16.
		if (downloadReply.length < 3 || downloadReply[0] != 0) {
			new DownloadErrorNotifierE16A(this).start();
			return -16;
		}
		totalPacketCount = (size + DOWNLOAD_BLOCK_SIZE - 1) / DOWNLOAD_BLOCK_SIZE;
		int held = Math.min(((downloadReply[1] & 0xFF) << 8) | (downloadReply[2] & 0xFF), totalPacketCount);
		// without blocks on the device, packetCount is the whole file; otherwise the blocks it holds
		packetCount = held == 0 ? totalPacketCount : held;
		for (int block = held; block < totalPacketCount; block++) {
			if (downloadCancelled) {
				new DownloadErrorNeg12Notifier(this).start();
				return -12;
			}
			int offset = block * DOWNLOAD_BLOCK_SIZE;
			int length = Math.min(DOWNLOAD_BLOCK_SIZE, size - offset);
			byte[] payload = new byte[3 + length];
			payload[0] = 'B';
			payload[1] = (byte) (block >> 8);
			payload[2] = (byte) block;
			System.arraycopy(content, offset, payload, 3, length);
			result = downloadStep(payload, false);
			if (result != 0) {
				return result;
			}
			if (held == 0) {
				packetIndex = block;
				new DownloadProgressThread(this).start();
			} else {
				packetIndex = block - held;
				new DownloadProgressPlusOneThread(this).start();
			}
		}
		result = downloadStep(new byte[] { 'E' }, true);
		if (result != 0) {
			return result;
		}
		// The 'E' reply maps 0 to success, 1 to -14 and anything else, including an empty reply,
		// to -15.
		if (downloadReply.length > 0 && downloadReply[0] == 0) {
			return 0;
		}
		if (downloadReply.length > 0 && downloadReply[0] == 1) {
			new DownloadErrorNeg14Notifier(this).start();
			return -14;
		}
		new DownloadErrorNeg15Notifier(this).start();
		return -15;
	}

	/** Sends one download frame and waits for its ACK (and the reply when one is wanted). */
	private int downloadStep(byte[] payload, boolean wantsReply) {
		List<Byte> data = new ArrayList<Byte>();
		for (byte b : payload) {
			data.add(b);
		}
		// Resets the reply, the result and downloadWantsReply before sending, so downloadEvent
		// acts on this step's needs.
		downloadCondition.close();
		downloadReply = null;
		downloadResult = 0;
		downloadWantsReply = wantsReply;
		stateLock.lock();
		try {
			if (exchangeThread == null) {
				new DownloadErrorNeg3Thread(this).start();
				return -3;
			}
			send((byte) 'D', data, wantsReply ? DOWNLOAD_REPLY_TIMEOUT : 0);
		} finally {
			stateLock.unlock();
		}
		// A single wait covers both the ACK and the reply; on timeout -5 is reported.
		if (!await(downloadCondition, ACK_TIMEOUT + DOWNLOAD_REPLY_TIMEOUT, timer)) {
			new DownloadErrorNotifierE5A(this).start();
			return -5;
		}
		return downloadResult;
	}

	/** An ACK or a reply during a download (on the manager's looper thread). */
	void downloadEvent(Message2 frame) {
		stateLock.lock();
		try {
			// An 'A' while sending ends a step that wants no reply, or moves it on to receiving. A
			// 'D' while receiving stores the reply. An 'N' while sending fails the step. Frames
			// arriving in any other state are ignored.
			if (frame.getType() == 'A' && deviceState == STATE_SENDING) {
				cancelAckTimer();
				if (downloadWantsReply) {
					setDeviceState(STATE_RECVING);
					return;
				}
				setDeviceState(STATE_IDLE);
				downloadCondition.open();
			} else if (frame.getType() == 'D' && deviceState == STATE_RECVING) {
				cancelTimers();
				setDeviceState(STATE_IDLE);
				downloadReply = frame.getBytes();
				downloadCondition.open();
			} else if (frame.getType() == 'N' && deviceState == STATE_SENDING) {
				new DownloadErrorNotifierE4(this).start();
				downloadFailed(false);
			}
		} finally {
			stateLock.unlock();
		}
	}

	/** Ends the current download step with a failure that was already reported. */
	void downloadFailed(boolean disconnected) {
		stateLock.lock();
		try {
			// A lost link releases the channel, so the state becomes closed; otherwise the step's
			// timers go and the state returns to idle. Opening downloadCondition ends
			// downloadStep's wait with -1.
			if (disconnected) {
				releaseChannel();
			} else {
				cancelTimers();
				setDeviceState(STATE_IDLE);
			}
			downloadResult = -1;
			downloadCondition.open();
		} finally {
			stateLock.unlock();
		}
	}

	// ---- parameter search ----

	@Override
	public int calibrateCommParameter(final String identifier, ConnectInfoListener listener) {
		// An invalid address is reported and returned at once; otherwise the search runs on its
		// own thread and reports through the Information threads.
		connectListener = listener;
		calibrationStopped = false;
		if (identifier == null || !BluetoothAdapter.checkBluetoothAddress(identifier)) {
			new InformationCompleteNeg1Thread(this, "Invalid Bluetooth address.").start();
			return ERROR_PARAMETER;
		}
		new Thread("BluetoothCommManager.Calibrate") {
			@Override
			public void run() {
				calibrate(identifier);
			}
		}.start();
		return RESULT_OK;
	}

	@Override
	public void stopCalibrate() {
		calibrationStopped = true;
	}

	/** Tries the parameter presets in turn until the device answers a 'P' frame. */
	private void calibrate(String identifier) {
		// The link is closed after every try, including the one that works. stopCalibrate is seen
		// only before the next preset.
		if (!initialize()) {
			new InformationCompleteNeg2Thread(this, "Bluetooth is not available.").start();
			return;
		}
		connectStepCount = BluetoothCommParam.PARAMETER_NUMBER_SIZE;
		for (short number = 1; number <= BluetoothCommParam.PARAMETER_NUMBER_SIZE; number++) {
			if (calibrationStopped) {
				new InformationCompleteNeg3Thread(this, "Search stopped.").start();
				return;
			}
			connectStep = number;
			new InformationThread(this, "Try parameter " + number + ".").start();
			BluetoothCommParam param = new BluetoothCommParam(number);
			if (openDevice(identifier, new CommParameter(param, CommParamType.TYPE_BLUETOOTH)) == RESULT_OK) {
				boolean answered = exchangeParameter();
				closeResource();
				if (answered) {
					bluetoothParam = param;
					new InformationCompleteSuccessThread(this, "Parameter " + number + " works.").start();
					return;
				}
			}
			new InformationProgressThread(this, "Parameter " + number + " failed.").start();
		}
		new InformationCompleteNeg4Thread(this, "No parameter works.").start();
	}

	/** Sends the phone's model in a 'P' frame and waits for the device's 'P' frame. */
	private boolean exchangeParameter() {
		List<Byte> model = new ArrayList<Byte>();
		for (byte b : Build.MODEL.getBytes()) {
			model.add(b);
		}
		// Closed before writing, so an earlier opening of the condition does not count as this
		// answer.
		parameterCondition.close();
		stateLock.lock();
		try {
			// Written directly rather than through send, so there is no state change, ACK timer or
			// resend.
			writeFrames(FrameUtil.packFrames(new Message2((byte) 'P', model)));
		} finally {
			stateLock.unlock();
		}
		return await(parameterCondition, PARAMETER_TIMEOUT, timer);
	}

	// ---- device search ----

	/** Searches for devices for at most timeout ms; each one found is told to the listener. */
	public int searchDevices(DeviceSearchListener listener, long timeout) {
		// Bonded devices are snapshotted and foundDevices is cleared while searchLock is held. A
		// discovery that is already running is cancelled and started again. If it cannot start,
		// the search ends at once with ERROR_CHANNEL; otherwise a new ScanTimeoutTask, replacing
		// any earlier one, runs after timeout ms.
		if (!initialize()) {
			return ERROR_CHANNEL;
		}
		synchronized (searchLock) {
			discoveryListener = listener;
			discoverCallback = listener;
			discoverCompleted = false;
			foundDevices.clear();
			bondedDevices = adapter.getBondedDevices();
		}
		searchDeviceContext = context;
		searchReceiver = new DeviceDiscoveryReceiver(this);
		register(searchReceiver, BluetoothDevice.ACTION_FOUND, BluetoothAdapter.ACTION_DISCOVERY_STARTED,
				BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		if (adapter.isDiscovering()) {
			adapter.cancelDiscovery();
		}
		if (!adapter.startDiscovery()) {
			stopDiscovery();
			return ERROR_CHANNEL;
		}
		if (scanTimeoutTask != null) {
			scanTimeoutTask.cancel();
		}
		scanTimeoutTask = new ScanTimeoutTask(this);
		timer.schedule(scanTimeoutTask, timeout);
		return RESULT_OK;
	}

	/** Ends the search; the listener is told that it is complete. */
	public void stopDiscovery() {
		// discoverCompleteHandler gets message 1 on every call, while the search receiver is
		// unregistered only once and then set to null.
		if (adapter != null) {
			adapter.cancelDiscovery();
		}
		searchState = ConnectState.NOTSTART;
		discoverCompleteHandler.sendEmptyMessage(1);
		if (searchReceiver != null) {
			try {
				context.unregisterReceiver(searchReceiver);
			} catch (IllegalArgumentException e) {
				BluetoothLog.warn(TAG, "search receiver not registered");
			}
			searchReceiver = null;
		}
	}

	// ---- pairing settings ----

	public static void setTestMode(boolean testMode) {
		isTestMode = testMode;
	}

	/** The PIN to answer pairing requests with (null answers with none). */
	public void setPin(String pin) {
		userPin = pin;
		needSetpin = pin != null;
	}

	/** Whether pairing without a set PIN answers with the last four characters of the name. */
	public void setDefaultPin(boolean enabled) {
		defaultNeedSetpin = enabled;
	}

	public static void setPasskeyCallback(PasskeyCallback callback) {
		passkeyCb = callback;
	}
}
