// Stand-in for a card reader (a device): the reader's side of the link protocol that the audio jack and Bluetooth transports speak.
package reader;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The reader's side of the frames STX, type, number (2 bytes), length (2 bytes), data, LRC, ETX
 * (ETB when more frames of the message follow). A frame's LRC is the XOR of its bytes from type
 * to data; the last frame of a message carries the message's LRC instead: type and number of its
 * first frame, total length and all data. Requests are answered by the responder, which by
 * default sends each request's bytes back (a loopback reader).
 */
public class ReaderLink {

	/** The reader's answer to a request; null sends none. */
	public interface Responder {
		byte[] answer(byte[] request);
	}

	public static final int INCOMPLETE = 0;
	public static final int COMPLETE = 1;
	public static final int BAD_FRAME = -1;

	private static final byte STX = 0x02;
	private static final byte ETX = 0x03;
	private static final byte ETB = 0x17;

	private volatile Responder responder;
	private final List<byte[]> requests = Collections.synchronizedList(new ArrayList<byte[]>());
	private final ByteArrayOutputStream message = new ByteArrayOutputStream();
	private int firstNumber = -1;
	private byte messageType;
	private byte[] lastMessage;
	private int lastNumber;
	private int ownNumber = 0x0100;

	public void setResponder(Responder responder) {
		this.responder = responder;
	}

	/** The data frames received so far, one entry per message. */
	public List<byte[]> requests() {
		return requests;
	}

	/** Adds one frame of the phone; COMPLETE when it ends a message, which message() then gives. */
	public synchronized int add(byte[] frame) {
		int length = ((frame[4] & 0xFF) << 8) | (frame[5] & 0xFF);
		if (frame[0] != STX || frame.length < length + 8) {
			return BAD_FRAME;
		}
		int frameNumber = ((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF);
		if (firstNumber < 0 || frame[1] != messageType) {
			message.reset();
			firstNumber = frameNumber;
			messageType = frame[1];
		}
		message.write(frame, 6, length);
		byte tail = frame[6 + length + 1];
		byte lrc = frame[6 + length];
		if (tail == ETB) {
			return lrc(frame[1], frameNumber, frame, 6, length) == lrc ? INCOMPLETE : BAD_FRAME;
		}
		byte[] data = message.toByteArray();
		int first = firstNumber;
		firstNumber = -1;
		if (tail != ETX || lrc(messageType, first, data, 0, data.length) != lrc) {
			return BAD_FRAME;
		}
		lastMessage = data;
		lastNumber = first;
		return COMPLETE;
	}

	/** Type of the message completed last. */
	public synchronized byte type() {
		return messageType;
	}

	/** Data of the message completed last. */
	public synchronized byte[] message() {
		return lastMessage;
	}

	/** Number of the first frame of the message completed last. */
	public synchronized int messageNumber() {
		return lastNumber;
	}

	/** Logs a request and gives the responder's answer (the request itself by default). */
	public byte[] answer(byte[] request) {
		requests.add(request);
		Responder current = responder;
		return current == null ? request : current.answer(request);
	}

	/** A frame of the reader's own, numbered one after its last one. */
	public synchronized byte[] nextFrame(byte type, byte[] data) {
		ownNumber = (ownNumber + 1) & 0xFFFF;
		return frame(type, ownNumber, data);
	}

	/** One ETX frame. */
	public static byte[] frame(byte type, int frameNumber, byte[] data) {
		int length = data == null ? 0 : data.length;
		byte[] frame = new byte[length + 8];
		frame[0] = STX;
		frame[1] = type;
		frame[2] = (byte) (frameNumber >> 8);
		frame[3] = (byte) frameNumber;
		frame[4] = (byte) (length >> 8);
		frame[5] = (byte) length;
		if (data != null) {
			System.arraycopy(data, 0, frame, 6, length);
		}
		frame[6 + length] = lrc(type, frameNumber, frame, 6, length);
		frame[7 + length] = ETX;
		return frame;
	}

	static byte lrc(byte type, int frameNumber, byte[] data, int offset, int length) {
		int lrc = type ^ (frameNumber >> 8) ^ frameNumber ^ (length >> 8) ^ length;
		for (int i = 0; i < length; i++) {
			lrc ^= data[offset + i];
		}
		return (byte) lrc;
	}
}
