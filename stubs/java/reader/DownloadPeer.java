// Stand-in for a card reader's file download (a device): the reader's side of the firmware and file download protocol.
package reader;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The reader's file store, answering the download steps as a ReaderLink responder. Both forms
 * of the protocol: the one for typed files (70 CRC; 50 type, answered 50, the CRC of the part it
 * holds and the next frame it needs; 06 CRC size, answered 06; the blocks; the end mark) and
 * the one for a whole UNS package (probe 80, answered 80 01; clear 30 43, answered 30 05; 70
 * CRC size, answered like 50; start 06 42, answered 06 42; the blocks; suspend FF FF FF FF 53,
 * answered 06 53; the end mark 60 55 55 55 55, answered 60 05 when the CRC16 of what it got is
 * the announced one, else 60 06). A block is the frame number (2 bytes), a flag, 00 and up to
 * 1024 bytes, at its place in 4096-byte frames. A suspended or broken download leaves its part,
 * which a download of the same file (same CRC) continues.
 */
public class DownloadPeer implements ReaderLink.Responder {

	private static final int FRAME_SIZE = 4096;

	private final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
	private String type;
	private int crc = -1;
	private byte[] part;
	private int held;
	private boolean receiving;
	private int frame = -1;
	private int inFrame;
	private boolean checked = true;

	/** The files it holds, by type letter ("C", "U", ...; "UNS" for a package). */
	public synchronized byte[] file(String type) {
		return files.get(type);
	}

	/** Whole frames of the part it holds. */
	public synchronized int framesHeld() {
		return held / FRAME_SIZE;
	}

	@Override
	public synchronized byte[] answer(byte[] request) {
		int length = request.length;
		if (receiving && length > 4 && request[3] == 0) {
			block(request);
			return null;
		}
		int first = request[0] & 0xFF;
		if (length == 1 && first == 0x80) {
			return new byte[] { (byte) 0x80, 1 };
		}
		if (length == 2 && first == 0x30 && request[1] == 'C') {
			part = null;
			held = 0;
			return new byte[] { 0x30, 5 };
		}
		if (length == 3 && first == 0x70) {
			return null;
		}
		if (length == 2 && first == 0x50) {
			type = String.valueOf((char) request[1]);
			return progress(0x50);
		}
		if (length == 7 && (first == 0x70 || first == 6)) {
			int announced = ((request[1] & 0xFF) << 8) | (request[2] & 0xFF);
			int size = ((request[3] & 0xFF) << 24) | ((request[4] & 0xFF) << 16) | ((request[5] & 0xFF) << 8) | (request[6] & 0xFF);
			if (first == 0x70) {
				type = "UNS";
			}
			byte[] answer = progress(first);
			if (part == null || announced != crc || part.length != size) {
				part = new byte[size];
				held = 0;
				crc = announced;
			}
			frame = -1;
			receiving = first == 6;
			return first == 6 ? new byte[] { 6 } : answer;
		}
		if (length == 2 && first == 6 && request[1] == 'B') {
			receiving = part != null;
			return request;
		}
		if (length == 5 && first == 0xFF && request[4] == 'S') {
			receiving = false;
			return new byte[] { 6, 'S' };
		}
		if (length == 5 && first == 0x60) {
			receiving = false;
			return new byte[] { 0x60, (byte) (checked ? 5 : 6) };
		}
		return null;
	}

	/** The CRC of the part it holds and the next frame it needs (FFFF: none). */
	private byte[] progress(int code) {
		int next = part == null ? 0xFFFF : held / FRAME_SIZE;
		int partCrc = part == null ? 0 : crc;
		return new byte[] { (byte) code, (byte) (partCrc >> 8), (byte) partCrc, (byte) (next >> 8), (byte) next };
	}

	private void block(byte[] request) {
		int number = ((request[0] & 0xFF) << 8) | (request[1] & 0xFF);
		if (number != frame) {
			frame = number;
			inFrame = 0;
		}
		int offset = number * FRAME_SIZE + inFrame;
		int length = Math.min(request.length - 4, part.length - offset);
		System.arraycopy(request, 4, part, offset, length);
		inFrame += length;
		held = offset + length;
		if (held >= part.length) {
			receiving = false;
			checked = crc16(part) == crc;
			files.put(type, Arrays.copyOf(part, part.length));
			part = null;
			held = 0;
		}
	}

	/** CRC-16 with polynomial 1021, start FFFF, as the reader checks a file. */
	static int crc16(byte[] data) {
		int crc = 0xFFFF;
		for (byte b : data) {
			crc ^= (b & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return crc & 0xFFFF;
	}
}
