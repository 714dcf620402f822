/*
 * Opens an RFCOMM link to a device by address, pairing first when the preset asks for it, and then
 * runs a read thread that forwards raw bytes to unpackHandler. unpack reassembles frames from
 * those bytes and posts each complete message to messageHandler as event 0. All outgoing traffic
 * goes through the synchronized write, which packs with FrameUtil and turns a failed write into
 * event 20, the same event the read thread raises when the stream ends. exchangeData, download and
 * calibrate need a successful openDevice first. download and calibrate wait on ConditionVariables
 * that are closed before each write and count as answered only if opened before their timeout.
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

import com.dorsaza.robert.comm.adapter.CommParameter;
import com.dorsaza.robert.comm.adapter.CommParameter.CommParamType;
import com.dorsaza.robert.comm.api.CommunicationCallBack;
import com.dorsaza.robert.comm.api.ConnectInfoListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The Bluetooth channel without ACK frames: requests and replies are FrameUtil frames (protocol
 * 1), but neither side acknowledges them. A request is confirmed with onSendOK once written; the
 * device's data frame is its reply. MessageHandler, on its looper thread, tells the callbacks.
 */
public class BluetoothCommManagerNoAck extends BluetoothCommManager {

	/**
	 * Waits passed to await with timer: turning Bluetooth on, the whole open (pairing plus
	 * connect), bonding, the close confirmation, the 'P' answer during calibrate, and each
	 * download reply.
	 */
	private static final long ENABLE_TIMEOUT = 10000;
	private static final long OPEN_TIMEOUT = 20000;
	private static final long BOND_TIMEOUT = 30000;
	private static final long CLOSE_TIMEOUT = 1000;
	private static final long ANSWER_TIMEOUT = 3000;
	private static final long DOWNLOAD_REPLY_TIMEOUT = 10000;
	/**
	 * Example: a 2500-byte file is sent as blocks 0, 1 and 2 of 1024, 1024 and 452 bytes.
	 */
	private static final int DOWNLOAD_BLOCK_SIZE = 1024;
	/**
	 * Passed to FrameUtil.configure as the chunk size each time a link opens.
	 */
	private static final int MAX_CHUNK_SIZE = 1024;

	/**
	 * Static and shared by all instances: the constructor clears it and then polls until the
	 * started looper thread makes it non-null.
	 */
	static MessageHandler messageHandler;
	static BluetoothDevice connectedDevice;
	/**
	 * closeResource makes a fresh condition and sets the flag only while it waits up to
	 * CLOSE_TIMEOUT after closing the socket.
	 */
	static ConditionVariable closeDeviceCondition;
	static boolean waitingForClose;

	ConnectInfoListener reportListener;
	DownloadCallback downloadListener;
	/**
	 * Closed before ConnectAndOpenThread starts; openDevice then checks socket whether or not this
	 * opened in time.
	 */
	final ConditionVariable openCondition = new ConditionVariable();
	/**
	 * Made anew by open() for each pairing; openDevice opens it when the open times out, so a
	 * pending bond wait ends early.
	 */
	ConditionVariable setupBondCondition;
	final ConditionVariable bluetoothOnCondition = new ConditionVariable();
	final ConditionVariable parameterCondition = new ConditionVariable();
	volatile boolean bluetoothOn;
	/**
	 * Set on an open timeout and by closeResource; open() then closes a socket that connects late
	 * instead of keeping it.
	 */
	volatile boolean breakOpenProcess;
	volatile boolean pairingInProgress;
	boolean needSetpin;
	boolean defaultNeedSetpin;
	int bondState;
	int createBondCount;
	/**
	 * Reused by calibrate as the preset being tried (bytesReceived) and the number of presets
	 * (totalBytes).
	 */
	int bytesReceived;
	int totalBytes;
	String setpin;
	BluetoothDevice bondDevice;
	/**
	 * Replaced by every openDevice, which falls back to default parameters when given null.
	 */
	BluetoothCommParam bluetoothParam = new BluetoothCommParam();

	/** Pairing and connecting run on an open thread. */
	final BluetoothCommManagerNoAck deviceHelper = this;

	/** The pending request's callback, and the download waiting for a reply. */
	volatile CommunicationCallBack listener;
	/**
	 * True only while download runs; exchangeData refuses with ERROR_BUSY meanwhile.
	 */
	volatile boolean downloading;
	final ConditionVariable downloadCondition = new ConditionVariable();
	/**
	 * Cleared before each download step; downloadStep returns whatever it holds when the wait
	 * ends, so null means no reply in time.
	 */
	volatile byte[] downloadReply;
	/**
	 * Reset by each exchangeData and set by reportSent, so onSendOK fires at most once per
	 * request.
	 */
	private boolean sentReported;

	/**
	 * Bytes not yet framed; its monitor is held by unpack and by openDevice when it clears
	 * leftovers of an earlier link.
	 */
	private final List<Byte> received = new ArrayList<Byte>();
	private BluetoothSocket socket;
	private OutputStream output;
	/**
	 * Starts true so isConnected is false before the first open; the read loop runs only while it
	 * is false.
	 */
	private volatile boolean closed = true;
	private BroadcastReceiver[] receivers;
	private volatile boolean calibrationStopped;

	/**
	 * Starts a daemon looper thread, polls every 5 ms until messageHandler is set, then installs
	 * it as commHandler and passes it to start.
	 */
	public BluetoothCommManagerNoAck(Context context) {
		super(context);
		messageHandler = null;
		HandlerLooperThread looperThread = new HandlerLooperThread(this);
		looperThread.setDaemon(true);
		looperThread.start();
		while (messageHandler == null) {
			BluetoothManager.sleep(5);
		}
		commHandler = messageHandler;
		start(messageHandler);
	}

	@Override
	public DeviceCommunicationChannel getDeviceCommunicationChannel() {
		return DeviceCommunicationChannel.BLUETOOTH;
	}

	@Override
	public boolean isConnected() {
		// Both conditions are needed; closeResource sets closed and clears socket.
		return socket != null && !closed;
	}

	/**
	 * Returns at once when Bluetooth is already on. Otherwise it registers a state receiver, asks
	 * the adapter to enable, waits up to ENABLE_TIMEOUT and rechecks isEnabled, because the wait
	 * can time out just as the adapter comes on. The receiver is removed in every case.
	 */
	private boolean initialize() {
		if (bluetoothAdapter == null) {
			return false;
		}
		if (bluetoothAdapter.isEnabled()) {
			bluetoothOn = true;
			return true;
		}
		bluetoothOn = false;
		bluetoothOnCondition.close();
		BroadcastReceiver stateReceiver = new StateChangeReceiver(this);
		// Broadcasts are delivered on messageHandler's looper thread, so the receiver can run
		// while this thread waits.
		context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), null, messageHandler);
		bluetoothAdapter.enable();
		await(bluetoothOnCondition, ENABLE_TIMEOUT, timer);
		context.unregisterReceiver(stateReceiver);
		return bluetoothOn || bluetoothAdapter.isEnabled();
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
		bluetoothParam = parameter == null ? new BluetoothCommParam() : parameter.getBluetoothCommParam();
		breakOpenProcess = false;
		connectedDevice = bluetoothAdapter.getRemoteDevice(identifier);
		bondDevice = connectedDevice;
		// Registered for each open and removed by unregisterReceivers, both on failure here and in
		// closeResource.
		receivers = new BroadcastReceiver[] { new DisconnectStateReceiver(), new PairingRequestReceiver2(this) };
		IntentFilter disconnect = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		disconnect.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
		context.registerReceiver(receivers[0], disconnect, null, messageHandler);
		IntentFilter pairing = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
		pairing.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		context.registerReceiver(receivers[1], pairing, null, messageHandler);
		bluetoothAdapter.cancelDiscovery();
		socket = null;
		openCondition.close();
		new ConnectAndOpenThread(this).start();
		if (!await(openCondition, OPEN_TIMEOUT, timer)) {
			// The flag makes open() drop a socket that connects after this point, and opening the
			// bond condition releases a pairing wait.
			breakOpenProcess = true;
			if (setupBondCondition != null) {
				setupBondCondition.open();
			}
		}
		// Still null when the open thread failed or has not finished; the receivers just
		// registered are removed before failing.
		if (socket == null) {
			unregisterReceivers();
			return ERROR_OPEN;
		}
		try {
			output = socket.getOutputStream();
			final InputStream input = socket.getInputStream();
			// closed turns false before the read thread starts, or its loop would end at once.
			closed = false;
			synchronized (received) {
				received.clear();
			}
			// Each link starts from a freshly configured and reset FrameUtil state.
			FrameUtil.configure(MAX_CHUNK_SIZE, (short) 0, (short) 0, (byte) 1);
			FrameUtil.resetFrameState();
			new Thread("BluetoothCommManager_noAck.Read") {
				@Override
				public void run() {
					read(input);
				}
			}.start();
		} catch (IOException e) {
			// closeResource sets closed, closes the socket and removes the receivers, so a
			// half-open link leaves nothing behind.
			closeResource();
			return ERROR_OPEN;
		}
		return RESULT_OK;
	}

	/** Pairs when the parameters ask for it, then connects the socket (on the open thread). */
	void open() {
		BluetoothSocket created = null;
		try {
			if (bluetoothParam.XCP_getNeedPair() == 1 && bondDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
				createBondCount = 1;
				pairingInProgress = false;
				setupBondCondition = new ConditionVariable();
				if (!ClsUtils.createBond(bondDevice.getClass(), bondDevice)) {
					return;
				}
				await(setupBondCondition, BOND_TIMEOUT, timer);
				if (breakOpenProcess || bondDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
					return;
				}
				// The preset's pause between a fresh bond and creating the socket.
				BluetoothManager.sleep(bluetoothParam.XCP_getSleepTime());
			}
			created = BluetoothManager.createSocket(bondDevice, bluetoothParam.XCP_getRfCommMethod());
			created.connect();
			// A connect that finishes after openDevice gave up is closed here rather than
			// published.
			if (!breakOpenProcess) {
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

	/** Reads the socket and hands the bytes to the unpack thread; a lost link is event 20. */
	private void read(InputStream input) {
		// Polls available() every 10 ms, so a close is noticed within one poll; each chunk is
		// copied because buffer is reused. Event 20 goes to messageHandler only when closed is
		// still false, so closing the link on purpose raises no lost-link event.
		byte[] buffer = new byte[4096];
		try {
			while (!closed) {
				if (input.available() == 0) {
					BluetoothManager.sleep(10);
					continue;
				}
				int length = input.read(buffer);
				if (length < 0) {
					break;
				}
				byte[] data = new byte[length];
				System.arraycopy(buffer, 0, data, 0, length);
				// Message 2 to unpackHandler carries the copy, with its length in arg1.
				unpackHandler.obtainMessage(2, length, -1, data).sendToTarget();
			}
		} catch (IOException e) {
			BluetoothLog.warn(TAG, "read failed: " + e.getMessage());
		}
		if (!closed) {
			messageHandler.obtainMessage(0, 20, 0).sendToTarget();
		}
	}

	@Override
	void unpack(byte[] data, int length) throws FrameException {
		synchronized (received) {
			for (int i = 0; i < length; i++) {
				received.add(data[i]);
			}
			while (true) {
				int start = received.indexOf((byte) 0x02);
				if (start < 0) {
					received.clear();
					return;
				}
				received.subList(0, start).clear();
				if (received.size() < 6) {
					return;
				}
				int total = (((received.get(4) & 0xFF) << 8) | (received.get(5) & 0xFF)) + FrameUtil.FRAME_OVERHEAD;
				if (received.size() < total) {
					return;
				}
				List<Byte> frame = new ArrayList<Byte>(received.subList(0, total));
				received.subList(0, total).clear();
				Message2 message = new Message2();
				int result = FrameUtil.unpackFrame(frame, message);
				// RESULT_OK is posted as event 0; RESULT_QUEUED, ERR_MESSAGE_IGNORE and 11 are
				// passed over. Any other result throws with its code, and bytes after that frame
				// stay in received for the next call.
				if (result == FrameUtil.RESULT_OK) {
					messageHandler.obtainMessage(0, 0, 0, message).sendToTarget();
				} else if (result != FrameUtil.RESULT_QUEUED && result != FrameUtil.ERR_MESSAGE_IGNORE && result != 11) {
					FrameException e = new FrameException("unpack frame error " + result);
					e.setErrorCode(result);
					throw e;
				}
			}
		}
	}

	/**
	 * Synchronized so the frames of two messages never interleave on the stream; a failed write
	 * raises event 20 and returns false.
	 */
	private synchronized boolean write(byte type, List<Byte> data) {
		List frames = FrameUtil.packFrames(new Message2(type, data));
		try {
			for (Object frame : frames) {
				output.write(((Frame) frame).toBytes());
			}
			return true;
		} catch (IOException e) {
			BluetoothLog.warn(TAG, "write failed: " + e.getMessage());
			messageHandler.obtainMessage(0, 20, 0).sendToTarget();
			return false;
		}
	}

	@Override
	public void closeResource() {
		closed = true;
		breakOpenProcess = true;
		cancelTimeout();
		listener = null;
		BluetoothSocket current = socket;
		socket = null;
		if (current != null) {
			closeDeviceCondition = new ConditionVariable();
			waitingForClose = true;
			try {
				current.close();
			} catch (IOException e) {
				BluetoothLog.warn(TAG, "close failed: " + e.getMessage());
			}
			await(closeDeviceCondition, CLOSE_TIMEOUT, timer);
			waitingForClose = false;
		}
		unregisterReceivers();
	}

	private void unregisterReceivers() {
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
		if (!isConnected()) {
			return ERROR_NOT_OPENED;
		}
		if (downloading || (listener != null && communicationMode == MODE_MASTERSLAVE)) {
			return ERROR_BUSY;
		}
		sentReported = false;
		listener = callback;
		if (communicationMode == MODE_MASTERSLAVE) {
			startTimeout(timeout);
		}
		if (!write((byte) 'D', new ArrayList<Byte>(data))) {
			return ERROR_NOT_OPENED;
		}
		reportSent(callback);
		return RESULT_OK;
	}

	/** Reports the send once; the reply may come first, and then reports it before itself. */
	synchronized void reportSent(CommunicationCallBack callback) {
		// Synchronized with sentReported, so two callers cannot both report the same request.
		if (!sentReported) {
			sentReported = true;
			callback.onSendOK();
		}
	}

	/** Tells the device to cancel ('C' frame) and stops waiting; the callback is told 12. */
	@Override
	public int cancelExchange() {
		// Also returns ERROR_NOT_OPENED when nothing is pending or the 'C' write fails; on success
		// nothing from the device is awaited.
		CommunicationCallBack pending = listener;
		if (pending == null || !write((byte) 'C', null)) {
			return ERROR_NOT_OPENED;
		}
		cancelTimeout();
		listener = null;
		pending.onError(ResultCode.CANCEL_SUCCESS_CODE, ResultCode.CANCEL_SUCCESS_MESSAGE);
		return RESULT_OK;
	}

	// ---- file download ----

	/**
	 * Sends a file as BluetoothManager.download does, with each step answered by the device's data
	 * frame (blocks with 0). It fails with -6 when it cannot start and -7 when the device does not
	 * answer as expected.
	 */
	public int download(String path, DownloadCallback callback) {
		// A missing file, a closed link, a pending request or a running download is reported
		// through DownloadErrorThread with -6. The 'L' request carries the size and a CRC-16 over
		// the whole file. Example: 2500 bytes give total 3; a reply 0, 0, 1 resumes at block 1,
		// sends blocks 1 and 2, and reports progress (2, 3) and (3, 3).
		downloadListener = callback;
		File file = path == null ? null : new File(path);
		if (file == null || !file.isFile() || !isConnected() || listener != null || downloading) {
			new DownloadErrorThread(this).start();
			return -6;
		}
		downloading = true;
		try {
			byte[] content = BluetoothCommManager2.readFile(file);
			int size = content.length;
			short crc = new Crc16Calculator().calculate(content);
			// The size goes out as 4 big-endian bytes, then the CRC as its high and low bytes.
			byte[] reply = downloadStep(new byte[] { 'L', (byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8),
					(byte) size, (byte) (crc >> 8), (byte) crc });
			if (reply == null || reply.length < 3 || reply[0] != 0) {
				return downloadFailed();
			}
			// Rounds up, so a partial last block counts: 2500 bytes give (2500 + 1023) / 1024 = 3.
			int total = (size + DOWNLOAD_BLOCK_SIZE - 1) / DOWNLOAD_BLOCK_SIZE;
			// The block to start from is the big-endian value in reply bytes 1 and 2, capped at
			// total, so a device holding everything gets only 'E'.
			for (int block = Math.min(((reply[1] & 0xFF) << 8) | (reply[2] & 0xFF), total); block < total; block++) {
				int offset = block * DOWNLOAD_BLOCK_SIZE;
				int length = Math.min(DOWNLOAD_BLOCK_SIZE, size - offset);
				// Each block is 'B', the block number as two big-endian bytes, then the data.
				byte[] payload = new byte[3 + length];
				payload[0] = 'B';
				payload[1] = (byte) (block >> 8);
				payload[2] = (byte) block;
				System.arraycopy(content, offset, payload, 3, length);
				reply = downloadStep(payload);
				if (reply == null || reply.length < 1 || reply[0] != 0) {
					return downloadFailed();
				}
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
			downloading = false;
		}
	}

	private int downloadFailed() {
		// Every failure after the download began ends here: DownloadFailureThread is started and
		// -7 returned.
		new DownloadFailureThread(this).start();
		return -7;
	}

	private byte[] downloadStep(byte[] payload) {
		// Closes downloadCondition and clears downloadReply before writing. It returns null when
		// the write fails, and otherwise whatever downloadReply holds when the wait ends.
		List<Byte> data = new ArrayList<Byte>();
		for (byte b : payload) {
			data.add(b);
		}
		downloadCondition.close();
		downloadReply = null;
		if (!write((byte) 'D', data)) {
			return null;
		}
		await(downloadCondition, DOWNLOAD_REPLY_TIMEOUT, timer);
		return downloadReply;
	}

	// ---- parameter search ----

	/** Tries the parameter presets in turn until the device answers a 'P' frame. */
	@Override
	public int calibrateCommParameter(final String identifier, ConnectInfoListener listener) {
		// An invalid address is reported and returned at once; otherwise the search runs on its
		// own thread and reports only through the ReportInfo threads.
		reportListener = listener;
		calibrationStopped = false;
		if (identifier == null || !BluetoothAdapter.checkBluetoothAddress(identifier)) {
			new ReportInfoFailOneThread(this, "Invalid Bluetooth address.").start();
			return ERROR_PARAMETER;
		}
		new Thread("BluetoothCommManager_noAck.Calibrate") {
			@Override
			public void run() {
				calibrate(identifier);
			}
		}.start();
		return RESULT_OK;
	}

	private void calibrate(String identifier) {
		// Opens each preset from 1 to PARAMETER_NUMBER_SIZE in turn. A preset works when the 'P'
		// write succeeds and parameterCondition opens within ANSWER_TIMEOUT. The link is closed
		// after every try, including the one that works. stopCalibrate is seen only before the
		// next preset.
		if (!initialize()) {
			new ReportInfoFailTwoThread(this, "Bluetooth is not available.").start();
			return;
		}
		totalBytes = BluetoothCommParam.PARAMETER_NUMBER_SIZE;
		for (short number = 1; number <= BluetoothCommParam.PARAMETER_NUMBER_SIZE; number++) {
			if (calibrationStopped) {
				new ReportInfoFailThreeThread(this, "Search stopped.").start();
				return;
			}
			bytesReceived = number;
			new ReportInfoThread(this, "Try parameter " + number + ".").start();
			BluetoothCommParam param = new BluetoothCommParam(number);
			if (openDevice(identifier, new CommParameter(param, CommParamType.TYPE_BLUETOOTH)) == RESULT_OK) {
				List<Byte> model = new ArrayList<Byte>();
				for (byte b : Build.MODEL.getBytes()) {
					model.add(b);
				}
				parameterCondition.close();
				// Short-circuits: if the write fails, no time is spent waiting.
				boolean answered = write((byte) 'P', model) && await(parameterCondition, ANSWER_TIMEOUT, timer);
				closeResource();
				if (answered) {
					bluetoothParam = param;
					new ReportInfoSuccessThread(this, "Parameter " + number + " works.").start();
					return;
				}
			}
			new ReportInfoProgressThread(this, "Parameter " + number + " failed.").start();
		}
		new ReportInfoFailFourThread(this, "No parameter works.").start();
	}

	@Override
	public void stopCalibrate() {
		calibrationStopped = true;
	}

	public void setPin(String pin) {
		// A null pin also turns needSetpin off.
		setpin = pin;
		needSetpin = pin != null;
	}

	public void setDefaultPin(boolean enabled) {
		defaultNeedSetpin = enabled;
	}
}
