/*
 * Delivers controller events to the registered CommListener on the looper this handler is bound
 * to. Senders put one of the MSG_ codes in what, an error code or sent frame type in arg1, and a
 * byte array or error text in obj. handleMessage turns each of these into the matching listener
 * callback.
 */
package com.dorsaza.robert.comm.control;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class ListenHandler extends Handler {
	final CCommController controller;
	/**
	 * Message codes used in msg.what, and shared by SendHandler, RecvThread and AudioFocusListener
	 * when they post to the controller's control handler.
	 */
	public final static int MSG_SEND = 0, MSG_PARAMETER = 1, MSG_DATA = 2, MSG_CANCEL = 3, MSG_SHUTDOWN = 4, MSG_MESSAGE = 5, MSG_ERROR = 6, MSG_DEVICE_PLUGGED = 7, MSG_DEVICE_UNPLUGGED = 8;

	public ListenHandler(CCommController controller, Looper looper) {

		super(looper);
		this.controller = controller;
	}

	public void handleMessage(Message msg) {

		super.handleMessage(msg);

		CommListener listener;
		// The listener is read under listenerLock but called outside it, so a callback never runs
		// while holding the lock; messages that arrive after close or with no listener are
		// dropped.
		synchronized (controller.listenerLock) {
			if (controller.listener == null || controller.opened == false)
				return;
			listener = controller.listener;
		}
		if (listener == null)
			return;

		byte[] matchdata;
		String errmsg;
		switch (msg.what) {
			case MSG_SEND:
				Logger.shareInstance().writeLog("I-CCommController.txt", "ListenCallback - onSend - ");
				// arg1 carries the frame type byte that SendHandler just finished sending.
				listener.onSend((byte)msg.arg1);
				return;
				
			case MSG_PARAMETER:
				// A message posted with a null payload still reaches the listener, as an empty
				// array rather than null.
				matchdata = null == msg.obj ? new byte[0] : (byte[])msg.obj;
				Logger.shareInstance().writeLog("I-CCommController.txt", "ListenCallback - onParameter - " + matchdata.length + " " + matchdata);
				listener.onParameter(matchdata);
				return;
	
			case MSG_DATA:
				matchdata = null == msg.obj ? new byte[0] : (byte[])msg.obj;
				Logger.shareInstance().writeLog("I-CCommController.txt", "ListenCallback - onData - " + matchdata.length + " " + matchdata);
				listener.onData(matchdata);
				return;
				
			case MSG_CANCEL:
				matchdata = null == msg.obj ? new byte[0] : (byte[])msg.obj;
				Logger.shareInstance().writeLog("I-CCommController.txt", "ListenCallback - onCancel - " + matchdata.length + " " + matchdata);
				listener.onCancel(matchdata);
				return;

			case MSG_SHUTDOWN:
				matchdata = null == msg.obj ? new byte[0] : (byte[]) msg.obj;
				Logger.shareInstance().writeLog("I-CCommController.txt", "ListenCallback - onShutDown - " + matchdata.length + " " + matchdata);
				listener.onShutdown(matchdata);
				return;
				
			case MSG_MESSAGE:
				matchdata = null == msg.obj ? new byte[0] : (byte[])msg.obj;
				Logger.shareInstance().writeLog("I-CCommController.txt", "ListenCallback - onMessage - " + matchdata.length + " " + matchdata);
				listener.onMessage(matchdata);
				return;
	
			case MSG_ERROR:
				// The error code comes from arg1, for example -11 for an unpack failure or -2 for
				// an ack timeout, and the text falls back to a default when obj is null.
				errmsg = null == msg.obj ? new String("Unknow error.") : (String)msg.obj;
				Logger.shareInstance().writeLog("I-CCommController.txt", "ListenCallback - onError - " + errmsg);
				listener.onError(msg.arg1, errmsg);
				return;

			case MSG_DEVICE_PLUGGED:
				Logger.shareInstance().writeLog("I-CCommController.txt", "ListenCallback - devicePlugged");
				listener.onDevicePlugged();
				return;

			case MSG_DEVICE_UNPLUGGED:
				Logger.shareInstance().writeLog("I-CCommController.txt", "ListenCallback - deviceUnplugged");				
				listener.onDeviceUnplugged();
				return;

			default:
				return;
		}
	}

}
