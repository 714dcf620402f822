/*
 * Background thread that reads decoded audio frames, reassembles them into messages and routes the
 * results. Each raw buffer goes through the receive unpacker: a finished frame is queued as a type
 * 0 event for SendHandler, which waits for replies, and 'D' or 'M' payloads are also posted to the
 * listener handler. 'D' frames are answered at once with an 'A' ack, or with an 'N' nak when
 * unpacking fails, played through the play thread. On stop it queues a type 3 event so a blocked
 * sender wakes up.
 */
package com.dorsaza.robert.comm.control;

import android.os.Handler;
import android.os.Message;

import com.dorsaza.robert.comm.link.CommPackage;
import com.dorsaza.robert.comm.link.PackageTool;
import com.dorsaza.robert.comm.link.PacketBuilder;
import com.dorsaza.robert.comm.link.PacketReceiver;
import com.dorsaza.robert.comm.link.PacketSequencer;

public class RecvThread extends Thread {
	
	protected final static long POLL_TIMEOUT = 0;
	/**
	 * Each PackageTool is used through two interfaces, so the unpacker and packer fields alias the
	 * same buffer and a reset through one affects the other.
	 */
	protected PackageTool recvBuffer = new PackageTool();
	protected PackageTool sendBuffer = new PackageTool();
	protected PacketReceiver recvUnpacker;
	protected PacketSequencer recvPacker;
	protected PacketBuilder sendFrames;
	protected PacketSequencer sendPacker;
	final CCommController controller;
	protected boolean exiting = false;

	protected RecvThread(CCommController controller) {

		super();
		this.controller = controller;
		recvUnpacker = recvBuffer;
		recvPacker = recvBuffer;
		sendFrames = sendBuffer;
		sendPacker = sendBuffer;
	}

	/**
	 * Builds reply frames starting at the given sequence, sized to the audio frame length, and
	 * hands each frame straight to the play thread without waiting for any reply.
	 */
	private void sendDataWithoutAck(byte type, short sequence, byte[] data) {
		
		Logger.shareInstance().writeLog("I-CCommController.txt",
				"RecvThread SendDataWithoutACK [" + type + "][" + sequence + "]");

		sendPacker.reset();
		sendPacker.setPacketSize(controller.audioParam.getFrameLength());
		sendPacker.setSequence(sequence);

		byte[] byPackets;
		int iPktCount = sendFrames.packetize(type, data);
		for (int i = 0; i < iPktCount; i++) {
			byPackets = sendFrames.getPacket(i).getFrame();
			controller.playThread.sendData(byPackets);
		}
	}

	/**
	 * The interrupt wakes a blocking read so the loop can see the flag.
	 */
	public void requestStop() {
		exiting = true;
		interrupt();
	}

	public void run() {

		super.run();

		int retType;
		// The decode thread is prepared before the first read.
		controller.decodeThread.prepare();
		byte[] rawBuf = null;
		byte[] userData = null;
		CommPackage commPkg;
		Handler handler;
		Message msg;
		do {
			rawBuf = controller.decodeThread.readBufferTimeout(POLL_TIMEOUT);
			if (rawBuf == null) {
				// continue in a do-while still checks exiting, so an empty poll does not keep a
				// stopped thread alive.
				continue;
			}
			commPkg = new CommPackage(rawBuf);
			retType = recvUnpacker.addPacket(commPkg);
			byte btType = commPkg.getType();
			int seqID = commPkg.getSequence();
			byte[] byPackets = commPkg.getData();
			int iPkgLength = commPkg.getLength();
			if (retType == 0) { // frame complete
				userData = recvUnpacker.takeData();
				Logger.shareInstance().writeLog("I-CCommController.txt", "RecvThread - FRAME_SUCCESS - " + btType);
				CommMessage notifyevent = new CommMessage(controller,
						0, btType, seqID, userData);
				// Every completed frame is queued, whatever its type, because SendHandler matches
				// acks and replies against these events.
				controller.eventQueue.increase(notifyevent);
				if (btType == 68) { // 'D'
					handler = controller.controlHandler;
					msg = handler.obtainMessage(ListenHandler.MSG_DATA, userData);
					++seqID;
					// The ack echoes the received sequence plus one, for example data at sequence
					// 12 is acked with 13, which is what SendHandler compares against its packet
					// sequence plus one.
					sendDataWithoutAck((byte) 65, (short) seqID, null); // 'A'
				} else if (btType == 77) { // 'M'
					handler = controller.controlHandler;
					msg = handler.obtainMessage(ListenHandler.MSG_MESSAGE, userData);
				} else {
					Logger.shareInstance().writeLog("I-CCommController.txt", "RecvThread - FRAME_SUCCESS - ??? " + btType);
					// Completed frames of other types reach only the event queue, not the
					// listener.
					continue;
				}

			} else if (-10 == retType || -11 == retType) { // frame not over or repeated
				Logger.shareInstance().writeLog("I-CCommController.txt",
						"RecvThread - FRAME_NOT_OVER or REPEAT " + retType);
				// Partial or repeated 'D' frames are still acked so the sender moves on instead of
				// resending.
				if (commPkg.getType() == 68) {
					++seqID;
					sendDataWithoutAck((byte) 65, (short) seqID, null);
				}
				continue;

			} else {
				Logger.shareInstance().writeLog(
						"I-CCommController.txt",
						"RecvThread - FRAME_FAIL " + retType
								+ " and SEND NAK " + (seqID + 1));
				if (commPkg.getType() == 68) {
					// The nak uses the same sequence plus one as an ack would.
					sendDataWithoutAck((byte) 78, (short) (seqID + 1), null); // 'N'
				}
				handler = controller.controlHandler;
				msg = handler.obtainMessage(ListenHandler.MSG_ERROR, -11, 0, "Unpack data failure.");
			}
			msg.sendToTarget();
		} while (!exiting);

		// Type 3 tells a SendHandler waiting on the queue that the receiver has stopped.
		CommMessage notifyevent = new CommMessage(controller, 3, -1, -1, null);
		controller.eventQueue.increase(notifyevent);
	}

}
