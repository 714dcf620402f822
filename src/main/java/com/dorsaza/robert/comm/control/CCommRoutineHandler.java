/*
 * Handles link-layer events on the main looper by what code. Write completion (0) and write
 * failure (-1) are only logged. Play-init (-4) and record-init (-2) failures are forwarded to the
 * controller's controlHandler as error event 6, carrying the matching error code and message.
 */
package com.dorsaza.robert.comm.control;

import android.os.Looper;
import android.os.Message;

import com.dorsaza.robert.comm.link.CommHandler;

/**
 * Handler of mainLooper's.
 *
 */
public class CCommRoutineHandler extends CommHandler {
	
	final CCommController controller;
	
	public CCommRoutineHandler(CCommController controller, Looper looper) {
		super(looper);
		this.controller = controller;
	}
	
	@Override
	public void handleMessage(Message msg) {
		// CommHandler's own handling runs before the codes below are examined.
		super.handleMessage(msg);

		switch (msg.what) {
		case 0: // EVENT_PLAY_WRITE_COMPLETE: success for the sent data.
			Logger.shareInstance().writeLog("I-CCommController.txt",
					"CCtrlRoutineHandler - EVENT_PLAY_WRITE_COMPLETE");
			// Logged for completed writes whose arg1 is neither -1, 65 nor 78.
			if (msg.arg1 != -1 && msg.arg1 != 65 && msg.arg1 != 78) {
				Logger.shareInstance().writeLog("I-CCommController.txt",
						"EVENT_PLAY_WRITE_COMPLETE - write ok but no send to listenHandler!");
			}
			break;

		case -1: // EVENT_PLAY_WRITE_FAIL
			Logger.shareInstance().writeLog("I-CCommController.txt",
					"CCtrlRoutineHandler - EVENT_PLAY_WRITE_FAIL");

			if (msg.arg1 != -1) {
				switch (msg.arg1) {
				case 65:
				case 78:
					break;

				default:
					break;
				}
			}
			break;

		case -4: // EVENT_PLAY_INIT_FAIL
			Logger.shareInstance().writeLog(
					"I-CCommController.txt",
					"CCtrlRoutineHandler - EVENT_PLAY_INIT_FAIL:"
							+ CCommController.MSG_PLAY_INIT_FAILED);
			// 6: string error event
			controller.controlHandler.obtainMessage(6,
					CCommController.ERROR_PLAY_INIT, 0, CCommController.MSG_PLAY_INIT_FAILED).sendToTarget();
			break;

		case -2: // EVENT_RECORD_INIT_FAIL
			Logger.shareInstance().writeLog(
					"I-CCommController.txt",
					"CCtrlRoutineHandler - EVENT_RECORD_INIT_FAIL:"
							+ CCommController.MSG_RECORD_INIT_FAILED);
			// 6: string error event
			controller.controlHandler.obtainMessage(6,
					CCommController.ERROR_RECORD_INIT, 0, CCommController.MSG_RECORD_INIT_FAILED).sendToTarget();
			break;
		}
	}
}
