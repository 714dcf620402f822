/*
 * Encodes and decodes a framed byte protocol read from a Bluetooth input stream: STX, a type
 * letter, two number bytes, a big-endian 16-bit length, data, an XOR check byte and an ETX or ETB
 * trailer. The static protocolVersion picks version 0 or version 1. Version 0 packs one frame with
 * a fixed number and checks it in place. Version 1 splits outgoing data into numbered chunks and
 * queues received ETB chunks in pendingFrames until an ETX chunk completes the message. Counters,
 * chunk size, padding and queue are static and shared, so configure sets them before use.
 * readFrame parses one frame through readBluetoothBytes, and the bit helpers map bytes to 11-bit
 * groups.
 */
package com.dorsaza.bluetooth.comm.api;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeoutException;

/**
 * Every member is static, so all callers share one protocol state and no instance is needed.
 */
public class FrameUtil {

    public static final String TAG = "FRAMEUTIL";

    public static final int RESULT_OK = 0;

    /**
     * The eight bytes are STX, type, two number or reserved bytes, two length bytes, LRC and
     * ETX/ETB. A frame whose length field is n therefore occupies n + 8 bytes, which unpackFrame
     * and readBluetoothBytes both rely on.
     */
    public static final short FRAME_OVERHEAD = 8;     // bytes of framing around the data
    /**
     * Failure codes are negative, so callers can test for a result below 0. unpackFrame reports
     * success as RESULT_OK (0), RESULT_QUEUED (1) or the literal 11 for a resent frame.
     */
    public static final int ERR_STX = -1;
    public static final int ERR_LENGTH = -2;
    public static final int ERR_TYPE = -3;
    public static final int ERR_LRC = -4;
    public static final int ERR_ETX = -5;
    /**
     * ERR_IGNORE and ERR_MESSAGE_IGNORE share the value -11, so a caller comparing results cannot
     * tell which constant produced it.
     */
    public static final int ERR_IGNORE = -11;
    public static final int ERR_FRAME_NUMBER = -12;

    public static final int ERR_STATE = -13;
    public static final int ERR_UNKNOWN = -14;

    /**
     * Version-1 unpackFrame returns this when an ETB chunk passes its own LRC and number check and
     * is added to pendingFrames. The message is not complete until a later ETX frame arrives.
     */
    public static final int RESULT_QUEUED = 1;        // ETB frame accepted and queued

    /**
     * One encoded byte is a start bit (0), eight data bits least significant first, an even-parity
     * bit and a stop bit (1). bytesToBitSet writes this layout and both bit decoders read it back.
     */
    public static final int BITS_PER_FRAME = 11;
    public static final int FRAME_COUNTER_WRAP = 12;
    /**
     * These are the bit-decoder failures. A group's checks run in bit order, so a group with both
     * a bad start bit and a bad stop bit reports ERR_BIT_START.
     */
    public static final int ERR_BIT_LENGTH = -6;
    public static final int ERR_BIT_CHAR = -7;
    public static final int ERR_BIT_START = -8;
    public static final int ERR_BIT_PARITY = -9;
    public static final int ERR_BIT_STOP = -10;
    public static final int ERR_MESSAGE_IGNORE = -11;

    /**
     * Every frame begins with STX. ETX ends a single frame or the last chunk of a version-1
     * message, and ETB ends each earlier chunk.
     */
    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;
    private static final byte ETB = 0x17;

    /**
     * configure fills this with ten 0x05 bytes, and the list is passed to each frame that
     * packFrames builds. packBluetoothFrame sets no padding.
     */
    private static final List padding = new ArrayList();

    /**
     * Largest number of data bytes per version-1 chunk in packFrames; it is set through configure
     * or setMaxChunkSize before data is split.
     */
    private static int maxChunkSize;
    /**
     * The setters keep both counters in 0..65535. Version 1 advances sendFrameNumber when packing
     * and when unpackFrame accepts an acknowledgement, and advances recvFrameNumber when it
     * accepts a data frame.
     */
    private static int sendFrameNumber;   // &0xffff
    private static int recvFrameNumber;   // &0xffff
    /**
     * 0 selects the single-frame format and 1 the numbered chunk format. Any other value makes
     * unpackFrame return ERR_STATE and packFrames return null.
     */
    private static byte protocolVersion;

    public static byte getProtocolVersion() {
        return protocolVersion;
    }

    /**
     * Polls the stream every 10 ms until one whole frame is copied into fullBuff or timeout ms
     * pass. The first read takes the 6-byte head, whose bytes 4-5 give the data length. maxSize
     * then becomes that length + 2, so later reads collect only the data, LRC and ETX that follow
     * the head. Example: a 16-byte length yields 24 when complete, fewer on timeout, and 0 for a
     * short head or an out-of-range length.
     */
    public static int readBluetoothBytes(InputStream in, byte[] fullBuff,
            int maxSize, int timeout) {
        long tStart = System.currentTimeMillis();
        // buff is sized from the caller's maxSize for the head read. Later it is replaced by
        // buffers sized to what is available and still needed.
        byte[] buff = new byte[maxSize];
        BluetoothLog.d(TAG, "bluetoothReadMsg read...");
        int available = 0;
        int len;
        int total = 0;
        int readOriginLen = 0;
        int readDataLen = 0;
        boolean isInputAvailable = false;
        boolean isHeadRecv = false;
        try {
            // maxSize is rewritten after the head, so from then on the loop stops once total
            // reaches the body size of the current frame.
            while ((System.currentTimeMillis() - tStart < timeout) && (total < maxSize)) {
                available = in.available();
                if (available != 0) {
                    if (!isInputAvailable) {
                        // If this read returns fewer than six bytes, the method returns 0 at once
                        // and the bytes it consumed are not kept in fullBuff.
                        readOriginLen = in.read(buff, 0, Math.min(6, buff.length));
                        if (readOriginLen < 6) {
                            BluetoothLog.d(TAG, "head length is less than 6");
                            return 0;
                        }
                        // The shift sign-extends the high length byte: 0x00 0x10 gives 16, while
                        // 0x80 0x00 gives -32768, which the check below rejects.
                        readDataLen = (buff[4] << 8) | (buff[5] & 0xff);
                        BluetoothLog.d(TAG, "framHeadBuf--recv len=" + readOriginLen
                                + ",frameLength=" + readDataLen);
                        // The whole frame, length + 8 bytes, must fit fullBuff. readFrame's
                        // 65543-byte buffer fits any non-negative length this signed 16-bit field
                        // can hold.
                        if (readDataLen < 0 || readDataLen + FRAME_OVERHEAD > fullBuff.length) {
                            BluetoothLog.d(TAG, "frame length out of range");
                            return 0;
                        }
                        System.arraycopy(buff, 0, fullBuff, 0, 6);// copy head data
                        maxSize = readDataLen + 2;// data, LRC and ETX still expected after the head
                        // The first read stops at the 6-byte head, so it never holds more than the
                        // head and the rest of the frame comes from the later reads below.
                        if (readOriginLen >= FRAME_OVERHEAD) {
                            if (readOriginLen >= readDataLen + FRAME_OVERHEAD) {
                                BluetoothLog.d(TAG, "all frame in one read");
                                System.arraycopy(buff, 0, fullBuff, 0, readDataLen + FRAME_OVERHEAD);
                                return readOriginLen;
                            }
                            BluetoothLog.d(TAG,
                                    "the readed data len less than frameLength+8,continue read...");
                            System.arraycopy(buff, 0, fullBuff, 0, readOriginLen);
                            isHeadRecv = true;
                        }

                    }

                } else {
                    // When nothing is available yet, the loop waits 10 ms before polling again
                    // instead of blocking in read.
                    Thread.sleep(10);
                }

                // Runs once, right after the head read: it refreshes the count of bytes still
                // waiting and marks the head as taken, so the head is never read again.
                if (!isInputAvailable && (available != 0)) {
                    available = in.available();
                    isInputAvailable = true;
                }

                // Each read takes at most what is still missing. With maxSize 18, total 10 and 20
                // bytes available, the buffer is 8 bytes, so bytes of a following frame stay in
                // the stream.
                if (available != 0) {
                    if (available >= 0 && total + available <= maxSize) {
                        buff = new byte[available];
                    }
                    else {
                        buff = new byte[maxSize - total];
                    }
                    len = in.read(buff);
                    BluetoothLog.d(TAG, "input.read() success,len=" + len);
                    // An empty read or end of stream (-1) adds nothing, and the loop retries until
                    // the timeout.
                    if (len <= 0) {
                        continue;
                    }
                    // Later reads land after the 6 copied head bytes.
                    int dest = isHeadRecv ? total + readOriginLen : total + 6;
                    // The copy is clamped to the room left in fullBuff; when no room is left the
                    // loop ends.
                    len = Math.min(len, fullBuff.length - dest);
                    if (len <= 0) {
                        break;
                    }
                    System.arraycopy(buff, 0, fullBuff, dest, len);
                    total += len;
                } else {
                    Thread.sleep(10);
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
            // An I/O error before any body byte arrives sets total to -1. The result is then the
            // head count minus one, or -1 when the head was never read.
            if (total == 0) {
                total = -1;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        BluetoothLog.d(TAG, "receive length:" + total + readOriginLen);
        // The result counts only bytes placed in fullBuff: the six head bytes plus the body bytes
        // copied after them.
        return total + readOriginLen;
    }

    /*
     * Converts a string of '0'/'1' characters into bytes, 11 bits per byte.
     */
    public static int bitStringToBytes(String bits, List bytes) {
        // Decodes each 11-character group of '0'/'1' into one byte appended to bytes. Trailing
        // characters that do not fill a group are dropped, so 25 characters give two bytes and 10
        // characters give ERR_BIT_LENGTH. Any other character returns ERR_BIT_CHAR before any byte
        // is added.
        BitSet bitsSet = new BitSet();

        if (0 != (bits.length() % BITS_PER_FRAME)) {
            bits = bits.substring(0, (bits.length() - bits.length()
                    % BITS_PER_FRAME));
        }

        // After the truncation above the length is a multiple of 11, so only an input shorter than
        // 11 characters fails here.
        if ((0 == bits.length()) || (0 != (bits.length() % BITS_PER_FRAME))) {
            return ERR_BIT_LENGTH;
        }

        for (int i = 0; i < bits.length(); i++) {
            if ('1' == bits.charAt(i)) {
                bitsSet.set(i, true);
            } else if ('0' == bits.charAt(i)) {
                bitsSet.set(i, false);
            } else {
                return ERR_BIT_CHAR;
            }
        }

        // Groups are checked in order and the method returns at the first bad one, leaving bytes
        // from earlier groups in the caller's list.
        for (int i = 0, ones = 0; i < bits.length(); i += BITS_PER_FRAME) {
            BitSet byteBits = bitsSet.get(i, i + BITS_PER_FRAME);
            byte b = 0;
            ones = 0;
            // All 11 bits of the group are visited, so a group whose stop bit is clear gives
            // ERR_BIT_STOP.
            for (int j = 0; j < BITS_PER_FRAME; j++) {
                // The start bit must be 0; a set start bit fails the whole call.
                if ((0 == j) && true == byteBits.get(j)) {
                    return ERR_BIT_START;
                } else if (9 == j) {
                    // The parity bit must be set exactly when the group holds an odd number of
                    // data ones; the ones counter restarts for each group.
                    if (((0 == (ones % 2)) && (true == byteBits.get(j)))
                            || ((1 == (ones % 2)) && (false == byteBits.get(j)))) {
                        return ERR_BIT_PARITY;
                    }
                } else if ((BITS_PER_FRAME - 1 == j)
                        && (false == byteBits.get(j))) {
                    return ERR_BIT_STOP;
                } else if (true == byteBits.get(j)) {
                    ones++;
                    b |= (1 << ((j - 1)));
                }
            }
            // The byte is autoboxed to Byte before it is added to the raw list.
            bytes.add(b);
            byteBits.clear();
        }

        return RESULT_OK;
    }

    /*
     * Checks a received frame and copies its type and data into msg.
     */
    public static int unpackFrame(List pack, Message2 msg) {
        // Validates one complete received frame, held as a list of Byte, and on success fills msg
        // with its type and data. Version 0 checks the frame on its own. Version 1 also checks the
        // frame number against the shared counters and joins ETB chunks through pendingFrames.
        // Many checks return ERR_MESSAGE_IGNORE for a failing 'M' frame in place of the specific
        // error.
        if (getProtocolVersion() == 0) {//old
            int index = 0;
            byte LRC = 0;
            byte type = 0x00;
            String log;

            // get data from frame and check head,tail and length
            // STX [byte]
            if (pack.size() < 2) {
                return ERR_LENGTH;
            }
            if (STX != ((Byte) pack.get(index)).byteValue()) {
                return ERR_STX;
            }
            index += 1;
            // FrameType [byte]
            type = ((Byte) pack.get(index)).byteValue();
            // Only the seven type letters D, A, P, C, S, M and N are accepted.
            if (('D' != type)
                    && ('A' != type)
                    && ('P' != type)
                    && ('C' != type)
                    && ('S' != type)
                    && ('M' != type)
                    && ('N' != type)) {
                return ERR_TYPE;
            }
            // The version-0 LRC starts from the type byte, then covers the two reserved bytes,
            // both length bytes and the data. STX and ETX are not included.
            LRC ^= type & 0xff;
            index += 1;

            // Eight bytes is the smallest frame, one with no data.
            if (pack.size() < FRAME_OVERHEAD) {
                if (type == 'M') {
                    return ERR_MESSAGE_IGNORE;
                }
                return ERR_LENGTH;
            }

            // Resreve0 [byte]
            LRC ^= ((Byte) pack.get(index)).byteValue();
            index += 1;
            // Resreve1 [byte]
            LRC ^= ((Byte) pack.get(index)).byteValue();
            index += 1;
            // Length [short] Hi, Lo
            LRC ^= ((Byte) pack.get(index)).byteValue();
            // The length is big-endian, so 0x01 0x02 gives 258. The shift sign-extends the high
            // byte, so a high byte of 0x80 or more gives a negative length that fails the checks
            // below.
            short length = (short) (((Byte) pack.get(index)).byteValue() << 8);
            index += 1;
            LRC ^= ((Byte) pack.get(index)).byteValue();
            length = (short) (length | (((Byte) pack.get(index)).byteValue() & 0xff));
            BluetoothLog.d(TAG, "length" + length);
            index += 1;

            // Acknowledgement, cancel, shutdown and NAK frames must carry no data. D, P and M
            // frames must declare exactly pack.size() - 8 bytes, which keeps the data, LRC and ETX
            // reads below inside the list.
            if ('A' == type
                    || 'C' == type
                    || 'S' == type
                    || 'N' == type) {
                if (0 != length) {
                    if (type == 'M') {
                        BluetoothLog.e(TAG, "type is MESSAGE,ignore the error");
                        return ERR_MESSAGE_IGNORE;
                    }
                    return ERR_LENGTH;
                }
            } else {
                // A 12-element frame passes only with length 4: six header bytes, four data bytes,
                // LRC and ETX.
                if (length != pack.size() - FRAME_OVERHEAD) {
                    if (type == 'M') {
                        BluetoothLog.e(TAG, "type is MESSAGE,ignore the error");
                        return ERR_MESSAGE_IGNORE;
                    }
                    BluetoothLog.d(TAG, "PACKLIST SIZE=" + pack.size() + "Length=" + length);
                    return ERR_LENGTH;
                }
            }

            // Data [byte*n]
            ArrayList data = new ArrayList();
            for (int i = 0; i < length; ++i) {
                LRC ^= ((Byte) pack.get(index)).byteValue();
                data.add((Byte) pack.get(index));
                index += 1;
            }

            // LRC
            if (LRC != ((Byte) pack.get(index)).byteValue()) {
                if (type == 'M') {
                    BluetoothLog.e(TAG, "type is MESSAGE,ignore the error");
                    return ERR_MESSAGE_IGNORE;
                }
                return ERR_LRC;
            }
            index += 1;

            if (ETX != ((Byte) pack.get(index)).byteValue()) {
                if (type == 'M') {
                    BluetoothLog.e(TAG, "type is MESSAGE,ignore the error");
                    return ERR_MESSAGE_IGNORE;
                }
                return ERR_ETX;
            }

            // set the Msg object
            if (type == 'D') {
                log = "Receive Data";
                BluetoothLog.d(TAG, log);
            } else if ((type == 'C')) {
                log = "Receive Cancel";
                BluetoothLog.d(TAG, log);
                msg.setType(type);
                msg.setData(null);
                return RESULT_OK;
            } else if ((type == 'S')) {
                log = "Receive ShutDown";
                BluetoothLog.d(TAG, log);
                msg.setType(type);
                msg.setData(null);
                return RESULT_OK;
            } else if ((type == 'A')
                    || (type == 'N')) {
                log = "Receive Command or NAK";
                BluetoothLog.d(TAG, log);
                msg.setType(type);
                msg.setData(null);
                return RESULT_OK;
            } else if (type == 'P') {
                log = "Receive Paramater";
                BluetoothLog.d(TAG, log);
            } else if (type == 'M') {
                log = "Receive Message";
                BluetoothLog.d(TAG, log);
            }

            msg.setType(type);
            msg.setData(data);

            return RESULT_OK;
        } //new
        else if (getProtocolVersion() == 1) {
            String log= " ";
            int type;

            // Version 1 fills a Frame as it parses, so the ETB and ETX checks can recompute LRCs
            // from its fields. Here bytes 2-3 are a frame number rather than reserved bytes.
            Frame frame = new Frame();

            // get data from frame and check head,tail and length
            // STX [byte]    must be 0x02
            if (pack.size() < 2) {
                BluetoothLog.e("WAV2CMD", "Unpack FRAME_LENGTH_ERROR");
                return ERR_LENGTH;
            }

            if (STX != ((Byte) pack.get(0)).byteValue()) {
                BluetoothLog.e("WAV2CMD", "Unpack FRAME_STX_ERROR");
                return ERR_STX;
            } else {
                frame.setStx((byte) 0x02);
            }

            // FrameType [byte]
            type = ((Byte) pack.get(1)).byteValue();
            if (('D' != type)
                    && ('A' != type)
                    && ('P' != type)
                    && ('C' != type)
                    && ('S' != type)
                    && ('M' != type)
                    && ('N' != type)) {
                BluetoothLog.e("WAV2CMD", "Unpack FRAME_TYPE_ERROR");
                return ERR_TYPE;
            } else {
                frame.setType((byte) type);
            }

            if (pack.size() < FRAME_OVERHEAD) {
                if (type == 'M') {
                    BluetoothLog.e("WAV2CMD", "Unpack FRAME_IGNORE_ERROR");
                    return ERR_MESSAGE_IGNORE;
                } else {
                    BluetoothLog.e("WAV2CMD", "Unpack FRAME_TYPE_ERROR [2]");
                    return ERR_LENGTH;
                }
            }

            // Bytes 2-3 form an unsigned 16-bit frame number: 0x12 0x34 gives 4660 and 0xFF 0xFF
            // gives 65535.
            int numhi = (((Byte)pack.get(2)).byteValue() << 8) & 0xff00;
            int numlo = (((Byte)pack.get(3)).byteValue()) & 0xff;
            int frameno = numhi | numlo;

            log = "current FrameNumber:" + frameno + " expect FrameNumber:" + getRecvFrameNumber();
            BluetoothLog.e(TAG, log);

            // flagType marks a frame whose number is accepted, and errFrameReSnd one that repeats
            // the previous frame. sendOut says which counter to set to sendOutNum once the frame
            // also passes its LRC check.
            boolean flagType = false;// frame accepted
            boolean errFrameReSnd = false;// err frame is the resend frame
            int sendOut = 0;// bit 1: update send frame number, bit 2: update recv frame number
            int sendOutNum= 0;

            // Differences are cast to short so the checks hold across the 65535-to-0 wrap. An
            // acknowledgement one past sendFrameNumber is accepted and becomes the new send
            // number: with sendFrameNumber 65535, an ack numbered 0 gives (short)(0 - 65535) = 1.
            // An ack equal to sendFrameNumber is treated as a resent one.
            if ('A' == type) {
                if ((short)(frameno - getSendFrameNumber()) == 1) {
                    //正确的应答包
                    sendOut = 1;
                    sendOutNum = frameno;
                    flagType = true;
                } else if ((short)(getSendFrameNumber() - frameno) == 0){
                    //是上一帧接收后的应答重发
                    errFrameReSnd = true;
                    log = "\u63a5\u6536\u91cd\u53d1\u5e94\u7b54\ufffd?..\u63a5\u6536\u5230\u7684 frame = " + frameno + " \u4fdd\u5b58\u7684sendframe = " + getSendFrameNumber();
                    BluetoothLog.e(TAG, log);
                } else {
                    log = "\u63a5\u6536\u9519\u8bef\u5e94\u7b54\ufffd?..\u63a5\u6536\u5230\u7684 frame = " + frameno + " \u4fdd\u5b58\u7684sendframe = " + getSendFrameNumber();
                    BluetoothLog.e(TAG, log);
                }
            } else if ('D' == type) {
                // A data frame is accepted when it carries recvFrameNumber, or with any number
                // while the first frame is awaited; recvFrameNumber then becomes the frame number
                // plus one. A number one below recvFrameNumber marks a resent data frame.
                if (awaitingFirstFrame || (short)(frameno - getRecvFrameNumber()) == 0) {
                    //正确期望的数据包
                    sendOut = 2;
                    sendOutNum = frameno + 1;
                    flagType = true;
                } else if ((short)(getRecvFrameNumber() - frameno) == 1) {
                    //是上一帧接收后的数据重发
                    errFrameReSnd = true;
                    log = "\u63a5\u6536DATA\u91cd\u53d1\ufffd?..\u63a5\u6536\u5230\u7684 frame = " + frameno + " \u4fdd\u5b58\u7684recvframe = " + getRecvFrameNumber();
                    BluetoothLog.e(TAG, log);
                } else {
                    log = "\u63a5\u6536DATA\u5e27\u9519\ufffd?..\u63a5\u6536\u5230\u7684 frame = " + frameno + " \u4fdd\u5b58\u7684recvframe = " + getRecvFrameNumber();
                    BluetoothLog.e(TAG, log);
                }
            } else if ('P' == type) {
                // Parameter frames are accepted whatever their number and advance sendFrameNumber
                // by one.
                sendOut = 1;
                sendOutNum = getSendFrameNumber() + 1;
                flagType = true;
            } else {
                // C, S, N and M frames are accepted without a number check and change neither
                // counter.
                log = "\u63a5\u6536\u5176\u4ed6\u7c7b\u578b\u4e0d\u5224\ufffd?..\u63a5\u6536frame = " + frameno + " \u4fdd\u5b58recvframe = " + getRecvFrameNumber() + " \u4fdd\u5b58sendframe = " + getSendFrameNumber();
                BluetoothLog.e(TAG, log);
                flagType = true;
            }

            frame.setFrameNumber(frameno);


            // Length [short] Hi, Lo
            short lengthh = (short)(((Byte)pack.get(4)).byteValue() << 8);
            lengthh = (short)(lengthh |(((Byte)pack.get(5)).byteValue()& (short)0xff));
            short length = lengthh;
            BluetoothLog.d(TAG, "length" + length);

            // The length rules match version 0: a D, P or M frame must declare pack.size() - 8
            // bytes.
            if ('A' == type
                    || 'C' == type
                    || 'S' == type
                    || 'N' == type) {
                if (0 != length) {
                    if (type == 'M') {
                        return ERR_MESSAGE_IGNORE;
                    }

                    return ERR_LENGTH;
                }
            } else {
                if (length != pack.size() - FRAME_OVERHEAD) {
                    BluetoothLog.d(TAG, "PACKLIST SIZE=" + pack.size() + "Length=" + length);
                    if (type == 'M') {
                        return ERR_MESSAGE_IGNORE;
                    } else {
                        return ERR_LENGTH;
                    }
                }
            }

            frame.setLength(length);

            // Data [byte*n]
            int index = 6;
            ArrayList data = new ArrayList();
            for (int i = 0; i < length; ++i, ++index) {
                data.add((Byte) pack.get(index));//copy
            }

            frame.setData(data);

            // LRC
            byte lrc = (byte)(((Byte) pack.get(index)).byteValue());
            frame.setLrc(lrc);
            index += 1;

            // ETB or ETX
            if (ETB != ((Byte) pack.get(index)).byteValue() && ETX != ((Byte) pack.get(index)).byteValue()) {
                if (type == 'M') {
                    return ERR_MESSAGE_IGNORE;
                } else {
                    return ERR_ETX;
                }
            }
            frame.setEtx((byte)((Byte) pack.get(index)).byteValue());//set ETB or ETX

            BluetoothLog.d("LRC", "^^^^^^^recv data^^^^^^");

            // An ETB chunk is checked on its own: the LRC covers its type, both frame-number
            // bytes, both length bytes and its data, matching the per-chunk LRC that packFrames
            // writes. Each XOR with an int value narrows back to byte.
            if (ETB == ((Byte) pack.get(index)).byteValue()) {//ETB

                BluetoothLog.d(TAG, "Recv Frame ETB");
                List checkETBdata = frame.getData();
                // LRC over type, frame number, length and data
                byte calcLRC = 0;
                calcLRC ^= frame.getType();
                calcLRC ^= (frame.getFrameNumber() >> 8) & 0xff;
                calcLRC ^= frame.getFrameNumber() & 0xff;
                calcLRC ^= (frame.getLength() >> 8) & 0xff;
                calcLRC ^= frame.getLength() & 0xff;

                for (int i = 0; i < checkETBdata.size(); i++) {
                    calcLRC ^= (byte)checkETBdata.get(i);
                }
                if(calcLRC != frame.getLrc()){
                    BluetoothLog.e("LRC","ETB LRC WRONG " + frame.getType()
                            + " LRC="+calcLRC+":"+frame.getLrc()
                    );
                    return ERR_LRC;
                }
                BluetoothLog.d("LRC", "ETB LRC OK" + frame.getType()
                        + " LRC="+calcLRC
                );
                // msg is marked as not the last frame. On acceptance it also gets this chunk's
                // type, data and number.
                msg.setLastFrame(false);//false for continue

                // Only an accepted chunk joins pendingFrames and updates the counters. The first
                // accepted data frame also clears awaitingFirstFrame and records its number.
                if (flagType) { //right frame and adjust counter...
                    BluetoothLog.e("LRC", "ETB Add queue");
                    pendingFrames.offer(frame);
                    msg.setType(frame.getType());
                    msg.setData(frame.getData());
                    msg.setFrameNumber(frame.getFrameNumber());
                    BluetoothLog.e(TAG, "ETB 正确");
                    if ((sendOut & 1) == 1) {
                        setSendFrameNumber((short)sendOutNum);
                        BluetoothLog.e(TAG, "\u53d1\ufffd?\u5e27\u53f7\u66f4\u65b0 = " + getSendFrameNumber());
                    }
                    if ((sendOut & 2) == 2) {
                        setRecvFrameNumber((short)sendOutNum);
                        BluetoothLog.e(TAG, "接收帧号更新 = " + getRecvFrameNumber());
                    }
                    if ('D' == type) {
                        if (awaitingFirstFrame == true) {
                            awaitingFirstFrame = false;
                            firstFrameNumber = (short)frameno;
                            BluetoothLog.e(TAG, "重置首帧  = " + firstFrameNumber);
                        }
                    }
                    return RESULT_QUEUED;//Acceptable frame
                } else {
                    // A resent chunk returns 11 and a wrong number returns ERR_FRAME_NUMBER; in
                    // both cases pendingFrames and the counters stay as they were.
                    if (errFrameReSnd) return 11;// resent frame
                    BluetoothLog.e(TAG, "FrameNumber is Wrong");
                    return ERR_FRAME_NUMBER;
                }
            } else {
                //ETX
                BluetoothLog.d(TAG, "Recv Frame ETX");
                // An ETX frame ends a message. If its number is accepted, the LRC is checked over
                // the whole message: the queued chunks plus this one.
                msg.setLastFrame(true);//true for end
                if (flagType) { //正确的帧

                    List copyQueue = new ArrayList();
                    int xorLRC = 0;
                    boolean addOne = true;

                    BluetoothLog.e("LRC", "ETB num = " + pendingFrames.size());

                    // Joins the data of queued chunks in arrival order; a chunk whose data is
                    // non-null but whose type differs from this frame is skipped entirely. The
                    // first chunk not skipped supplies the type and frame number that seed the
                    // LRC. This matches packFrames, which seeds with the first chunk's number.
                    for (Frame f : (Queue<Frame>) pendingFrames) {
                        if (f.getData() != null) {
                            if (f.getType() != frame.getType()){
                                BluetoothLog.e("LRC", "\u53d1\u73b0\u4e0d\u540cTYPE \ufffd?" + frame.getType() + " frameType = " + f.getType());
                                continue;
                            }
                            copyQueue.addAll(f.getData());
                        }

                        if(addOne){// only the first queued frame's type and frame number enter the LRC
                            addOne = false;
                            byte template = 0;
                            template ^= f.getType();//type
                            template ^= ((f.getFrameNumber()>>8) & 0xff);//hi
                            template ^= (f.getFrameNumber() & 0xff);//lo
                            xorLRC = template & 0xff;
                        }
                    }
                    // This frame's data comes last. With nothing queued, the seed comes from this
                    // frame, so a one-frame message gets the same LRC as an ETB check.
                    if (frame.getData() != null) copyQueue.addAll(frame.getData());

                    if(addOne) // no queued frame: use this frame's type and frame number
                    {
                        byte template = 0;
                        template ^= frame.getType();//type
                        template ^= ((frame.getFrameNumber()>>8) & 0xff);//hi
                        template ^= (frame.getFrameNumber() & 0xff);//lo
                        xorLRC = template & 0xff;
                    }

                    // The total data length and every data byte follow. Example: a 3-byte 'D'
                    // chunk numbered 16, then a 2-byte ETX chunk, give LRC = 'D' ^ 0x00 ^ 0x10 ^
                    // 0x00 ^ 0x05 ^ the five data bytes.
                    xorLRC ^= (copyQueue.size() >> 8) & 0xff;	//XOR size hi
                    xorLRC ^= copyQueue.size() & 0xff;	//XOR size lo
                    BluetoothLog.e(TAG, "All Frame Size" + copyQueue.size());

                    for (int i = 0; i < copyQueue.size(); i++) {
                        xorLRC ^= (byte)copyQueue.get(i);
                    }

                    BluetoothLog.d(TAG, "clacLRC:" + (int) (byte) xorLRC
                            + " compareLRC:" + (int)((byte)(lrc))
                    );

                    // On a match the queue is emptied and msg receives the joined data. The
                    // counters and first-frame state are updated as for an ETB chunk.
                    if ((byte)xorLRC == (byte)(lrc)) {
                        //LRC right and reset
                        BluetoothLog.e("LRC", "Clear Frame Queue");
                        BluetoothLog.e(TAG, "ETX 正确");
                        pendingFrames.clear();
                        msg.setType(frame.getType()); // the last frame tag
                        msg.setData(copyQueue);
                        if ((sendOut & 1) == 1) {
                            setSendFrameNumber((short)sendOutNum);
                            BluetoothLog.e(TAG, "\u53d1\ufffd?\u5e27\u53f7\u66f4\u65b0 = " + getSendFrameNumber());
                        }
                        if ((sendOut & 2) == 2) {
                            setRecvFrameNumber((short)sendOutNum);
                            BluetoothLog.e(TAG, "接收帧号更新 = " + getRecvFrameNumber());
                        }
                        if ('D' == type) {
                            if (awaitingFirstFrame == true) {
                                awaitingFirstFrame = false;
                                firstFrameNumber = (short)frameno;
                                BluetoothLog.e(TAG, "重置首帧  = " + firstFrameNumber);
                            }
                        }//重置首帧
                        BluetoothLog.d("LRC", "ETX LRC OK " + (int) frame.getType() + " LRC = " + (int) (byte) xorLRC);
                        return RESULT_OK;
                    } else {
                        //LRC FAIL
                        BluetoothLog.e("LRC", "ETX LRC WRONG " + (int)frame.getType());
                        if (type == 'M') {
                            return ERR_MESSAGE_IGNORE;
                        } else {
                            return ERR_LRC;
                        }
                    }
                } else {
                    // An ETX frame whose number was not accepted is checked with the single-frame
                    // LRC. If that matches, pendingFrames is emptied and msg gets this frame
                    // alone; the result is 11 for a resent frame and RESULT_OK otherwise.
                    BluetoothLog.e(TAG, "FrameNumber is Wrong");
                    byte calcLRC = 0;
                    calcLRC ^= frame.getType();
                    calcLRC ^= (frame.getFrameNumber() >> 8) & 0xff;
                    calcLRC ^= frame.getFrameNumber() & 0xff;
                    calcLRC ^= (frame.getLength() >> 8) & 0xff;
                    calcLRC ^= frame.getLength() & 0xff;
                    if(frame.getData()!=null)
                        for (int i = 0; i < frame.getData().size(); i++) {
                            calcLRC ^= (byte)frame.getData().get(i);
                        }

                    if(calcLRC == lrc){
                        int re;

                        if (errFrameReSnd) {
                            re = 11;// resent frame
                        } else {
                            BluetoothLog.e(TAG, "ETX 帧号错误，仍然SUCCESS");
                            if ((sendOut & 1) == 1) {
                                setSendFrameNumber((short)sendOutNum);
                                BluetoothLog.e(TAG, "\u53d1\ufffd?\u5e27\u53f7\u66f4\u65b0 = " + getSendFrameNumber());
                            }
                            if ((sendOut & 2) == 2) {
                                setRecvFrameNumber((short)sendOutNum);
                                BluetoothLog.e(TAG, "接收帧号更新 = " + getRecvFrameNumber());
                            }
                            if ('D' == type) {
                                if (awaitingFirstFrame == true) {
                                    awaitingFirstFrame = false;
                                    firstFrameNumber = (short) frameno;
                                    BluetoothLog.e(TAG, "重置首帧  = " + firstFrameNumber);
                                }
                            }
                            re = RESULT_OK;
                        }
                        BluetoothLog.d("LRC", " - ETX LRC OK " + (int) frame.getType() + " LRC = " + (int)calcLRC);
                        BluetoothLog.e("LRC", "Clear Frame Queue");
                        pendingFrames.clear();
                        msg.setType(frame.getType());
                        msg.setData(frame.getData());
                        msg.setFrameNumber(frame.getFrameNumber());
                        return re;
                    }else{
                        BluetoothLog.e("LRC", " - ETX LRC FAIL " + (int) frame.getType());
                        if (type == 'M') {
                            return ERR_MESSAGE_IGNORE;
                        } else {
                            return ERR_LRC;
                        }
                    }
                }

            } //end ETX
        }
        // Reached only when protocolVersion is neither 0 nor 1.
        return ERR_STATE;
    }

    /**
     * 功能：将bitString转换成Bytes 参数：bits,bytes数据源，目标 返回：0 成功，ERR_BIT_LENGTH等错误
     */
    public static int bitArrayToBytes(int[] bits, int bitsCount, List bytes) {
        // Decodes the first bitsCount entries of bits in 11-entry groups, as bitStringToBytes
        // does, appending one byte per group. Data and stop entries count as set only when exactly
        // 1, while any non-zero start entry fails. A failing group that starts before position 50
        // (0, 11, 22, 33 or 44) returns ERR_MESSAGE_IGNORE. Later groups return the specific code,
        // for example ERR_BIT_PARITY at position 55.
        int[] byteBits = new int[11];
        int offset = 0;
        int position = 0;
        int ones = 0;
        // Trailing bits that do not fill an 11-bit group are dropped; fewer than 11 bits give
        // ERR_BIT_LENGTH.
        if (bitsCount >= BITS_PER_FRAME) {
            // offset is the largest multiple of 11 not above bitsCount: 30 bits give 22, so two
            // groups are decoded.
            offset = bitsCount - bitsCount % BITS_PER_FRAME;
        }
        if (0 == offset || (offset % BITS_PER_FRAME) != 0) {
            return ERR_BIT_LENGTH;
        }

        for (position = 0; position < offset; position += BITS_PER_FRAME) {
            // bits must hold at least offset entries.
            System.arraycopy(bits, position, byteBits, 0, BITS_PER_FRAME);
            byte b = 0;
            int errorCode = 0;
            ones = 0;
            for (int j = 0; j < byteBits.length; j++) {
                if ((0 == j) && ((0 != byteBits[j]))) {
                    errorCode = ERR_BIT_START;
                    break;
                } else if (9 == j) {
                    // The parity bit must be set exactly when the group holds an odd number of
                    // data ones; ones restarts for each byte.
                    if (((0 == (ones % 2)) && (0 != byteBits[j]))
                            || ((1 == (ones % 2)) && (1 != byteBits[j]))) {
                        errorCode = ERR_BIT_PARITY;
                        break;
                    }
                } else if (10 == j && (1 != byteBits[j])) {
                    errorCode = ERR_BIT_STOP;
                    break;
                } else if (1 == byteBits[j]) {
                    ones++;
                    // Bits are placed least significant first, as in bitStringToBytes. A stop
                    // entry of 1 also reaches this branch with j = 10, and the narrowing in |=
                    // discards 1 << 9.
                    b |= (1 << ((j - 1)));
                }
            }

            // When a later group fails, bytes from earlier groups stay in the caller's list.
            if (errorCode != 0) {
                BluetoothLog.e(TAG, "BIT2FRAME FAILED:" + errorCode + " "
                        + position);
                return (position < 50) ? ERR_MESSAGE_IGNORE : errorCode;
            } else {
                bytes.add(b);
            }
        }

        return RESULT_OK;
    }

    /*
     * Reads one frame byte by byte through a state machine; throws on malformed input or timeout.
     */
    public static Message2 readFrame(InputStream in, long timeout) throws FrameException, TimeoutException {
        // wait head STX
        ArrayList xorData = new ArrayList();
        // step survives across reads, so a frame split over several readBluetoothBytes calls
        // resumes at the field where the previous buffer ended. The LRC accumulates the type,
        // frame-number, length and data bytes, as in version-1 unpackFrame. Only ETX is accepted
        // at the end, so an ETB chunk throws ERR_ETX.
        FrameField step = FrameField.STX;

        short length = 0;
        byte LRC = 0;

        Frame frame = new Frame();
        int frameNumber = 0;//帧号
        byte[] totalRetBuff = null;
        long tr = System.currentTimeMillis();

        // Each pass allocates a 65543-byte buffer, 0xFFFF plus the 8 framing bytes, and gives
        // readBluetoothBytes the whole timeout. A read started near the deadline can therefore run
        // past it.
        while (System.currentTimeMillis() - tr <= timeout) {
            totalRetBuff = new byte[65543];
            int length1 = FrameUtil.readBluetoothBytes(in, totalRetBuff, totalRetBuff.length,(int) timeout);
            BluetoothLog.d(TAG, "receive data");
            int curLen = 0;
            // A zero or negative read result processes nothing, and the outer loop reads again.
            while (length1 > 0) {
                switch (step) {
                    case STX:
                        BluetoothLog.d(TAG, "STX");
                        if (STX != totalRetBuff[curLen]) {
                            FrameException e = new FrameException("STX is wrong!");
                            e.setErrorCode(FrameUtil.ERR_STX);
                            throw e;
                        }
                        frame.setStx((byte) totalRetBuff[curLen]);
                        step = FrameField.FRAMETYPE;
                        break;
                    case FRAMETYPE:
                        BluetoothLog.d(TAG, "FRAMETYPE");
                        if (('P' != (totalRetBuff[curLen])
                                && 'S' != (totalRetBuff[curLen])
                                && 'A' != (totalRetBuff[curLen])
                                && 'N' != (totalRetBuff[curLen])
                                && 'M' != (totalRetBuff[curLen])
                                && 'D' != (totalRetBuff[curLen])
                                && 'C' != (totalRetBuff[curLen]))) {
                            FrameException e = new FrameException(
                                    "FrameType is wrong!");
                            e.setErrorCode(ERR_TYPE);
                            throw e;
                        }
                        BluetoothLog.d(TAG, "FRAMETYPE=" + totalRetBuff[curLen]);
                        LRC ^= (byte) totalRetBuff[curLen];
                        frame.setType((byte) totalRetBuff[curLen]);
                        step = FrameField.FRAMENUMBER_HI;
                        break;
                    case FRAMENUMBER_HI:
                        BluetoothLog.d(TAG, "FRAMENUMBER_HI");
                        LRC ^= (byte) totalRetBuff[curLen];
                        // The high byte is masked to bits 8-15, so a high byte of 0x80 starts the
                        // frame number at 0x8000 instead of making it negative.
                        frameNumber = (((byte) totalRetBuff[curLen]) << 8) & 0xff00;
                        step = FrameField.FRAMENUMBER_LO;
                        break;
                    case FRAMENUMBER_LO:
                        BluetoothLog.d(TAG, "FRAMENUMBER_LO");
                        // The frame number takes the full 16-bit range, as in unpackFrame.
                        frameNumber = frameNumber | (((byte) totalRetBuff[curLen]) & 0xff);
                        BluetoothLog.d(TAG, "RcvFrameNumber=" + frameNumber);
                        LRC ^= (byte) totalRetBuff[curLen];
                        frame.setFrameNumber((int) frameNumber);
                        step = FrameField.FRAMELENGTH_HI;
                        break;
                    case FRAMELENGTH_HI:
                        BluetoothLog.d(TAG, "FRAMELENGTH_HI");
                        LRC ^= (byte) totalRetBuff[curLen];
                        // Unlike the frame number, the length high byte is not masked. A high byte
                        // of 0x80 or more yields a negative short, which the check below rejects.
                        length = (short) (((byte) totalRetBuff[curLen]) << 8);
                        step = FrameField.FRAMELENGTH_LO;
                        break;
                    case FRAMELENGTH_LO:
                        BluetoothLog.d(TAG, "FRAMELENGTH_LO");
                        length = (short) (length | (((byte) totalRetBuff[curLen]) & 0xff));
                        // Lengths above 2048 throw ERR_LENGTH even though the read buffer could
                        // hold more.
                        if (length < 0 || length > 2048) {
                            FrameException e = new FrameException("FrameLength is wrong!");
                            e.setErrorCode(ERR_LENGTH);
                            throw e;
                        }
                        BluetoothLog.d(TAG, "frameLength=" + length);
                        LRC ^= (byte) totalRetBuff[curLen];
                        frame.setLength(length);
                        step = FrameField.FRAMEDATA;
                        break;
                    case FRAMEDATA:
                        // Data bytes are collected until length is reached; the step after that
                        // reads the LRC.
                        if (xorData.size() < length) {
                            LRC ^= (byte) totalRetBuff[curLen];
                            xorData.add((Byte) totalRetBuff[curLen]);
                        }
                        if (xorData.size() == length) {
                            BluetoothLog.d(TAG, "FRAMEDATA");
                            frame.setData(xorData);
                            step = FrameField.FRAMELRC;
                        }
                        break;
                    case FRAMELRC:
                        BluetoothLog.d(TAG, "FRAMELRC");
                        byte temLRC = (byte) totalRetBuff[curLen];
                        BluetoothLog.e(TAG, "offset:" + curLen);
                        // A mismatch between the running XOR and the received byte throws ERR_LRC
                        // before the trailer is read.
                        if (LRC != temLRC) {
                            FrameException e = new FrameException(
                                    "FrameLRC is wrong! calcLRC:" + ((int) LRC) + " compareLRC:" + ((int) temLRC));
                            e.setErrorCode(ERR_LRC);
                            throw e;
                        }else LRC = temLRC;
                        frame.setLrc((byte) LRC);
                        step = FrameField.FRAMEETX;
                        break;
                    case FRAMEETX:
                        BluetoothLog.d(TAG, "FRAMEETX");
                        if (ETX != totalRetBuff[curLen]) {
                            FrameException e = new FrameException("ETX is wrong!");
                            e.setErrorCode(ERR_ETX);
                            throw e;
                        }
                        // get one frame when step to END
                        frame.setEtx((byte) totalRetBuff[curLen]);
                        // Any bytes after ETX in the current buffer are dropped with the buffer
                        // when the method returns.
                        Message2 msg = new Message2(frame.getType(), frame.getData());
                        msg.setFrameNumber(frame.getFrameNumber());
                        return msg;

                    default:
                        break;
                }

                // with no data the current byte is the LRC, so it is read again
                if (step == FrameField.FRAMELRC && length == 0) {
                    continue;
                }
                ++curLen;
                --length1;
            }
        }
        BluetoothLog.d(TAG, "Timeout");
        // Reached when the outer loop's elapsed time exceeds timeout without a complete frame.
        throw new TimeoutException("Unpack frame timeout");
    }

    // byte_array->bit_set: each byte becomes a start bit, 8 data bits (LSB first), a parity bit and a stop bit
    public static BitSet bytesToBitSet(List data) {
        // Writes byte i into bits 11*i to 11*i + 10: a 0 start bit, eight data bits least
        // significant first, a parity bit of 1 for an odd count of ones, and a 1 stop bit. Byte
        // 0x03 becomes 0 1 1 0 0 0 0 0 0 0 1, which bitStringToBytes decodes back to 0x03. Every
        // stop bit is set, so length() of the result is 11 times the number of bytes.
        int index = 0;
        Byte b = new Byte((byte) 0);
        BitSet bitSet = new BitSet();

        for (int i = 0; i < data.size(); ++i) {
            b = ((Byte) data.get(i));

            bitSet.set(index, false);
            int parity = 0;
            for (int j = 0; j < 8; ++j) {
                index += 1;
                if (0 != (b.byteValue() & (1 << j))) {
                    bitSet.set(index, true);
                    ++parity;
                } else {
                    bitSet.set(index, false);
                }
            }
            index += 1;
            if (0 == (parity % 2)) {
                bitSet.set(index, false);
            } else {
                bitSet.set(index, true);
            }
            index += 1;
            bitSet.set(index, true);
            index += 1;
        }
        return bitSet;
    }

    // byte_array->frames(marshal)
    public static List packFrames(Message2 msg) {
        // Turns a message into the frames to send, or returns null for a rejected type or an
        // unknown protocol version. Version 0 yields one frame. Version 1 yields one or more
        // chunks, all ending in ETB except the last, which ends in ETX.
        List frames = new ArrayList();
        String log;
        short length = 0;
        byte type = 0;
        byte LRC = 0;

        if (getProtocolVersion() == 0) {
            BluetoothLog.d("FrameUtil", "old protocol");
            // FrameType
            type = msg.getType();
            // D and P frames take their length from the data. C, S, A and N frames must carry no
            // data, and other types keep length 0.
            if (type == 'D') {
                if (msg.getData() != null) {
                    length = (short) msg.getData().size();
                }
                log = "PackFrame Data Lenght=" + length;
                BluetoothLog.d(TAG, log);
            } else if (type == 'C') {
                log = "PackFrame Cancel";
                BluetoothLog.d(TAG, log);
                if (msg.getData() != null) {
                    log = "Data and type not match";
                    BluetoothLog.e(TAG, log);
                    return null;
                }
            } else if (type == 'S') {
                log = "PackFrame ShutDown";
                BluetoothLog.d(TAG, log);
                if (msg.getData() != null) {
                    log = "Data and type not match";
                    BluetoothLog.e(TAG, log);
                    return null;
                }
            } else if (type == 'P') {
                if (msg.getData() != null) {
                    length = (short) msg.getData().size();
                }
                log = "PackFrame Paramater Length=" + length;
                BluetoothLog.d(TAG, log);
            } else if (type == 'A' || type == 'N') {
                log = "PackFrame Command";
                BluetoothLog.d(TAG, log);
                if (msg.getData() != null) {
                    log = "Data and type not match";
                    BluetoothLog.e(TAG, log);
                    return null;
                }
            }

            // Any outgoing frame other than an acknowledgement or NAK drops ETB chunks that
            // unpackFrame still has queued.
            if (type != 'A' && type != 'N') {
                BluetoothLog.e("LRC", "Clear Frame Queue");
                pendingFrames.clear();
            }

            {
                Frame frame = new Frame();

                // STX
                frame.setStx((byte) 0x02);

                // FrameType
                frame.setType(type);
                LRC ^= (byte) type;

                // fixed frame number 0x5A5A
                frame.setFrameNumber(0x5A5A);
                // The fixed number 0x5A5A enters the LRC as two equal bytes that cancel, so the
                // LRC equals type ^ length bytes ^ data. A receiver that XORs those number bytes
                // as reserved bytes gets the same value.
                LRC ^= (byte) 0x5A;
                LRC ^= (byte) 0x5A;

                // Length
                frame.setLength(length);
                LRC ^= (length >> 8) & 0xff;
                LRC ^= length & 0xff;

                // Data
                frame.setData(msg.getData());

                // LRC
                if (msg.getData() != null) {
                    for (int i = 0; i < msg.getData().size(); ++i) {
                        LRC ^= (byte) msg.getData().get(i);
                    }
                }
                frame.setLrc(LRC);

                // ETX
                frame.setEtx((byte) 0x03);
                frame.setPadding(padding);
                frames.add(frame);
            }
        } else if (getProtocolVersion() == 1) {
            BluetoothLog.d("FrameUtil", "new protocol");
            type = msg.getType();
            short frameNumber;
            short frameLen = 0;

            // The send counter moves forward by 8 before anything is packed, even for types
            // rejected below. The (short) cast wraps it, so 65532 + 8 is stored as 4.
            frameNumber = (short) (getSendFrameNumber() + 8);
            setSendFrameNumber(frameNumber);
            BluetoothLog.e("LRC", "firstFrameNum = " + frameNumber );

            if ('D' == type) {
                if (msg.getData() != null) {
                    frameLen = (short) msg.getData().size();
                }
                log = "PackFrame DATA Length="
                        + frameLen;
                BluetoothLog.d(TAG, log);
            } else if ('C' == type) {
                log = "PackFrame Cancel";
                BluetoothLog.d("LRC","++ sendFrameNum(C) = " + getSendFrameNumber());
                BluetoothLog.d(TAG, log);
            } else if ('S' == type) {
                log = "PackFrame ShutDown";
                BluetoothLog.d("LRC","++ sendFrameNum(S) = " + getSendFrameNumber());
                BluetoothLog.d(TAG, log);
            } else if ('P' == type) {
                if (msg.getData() != null) {
                    frameLen = (short) msg.getData().size();
                }
                log = "PackFrame Paramater Lenght=" + frameLen;
                BluetoothLog.d(TAG, log);
            }else if ('A' == type || 'N' == type) {
                BluetoothLog.e("LRC", "=============ACK/NAK=============");
                // Acknowledgements and NAKs carry recvFrameNumber instead, though the send counter
                // has already advanced above.
                frameNumber =  (short)(getRecvFrameNumber());
                log = "PackFrame Command";
                BluetoothLog.d(TAG, log);
            } else {
                return null;
            }

            // Splits the data into chunks of at most getMaxChunkSize() bytes, numbered
            // consecutively from frameNumber. Example: 10 bytes with a chunk size of 4 give chunks
            // of 4, 4 and 2 bytes numbered n, n + 1 and n + 2. The do-while builds one empty frame
            // when there is no data.
            int cursor = 0;
            int remainderLen = frameLen;
            int nextFrameNumber = frameNumber;
            short packFrameLen = 0;
            BluetoothLog.d(TAG, "before pack data remainderLen:" + frameLen);
            List tmpList = null;
            // split the data into frames of at most getMaxChunkSize() bytes
            do {
                if (remainderLen > 0) {
                    if ((remainderLen - getMaxChunkSize()) >= 0) {
                        // subList returns a view of the message's list, not a copy.
                        tmpList = msg.getData().subList(cursor,
                                (getMaxChunkSize() + cursor));
                    } else {
                        tmpList = msg.getData().subList(cursor, (cursor + remainderLen));
                    }
                    cursor += tmpList.size();
                    remainderLen -= tmpList.size();
                } else {
                    tmpList = null;
                }
                BluetoothLog.d(TAG, "remainder data length:" + remainderLen);

                Frame frame = new Frame();
                // STX
                frame.setStx((byte) 0x02);
                // FrameType
                frame.setType(type);
                // FrameNum
                frame.setFrameNumber(nextFrameNumber);
                nextFrameNumber++;

                if (tmpList != null) {
                    packFrameLen = (short) tmpList.size();
                } else {
                    packFrameLen = 0;
                }
                frame.setLength((short)packFrameLen);
                frame.setData(tmpList);
                // Every chunk is first marked ETB; after the loop the last one is switched to ETX.
                frame.setEtx(ETB);
                frame.setPadding(padding);

                BluetoothLog.d("LRC", "======SUB LRC=====");
                // The per-chunk LRC covers the chunk's type, number bytes, length bytes and data,
                // the same sum that unpackFrame checks on ETB frames.
                byte subLrc = 0;
                subLrc ^= frame.getType();
                BluetoothLog.d("LRC", "LRC ^ Type:" + type + " LRC =" + subLrc);
                subLrc ^= (byte)((frame.getFrameNumber() >> 8) & 0xff);
                BluetoothLog.d("LRC", "LRC ^ Num:" + (byte)((frame.getFrameNumber() >> 8) & 0xff) + " LRC =" + subLrc);
                subLrc ^= (byte) (frame.getFrameNumber() & 0xff);
                BluetoothLog.d("LRC", "LRC ^ Num:" + (byte) (frame.getFrameNumber() & 0xff) + " LRC =" + subLrc);

                subLrc ^= (byte)((frame.getLength() >> 8) & 0xff);
                BluetoothLog.d("LRC", "LRC ^ Type:" + (byte)((frame.getLength() >> 8) & 0xff) + " LRC =" + subLrc);
                subLrc ^= (byte) (frame.getLength() & 0xff);
                BluetoothLog.d("LRC", "LRC ^ Type:" + (byte) (frame.getLength() & 0xff) + " LRC =" + subLrc);

                // Data
                // LRC
                if (frame.getData() != null) {
                    BluetoothLog.d(TAG, "commFrame:" + "byteSize = [" + frame.getData().size() + "]");
                    for (int i = 0; i < frame.getData().size(); ++i) {
                        subLrc ^= (byte) frame.getData().get(i);
                    }
                }
                BluetoothLog.d("LRC", "LRC = " + subLrc);
                frame.setLrc(subLrc);

                byte firstRecvANK = (byte) (getSendFrameNumber() + 1);
                BluetoothLog.e(TAG, "send framNumber:" + getSendFrameNumber() + " except receive framNumber:" + firstRecvANK);

                frames.add(frame);
            } while (remainderLen > 0);
            ((Frame) frames.get(frames.size() - 1)).setEtx((byte) 0x03);

            // The last frame's LRC is replaced by a message-wide sum over the first chunk's
            // number, the total length and all data. unpackFrame checks this sum after joining
            // queued chunks. For a one-chunk message both sums take the same inputs and are equal.
            BluetoothLog.d("LRC", "======LRC=====");
            byte LRC2 = 0;
            LRC2 ^= type;

            BluetoothLog.d("LRC", "LRC ^ " + ((int) type) + " LRC =" + LRC2);

            LRC2 ^= (byte)(frameNumber >> 8) & 0xff;// framNumber HI
            BluetoothLog.d("LRC", "LRC ^ framNumber:" + (byte)(frameNumber >> 8) + " LRC =" + LRC2);
            LRC2 ^= (byte)(frameNumber) & 0xff;//framNumber LO
            BluetoothLog.d("LRC", "LRC ^ framNumber:" + (byte)(frameNumber) + " LRC =" + LRC2);
            LRC2 ^= (byte)(frameLen >> 8) & 0xff;// length HI
            BluetoothLog.d("LRC", "LRC ^ len:" + (byte)(frameLen >> 8) + " LRC =" + LRC2);
            LRC2 ^= (byte)(frameLen) & 0xff;// length LO
            BluetoothLog.d("LRC", "LRC ^len:" + (byte)(frameLen) + " LRC =" + LRC2);

            // frameLen is 0 for A, N, C and S, so only D and P data enter this sum.
            for (int i = 0; i < frameLen; ++i) {
                LRC2 ^= (byte) msg.getData().get(i);
            }

            BluetoothLog.d("LRC", "LRC = " + LRC2);
            ((Frame) frames.get(frames.size() - 1)).setLrc(LRC2);
        } else {
            // Versions other than 0 and 1 produce null.
            frames = null;
        }


        return frames;
    }

    /**
     * Holds accepted ETB chunks waiting for their ETX frame. It is emptied when an ETX frame is
     * delivered, and by version-0 packFrames for frames other than A and N.
     */
    private static Queue pendingFrames = new LinkedList();

    public static void setProtocolVersion(byte protocolVersion) {
        FrameUtil.protocolVersion = protocolVersion;
    }

    public static void setMaxChunkSize(int maxChunkSize) {
        FrameUtil.maxChunkSize = maxChunkSize;
    }

    /**
     * Sets the chunk size, both counters and the version in one call, and refills the shared
     * padding list in place. The first-frame state is left to resetFrameState.
     */
    public static void configure(int aMaxChunkSize, short aSendFrameNumber, short aRecvFrameNumber, byte aProtocolVersion) {
        setMaxChunkSize(aMaxChunkSize);
        setSendFrameNumber(aSendFrameNumber);
        setRecvFrameNumber(aRecvFrameNumber);
        setProtocolVersion(aProtocolVersion);

        padding.clear();

        for (int i = 0; i < 10; i++) {
            padding.add(Byte.valueOf((byte) 0x05));
        }
    }

    public static void setSendFrameNumber(short sendFrameNumber) {
        // The value is stored unsigned: a short of -1 becomes 65535.
        FrameUtil.sendFrameNumber = sendFrameNumber & 0xFFFF;
    }

    public static int getMaxChunkSize() {
        return FrameUtil.maxChunkSize;
    }

    /**
     * Builds one ETX frame numbered with the current send counter, without splitting or padding,
     * then advances the counter by 8. packFrames instead advances the counter before numbering.
     */
    public static Frame packBluetoothFrame(Message2 msg) {
        String log = " ";
        short length = 0;
        byte LRC = 0;

        byte commFrameType = msg.getType();
        BluetoothLog.d(TAG, "PackBluetoothFrame--commFrameType=" + commFrameType);

        if (commFrameType == 'D') {
            if (msg.getData() != null) {
                length = (short) msg.getData().size();
            }
            log = "PackFrame DATA Length=" + length;
            BluetoothLog.d(TAG, log);
        } else if (commFrameType == 'A') {
            log = "PackFrame Command";
            BluetoothLog.d(TAG, log);
        } else if (commFrameType == 'C') {
            log = "PackFrame Cancel";
            BluetoothLog.d(TAG, log);
        } else if (commFrameType == 'S') {
            log = "PackFrame ShutDown";
            BluetoothLog.d(TAG, log);
        } else if (commFrameType == 'P') {
            if (msg.getData() != null) {
                length = (short) msg.getData().size();
            }
            log = "PackFrame Paramater Lenght=" + length;
            BluetoothLog.d(TAG, log);
        }else if (commFrameType == 'N') {
            log = "PackFrame NAK";
            BluetoothLog.d(TAG, log);
        }else {
            return null;
        }

        // LRC
        LRC ^= commFrameType;
        // The LRC covers the type, the send number and the length bytes, then data up to length.
        // length is set only for D and P, so the sum excludes data of other types.
        LRC ^= getSendFrameNumber() >> 8 & 0xFF;
        LRC ^= getSendFrameNumber() & 0xFF;
        LRC ^= length >> 8 & 0xFF;
        LRC ^= length & 0xFF;

        if (msg.getData() != null) {
            for (int i = 0; i < length; ++i) {
                LRC ^= (byte) msg.getData().get(i);
            }
        }

        // 封装数据FRAME
        Frame frame = new Frame();
        // STX
        frame.setStx(STX);
        // FrameType
        frame.setType(commFrameType);

        frame.setFrameNumber((int) getSendFrameNumber());

        if (msg.getData() != null) {
            frame.setLength((short) msg.getData().size());
        } else {
            frame.setLength((short) 0);
        }

        // Data
        frame.setData(msg.getData());

        // LRC
        frame.setLrc(LRC);

        // ETX
        frame.setEtx(ETX);
        frame.setPadding(null);

        // The short arithmetic wraps: a counter of 65530 plus 8 is stored as 2.
        short sendFrameNumber = (short) getSendFrameNumber();
        BluetoothLog.d(TAG, "sendFrameNumber_this=" + (sendFrameNumber & 0xffff));

        // 逻辑--》：当前帧号+8
        sendFrameNumber += 8;
        BluetoothLog.d(TAG, "sendFrameNumber_next=" + (sendFrameNumber & 0xffff));
        if (sendFrameNumber == 0) {
            setSendFrameNumber((short) 0);
        } else {
            setSendFrameNumber(sendFrameNumber);
        }

        return frame;
    }

    /**
     * Private: apart from configure, only version-1 unpackFrame moves the receive counter.
     */
    private static void setRecvFrameNumber(short recvFrameNumber) {
        FrameUtil.recvFrameNumber = recvFrameNumber & 0xffff;
    }

    public static int getSendFrameNumber() {
        return FrameUtil.sendFrameNumber;
    }

    public static int getRecvFrameNumber() {
        return FrameUtil.recvFrameNumber;
    }

    /** Cleared once the first data frame has been accepted. */
    private static boolean awaitingFirstFrame = true;

    /** Frame number of the first accepted data frame. */
    private static int firstFrameNumber = 0;

    /**
     * Re-arms first-frame acceptance, so the next data frame is taken whatever its number. The
     * counters and pendingFrames are left unchanged.
     */
    public static void resetFrameState() {
        awaitingFirstFrame = true;
        firstFrameNumber = 0;
    }

    /**
     * @return whether the first data frame is still awaited
     */
    public static boolean isAwaitingFirstFrame() {
        return awaitingFirstFrame == true;
    }

}
