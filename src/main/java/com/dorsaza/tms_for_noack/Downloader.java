/*
 * Sends one file over an already connected Bluetooth socket. download reads the whole file, picks
 * its type code from the header and runs the send steps on the caller's thread. A reader thread
 * copies socket bytes to a looper, where receiveData cuts out whole frames and EventHandler places
 * the answer in reply under lock and opens replyCondition. exchange waits on that condition, which
 * ties the steps together. Only one download at a time runs through Flags, and the result is both
 * returned and passed to the callback by notifier threads.
 */
package com.dorsaza.tms_for_noack;

import android.bluetooth.BluetoothSocket;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dorsaza.bluetooth.comm.api.Crc16Calculator;
import com.dorsaza.bluetooth.comm.api.DownloadCallback;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Sends one file to the terminal over a Bluetooth socket, in data frames without ACK (FrameUtil,
 * protocol 1). The steps are those of the terminal's file download: 70 and the file's CRC16;
 * 50 and the file type, answered 50, the CRC and the next frame the terminal holds; 06, the CRC
 * and the size (4 bytes), answered 06; the data in 4096-byte frames of 1024-byte blocks, each
 * block led by the frame number, a last-block flag and 00; and the end mark 60 55 55 55 55,
 * answered 60 05 when the terminal's check of the file passed.
 */
public class Downloader {

	private static final String LOG_TAG = "landiDownload";
	private static final int FRAME_SIZE = 4096;
	private static final int BLOCK_SIZE = 1024;
	private static final long REPLY_TIMEOUT = 5000;
	private static final String[] TYPE_TAGS = { "CTRL", "USER", "PAR", "FONT", "USCFG", "DBCFG", "PMPT", "BTFW", "GM" };
	/**
	 * Parallel to TYPE_TAGS: the tag at each index gives the type code at the same index.
	 */
	private static final byte[] TYPE_CODES = { 'C', 'U', 'P', 'D', 'G', 'H', 'O', 'Q', 'I' };

	/** Events of the download: arg1 0 a reply (obj its ResponseFrame), or a DownloadStatus code. */
	static Handler handler;

	DownloadCallback listener;
	DownloadCallback errorListener;
	final ReentrantLock lock = new ReentrantLock();
	/**
	 * Serializes socket reads and writes between the reader thread and the sending thread.
	 */
	final ReentrantLock socketLock = new ReentrantLock();
	final ConditionVariable connectCondition = new ConditionVariable();
	ConnectThread connectThread;
	volatile boolean connected;
	volatile DataHandler dataHandler;

	private final BluetoothSocket socket;
	private final ConditionVariable replyCondition = new ConditionVariable();
	private final List<Byte> received = new ArrayList<Byte>();
	private final Timer timer = new Timer("landiDownload", true);
	private LooperThread looperThread;
	private volatile boolean closed;
	private byte[] reply;
	private int event;

	/** Connects the socket first when it is not connected yet. */
	public Downloader(BluetoothSocket socket, String path) {
		this.socket = socket;
		LogUtil2.debug(LOG_TAG, "Downloader--path=" + path);
		if (socket != null && socket.isConnected()) {
			connected = true;
			return;
		}
		connectThread = new ConnectThread(this, socket);
		connectThread.start();
		// The constructor blocks until connectCondition is opened. Without a connected socket,
		// download then ends with -8.
		connectCondition.block();
	}

	/**
	 * Sends the file; 0 when the terminal took it, -1 unsupported file, -2 handshake failed, -3
	 * no such file, -4 the file cannot be read, -5 transmit error, -7 a download is running, -8
	 * not connected. The listener hears the outcome too.
	 */
	public int download(String path, DownloadCallback callback) {
		if (Flags.isActive()) {
			return -7;
		}
		// Set before the checks, so the notifier threads for early failures have a callback to
		// report to.
		listener = callback;
		errorListener = callback;
		if (!connected) {
			new ErrorNotifier100(this).start();
			return -8;
		}
		byte[] file;
		try {
			FileInputStream input = new FileInputStream(path);
			try {
				// Sizes the buffer from available() and treats a read that fills less than the
				// whole buffer as an unreadable file (-4).
				file = new byte[input.available()];
				if (input.read(file) != file.length) {
					throw new IOException("short read");
				}
			} finally {
				input.close();
			}
		} catch (FileNotFoundException e) {
			new ErrorNotifier3(this).start();
			return -3;
		} catch (IOException e) {
			new ListenerError4Notifier(this).start();
			return -4;
		}
		byte type = fileType(file);
		if (type == 0) {
			new ErrorNotifier1(this).start();
			return -1;
		}
		// Cleared in finally, so a failed or thrown send still allows the next download.
		Flags.setActive(true);
		try {
			start();
			return send(file, type);
		} finally {
			Flags.setActive(false);
		}
	}

	private static byte fileType(byte[] file) {
		// A file shorter than 16 bytes has no header to match and is rejected as unsupported (-1).
		if (file.length < 16) {
			return 0;
		}
		String tag = new String(file, 0, 16);
		// The first tag in array order that appears anywhere in the 16-byte header wins. For
		// example, a header containing both CTRL and PAR gives 'C'.
		for (int i = 0; i < TYPE_TAGS.length; i++) {
			if (tag.contains(TYPE_TAGS[i])) {
				return TYPE_CODES[i];
			}
		}
		return 0;
	}

	private int send(byte[] file, byte type) {
		short crc = new Crc16Calculator().calculate(file);
		// The CRC is sent high byte first in both the 70 and the 06 message.
		byte crcHi = (byte) (crc >> 8);
		byte crcLow = (byte) crc;
		if (!write(new byte[] { 0x70, crcHi, crcLow })) {
			return transmitError();
		}
		byte[] answer = exchange(new byte[] { 0x50, type });
		if (answer == null) {
			return transmitError();
		}
		// Needs at least 5 bytes led by 0x50: the echoed command, the CRC and the next frame
		// number described above. Anything else is a failed handshake.
		if (answer.length < 5 || answer[0] != 0x50) {
			new ErrorNotifier2(this).start();
			return -2;
		}
		int size = file.length;
		// The size is big-endian: 5000 bytes go as 00 00 13 88.
		answer = exchange(new byte[] { 6, crcHi, crcLow, (byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size });
		if (answer == null) {
			return transmitError();
		}
		if (answer[0] != 6) {
			new ErrorNotifier2Alt(this).start();
			return -2;
		}
		for (int offset = 0; offset < size; offset += BLOCK_SIZE) {
			int length = Math.min(BLOCK_SIZE, size - offset);
			// Four 1024-byte blocks share one frame number. With a 5000-byte file, offsets 0 to
			// 3072 carry frame 0 and offset 4096 carries frame 1. The block at 3072 is flagged
			// last because it fills the frame, and the 904-byte block at 4096 is flagged last
			// because it ends the file.
			int frame = offset / FRAME_SIZE;
			boolean last = offset + length == size || (offset + length) % FRAME_SIZE == 0;
			// The fourth header byte is left at 0, which gives the 00 that follows the flag.
			byte[] block = new byte[length + 4];
			block[0] = (byte) (frame >> 8);
			block[1] = (byte) frame;
			block[2] = (byte) (last ? 1 : 0);
			System.arraycopy(file, offset, block, 4, length);
			// Data blocks are written without waiting for any answer. Only the end mark that
			// follows is answered.
			if (!write(block)) {
				return transmitError();
			}
		}
		answer = exchange(new byte[] { 0x60, 0x55, 0x55, 0x55, 0x55 });
		if (answer == null) {
			return transmitError();
		}
		// The terminal's 60 05 is the only answer that counts as success. Any other answer is
		// reported as -5.
		if (answer.length < 2 || answer[0] != 0x60 || answer[1] != 5) {
			new ErrorNotifier13(this).start();
			return -5;
		}
		new CompleteNotifier(this).start();
		return 0;
	}

	private int transmitError() {
		new ListenerError5Notifier(this).start();
		return -5;
	}

	/** Starts the looper that takes the socket's bytes and the events, and the socket reader. */
	private void start() {
		// Configures the frame protocol for 1024-byte data without ACK, and resets its state,
		// before any socket bytes are decoded.
		FrameUtil.configure(BLOCK_SIZE, (short) 0, (short) 0, (byte) 1);
		FrameUtil.reset();
		looperThread = new LooperThread(this);
		looperThread.start();
		// Polls every 5 ms until another thread has set dataHandler. The EventHandler is then
		// built on the same looper, so incoming bytes and answers are handled on one thread, in
		// order. An interrupt returns before the handler and reader exist.
		while (dataHandler == null) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return;
			}
		}
		handler = new EventHandler(this, dataHandler.getLooper());
		new ReadThread(this).start();
	}

	/** Sends one data message and waits for the terminal's answer; null when none came. */
	private byte[] exchange(byte[] data) {
		lock.lock();
		// Clears the last answer and closes the condition before writing, so an answer arriving
		// right after the write is kept, and a stale one cannot end the wait.
		reply = null;
		event = 0;
		replyCondition.close();
		lock.unlock();
		if (!write(data)) {
			return null;
		}
		ReceiveTimeoutTask timeout = new ReceiveTimeoutTask(this);
		timer.schedule(timeout, REPLY_TIMEOUT);
		// Ends only when replyCondition is opened. A reply sets reply, while a status event sets
		// only event, so the step then returns null.
		replyCondition.block();
		timeout.cancel();
		lock.lock();
		try {
			if (reply == null) {
				LogUtil2.error(LOG_TAG, "no answer, event=" + event);
			}
			return reply;
		} finally {
			lock.unlock();
		}
	}

	private boolean write(byte[] data) {
		List<Byte> payload = new ArrayList<Byte>();
		for (byte b : data) {
			payload.add(b);
		}
		// FrameUtil may split one message into several packets. All of them are written under one
		// hold of the lock, so the reader cannot interleave its reads.
		List packets = FrameUtil.packFrames(new ResponseFrame(CommandCode.DATA, payload));
		socketLock.lock();
		try {
			OutputStream output = socket.getOutputStream();
			for (Object packet : packets) {
				output.write(((Packet) packet).toBytes());
			}
			output.flush();
			return true;
		} catch (IOException e) {
			LogUtil2.errorWithCause(LOG_TAG, "write failed", e);
			return false;
		} finally {
			socketLock.unlock();
		}
	}

	/** The socket's bytes (on the looper): each whole data message is handed to the download. */
	void receiveData(byte[] data, int length) throws ProtocolException {
		for (int i = 0; i < length; i++) {
			received.add(data[i]);
		}
		while (true) {
			// Bytes before the 0x02 start byte are dropped. A buffer with no start byte at all is
			// emptied.
			int start = received.indexOf((byte) 0x02);
			if (start < 0) {
				received.clear();
				return;
			}
			received.subList(0, start).clear();
			if (received.size() < 6) {
				return;
			}
			// Bytes 4 and 5 hold the big-endian body length. For example, 00 10 gives a 16-byte
			// body plus the header, and the frame is cut only once all of it has arrived.
			int total = (((received.get(4) & 0xFF) << 8) | (received.get(5) & 0xFF)) + FrameUtil.HEADER_LENGTH;
			if (received.size() < total) {
				return;
			}
			List<Byte> frame = new ArrayList<Byte>(received.subList(0, total));
			received.subList(0, total).clear();
			ResponseFrame response = new ResponseFrame();
			int result = FrameUtil.decodeFrame(frame, response);
			// RESULT_QUEUED passes silently. Any other failure throws, which ends the handling of
			// this batch of bytes, and the bytes after it stay buffered.
			if (result != FrameUtil.RESULT_OK && result != FrameUtil.RESULT_QUEUED) {
				ProtocolException e = new ProtocolException("decode frame error " + result);
				e.setErrorCode(result);
				throw e;
			}
			// Only complete DATA frames are answers; other frame types are decoded and dropped.
			if (result == FrameUtil.RESULT_OK && response.getType() == CommandCode.DATA && handler != null) {
				handler.obtainMessage(0, 0, 0, response).sendToTarget();
			}
		}
	}

	/** Stops the reader and the looper; the socket stays open for the next file. */
	public void close() {
		closed = true;
		// Cancelling the timer makes the Downloader unusable for further exchanges, since schedule
		// on a cancelled timer throws.
		timer.cancel();
		handler = null;
		if (dataHandler != null) {
			dataHandler.getLooper().quit();
		}
	}

	/** Takes the events on the looper and wakes the waiting download. */
	private static class EventHandler extends Handler {
		private final Downloader downloader;

		EventHandler(Downloader downloader, Looper looper) {
			super(looper);
			this.downloader = downloader;
		}

		@Override
		public void handleMessage(Message msg) {
			// Holds the same lock exchange takes when it reads the answer, so reply and event are
			// read after the condition opens, never while they are still being set.
			downloader.lock.lock();
			try {
				if (msg.arg1 == 0) {
					List data = ((ResponseFrame) msg.obj).getData();
					byte[] bytes = new byte[data == null ? 0 : data.size()];
					for (int i = 0; i < bytes.length; i++) {
						bytes[i] = (Byte) data.get(i);
					}
					downloader.reply = bytes;
				} else {
					downloader.event = msg.arg1;
				}
				downloader.replyCondition.open();
			} finally {
				downloader.lock.unlock();
			}
		}
	}

	/** Reads the socket while the download lasts and passes the bytes to the looper. */
	private static class ReadThread extends Thread {
		private final Downloader downloader;

		ReadThread(Downloader downloader) {
			super("landiDownloadRead");
			setDaemon(true);
			this.downloader = downloader;
		}

		@Override
		public void run() {
			byte[] buffer = new byte[4096];
			try {
				InputStream input = downloader.socket.getInputStream();
				while (!downloader.closed) {
					int count = 0;
					downloader.socketLock.lock();
					try {
						// Reads only when bytes are waiting, so the reader never blocks inside a
						// read while holding socketLock, which write needs.
						if (input.available() > 0) {
							count = input.read(buffer);
						}
					} finally {
						downloader.socketLock.unlock();
					}
					DataHandler target = downloader.dataHandler;
					if (count > 0 && target != null) {
						byte[] data = new byte[count];
						System.arraycopy(buffer, 0, data, 0, count);
						// Copies the bytes, so the reader can reuse its buffer before the looper
						// has handled them. what is 2 and arg1 is the byte count.
						target.obtainMessage(2, count, -1, data).sendToTarget();
					} else {
						// Sleeps 10 ms when nothing arrived, or when no looper was ready to take
						// the bytes; those bytes are then lost.
						Thread.sleep(10);
					}
				}
			} catch (IOException e) {
				LogUtil2.errorWithCause(LOG_TAG, "read failed", e);
			} catch (InterruptedException e) {
				LogUtil2.error(LOG_TAG, "reader interrupted");
			}
		}
	}
}
