/*
 * Sends one message per request on its own looper thread and waits for the peer to confirm each
 * subframe. A request's what selects the frame type and obj carries the payload. The payload is
 * split into frames that are encoded and played one at a time, and after each play the handler
 * blocks on the controller's event queue, where RecvThread posts received frames. Once every
 * subframe is confirmed, the type is reported to the listener handler along with any reply
 * payload. Timeouts, write failures, a missing headset and shutdown each end the request early.
 */
package com.dorsaza.robert.comm.control;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dorsaza.robert.comm.link.PackageTool;
import com.dorsaza.robert.comm.link.PacketBuilder;
import com.dorsaza.robert.comm.link.PacketSequencer;
import com.dorsaza.robert.comm.util.StringUtil;

public class SendHandler extends Handler {
	
	private static final int SUB_DATA_TIMEOUT = 2000;// 等待ack超时时间
	private static final int RESEND_TIMES = 3;// 最大重发次数
	private static final short HEADER_LEN = 8;
	
	final CCommController controller;
	private boolean exiting = false;
	/**
	 * Start sequence for the next request; it advances across calls and is never reset here.
	 */
	private short sequence = 0;
	/**
	 * Number of extra plays allowed per subframe after the first one fails to get a matching
	 * reply.
	 */
	private int resends = RESEND_TIMES;
	private PackageTool frameBuffer = new PackageTool();
	private PacketBuilder frames = frameBuffer;
	private PacketSequencer packer = (PacketSequencer) frames;

	public SendHandler(CCommController controller, Looper looper) {
		
		super(looper);
		this.controller = controller;
	}

	/**
	 * The type 3 event wakes a send blocked in decrease, and the interrupt wakes the looper
	 * thread; exiting makes later and in-flight messages stop.
	 */
	public void shutdown() {
		
		exiting = true;
		getLooper().getThread().interrupt();
		CommMessage notifyevent = new CommMessage(controller, 3, -1, -1, null);
		controller.eventQueue.increase(notifyevent);
		Logger.shareInstance().writeLog("I-CCommController.txt",
				"curThreadID = " + getLooper().getThread().getId() + " name:" + getLooper().getThread().getName());
	}
	
	/** Holds the frames waiting to be played while paused. */
	public void setPaused(boolean paused) {
		if (paused) {
			controller.playThread.pause();
		} else {
			controller.playThread.resume();
		}
	}

	/**
	 * With resending off, each subframe is played once and the first failed wait ends the request
	 * with an error.
	 */
	public void setResendEnabled(boolean enabled) {
		resends = enabled ? RESEND_TIMES : 0;
	}
	
	public void handleMessage(Message msg) {
		
		super.handleMessage(msg);
		
		byte[] newdata = null;

		if (exiting) {
			Logger.shareInstance().writeLog("I-CCommController.txt", "SendHandler - mExit is true,return and loss all msgs");
			return;
		}

		byte[] byUserData = (byte[])msg.obj;
		
		// Only types 67, 68, 80 and 83 are sent; any other what is ignored.
		if ((msg.what != 67) && (msg.what != 68) 
				&& (msg.what != 80) && (msg.what != 83))
			return;

		byte btType = (byte)msg.what;

		packer.reset();
		packer.setPacketSize(controller.audioParam.getFrameLength());
		packer.setSequence(sequence);
		
		int subframecount = frames.packetize(btType, byUserData);
		// The next request starts HEADER_LEN past where this one ended, for example ending at 5
		// gives 13. This happens even when the send below is dropped because no headset is
		// present.
		sequence = (short)(packer.getSequence() + HEADER_LEN);
		
		if (!controller.isHeadsetPresent()) {
			Logger.shareInstance().writeLog("I-CCommController.txt", "SendHandler - Ready send but isDevicePresent = false,return");
			return;
		}

		Logger.shareInstance().writeLog("I-CCommController.txt", "ready clear NotifyQueue.");
		// Stale events from earlier exchanges are dropped so they cannot be taken as replies to
		// this request.
		controller.eventQueue.clear();
		Logger.shareInstance().writeLog("I-CCommController.txt", "clear NotifyQueue complete.");
		
		for (int i = 0; i < subframecount; ++i) {
			CommMessage notifyevent;
			int resend = 0;
			short[] playdata = controller.playThread.encode(frames.getPacket(i).getFrame());
			// The wait covers the frame's own play time plus two seconds, so 500 ms of audio waits
			// 2500 ms.
			int wait = controller.playThread.getPlayTime(playdata) + SUB_DATA_TIMEOUT;// 等待ack超时时间
			Logger.shareInstance().writeLog("I-CCommController.txt",
					"SendHandler - sub frame data [" + i + "]:" + StringUtil.byte2HexStr(frames.getPacket(i).getFrame(), true));
			while (true) {
				// The inner loop replays the same encoded frame until a reply matches, and a break
				// from it moves on to the next subframe; every other exit returns without
				// notifying success.
				do {
					// Volume and headset are checked again before each play, including resends.
					controller.setMaxVolume();
					if (!controller.isHeadsetPresent()) {
						Logger.shareInstance().writeLog("I-CCommController.txt",
								"SendHandler - Sending but isDevicePresent = false,return");
						return;
					}
					Logger.shareInstance().writeLog("I-CCommController.txt", "ready play [" + i + "]"
							+ frames.getPacket(i));
					controller.playThread.play(playdata, btType, frames.getPacket(i).getSequence());
					Logger.shareInstance().writeLog("I-CCommController.txt", "play ok to queue");

					// We don't need wait the response.
					if ((btType == 65) || (btType == 78))
						break;

					notifyevent = (CommMessage) controller.eventQueue.decrease(wait);
					if (exiting) {
						Logger.shareInstance().writeLog("I-CCommController.txt", "SendHandler - mExit is true,return");
						return;
					}
					if (null != notifyevent) {
						if (notifyevent.getType() == 3) { // exit requested
							Logger.shareInstance().writeLog("I-CCommController.txt", "SendHandler - HanoutNotify.REQ_EXIT");
							return;
						} else if (notifyevent.getType() == 0) { // frame received
							// A 'D' subframe counts as confirmed by an 'A' event whose sequence is
							// the packet's sequence plus one, matching what RecvThread sends.
							if ((btType == 68)
									&& (notifyevent.getArg1() == 65)
									&& (notifyevent.getArg2() == (short) (frames.getPacket(i).getSequence() + 1))) { // 接受到了该数据的ack
								Logger.shareInstance().writeLog("I-CCommController.txt", "SendHandler - HanoutNotify.REQ_SUCC recv ACK");
								break;
							} else if ((btType != 68) && (btType == notifyevent.getArg1())) {
								newdata = notifyevent.getData();
								Logger.shareInstance().writeLog("I-CCommController.txt", "SendHandler - HanoutNotify.REQ_SUCC recv " + btType);
								break;
							} else if ((btType == 68)
									&& ((notifyevent.getArg1() == 68) || (notifyevent.getArg1() == 77))
									&& (subframecount - i <= 1)) {
								
								Logger.shareInstance().writeLog("I-CCommController.txt",
										"SendHandler - HanoutNotify.REQ_SUCC recv D/M " + notifyevent.getArg1());
								break;
							}
						} else if (notifyevent.getType() == 1) { // audio write failed
							controller.controlHandler.obtainMessage(ListenHandler.MSG_ERROR, -3, 0, "AudioTrack write data fail.").sendToTarget();
							Logger.shareInstance().writeLog("I-CCommController.txt", "SendHandler - HanoutNotify.REQ_WRITE_FAIL");
							return;
						} else {
							Logger.shareInstance().writeLog("I-CCommController.txt", "SendHandler - HanoutNotify.FAIL");
						}
					} else {
						if (exiting) {
							Logger.shareInstance().writeLog("I-CCommController.txt", "SendHandler - mHandoutNotifyQueue.decrease null but mExit = true");
							return;
						} else {
							Logger.shareInstance().writeLog("I-CCommController.txt", "SendHandler - mHandoutNotifyQueue.decrease null but mExit = false");
						}
					}
					// A timeout or a non-matching event both use up one attempt. With resends at 3
					// a subframe is played at most four times, and the error code depends on
					// whether the last wait timed out (-2) or returned the wrong event (-1).
					resend++;
					if (resend > resends) {
						if (notifyevent == null) {
							Logger.shareInstance().writeLog("I-CCommController.txt", "SendHandler - resend max times - timeout");
							controller.controlHandler.obtainMessage(ListenHandler.MSG_ERROR, -2, 0, "Wait ack of sended sub data timeout.").sendToTarget();
						} else {
							Logger.shareInstance().writeLog("I-CCommController.txt", "SendHandler - resend max times - ACK ERROR");
							controller.controlHandler.obtainMessage(ListenHandler.MSG_ERROR, -1, 0, "Deal with ACK of sended sub data wrong.").sendToTarget();
						}
						return;
					} else {
						Logger.shareInstance().writeLog("I-CCommController.txt", "SendHandler - resend - " + resend);
					}
				} while (true);
				// Reached only after the inner loop breaks, that is, after this subframe is
				// confirmed.
				break;
			}
		}
		
		// MSG_SEND goes out for every completed request; only 67, 80 and 83 also pass the reply
		// payload, which stays null for 68.
		controller.controlHandler.obtainMessage(ListenHandler.MSG_SEND, btType, 0).sendToTarget();
		switch (btType) {
		case 67:
			controller.controlHandler.obtainMessage(ListenHandler.MSG_CANCEL, newdata).sendToTarget();
			Logger.shareInstance().writeLog("I-CCommController.txt", "SendHandler - send to ListenHandler - " + ListenHandler.MSG_CANCEL);
			break;
		case 80:
			controller.controlHandler.obtainMessage(ListenHandler.MSG_PARAMETER, newdata).sendToTarget();
			Logger.shareInstance().writeLog("I-CCommController.txt", "SendHandler - send to ListenHandler - " + ListenHandler.MSG_PARAMETER);
			break;
		case 83:
			controller.controlHandler.obtainMessage(ListenHandler.MSG_SHUTDOWN, newdata).sendToTarget();
			Logger.shareInstance().writeLog("I-CCommController.txt", "SendHandler - send to ListenHandler - " + ListenHandler.MSG_SHUTDOWN);
			break;
		default:
			return;
		}
	}

}
