/*
 * Executes channel requests on the looper thread given at construction and routes every outcome of
 * an exchange back through CurrentActionHolder. Open results go to the communication's listener,
 * with error 13 on failure. A send boxes the instruction bytes, passes them to
 * channelManager.exchangeData with a new Reply, and maps a nonzero return to error 12. Reply and
 * notifyError look up the current action when the outcome arrives, not when the instruction was
 * sent, and fall back to the listener when none is set.
 */
package com.dorsaza.umsicc.driver;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.dorsaza.robert.comm.api.CommunicationCallBack;
import com.dorsaza.umsicc.driver.mpos.Instruction;
import com.dorsaza.umsicc.driver.mpos.MposResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs LandiCommunication's requests on its thread: 0 opens the channel (obj the Bluetooth
 * address, null for the audio jack), 1 closes it, 2 sends an instruction (obj, arg1 the timeout
 * in ms). The reader's answer goes to the current action.
 */
class CommunicationHandler extends Handler {

	private static final String logTag = "CommunicationHandler";

	private final LandiCommunication communication;

	CommunicationHandler(LandiCommunication communication, Looper looper) {
		super(looper);
		this.communication = communication;
	}

	@Override
	public void handleMessage(Message msg) {
		// Unknown what values fall to default and are ignored without any callback.
		switch (msg.what) {
			case 0:
				open((String) msg.obj);
				break;
			case 1:
				// No result is checked here: the disconnect callback always follows closeResource.
				communication.channelManager.closeResource();
				communication.listener.onDisconnectBlueDeviceSucc();
				break;
			case 2:
				send((Instruction) msg.obj, msg.arg1);
				break;
			default:
				break;
		}
	}

	private void open(String address) {
		int result = communication.channelManager.openDevice(address);
		Log.d(logTag, "open " + address + ": " + result);
		// Any nonzero value from openDevice is failure; a null address picks the audio-jack
		// message over the Bluetooth one.
		if (result != 0) {
			communication.listener.onError(13, address == null ? "音频连接失败" : "蓝牙连接失败");
		} else if (address == null) {
			communication.listener.onOpenAudioDeviceSucc();
		} else {
			communication.listener.onConnectBlueDeviceSucc();
		}
	}

	private void send(Instruction instruction, int timeout) {
		byte[] bytes = instruction.toBytes();
		// exchangeData takes boxed bytes, so a 5-byte instruction becomes a 5-element List<Byte>
		// in the same order.
		List<Byte> data = new ArrayList<Byte>(bytes.length);
		for (byte b : bytes) {
			data.add(b);
		}
		int result = communication.channelManager.exchangeData(data, timeout, new Reply());
		if (result != 0) {
			notifyError(12, "设备未连接");
		}
	}

	private void notifyError(int code, String message) {
		InstructionAction action = CurrentActionHolder.getCurrentAction();
		if (action != null) {
			action.notifyError(code, message);
		} else {
			communication.listener.onError(code, message);
		}
	}

	/** The outcome of one instruction. */
	private class Reply implements CommunicationCallBack {

		@Override
		public void onReceive(byte[] data) {
			InstructionAction action = CurrentActionHolder.getCurrentAction();
			// Fewer than 2 bytes is reported as error 0 even when no action is current, while
			// well-formed data with no current action is dropped without any callback.
			if (data == null || data.length < 2) {
				notifyError(0, "终端返回的数据错误");
			} else if (action != null) {
				action.processFrame(new MposResponse(data));
			}
		}

		@Override
		public void onTimeout() {
			notifyError(14, "通讯超时");
		}

		@Override
		public void onError(int code, String message) {
			notifyError(code, message);
		}

		@Override
		public void onSendOK() {
		}

		@Override
		public void onProgress(byte[] data) {
		}
	}
}
