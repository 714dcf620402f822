/*
 * Drives the audio engine's CCommController as a request/reply channel. openDevice opens the
 * engine, sends the parameter frame and blocks until the engine's onParameter callback opens a
 * condition or the timer ends the wait. exchangeData stores one pending callback under
 * callbackLock, and the engine's listener methods later take it, so each exchange's result is
 * delivered at most once. In master-slave mode a timer task reports a timeout if the callback is
 * still pending. The public methods that open, close and calibrate are synchronized on the
 * manager, while the listener methods run on the engine's threads.
 */
package com.dorsaza.robert.comm.api;

import android.content.Context;
import android.os.ConditionVariable;

import com.dorsaza.bluetooth.comm.api.ResultCode;
import com.dorsaza.robert.comm.adapter.AdapterListener;
import com.dorsaza.robert.comm.adapter.AudioCommAdapter;
import com.dorsaza.robert.comm.adapter.CommParameter;
import com.dorsaza.robert.comm.control.CCommController;
import com.dorsaza.robert.comm.control.CCommControllerEx;
import com.dorsaza.robert.comm.control.CommListener;
import com.dorsaza.robert.comm.setting.AudioCommParam;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The audio jack channel, over the audio engine CCommControllerEx: opening sends the parameter
 * frame ('P') and waits for the device's answer; each exchange sends a data frame ('D'), which the
 * engine confirms with onSend, and waits for the device's data frame.
 */
public class AudioCommManager extends CommunicationManagerBase implements CommListener {

	private static final long ANSWER_TIMEOUT = 5000;

	private final Context context;
	/**
	 * Reused across open/close cycles and handed to each calibration adapter, so calibrating and
	 * exchanging go through the same engine.
	 */
	private final CCommController controller = new CCommControllerEx();
	private final ConditionVariable parameterCondition = new ConditionVariable();
	private final ConditionVariable shutdownCondition = new ConditionVariable();
	/**
	 * A daemon timer, so pending timeouts never keep the process alive. It serves both await and
	 * the per-exchange reply timeouts.
	 */
	private final Timer timer = new Timer("Robert.AudioCommManager.Timer", true);
	/** Guards the pending callback, which the engine's listen thread takes. */
	private final Object callbackLock = new Object();
	private CommunicationCallBack callback;
	/**
	 * Set once the pending exchange's onSendOK has been delivered, so that onSend and onData
	 * together report it only once.
	 */
	private boolean sentReported;
	private TimerTask replyTimeout;
	private AudioCommAdapter adapter;

	AudioCommManager(Context context) {
		this.context = context;
	}

	@Override
	public DeviceCommunicationChannel getDeviceCommunicationChannel() {
		return DeviceCommunicationChannel.AUDIOJACK;
	}

	@Override
	public synchronized int openDevice(String identifier, CommParameter parameter) {
		AudioCommParam param = parameter == null ? null : parameter.getAudioCommParam();
		if (controller.open(param, context, this) != CCommController.RESULT_OK) {
			return ERROR_OPEN;
		}
		// Closed before sending, because a ConditionVariable stays open after an earlier answer or
		// an expired await, and that would let the wait pass at once.
		parameterCondition.close();
		int result = controller.sendParameter();
		if (result == CCommController.RESULT_OK && await(parameterCondition, ANSWER_TIMEOUT, timer)) {
			return RESULT_OK;
		}
		controller.close();
		// Only the engine's no-device result maps to ERROR_CHANNEL. A missing answer after a
		// successful send gives ERROR_OPEN, and the engine is closed in both cases.
		return result == CCommController.ERROR_NO_DEVICE ? ERROR_CHANNEL : ERROR_OPEN;
	}

	@Override
	public synchronized void closeResource() {
		// Drops any pending exchange without calling it back, so a caller that closes mid-exchange
		// hears no result.
		takeCallback();
		if (controller.isOpened()) {
			// Same reopen guard as openDevice: the wait must end only on this stop's onShutdown or
			// on the timeout. The engine is closed either way.
			shutdownCondition.close();
			if (controller.sendStop() == CCommController.RESULT_OK) {
				await(shutdownCondition, ANSWER_TIMEOUT, timer);
			}
			controller.close();
		}
	}

	@Override
	public boolean isConnected() {
		return controller.isOpened() && controller.isDevicePresent();
	}

	@Override
	public int exchangeData(List<Byte> data, long timeout, final CommunicationCallBack callback) {
		if (!controller.isOpened()) {
			return ERROR_NOT_OPENED;
		}
		// Unboxes the list into the engine's byte array. An empty list sends an empty frame.
		byte[] bytes = new byte[data.size()];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = data.get(i);
		}
		synchronized (callbackLock) {
			// Replaces any earlier pending exchange and cancels its timeout, so that exchange's
			// late reply or timeout cannot reach the new callback.
			takeCallback();
			this.callback = callback;
			sentReported = false;
			if (communicationMode == MODE_MASTERSLAVE) {
				replyTimeout = new TimerTask() {
					@Override
					public void run() {
						// The identity check matters: if a reply has already taken this callback,
						// or a newer exchange has replaced it, the stale task does nothing.
						if (takeCallback(callback)) {
							callback.onTimeout();
						}
					}
				};
				// Duplex mode schedules no timeout, so its callback stays until a reply, error,
				// cancel or newer exchange takes it.
				timer.schedule(replyTimeout, timeout);
			}
		}
		int result = controller.sendData(bytes);
		// Reports the failure only if the callback is still pending, since an engine error
		// callback may already have taken it during sendData.
		if (result != CCommController.RESULT_OK && takeCallback(callback)) {
			callback.onError(result, "Send data failed.");
		}
		return result;
	}

	@Override
	public int cancelExchange() {
		synchronized (callbackLock) {
			// No pending exchange gives ERROR_NOT_OPENED, even when the device is open.
			if (callback == null) {
				return ERROR_NOT_OPENED;
			}
			if (replyTimeout != null) {
				// Stops the timeout but leaves the callback pending, so the outcome arrives
				// through onCancel or onError instead of onTimeout.
				replyTimeout.cancel();
			}
		}
		return controller.sendStatusRequest();
	}

	@Override
	public synchronized int calibrateCommParameter(String identifier, final ConnectInfoListener listener) {
		// Only one calibration at a time: a running adapter is stopped before a new one is made
		// over the same controller.
		if (adapter != null) {
			adapter.stop();
		}
		adapter = new AudioCommAdapter(controller, context);
		adapter.setCallback(new AdapterListener() {
			@Override
			public void onProgress(double progress) {
				// The adapter reports progress as a fraction, so 0.25 reaches the listener as
				// 25.0.
				listener.onProgress(progress * 100.0);
			}

			@Override
			public void onInformation(String information, AudioCommParam param) {
				listener.onInformation(information);
			}

			@Override
			public void onComplete(int result, AudioCommParam param) {
				// Wraps the found setting as an audio-jack CommParameter, which openDevice can use
				// later. A null setting stays null.
				listener.onComplete(result, param == null ? null
						: new CommParameter(param, CommParameter.CommParamType.TYPE_AUDIOJACK));
			}
		});
		return adapter.start() ? RESULT_OK : ERROR_BUSY;
	}

	@Override
	public synchronized void stopCalibrate() {
		if (adapter != null) {
			adapter.stop();
			adapter = null;
		}
	}

	/** Clears the pending callback and its timeout; returns it. */
	private CommunicationCallBack takeCallback() {
		synchronized (callbackLock) {
			CommunicationCallBack pending = callback;
			callback = null;
			if (replyTimeout != null) {
				replyTimeout.cancel();
				replyTimeout = null;
			}
			return pending;
		}
	}

	/** True when the given callback was still the pending one (and is now taken). */
	private boolean takeCallback(CommunicationCallBack expected) {
		synchronized (callbackLock) {
			if (callback != expected) {
				return false;
			}
			// Reentrant, because callbackLock is already held here.
			takeCallback();
			return true;
		}
	}

	private CommunicationCallBack pendingCallback() {
		synchronized (callbackLock) {
			return callback;
		}
	}

	/** True the first time for the pending exchange: its send is to be reported now. */
	private boolean markSent() {
		synchronized (callbackLock) {
			boolean first = !sentReported;
			sentReported = true;
			return first;
		}
	}

	@Override
	public void onSend(byte type) {
		CommunicationCallBack pending = pendingCallback();
		// Only data frames ('D') confirm an exchange. Parameter, stop and status frames sent
		// through the same engine are ignored here.
		if (type == 'D' && pending != null && markSent()) {
			pending.onSendOK();
		}
	}

	/** The reply may come before the engine reports the send; the send is then reported first. */
	@Override
	public void onData(byte[] data) {
		// Called before the callback is taken, so a late onSend for this frame finds the flag set
		// and stays silent.
		boolean unsent = markSent();
		// in duplex mode the device's data goes to the last request's callback, which stays
		CommunicationCallBack pending = communicationMode == MODE_DUPLEX ? pendingCallback() : takeCallback();
		if (pending != null) {
			if (unsent) {
				pending.onSendOK();
			}
			pending.onReceive(data);
		}
	}

	@Override
	public void onMessage(byte[] data) {
		CommunicationCallBack pending = pendingCallback();
		if (pending != null) {
			pending.onProgress(data);
		}
	}

	@Override
	public void onParameter(byte[] data) {
		// Opens even when no openDevice is waiting. The next openDevice closes the condition
		// before it relies on it.
		parameterCondition.open();
	}

	@Override
	public void onCancel(byte[] data) {
		// Cancellation ends the exchange. The callback hears ResultCode's cancel-success code as
		// an error code.
		CommunicationCallBack pending = takeCallback();
		if (pending != null) {
			pending.onError(ResultCode.CANCEL_SUCCESS_CODE, ResultCode.CANCEL_SUCCESS_MESSAGE);
		}
	}

	@Override
	public void onShutdown(byte[] data) {
		shutdownCondition.open();
	}

	@Override
	public void onError(int error, String cause) {
		CommunicationCallBack pending = takeCallback();
		if (pending != null) {
			pending.onError(error, cause);
		}
	}

	@Override
	public void onDevicePlugged() {
	}

	@Override
	public void onDeviceUnplugged() {
	}
}
