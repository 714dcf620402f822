/*
 * Runs a wired-headset audio link. open() builds the settings and a link handler that plays, a
 * decode session that records, a listen HandlerThread, a send HandlerThread and a receive thread.
 * Commands are queued on the send thread, with the command type code as the message's what, so
 * later calls can find and drop them by type. close() stops the workers in a fixed order and
 * restores the music volume. Every public method synchronizes on the controller, which guards
 * opened. The listener field is set and cleared only under listenerLock.
 */
package com.dorsaza.robert.comm.control;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.dorsaza.robert.comm.link.CommPackage;
import com.dorsaza.robert.comm.link.LinkHandler;
import com.dorsaza.robert.comm.link.ReceiveBuffer;
import com.dorsaza.robert.comm.setting.AudioCommParam;
import com.dorsaza.robert.comm.setting.CommSetting;
import com.dorsaza.robert.comm.setting.CommSettingFactory;

public class CCommController {

	/**
	 * Upper bound for each join in release(). All the joined threads are daemon threads, so one
	 * still running after 10 s does not keep the process alive.
	 */
	protected static final int TIMEOUT_MS = 10000;
	private static final String LOG_FILE = "I-CCommController.txt";
	/*
	 * Error code
	 */
	public static final int RESULT_OK = 0;
	/**
	 * Result codes are zero on success and negative on failure. They are returned by open() and
	 * the send methods, and they also travel as arg1 of error events.
	 */
	public static final int ERROR_PLAY_WRITE = -1;
	public static final int EVENT_RECORD_INIT = -2;
	public static final int ERROR_ILLEGAL_ARG = -3;
	public static final int EVENT_PLAY_INIT = -4;
	public static final int ERROR_RECORD_INIT = -5;
	public static final int ERROR_PLAY_INIT = -6;
	public static final int ERROR_NOT_OPENED = -7;
	public static final int ERROR_UNSUPPORTED_COMMAND = -8;
	public static final int ERROR_AUDIO_FOCUS = -9;
	public static final int ERROR_NO_DEVICE = -10;
	public static final int ERROR_UNKNOWN = -11;
	public static final int ERROR_MODEL_TOO_LONG = -3000;

	/**
	 * Each message text travels as the cause with its error code in an error event (what 6) posted
	 * to controlHandler.
	 */
	protected static final String MSG_PLAY_INIT_FAILED = "Initial or start AudioTrack occur error.";
	protected static final String MSG_RECORD_INIT_FAILED = "Initial or start AudioRecord occur error.";
	protected static final String MSG_RECORD_FAILED = "AudioRecord record data fail.";
	protected static final String MSG_PLAY_WRITE_FAILED = "AudioTrack write data fail.";
	protected static final String MSG_ACK_TIMEOUT = "Wait ack of sended sub data timeout.";
	protected static final String MSG_ACK_ERROR = "Deal with ACK of sended sub data wrong.";
	protected static final String MSG_NO_DEVICE = "No device detected.";
	protected static final String MSG_AUDIO_FOCUS_LOST = "Can't keep holding the AudioFocus.";
	protected static final String MSG_UNPACK_FAILED = "Unpack data failure.";
	protected static final String MSG_UNKNOWN_ERROR = "Unknow error.";

	/*
	 * Param and data field
	 */
	protected CommListener listener;

	/*
	 * Env param
	 */
	protected Context			context;
	/**
	 * Null until startThreads(). Every volume and headset helper returns early, or returns false,
	 * while it is null.
	 */
	protected AudioManager		audioManager;

	/*
	 * Workers when running.
	 */
	protected Handler			controlHandler;

	protected HandlerThread		listenThread;

	/**
	 * Built by audioParam.createLinkHandler(), and decodeThread by createLinkSession(). This
	 * happens only after the main-looper handler has been given to the settings.
	 */
	protected LinkHandler playThread;

	protected com.dorsaza.robert.comm.link.DecodeThread decodeThread;

	protected CommSetting		audioParam;
	protected Handler			mainHandler;

	/**
	 * Set only by open() and close(). HeadsetPlugReceiver reads it while holding the controller's
	 * monitor.
	 */
	protected boolean			opened;

	// Send thread.
	protected HandlerThread		sendThread;

	/**
	 * What the Handler queue holds here is the command type code. getState() and cancelPending()
	 * rely on this for hasMessages/removeMessages.
	 */
	protected SendHandler sendHandler;

	// Receive thread.
	protected RecvThread		recvThread;

	/**
	 * Created once in the constructor and kept across open/close. cancelPending() and headset
	 * unplugging both post TYPE_CANCEL messages to it.
	 */
	protected ReceiveBuffer eventQueue;

	protected Object			listenerLock;

	/**
	 * Music-stream volume captured when the threads start, then put back by release().
	 */
	protected int				savedVolume;

	/**
	 * Sets the volume directly first. If the device lands elsewhere, it steps one unit at a time
	 * toward the target. Example: current 3, expected 7 gives four +1 adjustments. A mismatch that
	 * remains after this is only logged.
	 */
	private void setMediaVolume(int expectedVolumn) {
		if (null == audioManager) {
			return;
		}

		if (expectedVolumn == audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
			return;
		}
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, expectedVolumn, 0);

		int currentVolumn = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		if (currentVolumn != expectedVolumn) {
			// step the volume one unit at a time towards the expected value
			int conut = Math.abs(currentVolumn - expectedVolumn);
			boolean bStep = currentVolumn < expectedVolumn;
			int direction = bStep? 1:-1;
			for (int i = 0; i < conut; ++i) {
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, 0);
			}
		}

		if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != expectedVolumn)
		{
			Logger.shareInstance().writeLog(LOG_FILE, "setMediaStreamVolumn fail." + expectedVolumn);
		}
	}

	/**
	 * Only eventQueue and listenerLock exist before open(). Everything else is created by
	 * startThreads().
	 */
	public CCommController()
	{
		this.context = null;
		this.audioManager = null;
		this.controlHandler = null;
		this.listenThread = null;
		this.playThread = null;
		this.decodeThread = null;
		this.audioParam = null;
		this.mainHandler = null;
		this.opened = false;
		this.sendThread = null;
		this.sendHandler = null;
		this.recvThread = null;
		this.eventQueue = new ReceiveBuffer();
		this.listenerLock = new Object();
		this.savedVolume = 0;
		this.listener = null;
	}

	/**
	 * Returns RESULT_OK once the command is queued, not when it has been played. The type must
	 * appear in CommPackage.TYPE_CODES, and 65 and 78 are refused even though they are listed
	 * there.
	 */
	public synchronized int sendCommand(byte cmdType, byte[] data) {
		if (!opened) {
			return ERROR_NOT_OPENED;
		} else {
			if(!isHeadsetPresent())
			{
				return ERROR_NO_DEVICE;
			}
			for(byte typeCode : CommPackage.TYPE_CODES)
			{
				if(typeCode == cmdType)
				{
					// type codes 65 and 78 cannot be sent from here
					if(typeCode == 65 || typeCode == 78)
					{
						return ERROR_UNSUPPORTED_COMMAND;
					}
					
					byte[] sendData = null;
					if(data != null)
					{
						// A copy is queued so the caller may reuse its array right away. A null
						// payload stays null.
						sendData = data.clone();
					}
					sendHandler.obtainMessage(cmdType, sendData).sendToTarget();
					return RESULT_OK;
				}
			}
			
			// The type code is not in TYPE_CODES at all.
			return ERROR_UNSUPPORTED_COMMAND;
		}
	}

	/**
	 * A null listener or context throws. An already open controller is closed first. If startup
	 * fails after some threads have started, release() tears down whatever did start.
	 */
	public synchronized int open(AudioCommParam audioParam, Context cx, CommListener listener) {

		if (null == listener || null == cx) {
			throw new IllegalArgumentException("CCommController : "
					+ "Open arguments are invalid ;" + " listener=" + listener + " cx=" + cx);
		}

		if (opened) {
			close();
		}

		int r = startThreads(audioParam, cx, listener);
		if (r == RESULT_OK) {
			opened = true;
		} else {
			release();
			opened = false;
		}

		return r;
	}

	public synchronized boolean isOpened() {
		return opened;
	}

	public synchronized void close() {
		if (!opened)
			return;

		release();
		opened = false;
	}

	/**
	 * Drops any queued commands, then queues the payload as type 68.
	 */
	public synchronized int sendData(byte[] data)
	{
		return resetAndSend((byte) 68, data);
	}
	
	/**
	 * Sends a packet of at most 64 bytes. It holds a zero byte, then send baud rate, receive baud
	 * rate and voltage as big-endian pairs, then a byte 1, the frame length pair, and the model
	 * name from byte 10. It needs audioParam from a prior open().
	 */
	public synchronized int sendParameter() {
		String sModle = Build.MODEL;

		// getBytes() uses the platform default charset, so the byte length can exceed the
		// character count.
		byte[] bModle = sModle.getBytes();
		int modleLen = bModle.length;

		int svaLen = modleLen + 10;
		// the whole packet is limited to 64 bytes; the model name is truncated to fit
		if (svaLen > 64) {
			int deta = svaLen - 64;
			modleLen = modleLen - deta;
			if(modleLen < 0)
			{
				Logger.shareInstance().writeLog(LOG_FILE, "SendParameter model len is negative!");
				return ERROR_MODEL_TOO_LONG;
			}
			svaLen = svaLen - deta;
		}

		byte[] sva = new byte[svaLen];
		sva[0] = 0x00;
		// Example: a baud rate of 0x1234 becomes 0x12 in sva[1] and 0x34 in sva[2].
		sva[1] = (byte) ((audioParam.getSendBaudrate() >> 8) & 0xFF); // hbyte
		sva[2] = (byte) (audioParam.getSendBaudrate() & 0xFF); // lbyte
		sva[3] = (byte) ((audioParam.getRecvBaudrate() >> 8) & 0xFF); // hbyte
		sva[4] = (byte) (audioParam.getRecvBaudrate() & 0xFF); // lbyte
		sva[5] = (byte) ((audioParam.getVoltage() >> 8) & 0xFF); // hbyte
		sva[6] = (byte) (audioParam.getVoltage() & 0xFF); // lbyte
		sva[7] = 0x01;
		sva[8] = (byte) ((audioParam.getFrameLength() >> 8) & 0xFF); // hbyte
		sva[9] = (byte) (audioParam.getFrameLength() & 0xFF); // lbyte

		System.arraycopy(bModle, 0, sva, 10, modleLen);

		return resetAndSend((byte) 80, sva);
	}

	public synchronized int sendStatusRequest() {
		return resetAndSend((byte) 67, null);

	}

	public synchronized int sendStop() {
		return resetAndSend((byte) 83, null);
	}

	/**
	 * Reports STATE_SENDING only while a sendable command is still waiting in the send queue. A
	 * message already being handled is no longer queued, so STATE_IDLE is reported during its
	 * processing.
	 */
	public synchronized CommState getState() {
		if (!opened) {
			return CommState.STATE_CLOSE;
		} else {
			for(byte typeCode : CommPackage.TYPE_CODES)
			{
				if(typeCode == 65 || typeCode == 78)
					continue;
				if(sendHandler.hasMessages(typeCode))
				{
					return CommState.STATE_SENDING;
				}
			}
			return CommState.STATE_IDLE;
		}
	}

	public synchronized void clearPending() {
		cancelPending();
	}

	public synchronized boolean isDevicePresent()
	{
		Logger.shareInstance().writeLog(LOG_FILE, "isDevicePresent");
		return this.isHeadsetPresent();
	}
	
	public synchronized boolean setPaused(boolean bPaused)
	{
		if(!opened || sendHandler == null)
		{
			return false;
		}
		sendHandler.setPaused(bPaused);
		return true;
	}
	
	/**
	 * Clearing first means the new command replaces any commands still queued rather than waiting
	 * behind them.
	 */
	public synchronized int resetAndSend(byte typeCode, byte[] data)
	{
		clearPending();
		return sendCommand(typeCode, data);
	}
	
	/**
	 * Saves the volume before anything else so release() can restore it. The main-looper handler
	 * is set on the settings before the link objects are created from them. On ERROR_PLAY_INIT or
	 * ERROR_RECORD_INIT every thread is already running, so the caller must call release(), as
	 * open() does.
	 */
	protected int startThreads(AudioCommParam audioParam, Context cx, CommListener listener) {
		this.context = cx;
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		saveVolume();

		synchronized (listenerLock) {
			this.listener = listener;
		}

		this.audioParam = CommSettingFactory.createSetting(audioParam);

		// Handler on the main looper for link layer events.
		mainHandler = new CCommRoutineHandler(this, Looper.getMainLooper());
		this.audioParam.setHandler(mainHandler);

		playThread = this.audioParam.createLinkHandler();
		decodeThread = this.audioParam.createLinkSession();
		this.playThread.setDaemon(true);
		this.decodeThread.setDaemon(true);

		listenThread = new HandlerThread("Robert.CCommController.ListenThread");
		listenThread.setDaemon(true);
		listenThread.start();
		// ListenHandler runs on listenThread. Error and device events (6, 7, 8) are posted to it.
		controlHandler = new ListenHandler(this, listenThread.getLooper());

		// Thread for send data loop thread.
		sendThread = new HandlerThread("Robert.CCommController.SendThread");
		sendThread.setDaemon(true);
		sendThread.start();
		sendHandler = new SendHandler(this, sendThread.getLooper());
		// Raises the send thread's scheduling priority.
		android.os.Process.setThreadPriority(sendThread.getThreadId(),
				android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);

		// Thread for receive data.
		recvThread = new RecvThread(this);
		recvThread.setDaemon(true);
		recvThread.start();

		// Thread for play data or recording data
		playThread.clearQueue();
		playThread.start();
		decodeThread.start();

		if (!playThread.startPlay()) {
			return ERROR_PLAY_INIT;
		}

		if (!decodeThread.isRecording()) {
			return ERROR_RECORD_INIT;
		}

		return RESULT_OK;
	}

	/**
	 * Drives the music stream to its device maximum using the same stepping fallback as
	 * setMediaVolume().
	 */
	protected void setMaxVolume() {
		if (null == audioManager) {
			return;
		}
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		setMediaVolume(maxVolume);

		Logger.shareInstance().writeLog(LOG_FILE, "initSysMediaVolumn complete.");
	}

	protected void saveVolume() {
		if (null == audioManager) {
			return;
		}
		savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	protected void restoreVolume() {
		if (null == audioManager) {
			return;
		}

		setMediaVolume(savedVolume);
	}

	/**
	 * Stops the workers in this order: decode, send, receive, play, listen. The send looper is
	 * quit before joining so its loop can end. The listen looper is only quit, not joined. Volume
	 * is restored after the workers stop, and the listener is cleared last under its lock.
	 */
	protected void release() {
		if (null != decodeThread) {
			Logger.shareInstance().writeLog(LOG_FILE, "ready release decodeThread");
			decodeThread.stopThread();
			try {
				decodeThread.join(TIMEOUT_MS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (null != sendThread) {
			Logger.shareInstance().writeLog(LOG_FILE, "ready release sendThread");
			sendHandler.getLooper().quit();
			sendHandler.shutdown();
			try {
				sendThread.join(TIMEOUT_MS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (null != recvThread) {
			Logger.shareInstance().writeLog(LOG_FILE, "ready release recvThread");
			recvThread.requestStop();
			try {
				recvThread.join(TIMEOUT_MS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (null != playThread) {
			Logger.shareInstance().writeLog(LOG_FILE, "ready release playThread");
			playThread.stopThread();
			playThread.releaseTrack();
			try {
				playThread.join(TIMEOUT_MS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (null != listenThread) {
			Logger.shareInstance().writeLog(LOG_FILE, "ready release listenThread");
			listenThread.getLooper().quit();
		}

		playThread = null;
		decodeThread = null;

		sendHandler = null;
		sendThread = null;

		recvThread = null;

		// Uses the audioManager kept from startThreads(). That field is not cleared here.
		restoreVolume();

		context = null;

		Logger.shareInstance().writeLog(LOG_FILE, "ready wait listenThread quit");

		synchronized (listenerLock) {
			listener = null;
		}
		Logger.shareInstance().writeLog(LOG_FILE, "release complete.");
	}

	/**
	 * Before open() audioManager is null, so no device is ever reported.
	 */
	protected boolean isHeadsetPresent() {

		Logger.shareInstance().writeLog(LOG_FILE, "checkDeviceExist");

		if (null != audioManager)
			return audioManager.isWiredHeadsetOn();
		else
			return false;
	}

	/**
	 * Does nothing while closed. It removes every queued sendable command and then posts one
	 * TYPE_CANCEL to eventQueue, even when nothing was queued.
	 */
	protected void cancelPending() {
		if (!opened)
			return;

		for(byte typeCode : CommPackage.TYPE_CODES)
		{
			if (typeCode == 65 || typeCode == 78) {
				continue;
			}
			if(sendHandler != null)
			{
				sendHandler.removeMessages(typeCode);
			}
		}

		if(eventQueue != null)
		{
			eventQueue.put(new CommMessage(this, CommMessage.TYPE_CANCEL,
					CommMessage.ARG_NONE, CommMessage.ARG_NONE, null));
		}
	}
}
