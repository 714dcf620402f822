/*
 * Encodes and decodes a framed serial protocol. Each frame is STX, a type byte, a 16-bit frame
 * number, a 16-bit payload length, the payload, an XOR check byte, then ETX or ETB; raw bits use
 * an 11-bit-per-byte coding. Incoming bytes reach receiveFrame through readFrameBytes, or reach
 * decodeFrame as a Byte list; bit streams go through parseBitString or decodeBits. Outgoing frames
 * come from packFrames or packBluetoothFrame, with encodeBits for the bit form. All state is
 * static: configure sets chunk size, both frame numbers, protocol version and trailer padding,
 * which decodeFrame and the packers then read and advance along with the ETB fragment queue.
 */
package com.dorsaza.tms_for_noack;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeoutException;

public class FrameUtil {

	public static final String LOG_TAG = "FRAMEUTIL";

	public static final int RESULT_OK = 0;
	// 帧错误
	public static final int ERR_LENGTH = -2;
	public static final int ERR_STX = -1;
	public static final int ERR_TYPE = -3;
	public static final int ERR_LRC = -4;
	public static final int ERR_ETX = -5;
	public static final int ERR_IGNORED = -11;
	public static final int ERR_FRAME_NUMBER = -12;
	public static final int ERR_UNKNOWN = -13;
	public static final int ERR_NOT_SUPPORTED = -14;
	/**
	 * RESULT_QUEUED is positive: decodeFrame version 1 returns it when an ETB fragment was
	 * accepted and queued, so a nonzero result is not always a failure.
	 */
	public static final int RESULT_QUEUED = 1;

	// 帧结构
	private static final byte STX = 0x02;
	private static final byte ETX = 0x03;
	private static final byte ETB = 0x17;

	/**
	 * Frame overhead around the payload: six header bytes (STX, type, two number bytes, two length
	 * bytes) plus the check byte and the terminator, so a frame with payload length n is n + 8
	 * bytes long.
	 */
	public static final short HEADER_LENGTH = 8;

	// 位错误
	public static final int BITS_PER_FRAME = 11;
	public static final int MAX_RETRY_COUNT = 12;
	public static final int ERR_BIT_LENGTH = -6;
	public static final int ERR_BIT_CHAR = -7;
	public static final int ERR_BIT_START = -8;
	public static final int ERR_BIT_PARITY = -9;
	public static final int ERR_BIT_STOP = -10;
	public static final int ERR_IGNORED_MSG = -11;

	/**
	 * Largest payload per version 1 fragment; configure sets it, and it stays zero until then.
	 */
	private static int chunkSize;
	/**
	 * Both frame numbers are kept in 0..65535 by their setters; version 1 decodeFrame compares
	 * incoming numbers with them, and the packers advance the send number.
	 */
	private static int sendFrameNumber;
	private static int recvFrameNumber;

	private static byte protocolVersion;

	/**
	 * Trailer attached to every packet from packFrames; configure fills it with ten 0x05 bytes, so
	 * it is empty before the first configure call.
	 */
	private static final List PADDING = new ArrayList();

	/**
	 * Version 1 ETB fragments accepted by decodeFrame wait here until an ETX frame closes the
	 * message. The queue is cleared when a message completes, and by version 0 packFrames for
	 * types other than 'A' and 'N'.
	 */
	private static Queue frameQueue = new LinkedList();

	/**
	 * While true, version 1 decodeFrame accepts a 'D' frame whatever its number; the first
	 * accepted 'D' frame clears it, and reset sets it again.
	 */
	private static boolean firstFrame = true;

	private static int firstFrameNumber = 0;

	/**
	 * Selects the layout used by decodeFrame and packFrames; only 0 and 1 are handled there.
	 */
	public static byte getProtocolVersion() {
		return protocolVersion;
	}

	/**
	 * Fills frame_byte with one frame read from input and returns how many bytes it placed, or 0
	 * when no usable header arrived. The first read must hold at least the six header bytes; the
	 * length field then fixes how many more bytes to wait for, and BufSize is reused as that
	 * remaining count. Example: a payload length of 5 makes a 13-byte frame; if the first read
	 * returns 10 bytes, BufSize becomes 3, the loop reads until total reaches 3, and 13 is
	 * returned.
	 */
	public static int readFrameBytes(InputStream input, byte[] frame_byte,
			int BufSize, int Timeout) {
		int allLength = 0;
		byte[] temp;
		long starttime = System.currentTimeMillis();
		byte[] recv_temp = new byte[BufSize];
		LogUtil2.info(LOG_TAG, "bluetoothReadMsg read...");
		int total = 0;
		int bytes = 0;
		int available = 0;
		boolean firstFlag = false;
		boolean ifGet = false;

		try {
			// Each pass polls available and sleeps 10 ms when nothing is waiting, so the method
			// blocks for up to Timeout milliseconds.
			while ((System.currentTimeMillis() - starttime) < Timeout) {

				if (total >= BufSize) {
					break;
				}

				available = input.available();
				if (available != 0) {

					if (!ifGet) {
						bytes = input.read(recv_temp);
						if (bytes >= 6) {
							// Big-endian length from header bytes 4 and 5. The short cast keeps
							// the high byte signed, so a length of 0x8000 or more comes out
							// negative and is rejected below.
							allLength = (short) (recv_temp[4] << 8)
									| (recv_temp[5]) & 0xff;
							LogUtil2.info(LOG_TAG,
									"framHeadBuf--recv len=" + bytes
											+ ",frameLength=" + allLength);
							if (allLength < 0
									|| allLength + HEADER_LENGTH > frame_byte.length) {
								LogUtil2.info(LOG_TAG, "frame length out of range");
								return 0;
							}
							System.arraycopy(recv_temp, 0, frame_byte, 0, Math.min(bytes, HEADER_LENGTH));
							// remaining bytes after those already read: payload, LRC and ETX
							BufSize = allLength + HEADER_LENGTH - bytes;
						} else {
							LogUtil2.info(LOG_TAG, "head length is less than 6");
							return 0;
						}

						// A first read of 6 or 7 bytes is copied whole, so later data is placed at
						// offset bytes plus total, straight after the copied bytes.
						firstFlag = true;
						if (bytes >= HEADER_LENGTH) {
							// When the first read already holds the whole frame, only the frame's
							// bytes are copied but the full read count is returned, which is
							// larger than the frame if more data came with it.
							if (bytes >= HEADER_LENGTH + allLength) {
								LogUtil2.info(LOG_TAG, "all frame in one read");
								System.arraycopy(recv_temp, 0, frame_byte, 0,
										allLength + HEADER_LENGTH);
								return bytes;
							} else {
								LogUtil2.info(
										LOG_TAG,
										"the readed data len less than frameLength+8,continue read...");
								firstFlag = true;
								System.arraycopy(recv_temp, 0, frame_byte, 0,
										bytes);
							}
						}
					}
				} else {
					Thread.sleep(10);
				}
				// available is read once more after the first read, so the loop below only asks
				// for bytes that arrived after it.
				if (!ifGet && available != 0) {
					available = input.available();
					ifGet = true;
				}
				if (available != 0) {
					int offset = firstFlag ? total + bytes : total + 6;
					// Each read is capped both by the bytes still owed to the frame and by the
					// space left in frame_byte past the current offset.
					int room = Math.min(BufSize - total, frame_byte.length - offset);
					if (room <= 0) {
						break;
					}
					if (available < 0
							|| available > room) {
						temp = new byte[room];
					} else {
						temp = new byte[available];
					}
					int len = input.read(temp);
					LogUtil2.info(LOG_TAG, "input.read() success,len=" + len);
					if (len != 0) {
						if (firstFlag) {
							System.arraycopy(temp, 0, frame_byte, total + bytes, len);
						} else {
							System.arraycopy(temp, 0, frame_byte, total + 6, len);
						}
						total += len;
					}
				} else {
					Thread.sleep(10);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			// An IOException before any follow-up bytes sets total to -1, so a failure on the very
			// first read returns -1.
			if (total == 0) {
				total = -1;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        LogUtil2.info(LOG_TAG,"receive length:"+total+bytes);
		// The result is the first read plus the follow-up bytes, which equals length + 8 once the
		// frame is complete.
		return total + bytes;
	}

	/**
	 * Decodes a string of '0' and '1' characters, 11 per byte, appends each byte to bytes and
	 * returns RESULT_OK or the first error. Characters that do not fill a whole slot at the end
	 * are dropped, so a string shorter than 11 gives ERR_BIT_LENGTH; any other character gives
	 * ERR_BIT_CHAR. After a slot error the bytes of earlier slots stay in the list. Example:
	 * "01000001001" has start 0, data bits 1,0,0,0,0,0,1,0 giving 0x41, two ones so parity 0, and
	 * stop 1.
	 */
	public static int parseBitString(String bitString, List bytes) {
		int errorCode = 0;
		BitSet bitSet = new BitSet();
		if (bitString.length() % BITS_PER_FRAME != 0) {
			bitString = bitString.substring(0, bitString.length()
					- bitString.length() % BITS_PER_FRAME);
		}
		if (bitString.length() == 0
				|| bitString.length() % BITS_PER_FRAME != 0) {
			errorCode = ERR_BIT_LENGTH;
		} else {
			for (int i = 0; i < bitString.length(); ++i) {
				if (bitString.charAt(i) == '1') {
					bitSet.set(i, true);
				} else if (bitString.charAt(i) == '0') {
					bitSet.set(i, false);
				} else {
					errorCode = ERR_BIT_CHAR;
					break;
				}
			}
		}
		if (0 != errorCode) {
			return errorCode;
		}

		int oneCounts = 0;
		for (int start = 0; start < bitString.length(); start += BITS_PER_FRAME) {
			// All 11 bits of the slot are visited, so a slot whose stop bit is clear gives
			// ERR_BIT_STOP.
			BitSet b = bitSet.get(start, start + BITS_PER_FRAME);
			byte data = 0;
			oneCounts = 0;
			for (int index = 0; index < BITS_PER_FRAME; index++) {
				if (index == 0 && b.get(index)) {
					errorCode = ERR_BIT_START;
					break;
				}
				// The parity bit must equal the count of ones in the data bits modulo 2, which
				// makes the total including parity even.
				if (index == 9) {
					if (((oneCounts % 2 == 0) && (b.get(index))//
							|| ((oneCounts % 2 == 1) && (!b.get(index))))) {
						errorCode = ERR_BIT_PARITY;
						break;
					}
					continue;
				}
				if (index == 10 && !b.get(index)) {
					errorCode = ERR_BIT_STOP;
					break;
				}
				if (b.get(index)) {
					++oneCounts;
					// Slot bit i (1..8) becomes data bit i-1, so the first data bit received is
					// the least significant.
					data |= (1 << (index - 1));
				}
			}
			if (0 != errorCode) {
				break;
			}
			bytes.add(data);
			b.clear();
		}
		if (0 != errorCode) {
			return errorCode;
		}
		return RESULT_OK;
	}

	/**
	 * Checks one complete frame held as a list of Byte values and fills response with its type and
	 * payload. It returns RESULT_OK, RESULT_QUEUED, 11 for a repeated version 1 frame, or a
	 * negative error code. The list must hold exactly length + 8 entries; 'A', 'C', 'S' and 'N'
	 * must have a zero length field. For type 'M' most failures become ERR_IGNORED instead of the
	 * specific code. A protocol version other than 0 or 1 gives ERR_UNKNOWN.
	 */
	public static int decodeFrame(List data, ResponseFrame response) {
		int index = 0;
		if (getProtocolVersion() == 0) {
			if (data.size() < 2) {
				return ERR_LENGTH;
			}

			if (STX != (byte) data.get(index++)) {
				return ERR_STX;
			}

			byte byteCounts = 0;
			byte frameType = (byte) data.get(index++);
			if (!('A' == frameType // 命令类
					|| 'D' == frameType // 数据类\应用数据
					|| 'P' == frameType // 参数
					|| 'C' == frameType //
					|| 'S' == frameType//
					|| 'M' == frameType || 'N' == frameType)) {
				return ERR_TYPE;
			}
			// The check byte is the XOR of the type, both frame-number bytes, both length bytes
			// and every payload byte; STX, the check byte itself and ETX are left out.
			byteCounts ^= frameType; // LRC
			if (data.size() < 8) {
				if (frameType == 'M') {
					return ERR_IGNORED;
				} else {
					return ERR_LENGTH;
				}
			}
			// 包序号,只有tms才判断包序号,所以暂时不做处理
			byteCounts = (byte) (byteCounts ^ (Byte) data.get(index)); // LRC
			byte packNumber_Hi = (Byte) data.get(index++);
			byteCounts = (byte) (byteCounts ^ (Byte) data.get(index));// LRC
			byte packNumber_Lo = (Byte) data.get(index++);

			byteCounts = (byte) (byteCounts ^ (Byte) data.get(index)); // LRC
			short length_Hi = (short) ((Byte) data.get(index++) << 8);
			byteCounts = (byte) (byteCounts ^ (Byte) data.get(index)); // LRC
			// 数据域长度
			short length = (short) (length_Hi | ((Byte) data.get(index++) & 0xff));

			LogUtil2.debug("FRAMEUTIL", "length" + length);
			if ('A' == frameType //
					|| 'C' == frameType //
					|| 'S' == frameType//
					|| 'N' == frameType) {
				if (length != 0) {
					if (frameType == 'M') {
						LogUtil2.error("FRAMEUTIL",
								"type is MESSAGE,ignore the error");
						return ERR_IGNORED;
					} else {
						return ERR_LENGTH;
					}
				}
			} else {
				if (length != data.size() - 8) {
					if (frameType == 'M') {
						LogUtil2.error("FRAMEUTIL",
								"type is MESSAGE,ignore the error");
						return ERR_IGNORED;
					} else {
						LogUtil2.debug("FRAMEUTIL", "PACKLIST SIZE=" + data.size()
								+ "Length=" + length);
						return ERR_LENGTH;
					}
				}
			}
			List subData = new ArrayList();
			// Index starts at 6, so this walks exactly length payload entries; the size check
			// above puts the check byte and ETX at length + 6 and length + 7.
			for (; index < length + 6; index++) // 只计算frametype
												// framenumberl,frameNumber_Hi,
												// framelength_hi和数据域的校验和,结束符不计算进校验码
			{
				byteCounts = (byte) (byteCounts ^ (Byte) data.get(index));
				subData.add((Byte) data.get(index));
			}
			// 校验和
			byte LRC = (Byte) data.get(index++);
			if (byteCounts != LRC) {
				if (frameType == 'M') {
					LogUtil2.error("FRAMEUTIL", "type is MESSAGE,ignore the error");
					return ERR_IGNORED;
				} else {
					return ERR_LRC;
				}
			}

			if (ETX != (Byte) data.get(index++)) {
				if (frameType == 'M') {
					LogUtil2.error("FRAMEUTIL", "type is MESSAGE,ignore the error");
					return ERR_IGNORED;
				} else {
					return ERR_ETX;
				}
			}
			if ('D' == frameType) {
				LogUtil2.debug("FRAMEUTIL", "Receive Data");
			} else if ('C' == frameType) {
				LogUtil2.debug("FRAMEUTIL", "Receive Cancel");
				response.setType(frameType);
				// Control frames carry no payload, so data is set to null rather than an empty
				// list.
				response.setData(null);
				return RESULT_OK;
			} else if ('S' == frameType) {
				LogUtil2.debug("FRAMEUTIL", "Receive ShutDown");
				response.setType(frameType);
				response.setData(null);
				return RESULT_OK;
			} else if ('A' == frameType
					|| 'N' == frameType) {
				LogUtil2.debug("FRAMEUTIL", "Receive Command or NAK");
				response.setType(frameType);
				response.setData(null);
				return RESULT_OK;
			} else if ('P' == frameType) {
				LogUtil2.debug("FRAMEUTIL", "Receive Paramater");
			} else if ('M' == frameType) {
				LogUtil2.debug("FRAMEUTIL", "Receive Message");
			}

			// Only 'D', 'P' and 'M' frames reach here; they hand back the payload copied into
			// subData.
			response.setType(frameType);
			response.setData(subData);
			return RESULT_OK;
		} else if (getProtocolVersion() == 1) {
			Packet packet = new Packet();

			if (data.size() < 2) {
				LogUtil2.error("WAV2CMD", "Unpack FRAME_LENGTH_ERROR");
				return ERR_LENGTH;
			}

			if (STX != (byte) data.get(index++)) {
				LogUtil2.error("WAV2CMD", "Unpack FRAME_STX_ERROR");
				return ERR_STX;
			}

			packet.setStx(STX);

			byte frameType = (byte) data.get(index++);
			if (!('A' == frameType // 命令类
					|| 'D' == frameType // 数据类\应用数据
					|| 'P' == frameType // 参数
					|| 'C' == frameType // 取消
					|| 'S' == frameType // 关机
					|| 'M' == frameType || 'N' == frameType)) {
				LogUtil2.error("WAV2CMD", "Unpack FRAME_TYPE_ERROR");
				return ERR_TYPE;
			}

			packet.setFrameType(frameType);

			if (data.size() < 8) {
				if (frameType == 'M') {
					LogUtil2.error("WAV2CMD", "Unpack FRAME_IGNORE_ERROR");
					return ERR_IGNORED;
				} else {
					LogUtil2.error("WAV2CMD", "Unpack FRAME_TYPE_ERROR [2]");
					return ERR_LENGTH;
				}
			}

			// Unsigned 16-bit frame number from the high and low bytes.
			int frameNumber_int = 0x0000ff00 & (((byte) data.get(index++)) << 8);
			frameNumber_int = frameNumber_int | (0x000000ff & ((byte) data.get(index++)));

			LogUtil2.error(LOG_TAG,
					"current FrameNumber:" + frameNumber_int + " expect FrameNumber:" + getRecvFrameNumber());

			// bit 1: update the send frame number, bit 2: update the receive frame number
			int activeUpdate = 0;

			boolean frameNumberAccordOK = false;
			boolean frameNumberSendSameAck = false;

			int wsendFrameNum = 0;
			int wrecvFrameNum = 0;

			// Numbers are compared through a short cast, so they wrap at 65536: with
			// sendFrameNumber 65535, an 'A' numbered 0 gives (short)(0 - 65535) = 1 and is
			// accepted. An 'A' one above the send number becomes the new send number; one equal to
			// it counts as a repeat.
			if ('A' == frameType) {
				if ((short) (frameNumber_int - getSendFrameNumber()) == 1) {
					activeUpdate = 1;
					frameNumberAccordOK = true;
					wsendFrameNum = frameNumber_int;
				} else if ((short) (getSendFrameNumber() - frameNumber_int) == 0) {
					LogUtil2.error(LOG_TAG, "接收重发应答\ufffd?..接收到的 frame = " + frameNumber_int + " 保存的sendframe = "
							+ getSendFrameNumber());
					frameNumberSendSameAck = true;
				} else {
					LogUtil2.error(LOG_TAG, "接收错误应答\ufffd?..接收到的 frame = " + frameNumber_int + " 保存的sendframe = "
							+ getSendFrameNumber());
				}
			} else if ('D' == frameType) {
				// A 'D' frame is accepted when it carries the expected receive number, or any
				// number while firstFrame is set; the expected number then becomes its number plus
				// one. Example: recvFrameNumber 5 accepts frame 5 and then expects 6, while frame
				// 4 is a repeat.
				if (firstFrame || (short) (frameNumber_int - getRecvFrameNumber()) == 0) {
					activeUpdate = 2;
					frameNumberAccordOK = true;
					wrecvFrameNum = frameNumber_int + 1;
				} else if ((short) (getRecvFrameNumber() - frameNumber_int) == 1) {
					LogUtil2.error(LOG_TAG, "接收DATA重发\ufffd?..接收到的 frame = " + frameNumber_int + " 保存的recvframe = "
							+ getRecvFrameNumber());
					frameNumberSendSameAck = true;
				} else {
					LogUtil2.error(LOG_TAG, "接收DATA帧错\ufffd?..接收到的 frame = " + frameNumber_int + " 保存的recvframe = "
							+ getRecvFrameNumber());
				}
			} else if ('P' == frameType) {
				// 'P' frames are always accepted and advance the send number by one, whatever
				// number they carry.
				activeUpdate = 1;
				frameNumberAccordOK = true;
				wsendFrameNum = getSendFrameNumber() + 1;
			} else {
				// 特殊过程
				frameNumberAccordOK = true;
				// 'C', 'S', 'M' and 'N' frames pass without a sequence check and change neither
				// number.
				LogUtil2.error(LOG_TAG, "接收其他类型不判\ufffd?..接收frame = " + frameNumber_int + " 保存recvframe = " + recvFrameNumber
						+ " 保存sendframe = " + getSendFrameNumber());
			}

			packet.setFrameNumber(frameNumber_int);

			// 数据域长度

			short length = (short) (((Byte) data.get(index++) << 8)
					| (0x000000ff & (Byte) data.get(index++)));

			LogUtil2.debug("FRAMEUTIL", "length" + length);
			if ('A' == frameType //
					|| 'C' == frameType //
					|| 'S' == frameType//
					|| 'N' == frameType) {
				if (length != 0) {
					if (frameType == 'M') {
						return ERR_IGNORED;
					} else {
						return ERR_LENGTH;
					}
				}
			} else {
				if (length != data.size() - 8) {
					LogUtil2.debug("FRAMEUTIL", "PACKLIST SIZE=" + data.size() + "Length=" + length);
					if (frameType == 'M') {
						return ERR_IGNORED;
					} else {
						return ERR_LENGTH;
					}
				}
			}

			packet.setFrameLength(length);

			List subData = new ArrayList();

			for (; index < length + 6; index++) // 只解数据
			{
				subData.add((Byte) data.get(index));
			}
			packet.setPayload(subData);

			byte LRC = (Byte) data.get(index++);
			packet.setLrc(LRC);

			// ETB ends a fragment with more frames to follow, and ETX ends the last frame of a
			// message.
			if (ETB != (Byte) data.get(index)//
					&& ETX != (Byte) data.get(index))// ETX和ETB
			{
				if (frameType == 'M') {
					return ERR_IGNORED;
				} else {
					return ERR_ETX;
				}
			}

			packet.setEtx((Byte) data.get(index));

			LogUtil2.debug("LRC", "^^^^^^^recv data^^^^^^");
			if (ETB == (Byte) data.get(index)) {
				LogUtil2.debug("FRAMEUTIL", "Recv Frame ETB");

				List c = packet.getPayload();
				// A fragment's check byte covers only its own header fields and payload.
				byte clacLRC = 0;
				clacLRC ^= packet.getFrameType();
				clacLRC ^= (byte) ((packet.getFrameNumber() >> 8) & 0x000000ff);
				clacLRC ^= (byte) (packet.getFrameNumber() & 0x000000ff);
				clacLRC ^= (byte) ((packet.getFrameLength() >> 8) & 0x000000ff);
				clacLRC ^= (byte) (packet.getFrameLength() & 0x000000ff);
				for (int i = 0; i < c.size(); i++) {
					clacLRC ^= (Byte) c.get(i) & 0x000000ff;
				}
				if (clacLRC != packet.getLrc()) {
					LogUtil2.error("LRC", "ETB LRC WRONG " + packet.getFrameType()
							+ " LRC=" + clacLRC + ":" + packet.getLrc());

					return ERR_LRC;
				}

				LogUtil2.debug(
						"LRC",
						"ETB LRC OK" + packet.getFrameType() + " LRC="
								+ clacLRC);

				// Flag false tells the caller the message is not complete yet.
				response.setFlag(false);
				if (frameNumberAccordOK) {

					LogUtil2.error("LRC", "ETB Add queue");

					// Only fragments that pass the sequence check are queued, and the frame
					// numbers advance only after the check byte has matched.
					frameQueue.offer(packet);

					response.setType(packet.getFrameType());
					response.setData(packet.getPayload());
					response.setCount(packet.getFrameNumber());
					LogUtil2.error(LOG_TAG, "ETB 正确");

					if ((activeUpdate & 0x01) == 0x01) {
						setSendFrameNumber((short) wsendFrameNum);
						LogUtil2.error(LOG_TAG, "发\ufffd?帧号更新 = " + getSendFrameNumber());
					}

					if ((activeUpdate & 0x02) == 0x02) {
						setRecvFrameNumber((short) wrecvFrameNum);
						LogUtil2.error(LOG_TAG, "接收帧号更新 = " + getRecvFrameNumber());
					}

					if ('D' == frameType) {
						if (firstFrame) {
							firstFrame = false;
							firstFrameNumber = (short) frameNumber_int;
							LogUtil2.error(LOG_TAG, "重置首帧  = " + firstFrameNumber);
						}
					}
					return RESULT_QUEUED;
				} else {
					if (frameNumberSendSameAck) {
						// 11 marks a repeat of a frame already accepted; it is neither queued nor
						// counted again.
						return 11;
					} else {
						LogUtil2.error(LOG_TAG, "FrameNumber is Wrong");
						return ERR_FRAME_NUMBER;
					}
				}

			}

			else {
				LogUtil2.debug("FRAMEUTIL", "Recv Frame ETX");
				response.setFlag(true);

				if (frameNumberAccordOK) {

					// The final check byte covers the whole message: the type and number of the
					// first queued fragment, the total payload length and every payload byte. This
					// is the same value packFrames version 1 puts in its last packet.
					List dataResult = new ArrayList();
					LogUtil2.error("LRC", "ETB num = " + frameQueue.size());
					boolean flag = true;
					byte clac = 0;
					Iterator iterator = frameQueue.iterator();
					while (iterator.hasNext()) {
						Packet p = (Packet) iterator.next();
						if (p.getPayload() != null) {
							// Queued fragments of another type are skipped, both for the data and
							// for the type and number fed into the check byte.
							if (p.getFrameType() != packet.getFrameType()) {
								LogUtil2.error("LRC",
										"发现不同TYPE \ufffd?" + packet.getFrameType()
												+ " frameType = "
												+ p.getFrameType());
								continue;

							} else {
								dataResult.addAll(p.getPayload());
							}
						}
						if (flag) { // 只算第一包的包序号
							clac ^= p.getFrameType();
							clac ^= (byte) ((p.getFrameNumber() >> 8) & 0x000000ff);
							clac ^= (byte) (p.getFrameNumber() & 0x000000ff);
							flag = false;
						}
					}
					if (packet.getPayload() != null) {
						dataResult.addAll(packet.getPayload());
					}

					// With no queued fragment counted, the message is this single frame, so its
					// own type and number are used.
					if (flag) {
						clac ^= packet.getFrameType();

						clac ^= (byte) ((packet.getFrameNumber() >> 8) & 0x000000ff);

						clac ^= (byte) (packet.getFrameNumber() & 0x000000ff);
					}

					// Length here is the total payload size. For fragments 24 and 25 of four bytes
					// each and a last frame 26 of two bytes, the check uses 10, along with 24, the
					// number of the first fragment.
					clac ^= (byte) ((dataResult.size() >> 8) & 0x000000ff);

					clac ^= (byte) (dataResult.size() & 0x000000ff);

					LogUtil2.error(LOG_TAG, "All Frame Size" + dataResult.size());

					for (int i = 0; i < dataResult.size(); i++) {
						clac ^= (Byte) dataResult.get(i) & 0x000000ff;
					}
					LogUtil2.debug(LOG_TAG, "clacLRC:" + clac + " compareLRC:"
							+ LRC);
					if (clac == LRC) {

						LogUtil2.error("LRC", "Clear Frame Queue");
						LogUtil2.error(LOG_TAG, "ETX 正确");
						// The queue is only emptied on a match, so a failed check byte leaves the
						// fragments queued for the next ETX frame.
						frameQueue.clear();

						// Unlike the other successful paths, response count is left as it was
						// here.
						response.setType(packet.getFrameType());
						response.setData(dataResult);

						if ((activeUpdate & 0x01) == 0x01) {
							setSendFrameNumber((short) wsendFrameNum);
							LogUtil2.error(LOG_TAG, "发\ufffd?帧号更新 = " + getSendFrameNumber());
						}

						if ((activeUpdate & 0x02) == 0x02) {
							setRecvFrameNumber((short) wrecvFrameNum);
							LogUtil2.error(LOG_TAG, "接收帧号更新 = " + getRecvFrameNumber());
						}

						if ('D' == frameType) {
							if (firstFrame) {
								firstFrame = false;
								firstFrameNumber = (short) frameNumber_int;
								LogUtil2.error(LOG_TAG, "重置首帧  = " + firstFrameNumber);
							}
						}
						LogUtil2.debug("LRC", "ETX LRC OK " + packet.getFrameType()
								+ " LRC = " + clac);
						return RESULT_OK;
					} else {
						LogUtil2.error("LRC", "ETX LRC WRONG "
								+ packet.getFrameType());
						if (frameType == 'M') {
							return ERR_IGNORED;
						} else {
							return ERR_LRC;
						}
					}
				} else {
					LogUtil2.error(LOG_TAG, "FrameNumber is Wrong");
					// With an out-of-sequence number the check byte covers this frame alone. If it
					// matches, the frame is still reported, and any queued fragments are dropped.
					byte clac = 0;
					clac ^= packet.getFrameType();// 类型
					clac ^= (byte) ((packet.getFrameNumber() >> 8) & 0x000000ff);
					clac ^= (byte) (packet.getFrameNumber() & 0x000000ff);
					clac ^= (byte) ((packet.getFrameLength() >> 8) & 0x000000ff);
					clac ^= (byte) (packet.getFrameLength() & 0x000000ff);
					if (packet.getPayload() != null) {
						for (int i = 0; i < packet.getPayload().size(); i++) {
							clac ^= (Byte) packet.getPayload().get(i) & 0x000000ff;
						}
					}
					// A repeat returns 11; any other out-of-sequence number still returns
					// RESULT_OK with this frame's payload and number.
					if (clac == LRC) {
						int errCode = RESULT_OK;
						if (frameNumberSendSameAck) {
							errCode = 11;
						} else {
							LogUtil2.error(LOG_TAG, "ETX 帧号错误，仍然SUCCESS");
							if ((activeUpdate & 0x01) == 0x01) {
								setSendFrameNumber((short) wsendFrameNum);
								LogUtil2.error(LOG_TAG, "发\ufffd?帧号更新 = " + getSendFrameNumber());
							}

							if ((activeUpdate & 0x02) == 0x02) {
								setRecvFrameNumber((short) wrecvFrameNum);
								LogUtil2.error(LOG_TAG, "接收帧号更新 = " + getRecvFrameNumber());
							}

							if ('D' == frameType) {
								if (firstFrame) {
									firstFrame = false;
									firstFrameNumber = (short) frameNumber_int;
									LogUtil2.error(LOG_TAG, "重置首帧  = " + firstFrameNumber);
								}
							}

							errCode = RESULT_OK;
						}
						LogUtil2.debug("LRC", " - ETX LRC OK " + packet.getFrameType()
								+ " LRC = " + clac);
						LogUtil2.error("LRC", "Clear Frame Queue");
						frameQueue.clear();
						response.setType(packet.getFrameType());
						response.setData(packet.getPayload());
						response.setCount(packet.getFrameNumber());
						return errCode;
					} else {
						LogUtil2.error("LRC", " - ETX LRC FAIL "
								+ packet.getFrameType());
						if (frameType == 'M') {
							return ERR_IGNORED;
						} else {
							return ERR_LRC;
						}
					}
				}

			}
		}
		return ERR_UNKNOWN;
	}

	/**
	 * Same slot decoding as parseBitString, for an int array holding one bit per entry; it reads
	 * the first count entries, so count must not exceed bits.length. Entries that do not fill a
	 * whole slot at the end are ignored: count 25 decodes two bytes and drops three entries, and
	 * count 10 gives ERR_BIT_LENGTH. Returns 0 on success or the first slot error, with earlier
	 * bytes already appended.
	 */
	public static int decodeBits(int[] bits, int count, List bytes) {
		int[] prepare = new int[BITS_PER_FRAME];
		int len = count % BITS_PER_FRAME;
		if (len != 0) {
			len = count - len;
		} else {
			len = count;
		}
		if (len == 0 || len % BITS_PER_FRAME != 0) {
			return ERR_BIT_LENGTH;
		}
		int errCode = 0;
		int oneCounts = 0;
		int start = 0;
		for (; start < len; start += BITS_PER_FRAME) {
			System.arraycopy(bits, start, prepare, 0, BITS_PER_FRAME);
			byte data = 0;
			oneCounts = 0;
			for (int index = 0; index < prepare.length; index++) {
				// The start bit must be 0 and the stop bit exactly 1. At the parity position only
				// 0 and 1 are compared, and at data positions only 1 sets a bit.
				if (index == 0 && 0 != prepare[index]) {
					errCode = ERR_BIT_START;
					break;
				}
				if (index == 9) {
					if (((oneCounts % 2 == 0) && (1 == prepare[index]))//
							|| ((oneCounts % 2 == 1) && (0 == prepare[index]))) {
						errCode = ERR_BIT_PARITY;
						break;
					}
					continue;
				}
				if (index == 10 && 1 != prepare[index]) {
					errCode = ERR_BIT_STOP;
					break;
				}
				if (1 == prepare[index]) {
					++oneCounts;
					data |= (1 << (index - 1));
				}
			}
			if (0 != errCode) {
				break;
			}
			bytes.add(data);

		}
		if (0 != errCode) {
			LogUtil2.error("FRAMEUTIL", "BIT2FRAME FAILED:" + errCode + " " + start);
		}
		// An error in one of the first five slots (starts 0, 11, 22, 33 and 44, all below 50) is
		// reported as -11, the value of ERR_IGNORED, instead of its specific code.
		if (0 != errCode && start < 50) {
			errCode = -11;
		}
		return errCode;
	}

	/**
	 * Reads one frame from input and parses it byte by byte with a state machine over FrameField.
	 * It returns a ResponseFrame holding the type, payload and frame number. A bad field throws a
	 * ProtocolException carrying the matching ERR_ code, and running out of time throws
	 * TimeoutException; both leave through rethrow without a throws clause. Only ETX is accepted
	 * as a terminator, so only single-frame messages are read.
	 */
	public static ResponseFrame receiveFrame(InputStream input, long timeout) {
		try {
			List data = new ArrayList();
			// Parser state (step, payload, running check byte) lives outside the read loop, so a
			// frame split over several reads continues where it stopped.
			FrameField readStep = FrameField.STX;
			Packet packet = new Packet();
			short frameLength = 0;
			int frameNumber = 0;
			byte LRC = 0x0000;
			long start = System.currentTimeMillis();
			// Each readFrameBytes call can itself wait the full timeout, so the total wait can
			// exceed timeout.
			while ((System.currentTimeMillis() - start) <= timeout) {
				// 65543 is 65535, the largest 16-bit length, plus the 8 overhead bytes.
				byte[] temp = new byte[65543];
				int readCount = readFrameBytes(input, temp, 65543, (int) timeout);
				LogUtil2.debug("FRAMEUTIL", "receive data");
				for (int i = 0; i < readCount;) {
					switch (readStep) {
					case STX:
						LogUtil2.debug("FRAMEUTIL", "STX");
						if (temp[i] != STX) {
							ProtocolException e = new ProtocolException(
									"STX is wrong!");
							e.setErrorCode(ERR_STX);
							throw e;
						}
						readStep = FrameField.FRAMETYPE;
						packet.setStx(temp[i]);
						break;
					case FRAMETYPE:
						LogUtil2.debug("FRAMEUTIL", "FRAMETYPE");
						if (temp[i] != 'P' //
								&& temp[i] != 'S' //
								&& temp[i] != 'A' //
								&& temp[i] != 'N' //
								&& temp[i] != 'M' //
								&& temp[i] != 'D' //
								&& temp[i] != 'C' //
						) {
							ProtocolException e = new ProtocolException(
									"FrameType is wrong!");
							e.setErrorCode(ERR_TYPE);
							throw e;
						}
						LogUtil2.debug("FRAMEUTIL", "FRAMETYPE=" + temp[i]);
						LRC ^= temp[i];
						readStep = FrameField.FRAMENUMBER_HI;
						packet.setFrameType(temp[i]);
						break;
					case FRAMENUMBER_HI:
						LogUtil2.debug("FRAMEUTIL", "FRAMENUMBER_HI");
						readStep = FrameField.FRAMENUMBER_LO;
						LRC ^= temp[i];
						// & 0xFF00 drops the sign extension of the byte, so the high byte stays
						// unsigned.
						frameNumber = (temp[i] << 8) & 0xFF00;
						break;

					case FRAMENUMBER_LO:
						LogUtil2.debug("FRAMEUTIL", "FRAMENUMBER_LO");
						readStep = FrameField.FRAMELENGTH_HI;
						// The frame number takes the full 16-bit range.
						frameNumber |= temp[i] & 0xFF;
						LogUtil2.debug("FRAMEUTIL", "RcvFrameNumber=" + frameNumber);
						LRC ^= temp[i];
						packet.setFrameNumber(frameNumber);
						break;

					case FRAMELENGTH_HI:
						LogUtil2.debug("FRAMEUTIL", "FRAMELENGTH_HI");
						readStep = FrameField.FRAMELENGTH_LO;
						LRC ^= temp[i];
						frameLength = (short) (temp[i] << 8);
						break;

					case FRAMELENGTH_LO:
						LogUtil2.debug("FRAMEUTIL", "FRAMELENGTH_LO");
						readStep = FrameField.FRAMEDATA;
						frameLength |= (short) (temp[i] & 0xFF);
						// Payloads above 2048 bytes are rejected. A high byte with its top bit set
						// makes the short negative, so those lengths are rejected as well.
						if (frameLength < 0 || frameLength > 2048) {
							ProtocolException e = new ProtocolException(
									"FrameLength is wrong!");
							e.setErrorCode(ERR_LENGTH);
							throw e;
						}
						LogUtil2.debug("FRAMEUTIL", "frameLength=" + frameLength);
						LRC ^= temp[i];
						packet.setFrameLength(frameLength);
						break;

					case FRAMEDATA:
						// With frameLength 0 the check byte lands here first. Size 0 equals the
						// length, so the step moves to FRAMELRC, and the test at the bottom of the
						// loop replays the same byte as the check byte.
						if (data.size() < frameLength) {
							LRC ^= temp[i];
							data.add(temp[i]);
						}
						if (data.size() == frameLength) {
							LogUtil2.debug("FRAMEUTIL", "FRAMEDATA");
							readStep = FrameField.FRAMELRC;
							packet.setPayload(data);
						}
						break;

					case FRAMELRC:
						LogUtil2.debug("FRAMEUTIL", "FRAMELRC");
						readStep = FrameField.FRAMEETX;
						byte temp_lrc = temp[i];
						LogUtil2.error("FRAMEUTIL", "offset:" + i);
						// The running XOR covers type, number, length and payload, as in
						// decodeFrame.
						if (LRC != temp_lrc) {
							ProtocolException e = new ProtocolException(
									"FrameLRC is wrong! calcLRC:" + LRC
											+ " compareLRC:" + temp_lrc);

							e.setErrorCode(ERR_LRC);
							throw e;
						}
						packet.setLrc(temp_lrc);
						break;

					case FRAMEETX:
						LogUtil2.debug("FRAMEUTIL", "FRAMEETX");
						if (temp[i] != ETX) {
							ProtocolException e = new ProtocolException(
									"ETX is wrong!");
							e.setErrorCode(ERR_ETX);
							throw e;
						}
						packet.setEtx(temp[i]);

						// The frame is returned as soon as ETX is seen; any later bytes in temp
						// are discarded.
						ResponseFrame output = new ResponseFrame(
								packet.getFrameType(), packet.getPayload());
						output.setCount(packet.getFrameNumber());

						return output;
					default:
						break;
					}
					// with an empty payload the current byte is already the LRC
					if (readStep == FrameField.FRAMELRC && frameLength == 0) {
						continue;
					}
					++i;
				}
			}
			LogUtil2.debug("FRAMEUTIL", "Timeout");
			throw new TimeoutException("Unpack frame timeout");
		} catch (Throwable t) {
			// Every throwable, including the checked TimeoutException, is rethrown as is.
			throw rethrow(t);
		}
	}

	/**
	 * Reverses parseBitString and decodeBits: each byte becomes 11 bits from position 11*k onward.
	 * They are a 0 start bit, the eight data bits lowest first, an even parity bit and a 1 stop
	 * bit. Because the stop bit is set, length() of the result is exactly 11 times the byte count
	 * for a non-empty list; an empty list gives an empty BitSet. Example: 0x41 gives
	 * 0,1,0,0,0,0,0,1,0,0,1.
	 */
	public static BitSet encodeBits(List packet) {
		BitSet bits = new BitSet();
		Byte b = new Byte((byte) 0);
		int index = 0;
		for (int i = 0; i < packet.size(); ++i) {
			b = (Byte) packet.get(i);

			bits.set(index++, false);
			int oneCounts = 0;
			for (int j = 0; j < 8; ++j) {
				// j stays below 8, so the sign extension of byteValue never reaches a tested bit.
				int tmp = (1 << j) & b.byteValue();
				if (tmp != 0) {
					bits.set(index++, true);
					++oneCounts;
				} else {
					bits.set(index++, false);
				}
			}
			if (oneCounts % 2 == 0) {
				bits.set(index++, false);
			} else {
				bits.set(index++, true);
			}
			bits.set(index++, true);
		}
		return bits;
	}

	/**
	 * Turns a ResponseFrame into the list of Packets to send, or null when type and data do not
	 * fit. Version 0 yields one ETX packet with the fixed number 0x5A5A; version 1 splits the
	 * payload into chunkSize fragments numbered consecutively. Each packet gets PADDING as its
	 * trailer. Any other protocol version returns null.
	 */
	public static List packFrames(ResponseFrame frame) {

		List serializeData = null;
		if (getProtocolVersion() == 0) {
			LogUtil2.warn("FrameUtil", "old protocol");
			byte commFrameType = frame.getType();
			short length = 0x0000;

			if (commFrameType == 'P') { // 参数类
				if (frame.getData() != null) {
					length = (short) frame.getData().size();
				}
				LogUtil2.debug("FRAMEUTIL", "PackFrame Paramater" + " Length="
						+ length);
			} else if (commFrameType == 'D') { // 数据
				if (frame.getData() != null) {
					length = (short) frame.getData().size();
				}
				LogUtil2.debug("FRAMEUTIL", "PackFrame Data" + " Lenght=" + length);
			} else if (commFrameType == 'S') { // 关机帧
				LogUtil2.debug("FRAMEUTIL", "PackFrame ShutDown");
				if (frame.getData() != null) {
					LogUtil2.error("FRAMEUTIL", "Data and type not match");
					return null;
				}
			} else if (commFrameType == 'C') {
				LogUtil2.debug("FRAMEUTIL", "PackFrame Cancel");
				if (frame.getData() != null) {
					LogUtil2.error("FRAMEUTIL", "Data and type not match");
					return null;
				}
			} else if (commFrameType == 'A' || commFrameType == 'N') { // 命令
				LogUtil2.debug("FRAMEUTIL", "PackFrame Command");
				if (frame.getData() != null) {
					LogUtil2.error("FRAMEUTIL", "Data and type not match");
					return null;
				}
			}
			// Sending anything other than an 'A' or 'N' drops fragments still queued from incoming
			// messages.
			if (commFrameType != 'A' && commFrameType != 'N') {
				LogUtil2.error("LRC", "Clear Frame Queue");
				frameQueue.clear();
			}
			byte LRC = 0;
			LRC ^= commFrameType;
			// Both bytes of the fixed number 0x5A5A are XORed in and cancel out, so the check byte
			// depends only on type, length and data.
			LRC ^= 0x5A;
			LRC ^= 0x5A;
			LRC ^= (byte) ((length >> 8) & 0x000000ff);
			LRC ^= (byte) (length & 0x000000ff);
			if (frame.getData() != null) {
				for (int i = 0; i < frame.getData().size(); i++) { // 只计算帧类型,包序号长度域和数据域,结束符,和校验码不进行计算
					LRC ^= (Byte) frame.getData().get(i) & 0x000000ff;
				}
			}
			Packet packet = new Packet();
			serializeData = new ArrayList();
			packet.setStx(STX);
			packet.setFrameType(commFrameType);
			packet.setFrameNumber(23130); // 0x5A5A
			packet.setFrameLength(length);
			packet.setPayload(frame.getData());
			packet.setLrc(LRC);
			packet.setEtx(ETX);
			packet.setTrailer(PADDING);
			serializeData.add(packet);
		} else if (getProtocolVersion() == 1) {
			LogUtil2.warn("FrameUtil", "new protocol");
			byte commFrameType = frame.getType();
			short length = 0;
			short sendFrameNumber_base = 0x00;
			// The send number advances by 8 before the message is built and is stored at once,
			// even when the type is unknown and null is returned.
			sendFrameNumber_base = (short) (getSendFrameNumber() + 8);
			setSendFrameNumber((short) sendFrameNumber_base);
			LogUtil2.error("LRC", "firstFrameNum = " + sendFrameNumber_base);
			if (commFrameType == 'P') { // 参数类
				if (frame.getData() != null) {
					length = (short) frame.getData().size();
				}
				LogUtil2.debug("FRAMEUTIL", "PackFrame Paramater" + " Lenght="
						+ length);
			} else if (commFrameType == 'D') { // 数据
				if (frame.getData() != null) {
					length = (short) frame.getData().size();
				}
				LogUtil2.debug("FRAMEUTIL", "PackFrame DATA" + " Length=" + length);
			} else if (commFrameType == 'S') { // 关机帧
				LogUtil2.info("LRC", "++ sendFrameNum(S) = " + getSendFrameNumber());
				LogUtil2.debug("FRAMEUTIL", "PackFrame ShutDown");
			} else if (commFrameType == 'C') {
				LogUtil2.info("LRC", "++ sendFrameNum(C) = " + getSendFrameNumber());
				LogUtil2.debug("FRAMEUTIL", "PackFrame Cancel");
			} else if (commFrameType == 'N' //
					|| commFrameType == 'A') {// 命令
				// 返回包应设置为发送需要回应的帧,即为接收帧,所以不在呼叫setRecvFrameNumber
				LogUtil2.error("LRC", "=============ACK/NAK=============");
				// 'A' and 'N' are numbered from the receive number, so they answer the frame that
				// was received, although the send number has already moved.
				sendFrameNumber_base = (short) getRecvFrameNumber();
				LogUtil2.debug("FRAMEUTIL", "PackFrame Command");
			} else {
				return null;
			}

			int remainderLen = length;
			LogUtil2.debug("FRAMEUTIL", "before pack data remainderLen:"
					+ remainderLen);
			List sliceList;
			int startPos = 0;
			int frameNumber = sendFrameNumber_base;
			serializeData = new ArrayList();
			// The do-while gives at least one packet, so a message without data still sends one
			// frame with a null payload. Example: 10 bytes, chunkSize 4, sendFrameNumber 16 give
			// base 24, then packets 24 and 25 with 4 bytes each and 26 with 2 bytes.
			do {
				if (remainderLen > 0) {
					// chunkSize must be positive when there is data, since each pass removes at
					// most chunkSize bytes from remainderLen.
					int lenTemp = remainderLen - getChunkSize();
					if (lenTemp >= 0) {
						// subList returns views backed by the frame's data, so the packets share
						// that list.
						sliceList = frame.getData().subList(startPos,
								startPos + getChunkSize());

					} else {
						sliceList = frame.getData().subList(startPos,
								startPos + remainderLen);
					}
					startPos += sliceList.size();
					remainderLen -= sliceList.size();
				} else {
					sliceList = null;
				}
				LogUtil2.debug("FRAMEUTIL", "remainder data length:" + remainderLen);
				Packet packet = new Packet();
				packet.setStx(STX);
				packet.setFrameType(commFrameType);
				packet.setFrameNumber(frameNumber++);
				if (sliceList != null) {
					packet.setFrameLength((short) sliceList.size());
				} else {
					packet.setFrameLength((short) 0);
				}
				packet.setPayload(sliceList);
				// Every fragment starts as ETB with a check byte over its own header and slice;
				// the last one is switched to ETX after the loop.
				packet.setEtx(ETB);
				packet.setTrailer(PADDING);
				LogUtil2.debug("LRC", "======SUB LRC=====");
				byte lrc = 0;
				byte tmp = packet.getFrameType();
				lrc ^= tmp;
				LogUtil2.debug("LRC", "LRC ^ Type:" + commFrameType + " LRC ="
						+ lrc);
				tmp = (byte) ((packet.getFrameNumber() >> 8) & 0x000000ff);
				lrc ^= tmp;
				LogUtil2.debug("LRC", "LRC ^ Num:" + tmp + " LRC =" + lrc);
				tmp = (byte) (packet.getFrameNumber() & 0x000000ff);
				lrc ^= tmp;
				LogUtil2.debug("LRC", "LRC ^ Num:" + tmp + " LRC =" + lrc);
				tmp = (byte) ((packet.getFrameLength() >> 8) & 0x000000ff);
				lrc ^= tmp;
				LogUtil2.debug("LRC", "LRC ^ Type:" + tmp + " LRC =" + lrc);
				tmp = (byte) (packet.getFrameLength() & 0x000000ff);
				lrc ^= tmp;
				LogUtil2.debug("LRC", "LRC ^ Type:" + tmp + " LRC =" + lrc);
				if (packet.getPayload() != null) {
					LogUtil2.warn("FRAMEUTIL", "commFrame:byteSize = ["
							+ packet.getPayload().size() + "]");
					for (int i = 0; i < packet.getPayload().size(); i++) {
						lrc ^= (Byte) packet.getPayload().get(i) & 0x000000ff;
					}
				}

				LogUtil2.debug("LRC", "LRC = " + lrc);
				packet.setLrc(lrc);

				LogUtil2.error("FRAMEUTIL",
						"send framNumber:" + getSendFrameNumber()
								+ " except receive framNumber:"
								+ (byte) (getSendFrameNumber() + 1));
				serializeData.add(packet);
			} while (remainderLen > 0);

			((Packet) serializeData.get(serializeData.size() - 1)).setEtx(ETX);

			// The last packet's check byte is replaced by one over the whole message. It covers
			// the type, the base number of the first fragment, the total length and all data,
			// which version 1 decodeFrame rebuilds from its queue.
			LogUtil2.debug("LRC", "======LRC=====");
			byte tmp = commFrameType;
			byte LRC = 0;
			LRC ^= tmp;
			LogUtil2.debug("LRC", "LRC ^ " + tmp + " LRC =" + LRC);
			tmp = (byte) ((sendFrameNumber_base >> 8) & 0x000000ff);
			LRC ^= tmp;
			LogUtil2.debug("LRC", "LRC ^ framNumber:" + tmp + " LRC =" + LRC);
			tmp = (byte) (sendFrameNumber_base & 0x000000ff);
			LRC ^= tmp;
			LogUtil2.debug("LRC", "LRC ^ framNumber:" + tmp + " LRC =" + LRC);
			tmp = (byte) ((length >> 8) & 0x000000ff);
			LRC ^= tmp;
			LogUtil2.debug("LRC", "LRC ^ len:" + tmp + " LRC =" + LRC);
			tmp = (byte) (length & 0x000000ff);
			LRC ^= tmp;
			LogUtil2.debug("LRC", "LRC ^len:" + tmp + " LRC =" + LRC);
			for (int i = 0; i < length; i++) { // 只计算帧类型,包序号长度域和数据域,结束符,和校验码不进行计算
				LRC ^= (Byte) frame.getData().get(i) & 0x000000ff;
			}

			LogUtil2.debug("LRC", "LRC = " + LRC);
			((Packet) serializeData.get(serializeData.size() - 1)).setLrc(LRC);
		}
		return serializeData;
	}

	public static void setProtocolVersion(byte protocolVersion) {
		FrameUtil.protocolVersion = protocolVersion;
	}

	public static void setChunkSize(int chunkSize) {
		FrameUtil.chunkSize = chunkSize;
	}

	/**
	 * Sets all the state the packers and decoder read; until it runs, chunkSize is zero and
	 * PADDING is empty. firstFrame and the fragment queue are left untouched.
	 */
	public static void configure(int chunkSize, short sendFrameNumber,
			short recvFrameNumber, byte protocolId) {
		setChunkSize(chunkSize);
		setSendFrameNumber(sendFrameNumber);
		setRecvFrameNumber(recvFrameNumber);
		setProtocolVersion(protocolId);
		PADDING.clear();
		for (int i = 0; i < 10; ++i) {
			PADDING.add((byte) 0x05);
		}
	}

	/**
	 * Masking keeps the value in 0..65535, so a short of -1 is stored as 65535.
	 */
	public static void setSendFrameNumber(short sendFrameNumber) {
		FrameUtil.sendFrameNumber = (sendFrameNumber & 0xffff);
	}

	public static int getChunkSize() {
		return chunkSize;
	}

	/**
	 * Builds one ETX packet with no trailer, numbered with the current send number, then advances
	 * the send number by 8 modulo 65536: send 16 gives a packet numbered 16 and leaves 24. Returns
	 * null for a type other than 'P', 'D', 'S', 'C', 'A' or 'N'. The check byte covers length data
	 * bytes, and length is taken from the data only for 'P' and 'D'.
	 */
	public static Packet packBluetoothFrame(ResponseFrame bluetoothFrame) {

		byte commFrameType = bluetoothFrame.getType();
		short length = 0x0000;
		LogUtil2.debug(LOG_TAG,
				"PackBluetoothFrame--commFrameType=" + commFrameType);
		Packet pkg = new Packet();

		if (commFrameType == 'P') { // 参数类
			if (bluetoothFrame.getData() != null) {
				length = (short) bluetoothFrame.getData().size();
			}
			LogUtil2.debug(LOG_TAG, "PackFrame Paramater" + " Lenght=" + length);
		} else if (commFrameType == 'D') { // 数据
			if (bluetoothFrame.getData() != null) {
				length = (short) bluetoothFrame.getData().size();
			}
			LogUtil2.debug(LOG_TAG, "PackFrame DATA" + " Length=" + length);
		} else if (commFrameType == 'S') { // 关机帧
			LogUtil2.debug(LOG_TAG, "PackFrame ShutDown");
		} else if (commFrameType == 'C') {
			LogUtil2.debug(LOG_TAG, "PackFrame Cancel");
		} else if (commFrameType == 'A') {// 命令
			// 返回包应设置为发送需要回应的帧,即为接收帧,所以不在呼叫setRecvFrameNumber
			LogUtil2.debug(LOG_TAG, "PackFrame Command");
		} else if (commFrameType == 'N') {// 否认
			LogUtil2.debug(LOG_TAG, "PackFrame NAK");
		} else {
			return null;
		}

		byte LRC = 0;

		// 帧类型
		byte tmp = commFrameType;
		LRC ^= tmp;

		// 包序号
		tmp = (byte) ((getSendFrameNumber() >> 8) & 0x000000ff);
		LRC ^= tmp;
		tmp = (byte) (getSendFrameNumber() & 0x000000ff);
		LRC ^= tmp;

		// 数据域长度
		tmp = (byte) ((length >> 8) & 0x000000ff);
		LRC ^= tmp;
		tmp = (byte) (length & 0x000000ff);
		LRC ^= tmp;

		// 数据域
		for (int i = 0; i < length; i++) {
			LRC ^= (Byte) bluetoothFrame.getData().get(i) & 0x000000ff;
		}

		pkg.setStx(STX);// 开始符
		pkg.setFrameType(commFrameType);// 帧类型
		pkg.setFrameNumber(getSendFrameNumber());// 帧号
		if (bluetoothFrame.getData() != null) {
			pkg.setFrameLength((short) bluetoothFrame.getData().size());// 数据域长度
		} else {
			pkg.setFrameLength((short) 0);// 数据域长度
		}
		pkg.setPayload(bluetoothFrame.getData());// 数据域
		pkg.setLrc(LRC);// 校验码
		pkg.setEtx(ETX);// ETX结束符
		pkg.setTrailer(null);// 空

		short sendFrameNumber_this = (short) getSendFrameNumber();
		LogUtil2.debug(LOG_TAG, "sendFrameNumber_this=" + (sendFrameNumber_this & 0xffff));
		// The short cast wraps, so 65528 + 8 gives 0, and setSendFrameNumber stores the low 16
		// bits.
		short sendFrameNumber_next = (short) (sendFrameNumber_this + 8);
		LogUtil2.debug(LOG_TAG, "sendFrameNumber_next=" + (sendFrameNumber_next & 0xffff));
		if (sendFrameNumber_next == 0) {
			setSendFrameNumber((short) 0x0000);
		} else {
			setSendFrameNumber(sendFrameNumber_next);
		}

		return pkg;
	}

	/**
	 * Only configure and decodeFrame change the receive number.
	 */
	private static void setRecvFrameNumber(short recvFrameNumber) {
		FrameUtil.recvFrameNumber = (recvFrameNumber & 0xffff);
	}

	public static int getSendFrameNumber() {
		return sendFrameNumber;
	}

	public static int getRecvFrameNumber() {
		return recvFrameNumber;
	}

	/**
	 * Lets the next 'D' frame in version 1 decodeFrame be accepted whatever its number; frame
	 * numbers and the fragment queue stay as they are.
	 */
	public static void reset() {
		firstFrame = true;
		firstFrameNumber = 0;
	}

	public static boolean isFirstFrame() {
		return firstFrame;
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast is unchecked and erased, so it does no check at run time and the original
		// throwable propagates unchanged. T is inferred as RuntimeException at the call site, so
		// no throws clause is needed.
		throw (T) thrown;
	}
}
