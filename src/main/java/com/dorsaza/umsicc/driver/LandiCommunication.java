/*
 * Owns the reader link for the whole process. One shared instance picks an audio-jack or Bluetooth
 * channel and starts one background HandlerThread on the first open. It then turns open, close and
 * send calls into messages for a CommunicationHandler on that thread. Open posts code 0 (Bluetooth
 * adds the address), both close methods post code 1, and instructions go as code 2 with the
 * timeout in arg1. Errors go to the current InstructionAction when one is held, and otherwise to
 * the wrapped listener.
 */
package com.dorsaza.umsicc.driver;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.chinaums.umsicc.api.Communication;
import com.chinaums.umsicc.api.listener.CommunicationListener;
import com.dorsaza.robert.comm.api.CommunicationManagerBase;
import com.dorsaza.umsicc.driver.listenerwrapper.CommunicationListenerWrapper;
import com.dorsaza.umsicc.driver.mpos.Instruction;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Class LandiCommunication.
 */
public class LandiCommunication implements Communication, DeviceCommunication {

	/**
	 * The Constant logTag.
	 */
	private static final String logTag = "LandiCommunication";

	/**
	 * Created once by getInstance. The context from the first call is kept and later contexts are
	 * ignored.
	 */
	private static LandiCommunication instance;

	private Context context;

	// 通讯的信道
	CommunicationManagerBase channelManager;

	//自定义的CommunicationHandler,继承与Handler
	CommunicationHandler handler;

	//自定义的handlerThread
	HandlerThread handlerThread;

	// 事件监听
	CommunicationListener listener;

	/**
	 * Serializes the channel and handler setup in the two open methods. The send and close methods
	 * read handler without taking it.
	 */
	Object lock = new Object();

	private LandiCommunication(Context context) {
		this.context = context;
	}

	public static synchronized LandiCommunication getInstance(Context context) {
		if (instance != null) {
			return instance;
		}
		instance = new LandiCommunication(context);
		return instance;
	}

	/**
	 * Notify error
	 *
	 * @param code    the code
	 * @param message the message
	 */
	private void notifyError(int code, String message) {
		// The fallback uses listener directly, so setCommunicationListener must have been called
		// before any error can be reported here.
		if (CurrentActionHolder.getCurrentAction() != null) {
			CurrentActionHolder.getCurrentAction().notifyError(code,
					message);
		} else {
			listener.onError(code, message);
		}
	}

	/**
	 * Is Mac  Address valid
	 *
	 * @param mac the mac
	 * @return the boolean
	 */
	private boolean isValidMacAddress(final String mac) {
		// The whole string must be six hex pairs joined by colons, in either case:
		// 00:1A:2B:3C:4D:5E passes, while 00-1A-2B-3C-4D-5E or five pairs fail.
		String macRegex = "[0-9a-fA-F]{2}:[0-9a-fA-F]{2}:[0-9a-fA-F]{2}:"
				+ "[0-9a-fA-F]{2}:[0-9a-fA-F]{2}:[0-9a-fA-F]{2}";
		Pattern pattern = Pattern.compile(macRegex);
		Matcher matcher = pattern.matcher(mac);
		return matcher.matches();
	}

	/**
	 * Log debug.
	 *
	 * @param msg the msg
	 */
	final void logDebug(String msg) {
		Log.d(logTag, msg);
	}


	public void sendInstruction(Instruction instruction) {
		//60s的默认超时时间.
		sendInstructionWithTimeout(instruction,
				DriverConfig.COMMAND_TIMEOUT_MS);
	}

	public void sendInstruction(Instruction instruction, int timeout) {
		sendInstructionWithTimeout(instruction, timeout);
	}

	/*
	 * 发送指令,用handler的消息机制
	 */
	public void sendInstructionWithTimeout(Instruction instruction,
			int timeout) {
		//handler还没创建
		if (handler == null) {
			// handler exists only after an open call, so sending before any open fails with code
			// 12.
			Log.e(logTag, "sendInstruction：mCommHandler==null");
			notifyError(12, "设备未连接");
			return;
		}
		Message message = handler.obtainMessage();
		message.what = 2;
		message.obj = instruction;
		message.arg1 = timeout;
		message.sendToTarget();

	}

	@Override
	public void setCommunicationListener(CommunicationListener listener) {
		// Every later callback, including the fallback in notifyError, goes through the wrapper
		// rather than the raw listener.
		this.listener = new CommunicationListenerWrapper(listener);
	}

	@Override
	public void closeAudioDevice() {
		// With no handler nothing was ever opened, so disconnect success is reported at once
		// without touching the thread.
		if (handler == null) {
			listener.onDisconnectBlueDeviceSucc();
			return;
		}

		handler.sendEmptyMessage(1);
	}

	@Override
	public void disconnectBlueDevice() {
		if (handler == null) {
			listener.onDisconnectBlueDeviceSucc();
			return;
		}

		handler.sendEmptyMessage(1);
	}

	@Override
	public void openAudioDevice() {
		this.logDebug("startAudio");

		synchronized (lock) {

			// Each open replaces channelManager with the manager for its own channel. A null
			// result is reported and nothing is posted.
			channelManager = CommunicationManagerBase.getInstance(
					CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK,
					context);

			if (channelManager == null) {
				listener.onError(13, "音频连接失败");
				return;
			}

			// The thread and handler are made once and shared by both channels. A later open
			// reuses them, so the thread keeps the name of whichever channel opened first.
			if (handlerThread == null) {
				handlerThread = new HandlerThread("LandiCommunicationAudio");
				handlerThread.start(); //子线程
				handler = new CommunicationHandler(this, handlerThread
						.getLooper());
			}

			Message msg = Message.obtain();
			msg.what = 0;
			msg.obj = null;
			handler.sendMessage(msg);

		}

	}

	@Override
	public void openBlueDevice(String blueDevice) {
		Log.d(logTag, "openBlueDevice address " + blueDevice);
		if (!isValidMacAddress(blueDevice)) {
			listener.onError(1, "蓝牙地址参数错误");
			return;
		}

		synchronized (lock) {
			// 选择设备蓝牙
			channelManager = CommunicationManagerBase.getInstance(
					CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH,
					context);

			if (channelManager == null) {
				listener.onError(13, "蓝牙连接失败");
				return;
			}

			if (handlerThread == null) {
				handlerThread = new HandlerThread("LandiCommunicationBlue");
				handlerThread.start(); // 子线程
				handler = new CommunicationHandler(this, handlerThread.getLooper());
			}

			Message msg = Message.obtain();
			msg.what = 0;
			msg.obj = blueDevice;
			handler.sendMessage(msg);
		}
	}
}
