// Stand-in for a Bluetooth card reader (a device): the peer at the other end of the phone's RFCOMM socket.
package reader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A Bluetooth card reader, answering on the socket's streams in one of the three link modes of
 * the Bluetooth managers: ACK (each data message of the phone is acknowledged with an 'A' frame
 * numbered one after its first frame, then answered with a data frame), NO_ACK (answered without
 * acknowledgement) and RAW (the bytes read are the request; the answer is written as it is).
 * A 'P' frame is answered with a 'P' frame, 'C' and 'S' are acknowledged in ACK mode.
 * attach() gives it the streams of a new connection; linkUp() and linkDown() let the host tell it
 * that the phone closed its socket.
 */
public class BluetoothReader implements Runnable {

	public static final int ACK = 0;
	public static final int NO_ACK = 1;
	public static final int RAW = 2;

	private static final byte STX = 0x02;

	public final ReaderLink link = new ReaderLink();
	private final int mode;
	/** Set to lose the reader's ACK frames; set to let requests go unanswered. */
	public volatile boolean dropAcks;
	public volatile boolean silent;
	private volatile InputStream input;
	private volatile OutputStream output;
	private volatile boolean stopped;
	private byte[] lastAnswer;
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

	public BluetoothReader(int mode) {
		this.mode = mode;
	}

	/** The streams of a new connection: what the phone writes, and where the reader writes. */
	public synchronized void attach(InputStream fromPhone, OutputStream toPhone) {
		input = fromPhone;
		output = toPhone;
		pending.reset();
	}

	public void start() {
		Thread thread = new Thread(this, "BluetoothReader");
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() {
		stopped = true;
	}

	/** Whether the phone's socket is still connected. */
	protected boolean linkUp() {
		return true;
	}

	/** Called once when the phone closed its socket. */
	protected void linkDown() {
	}

	@Override
	public void run() {
		boolean up = false;
		byte[] buffer = new byte[4096];
		while (!stopped) {
			try {
				if (!linkUp()) {
					if (up) {
						up = false;
						linkDown();
					}
					Thread.sleep(10);
					continue;
				}
				up = true;
				InputStream in = input;
				if (in == null || in.available() == 0) {
					Thread.sleep(5);
					continue;
				}
				int count = in.read(buffer);
				if (count > 0) {
					received(buffer, count);
				}
			} catch (IOException e) {
				sleepQuietly();
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void sleepQuietly() {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			stopped = true;
		}
	}

	private synchronized void received(byte[] buffer, int count) throws IOException {
		if (mode == RAW) {
			byte[] request = new byte[count];
			System.arraycopy(buffer, 0, request, 0, count);
			byte[] answer = link.answer(request);
			if (answer != null && !silent) {
				write(answer);
			}
			return;
		}
		pending.write(buffer, 0, count);
		byte[] bytes = pending.toByteArray();
		int start = 0;
		while (true) {
			while (start < bytes.length && bytes[start] != STX) {
				start++;
			}
			if (bytes.length - start < 6) {
				break;
			}
			int total = (((bytes[start + 4] & 0xFF) << 8) | (bytes[start + 5] & 0xFF)) + 8;
			if (bytes.length - start < total) {
				break;
			}
			byte[] frame = new byte[total];
			System.arraycopy(bytes, start, frame, 0, total);
			start += total;
			frame(frame);
		}
		pending.reset();
		pending.write(bytes, start, bytes.length - start);
	}

	private void frame(byte[] frame) throws IOException {
		byte type = frame[1];
		if (type == 'A') {
			return;
		}
		if (type == 'N') {
			if (lastAnswer != null) {
				write(lastAnswer);
			}
			return;
		}
		int status = link.add(frame);
		if (status == ReaderLink.BAD_FRAME) {
			write(ReaderLink.frame((byte) 'N', 0, null));
			return;
		}
		if (status != ReaderLink.COMPLETE) {
			return;
		}
		if (mode == ACK && type != 'P' && !dropAcks) {
			write(ReaderLink.frame((byte) 'A', link.messageNumber() + 1, null));
		}
		if (type == 'P') {
			write(link.nextFrame((byte) 'P', link.message()));
		} else if (type == 'D') {
			byte[] answer = link.answer(link.message());
			if (answer != null && !silent) {
				lastAnswer = link.nextFrame((byte) 'D', answer);
				write(lastAnswer);
			}
		}
	}

	private void write(byte[] bytes) throws IOException {
		OutputStream out = output;
		if (out != null) {
			out.write(bytes);
			out.flush();
		}
	}
}
