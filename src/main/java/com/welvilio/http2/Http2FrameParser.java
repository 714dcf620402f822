/*
 * Parses one frame incrementally from byte arrays, so a frame may arrive split across several
 * readInto calls. The frame is a 9-byte header (3 length bytes, 1 type byte, 1 flags byte, 4
 * stream id bytes) followed by a payload of the decoded length. parseState drives the work:
 * readInto hands each byte to the feeder for the current state, and each feeder moves the state
 * forward until state 0 marks the frame complete. Once in state 0, readInto returns its offset
 * unchanged unless setFlag changes the state. The weight, window and count fields are not used by
 * parsing and are only reached through the interface accessors.
 */
package com.welvilio.http2;

import com.welvilio.buffer.FrameBuffer;
import com.welvilio.codec.ByteStream;

public final class Http2FrameParser implements ByteStream {
	private byte frameType ;
	/**
	 * Holds up to three length bytes, most significant first; getLength2 decodes them only after
	 * all three are present.
	 */
	private FrameBuffer lengthBytes;
	private byte flags;
	private FrameBuffer streamIdBytes;
	private FrameBuffer payload;

	/**
	 * total number of payload bytes read so far
	 */
	private int payloadRead;

	// 1 = length, 2 = type, 3 = flags, 4 = stream id, 5 = payload, 0 = frame complete
	private byte parseState = 1;

	/**
	 * Set by the constructor and read or written only through the interface accessors below;
	 * parsing never changes them.
	 */
	private int priorityWeight;
	private long sendWindow;
	private long recvWindow;
	private int updateCount;


	private Http2FrameParser(int priorityWeight, long sendWindow, long recvWindow){
		this(sendWindow, recvWindow, 0, priorityWeight);
	}

	/**
	 * Arguments come in the order windows, count, then weight, unlike the fields.
	 */
	public Http2FrameParser(long sendWindow, long recvWindow, int updateCount, int priorityWeight) {
		this.priorityWeight = priorityWeight;
		this.sendWindow = sendWindow;
		this.recvWindow = recvWindow;
		this.updateCount = updateCount;
	}

	/**
	 * Returns the type byte unsigned, 0 to 255, so a type byte of 0x80 gives 128, not -128.
	 */
	@Override
	public final int getCount() {return frameType&0xff;}

	public final byte getFrameType(){
		return this.frameType;
	}

	/**
	 * Returns the flags byte, not the frame type.
	 */
	@Override
	public final byte getType() {
		return flags;
	}

	/**
	 * Combines the three bytes big-endian, e.g. 00 01 02 gives 258; returns 0 until three bytes
	 * are collected.
	 */
	public final int getLength2() {
		int b1, b2, b3;
		if(lengthBytes!=null && lengthBytes.getBytes().length==3){
			byte[] buf = lengthBytes.getBytes();
			b1 = buf[0] & 0xff;
			b2 = buf[1] & 0xff;
			b3 = buf[2] & 0xff;
			return ( b1<<16 | b2<<8 | b3 );
		}
		return 0;
	}

	/**
	 * The b1 << 25 >> 1 step drops b1's top bit and places its other bits at bits 24 to 30; when
	 * b1 has bit 0x40 set, the arithmetic shift leaves the result negative, so -2 is returned.
	 * Example: b1 = 0x80 gives 0 from b1, while b1 = 0x40 gives -2. Returns -1 until four bytes
	 * are collected.
	 */
	public final int getStreamId(){
		byte[] buf;
		int b1, b2, b3, b4, i;
		if(streamIdBytes!=null && streamIdBytes.getBytes().length==4){
			buf = streamIdBytes.getBytes();
			b1 = buf[0] & 0xff;
			b2 = buf[1] & 0xff;
			b3 = buf[2] & 0xff;
			b4 = buf[3] & 0xff;
			i = b1 << 25 >> 1 | b2 << 16 | b3 << 8 | b4 ;
			if(i<0) {
				i = -2; // negative ids are reported as -2
			}
			return i;
		}else {
			return -1;
		}
	}

	/**
	 * Reads the first stored payload byte whatever the flags are; returns 0 while no payload is
	 * stored.
	 */
	public final int getPadLength(){
		if(payload!=null){
			return payload.getBytes()[0] & 0xff;
		}
		return 0;
	}

	public final boolean isEndStream() { return hasFlag((byte) 1); }

	public final boolean isPriorityFlagSet(){
		return hasFlag((byte) 32);
	}

	/**
	 * we assume this is for a HEADERS message
	 */
	public final boolean isEndHeaders() {
		return hasFlag((byte) 4);
	}

	public final boolean isEndPushPromise() {
		return hasFlag((byte) 4);
	}
	public final boolean isAck(){
		return hasFlag((byte) 1);
	}
	public final boolean isPadded() {
		return hasFlag((byte) 8);
	}

	public final boolean isPriority () {
		return hasFlag((byte) 32);
	}

	/**
	 * True only when every bit of the mask is set in flags. Masks 1 and 4 each serve two meanings,
	 * end stream or ack and end headers or end push promise, so the frame type decides which one
	 * applies.
	 */
	private final boolean hasFlag(byte b){
		return (b == (flags & b));
	}

	/**
	 * Returns the new offset, not a byte count. Header states take one byte per pass, and the
	 * payload state may take the rest of the buffer. Bytes after a completed frame are left in
	 * place. Example: a 9-byte header with length 2, followed by 5 more bytes, read from offset 0
	 * returns 11.
	 */
	@Override
	public final int readInto(int offset, byte[] buf){
		int bytesRead = 0;
		int n = buf.length;
		while(offset<n && !isEmpty()) {
			switch(parseState) {
			case 1: { // reading the 3-byte length
				bytesRead = feedLengthByte(buf[offset]);
				offset = offset + bytesRead;
			} break;
			case 2: { // reading the type
				bytesRead = feedType(buf[offset]);
				offset = offset + bytesRead;
			} break;
			case 3: { // reading the flags
				bytesRead = feedFlags(buf[offset]);
				offset = offset + bytesRead;
			} break;
			case 4: { // reading the 4-byte stream id
				bytesRead = feedStreamIdByte(buf[offset]);
				offset = offset + bytesRead;
			} break;
			case 5: { // reading the payload
				bytesRead = consumePayload(offset, buf);
				offset = offset + bytesRead;
			} break;
			}
		}
		return offset;
	}

	/**
	 * Takes whichever is smaller, the bytes the frame still needs or the bytes left in buf.
	 * Example: length 10, payloadRead 4, buf length 20, offset 15 gives remaining 6 and toWrite 5,
	 * so 5 bytes are copied and the state stays 5.
	 */
	private int consumePayload(int offset, byte[] buf) {
		int remaining = getLength2() - payloadRead;
		int toWrite = buf.length - offset;
		if(remaining<=toWrite){
			copyPayload(offset, remaining, buf);
			payloadRead += remaining;
			parseState = 0;
			return remaining;
		}else{
			copyPayload(offset, toWrite, buf);
			payloadRead += toWrite;
			return toWrite;
		}

	}

	/**
	 * While the type byte is 0, bytes are not stored, but consumePayload still counts them in
	 * payloadRead, so getBody stays null for such a frame.
	 */
	private void copyPayload(int offset, int length, byte[] buf) {
		if(!isComplete()) { return; }
		if(this.payload == null){
			this.payload = new FrameBuffer();
		}
		payload.append(buf, length, offset);
	}

	private int getPayloadRead() { return payloadRead; }

	/**
	 * Always consumes one byte. After the fourth byte the state becomes 5, or goes straight to 0
	 * for a zero-length frame, so a frame with no payload ends after exactly 9 bytes.
	 */
	private int feedStreamIdByte(byte b) {
		if(streamIdBytes == null) {
			streamIdBytes = new FrameBuffer();
		}
		if(streamIdBytes.getBytes()==null || streamIdBytes.getBytes().length<4){
			streamIdBytes.append(b);
		}
		if(streamIdBytes.getBytes().length>=4){
			this.parseState = 5;
			if(getLength2() == 0){ //empty frame
				parseState = 0;
			}
		}
		return 1;
	}

	/**
	 * give a byte to the stream id parser
	 * @param b
	 * @return the number of stream id bytes collected so far
	 */
	private int feedStreamIdBytes(byte b) {
		if(streamIdBytes == null) {
			streamIdBytes = new FrameBuffer();
		}
		if(streamIdBytes.getBytes()==null || streamIdBytes.getBytes().length<4){
			streamIdBytes.append(b);
		}
		return streamIdBytes.getBytes().length;
	}

	/**
	 * The flags and type bytes each take one input byte and advance the state unconditionally.
	 */
	private int feedFlags(byte b) {
		this.flags = (byte)b;
		parseState = 4;
		return 1;
	}

	private int feedType(byte b) {
		this.frameType =(byte)b;
		this.parseState = 3;
		return 1;
	}

	private int feedLengthBytes(byte b) {
		if(lengthBytes == null) {
			lengthBytes = new FrameBuffer();
		}
		if(lengthBytes.getBytes()==null || lengthBytes.getBytes().length<3){
			lengthBytes.append(b);
		}
		return lengthBytes.getBytes().length;
	}


	/**
	 * number of frame bytes taken in so far, based on the parse state
	 */
	@Override
	public final int getLength() {
		int length = 0;
		switch(parseState) {
		case 1:
			length = lengthBytes == null ? 0 : lengthBytes.size();
			break;

		case 2:
			length = 3; // 3 length bytes
			break;
		case 3:
			length = 3+1; // 3 length bytes, 1 for the type
			break;
		case 4:
			length = 3+1+1+(streamIdBytes==null ? 0 : streamIdBytes.size()); // 3 length bytes, 1 for the type, 1 for the flags
			break;
		case 5:
			length = payloadRead+9; // 9-byte frame header
			break;

		case 0:
			// The decoded payload length plus the 9 header bytes, e.g. length 100 gives 109.
			length = getLength2()+9;
			break;
		}
		return length;
	}

	/**
	 * getFlag and setFlag expose parseState directly; the value set chooses the branch readInto
	 * takes next.
	 */
	@Override
	public final byte getFlag() {
		return this.parseState;
	}

	@Override
	public final void setFlag(byte flag) {
		this.parseState = flag;
	}

	/**
	 * getDepth and setIndex read and write priorityWeight; the time accessors below map to
	 * sendWindow and recvWindow.
	 */
	@Override
	public final int getDepth() {
		return priorityWeight;
	}

	@Override
	public final void setIndex(int index) {
		this.priorityWeight = index;
	}

	@Override
	public final long getStartTime() {
		return sendWindow;
	}

	@Override
	public final void setTimestamp(long timestamp) {
		this.sendWindow = timestamp;
	}

	@Override
	public final long getEndTimeValue() {
		return recvWindow;
	}

	@Override
	public final void setEndTime(long endTime) {
		this.recvWindow = endTime;
	}

	@Override
	public final int getStatus() {
		return updateCount;
	}

	/**
	 * Decodes the stream id exactly as getStreamId does.
	 */
	@Override
	public final int getMark() {
		byte[] buf;
		int b1, b2, b3, b4, i;
		if(streamIdBytes!=null && streamIdBytes.getBytes().length==4){
			buf = streamIdBytes.getBytes();
			b1 = buf[0] & 0xff;
			b2 = buf[1] & 0xff;
			b3 = buf[2] & 0xff;
			b4 = buf[3] & 0xff;
			i = b1 << 25 >> 1 | b2 << 16 | b3 << 8 | b4 ;
			if(i<0) {
				i = -2; // negative ids are reported as -2
			}
			return i;
		}else {
			return -1;
		}
	}

	@Override
	public final int getOffset() {
		return 0;
	}

	/**
	 * Ignores count and adds one to updateCount on each call.
	 */
	@Override
	public final void advance(int count) {
		updateCount++;
	}

	/**
	 * Builds a new buffer from the stored parts; returns null before the first length byte. On a
	 * partial header the result holds fewer than 9 bytes.
	 */
	@Override
	public final FrameBuffer getHeader() {
		if(lengthBytes == null) { return null; }
		FrameBuffer b = new FrameBuffer();
		b.append(lengthBytes.getBytes());
		b.append(frameType);
		b.append(flags);
		if(streamIdBytes!=null) {
			b.append(streamIdBytes.getBytes());
		}
		return b;
	}

	@Override
	public final FrameBuffer getBody() { return payload;	}

	@Override
	public final boolean isEmpty(){
		return parseState == 0;
	}

	private int feedLengthByte(byte b) {
		if(lengthBytes == null) {
			lengthBytes = new FrameBuffer();
		}

		if(lengthBytes.getBytes()==null || lengthBytes.getBytes().length<3){
			lengthBytes.append(b);
		}
		if(lengthBytes.getBytes().length>=3){
			this.parseState = 2;
		}
		return 1;
	}


	/**
	 * True whenever the type byte is nonzero, regardless of parse state.
	 */
	@Override
	public final boolean isComplete() {
		return frameType !=0;
	}

	/**
	 * The signed test frameType > 1 excludes 0, 1 and every byte value from 0x80 to 0xFF, and the
	 * unsigned test keeps types below 9, so only types 2 to 8 pass.
	 */
	@Override
	public final boolean isClosed(){
		return frameType > 1 && (frameType&0xff) < 9;
	}



}
