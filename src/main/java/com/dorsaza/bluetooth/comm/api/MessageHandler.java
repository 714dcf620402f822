/*
 * Delivers no-ACK channel events straight to the callback of the pending request on the looper
 * thread. Parameter and download replies open the manager's conditions so that a waiting thread
 * continues. Any event other than a frame ends the pending request through take, which clears the
 * listener and cancels the timeout.
 */
package com.dorsaza.bluetooth.comm.api;

import android.os.Handler;
import android.os.Message;

import com.dorsaza.robert.comm.api.CommunicationCallBack;
import com.dorsaza.robert.comm.api.CommunicationManagerBase;

/**
 * Tells the callback of the pending request what happened, on the no-ACK manager's looper
 * thread. Events come as arg1: 0 a frame (obj the Message2), 7 a bad frame, 14 no reply in time,
 * 20 the link is lost.
 */
class MessageHandler extends Handler {

	final HandlerLooperThread looperThread;

	MessageHandler(HandlerLooperThread looperThread) {
		this.looperThread = looperThread;
	}

	@Override
	public void handleMessage(Message msg) {
		BluetoothCommManagerNoAck manager = looperThread.manager;
		if (msg.arg1 == 0) {
			Message2 frame = (Message2) msg.obj;
			if (frame.getType() == 'P') {
				manager.parameterCondition.open();
			} else if (frame.getType() == 'D' && manager.downloading) {
				// The reply is stored before the condition opens, so the waiting thread finds it
				// set.
				manager.downloadReply = frame.getBytes();
				manager.downloadCondition.open();
			} else if (frame.getType() == 'D') {
				// in duplex mode the device's data goes to the last request's callback, which stays
				CommunicationCallBack listener = manager.getCommunicationMode() == CommunicationManagerBase.MODE_DUPLEX
						? manager.listener : take(manager);
				if (listener != null) {
					// The send is reported before the data, so the callback sees them in that
					// order.
					manager.reportSent(listener);
					listener.onReceive(frame.getBytes());
				}
			} else if (frame.getType() == 'M' && manager.listener != null) {
				manager.listener.onProgress(frame.getBytes());
			}
			return;
		}
		// Any event that is not a frame ends the pending request, even when no callback is set.
		CommunicationCallBack listener = take(manager);
		if (msg.arg1 == 20) {
			// A disconnect is reported only while still connected; otherwise the callback is
			// dropped without a call.
			if (manager.isConnected()) {
				manager.closeResource();
				if (listener != null) {
					listener.onError(ResultCode.CHANNEL_DISCONNECTED_CODE, ResultCode.CHANNEL_DISCONNECTED_MESSAGE);
				}
			}
		} else if (listener != null && msg.arg1 == 14) {
			listener.onTimeout();
		} else if (listener != null) {
			// Other codes, such as 7, are reported with the message that ResultCode gives for the
			// code.
			ResultCode result = new ResultCode(msg.arg1, null);
			result.setMessageForCode(msg.arg1);
			listener.onError(result.getCode(), result.getMessage());
		}
	}

	/** The pending callback, which is done with the event. */
	private CommunicationCallBack take(BluetoothCommManagerNoAck manager) {
		CommunicationCallBack listener = manager.listener;
		manager.listener = null;
		manager.cancelTimeout();
		return listener;
	}
}
