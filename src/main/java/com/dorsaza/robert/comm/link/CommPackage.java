package com.dorsaza.robert.comm.link;

/**
 * 通讯协议帧。
 */
public class CommPackage {

    public static final byte TYPE_S = 'S';
    public static final byte TYPE_M = 'M';

    //Frame parse status.
    public static final int STATUS_OK = 0;
    public static final int STATUS_NO_STX = -1;
    public static final int STATUS_BAD_LENGTH = -2;
    public static final int STATUS_BAD_TYPE = -3;
    public static final int STATUS_BAD_CHECKSUM = -4;
    public static final int STATUS_BAD_TAIL = -5;

    public static final int STATUS_ERROR_6 = -6;
    public static final int STATUS_ERROR_7 = -7;
    public static final int STATUS_ERROR_8 = -8;
    public static final int STATUS_ERROR_9 = -9;
    public static final int STATUS_ERROR_10 = -10;//Package is incomplete.
    public static final int STATUS_ERROR_11 = -11;//the sequence of package is wrong.

    public static final int ALT_STATUS_ERROR_6 = -6;
    public static final int ALT_STATUS_ERROR_7 = -7;
    public static final int ALT_STATUS_ERROR_8 = -8;
    public static final int ALT_STATUS_ERROR_9 = -9;
    public static final int ALT_STATUS_ERROR_10 = -10;
    public static final int ALT_STATUS_ERROR_11 = -11;

    //开始
    public static final byte STX = 0x02;
    public static final byte ETB = 0x17;//Not last package
    public static final byte ETX = 0x03;//Last package

    public static final byte TYPE_A = 'A';
    public static final byte TYPE_N = 'N';
    public static final byte TYPE_D = 'D';
    public static final byte TYPE_P = 'P';
    public static final byte TYPE_C = 'C';

    public static final byte[] TYPE_CODES = { //类型代码表
            TYPE_A, TYPE_N, TYPE_D, TYPE_P, TYPE_C, TYPE_S, TYPE_M
    };
    /**
     * STX is never reassigned by encode, so every encoded frame starts with 0x02; parse overwrites
     * it with the byte it found.
     */
    private byte stx = STX;

    private byte tail = 0x00;//尾部, 根据是否是数据的最后一个包分别为ETB或ETX.
    private short sequence = 0;//Package序列号,每次递增1
    private int length = 0;//后续数据体的长度
    private byte type = 0;//Package类型
    private byte lrc = 0;//Package Check
    private byte[] data = null;//Package Data
    private byte[] frame = null;
    private int parseStatus = STATUS_OK;

    /**
     * Package frame layout:
     * STX(1) TYPE(1) SEQ(2) LEN(2) DATA(LEN) LRC(1) TAIL(1)
     */
    public CommPackage() {
    }

    public CommPackage(byte[] data) {
        this.parseStatus = parse(data);
    }

    /**
     * Construct the and encoding a command to package.
     * It can be send after constructor.
     *
     * @param data     Message body.
     * @param type     Message type.
     * @param sequence Message id,use it to looking for what message is this.
     * @param last     If last is true package is end flag, otherwise is not.
     */
    public CommPackage(byte[] data, byte type, short sequence, boolean last) {
        encode(data, type, sequence, last);
    }

    /**
     * XOR of data[start .. start+length), clipped at the array end, so an oversized length does
     * not throw. Example: {0x01, 0x03} gives 0x02. An empty range returns 0.
     */
    public static byte calculateLrc(byte[] data, int start, int length) {
        byte lrc = 0;
        int end = start + length;
        for (int i = start; i < data.length && i < end; i++) {
            lrc ^= data[i];
        }
        return lrc;
    }

    /**
     * Get parse package frame status.
     * If parse status is -10,it is needing to continue receive.
     */
    public int getParseStatus() {
        return this.parseStatus;
    }

    /**
     * Parse a command from original data.
     *
     * @param buffer original data.
     */
    protected int parse(byte[] buffer) {
        // Holds the index of the first STX; any bytes before it are skipped.
        int end = -1;

        for (int i = 0; i < buffer.length; i++) {
            byte vv = buffer[i];
            if (vv == STX) {
                end = i;
                break;
            }
        }

        if (end >= 0) {
            int cursor = end;
            // Minimum frame is 8 bytes (STX, TYPE, SEQ 2, LEN 2, LRC, TAIL), counted from the STX
            // position.
            if (buffer.length >= cursor + 1 + 1 + 2 + 2 + 1 + 1) {
                //package minimum length is 1+1+2+2+1+1
                //package head:STX+TYPE+SEQ+LEN
                this.stx = buffer[cursor++];
                this.type = buffer[cursor++];//读取类型
                if (this.type != TYPE_A && this.type != TYPE_N
                        && this.type != TYPE_D && this.type != TYPE_P
                        && this.type != TYPE_C && this.type != TYPE_S
                        && this.type != TYPE_M) {//判断是否是一个指定的类型
                    return STATUS_BAD_TYPE;//Type is error,return
                }
                // Big-endian 16-bit value; the masks stop sign extension of the low byte. Example:
                // 0x01, 0xFF gives 0x01FF.
                this.sequence = (short) (buffer[cursor++] << 8 & 0xFF00);
                this.sequence |= (short) (buffer[cursor++] & 0xFF);//Get serial number
                // The cast to short makes any length above 0x7FFF negative, so it is rejected
                // below rather than allocating a huge array.
                this.length = (short) (buffer[cursor++] << 8 & 0xFF00);
                this.length |= (short) (buffer[cursor++] & 0xFF);
                if (this.length < 0) {
                    return STATUS_BAD_LENGTH;
                }
                // The whole body plus LRC and TAIL must be present; a truncated buffer reports
                // STATUS_BAD_LENGTH, not "incomplete".
                if (cursor + this.length + 1 + 1 <= buffer.length) {
                    this.data = new byte[this.length];
                    System.arraycopy(buffer, cursor, this.data, 0, this.length);
                    cursor += this.length;
                    this.lrc = buffer[cursor++];
                    this.tail = buffer[cursor++];
                    // Only ETB frames are LRC-checked here: XOR of TYPE, SEQ, LEN, DATA and LRC
                    // must be 0. ETX frames carry a checksum over the whole message, which the
                    // receiver checks later.
                    if (this.tail == ETB) {
                        //XOR over TYPE..LRC must be zero
                        int lrcLen = 1 + 2 + 2 + this.length + 1;
                        byte cc = calculateLrc(buffer, end + 1, lrcLen);
                        if (cc == 0) {
                            // -10 here means a valid intermediate packet; more packets follow.
                            return STATUS_ERROR_10;
                        }
                        return STATUS_BAD_CHECKSUM;
                    } else if (this.tail == ETX) {

                    } else {
                        return STATUS_BAD_TAIL;
                    }
                } else {
                    return STATUS_BAD_LENGTH;
                }
            } else {
                return STATUS_BAD_LENGTH;
            }
        } else {
            return STATUS_NO_STX;
        }
        return STATUS_OK;
    }

    public void setType(byte type) {
        this.type = type;
    }

    /**
     * Encoding  package.
     *
     * @param data     Message body.
     * @param type     Message type.
     * @param sequence Message id,use it to looking for what message is this.
     * @param last     If last is true package is end flag, otherwise is not.
     * @return encode data.
     */
    protected byte[] encode(byte[] data, byte type, short sequence, boolean last) {
        // Rebuilds frame and LRC from scratch; the LRC covers TYPE, SEQ, LEN and DATA but not STX
        // or TAIL.
        this.type = type;
        this.sequence = sequence;
        if (data != null) {
            this.data = data;
            // Data longer than 32767 bytes wraps negative through the short cast.
            this.length = (short) this.data.length;
        } else {
            this.data = null;
            this.length = 0;
        }
        if (last) {
            this.tail = ETX;
        } else {
            this.tail = ETB;
        }
        this.lrc = 0x00;
        this.lrc ^= type;
        this.lrc ^= this.sequence >> 8 & 0xFF;
        this.lrc ^= this.sequence & 0xFF;
        this.lrc ^= this.length >> 8 & 0xFF;
        this.lrc ^= this.length & 0xFF;
        if (this.data != null) {
            this.lrc ^= calculateLrc(this.data, 0, this.data.length);
        }
        this.frame = new byte[1 + 1 + 2 + 2 + this.length + 1 + 1];
        int cursor = 0;
        this.frame[cursor++] = this.stx;
        this.frame[cursor++] = this.type;
        this.frame[cursor++] = (byte) (this.sequence >> 8 & 0xFF);
        this.frame[cursor++] = (byte) (this.sequence & 0xFF);
        this.frame[cursor++] = (byte) (this.length >> 8 & 0xFF);
        this.frame[cursor++] = (byte) (this.length & 0xFF);
        if (this.data != null) {
            System.arraycopy(this.data, 0, this.frame, cursor, this.data.length);
            cursor += this.data.length;
        }
        this.frame[cursor++] = this.lrc;
        this.frame[cursor++] = this.tail;
        return this.frame;
    }

    /**
     * Get frame type.
     */
    public byte getType() {
        return this.type;
    }

    public void setLrc(byte lrc) { this.lrc = lrc; }

    public void setData(byte[] data) {
        this.data = data;
        if (this.data != null) {
            this.length = (short) data.length;
        }
    }

    /**
     * Get frame serial number.
     */
    public short getSequence() {
        return this.sequence;
    }

    /**
     * Get data field length.
     */
    public int getLength() {
        return this.length;
    }

    /**
     * Get check value.
     */
    public byte getLrc() {
        return this.lrc;
    }

    /**
     * Get STX value.
     */
    public byte getStx() {
        return this.stx;
    }

    /**
     * Get tail value.
     */
    public byte getTail() {
        return this.tail;
    }

    /**
     * Get data field value.
     */
    public byte[] getData() {
        return this.data;
    }

    /**
     * Get frame  bytes data value.
     */
    public byte[] toBytes() {
        // Re-encoding recomputes the per-packet LRC, so a message checksum set with setLrc is lost
        // here but kept by getFrame.
        return encode(this.data, this.type, this.sequence, this.tail == ETX ? true : false);
    }

    /**
     * Get formatted frame value.
     */
    public byte[] getFrame() {
        // Patches the frame's LRC slot (second-to-last byte) with the current lrc, so a
        // message-wide checksum set on the last packet is what gets sent.
        if (tail == ETX && frame != null && frame.length >= 2) {
            this.frame[this.frame.length - 2] = getLrc();
        }
        return frame;
    }
}
