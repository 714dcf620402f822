/*
 * Parses one WebSocket frame from raw TCP bytes with a byte-driven state machine. readInto feeds
 * bytes through these states in order: the second header byte, an optional 2- or 8-byte extended
 * length, an optional 4-byte mask, and the payload. It continues until ENDED_STATE and can be
 * called again with later chunks, because all progress lives in fields. Header parts are stored so
 * getHeader can rebuild them and getLength can count consumed bytes. Payload bytes are only
 * counted, except in close frames, whose payload is buffered so getOffset can read the status
 * code.
 */
package com.welvilio.websocket;

import com.welvilio.buffer.FrameBuffer;
import com.welvilio.codec.ByteStream;
import com.welvilio.logging.WebSocketLogger;

/**
 * 用于解析WebSocket的TCP流数据，按状态依次解析帧头、扩展长度、mask和payload。
 *
 */
public final class FrameParser implements ByteStream{

    /**当前解析状态，初始为READY_STATE**/
	private byte state = READY_STATE;
    /**mask掩码，共4个字节**/
    private FrameBuffer maskBuffer;
    /**帧头第一个字节（FIN、opcode），初始化为0;**/
    private byte headerByte1;
    /**帧头第二个字节（MASK、PayloadLen），初始化为0;**/
    private byte headerByte2;
    /**
     * Extended length bytes in wire order, filled until the buffer holds lengthFieldSize bytes;
     * stays null for lengths under 126.
     */
    private FrameBuffer lengthBuffer;
    /**
     * Holds payload bytes only for close frames (see appendPayload); for other frames it stays
     * null, so getBody returns null.
     */
    private FrameBuffer payloadBuffer;
    /**表示长度的buffer长度，默认为0，范围0－8;**/
    private int lengthFieldSize = 0;
    /**payload数据长度**/
    private long payloadLength;
    /** 已读取的字节**/
    private long payloadRead;
    /**
     * Identifier returned by getDepth and replaced by setIndex.
     */
    private int streamId;
    /**
     * Start timestamp, read by getStartTime and replaced by setTimestamp.
     */
    private long startPos;
	/**
	 * End timestamp, read by getEndTimeValue and replaced by setEndTime.
	 */
	private long endPos;
    /**帧计数，每次advance加1;**/
	private int frameCount;
	/**开始**/
	private final static byte READY_STATE = 0x01;
	/**解析头部第二个字节**/
	private final static byte DLEN_STATE = 0x02;
	/**
	 * State for collecting the extended payload length bytes.
	 */
	private final static byte MLEN_STATE = 0x03;
	/**mask状态的值**/
	private final static byte MASK_STATE = 0x04;
	/**payload状态的值**/
	private final static byte DATA_STATE = 0x05;
	/**截止状态的值**/
	private final static byte ENDED_STATE = 0x00;
	
	/**
	 * Starts in READY_STATE with a zero id, zero times and a zero count.
	 */
	public FrameParser() {	
	}
	
	private FrameParser(int streamId, long startTime, long endTime) {
		this(streamId, startTime, endTime, 0);
	}

	/**
	 * Sets the id, the time span and the initial frame count; parsing still starts in READY_STATE.
	 */
	public FrameParser(int id, long startTime, long endTime, int count) {
		streamId = id;
		startPos = startTime;
		endPos = endTime;
		frameCount = count;
	}

    /**
     * [返回FIN]
     *   FIN为1时返回128，否则为0，取最高位
     */
	public final int getFin(){
		return (headerByte1 & 0x80);
	}
	
	/**
	 * [取出OPCODE]
	 *  取后四位
	 * @return
	 */
	public final int getOpcode(){
		return (headerByte1 & 0x0F);
	}
	
	/**
	 * [是否进行了mask编码]
	 * @return
	 */
	private boolean isMasked(){
		return (headerByte2 & 0x80) == 0x80;
	}
	
	/**
	 * [取出PayloadLen]
	 * 用于控制payload的长度
	 * @return
	 */
	private int getPayloadLenField(){
		return (headerByte2 & 0x7F);
	}

	/**
	 * @param pos：从流中的什么位置开始解析
	 * @param data
	 * @return 解析结束的位置
	 */
	@Override
	public final int readInto(int pos, byte[] data) {
		if(data == null){
			return 0;
		}
		// bytes is both the cursor and the return value, so the result is the position where
		// parsing stopped. Example: 0x81 0x05 followed by five payload bytes walks READY, DLEN and
		// DATA and returns 7.
		int bytes = pos;
		int dataLen = data.length;
		// Because state persists, a frame split across calls resumes where the previous chunk
		// stopped. A parser already in ENDED_STATE consumes nothing and returns pos, which leaves
		// the bytes of any following frame untouched.
		while(bytes < dataLen && !isEmpty()){
			int step = 0;
			// web socket frame is a strict format packet,
			// we always parser just finished this state to next state.
			switch(state){
				case READY_STATE:
					//取出第一个字节
					headerByte1 = data[bytes];
					step = 1;
					state = DLEN_STATE;
					break;
				case DLEN_STATE:
					step = parseHeaderByte2(data[bytes]);
					break;
				case MLEN_STATE: // parse payload length byte.
					/**扩展长度占2或8个字节**/
					step = parseLengthByte(data[bytes]);
					break;
				case MASK_STATE: // parse mask byte;
					/**mask掩码占4个字节**/
					step = parseMaskByte(data[bytes]);
					break;
				case DATA_STATE:
					// Payload is the only state that consumes more than one byte in a single step.
					step = parsePayload(bytes, data);
					break;
				default:
					step = 0;
			}
			if(step > 0){
				bytes += step;
			}
		}
		return bytes;
	}
	
	/**
	 * [解析PayLoad]
	 * @param pos
	 * @param data
	 * @return
	 */
	private int parsePayload(int pos, byte[] data) {
		if(data != null && data.length > pos){
			int len = data.length - pos;
			// Reads the smaller of what data still holds and what the frame still needs. Example:
			// payloadLength 10 and payloadRead 4 with six bytes available reads 6 and ends the
			// frame; with only three bytes it reads 3 and stays in DATA_STATE.
			long remain = payloadLength - payloadRead;
			if(remain <= len){
				// entire payload packet
				payloadRead += remain;
				state = ENDED_STATE;
				// The cast stays within int range because remain is no larger than len here.
				len = (int)remain;
				appendPayload(pos, len, data);
			}else{
				// part payload packet
				appendPayload(pos, len, data);
				payloadRead += len;
			}
			return len;
		}
		return 0;
	}
	
	private void appendPayload(int pos, int len, byte[] data) {
		// Only close frames keep their payload, so data frames are never copied; for them only
		// payloadRead advances.
		if(isComplete()){
			if(payloadBuffer == null)
				payloadBuffer = new FrameBuffer();
			payloadBuffer.append(data, len, pos);
		}
	}
	
	/**
	 * [解析mask；并置状态为 payload状态]
	 * @param b
	 * @return
	 */
	private int parseMaskByte(byte b){
		if(maskBuffer == null){
			maskBuffer = new FrameBuffer();
		}
		maskBuffer.append(b);
		// After the fourth mask byte, a zero-length payload ends the frame at once instead of
		// entering DATA_STATE.
		if(maskBuffer.size() >= 4){
			if(payloadLength > 0)
				state = DATA_STATE;
			else
				state = ENDED_STATE;
		}
		return 1;
	}
	
	/**
	 * [解析PayLoadLen]
	 * @param b
	 * @return
	 */
	private int parseLengthByte(byte b) {
		if(lengthBuffer == null){
			lengthBuffer = new FrameBuffer();
		}
		lengthBuffer.append(b);
		// Waits until all 2 or 8 length bytes have arrived, then decodes them big-endian; for
		// example 0x01 0x00 gives 256.
		if(lengthBuffer.size() >= lengthFieldSize){
			byte[] bytes = lengthBuffer.toByteArray();
			payloadLength = bytesToLong(bytes);
			if(isMasked())
				state = MASK_STATE;
			else
				state = DATA_STATE;
		}
		return 1;
	}
	
	/** 按大端序把无符号字节转换为长度值 **/
	private static long bytesToLong(byte[] bs){
		long val = 0;
		if(bs == null){
			return val;
		}
		int c = bs.length;
		int i =c;
		for(byte b : bs){
			// Masking with 0xFF keeps bytes of 0x80 or more from sign-extending. Each byte is
			// shifted left by 8 × (bytes remaining − 1); for example {0x01, 0x02} gives (1 << 8) +
			// 2 = 258.
			long unsigned = b & 0xFF;
			if(i > 1){
				val += (unsigned << ((i - 1) << 3));
			}else if(i == 1){
				val += unsigned;
			}
			i--;
		}
		return val;
	}

	/**
	 * [解析第二个字节，并置状态为是否需要扩展 payloadLen字段的值]
	 * @param b
	 * @return
	 */
	private int parseHeaderByte2(byte b){
	    //取出第二个字节
		headerByte2 = b;
		// The low seven bits select the length form: 126 means 2 extended bytes follow, 127 means
		// 8 follow, and 0 to 125 is the payload length itself.
		int len = headerByte2 & 0x7F;
		if(len == 126){
			lengthFieldSize = 2;
			state = MLEN_STATE;
		}else if(len == 127){
			lengthFieldSize = 8;
			state = MLEN_STATE;
		}else{
			if(len < 126){
				payloadLength = len;
			}else{
				WebSocketLogger.error(len+" is error PayloadLen,web socket frame parse fail!!!");
			}
			if(isMasked()){
				state = MASK_STATE;
			}else{
				// An unmasked empty frame ends right after its two header bytes.
				if(len == 0){
					state = ENDED_STATE;
				}else{
					state = DATA_STATE;
				}
			}
		}
		return 1;
	}

	/**
	 * [解析第一个字节，并置状态为第二个字节]
	 * @param b
	 * @return
	 */
	private int parseHeaderByte1(byte b) {
		headerByte1 = b;
		state = DLEN_STATE;
		return 1;
	}

	@Override
	public final int getLength() {
		// Counts the bytes consumed so far from the parts stored for each state. DLEN_STATE counts
		// only the first byte; later states count two header bytes plus the stored length and mask
		// bytes, and from DATA_STATE on also payloadRead. Example: a masked frame with a 2-byte
		// length, after 100 payload bytes, gives 2+2+4+100 = 108. READY_STATE yields 0.
		int len = 0;
		switch(state){
			case DLEN_STATE: // parse payload length field.
				len = 1;
				break;
			case MLEN_STATE: // parse payload length byte.
				len = 2 + (lengthBuffer!=null ? lengthBuffer.size() : 0);
				break;
			case MASK_STATE: // parse mask byte.
				len = 2 + ((lengthBuffer!=null ? lengthBuffer.size() : 0)
						 + (maskBuffer!=null ? maskBuffer.size() : 0));
				break;
			case DATA_STATE: // parse payload byte.
			case ENDED_STATE:
				len = (int)(2 + ((lengthBuffer!=null ? lengthBuffer.size() : 0)
						 + (maskBuffer!=null ? maskBuffer.size() : 0)
						 + payloadRead));
				break;
		}
		return len;
	}
	
	/**
	 * [拼接帧头的各个部分]
	 * @return
	 */
	@Override
	public final FrameBuffer getHeader(){
		// Builds a new buffer on each call by concatenating the stored header parts in wire order;
		// parts not yet read are absent.
		FrameBuffer headerBuffer = new FrameBuffer();
		//第一、二个字节
		headerBuffer.append(headerByte1);
		headerBuffer.append(headerByte2);
		
		//payload长度的扩展部分
		if(lengthBuffer!=null)
		    headerBuffer.append(lengthBuffer.toByteArray());
		//mask部分
		if(maskBuffer!=null){
			headerBuffer.append(maskBuffer.toByteArray());
		}
		return headerBuffer;
	}
	
	@Override
	public final FrameBuffer getBody() {
		return payloadBuffer;
	}

	/**
	 * [获取状态]
	 */
	@Override
	public final byte getFlag() {
		return state;
	}

	/**
	 * 设置解析中 webscoket帧的状态
	 * @param flag
	 */
	@Override
	public final void setFlag(byte flag) {
		// Overwrites the state that readInto switches on; the stored header parts and payload
		// counters are left as they are.
		state = flag;
	}

	@Override
	public final int getDepth() {
		return streamId;
	}

	@Override
	public final int getCount() {
		return 0;
	}

	@Override
	public final byte getType() {
		return 0;
	}

	@Override
	public final int getMark() {
		return 0;
	}
	
	@Override
	public final void setIndex(int id) {
		this.streamId = id;
	}

	@Override
	public final long getStartTime() {
		return startPos;
	}

	@Override
	public final void setTimestamp(long ts) {
		this.startPos = ts;
	}

	@Override
	public final long getEndTimeValue() {
		return endPos;
	}

	@Override
	public final void setEndTime(long ts) {
		this.endPos = ts;
	}

	@Override
	public final int getStatus() {
		// Returns the frame counter, which CloseFrame.attach adds to its offset.
		return frameCount;
	}

	@Override
	public final void advance(int steps) {
		// Increments by exactly one, whatever steps is.
		frameCount++;
	}

	@Override
	public final boolean isEmpty() {
		// Also the stop condition of the readInto loop.
		return state == ENDED_STATE;
	}
	
	public final boolean isFrameComplete() {
        // Requires the header to be fully read. Any state below DATA_STATE other than ENDED_STATE
        // fails, while DATA_STATE passes even before the payload has arrived.
        if(!isEmpty())
            if(state < DATA_STATE)
                return false;
        int len = headerByte2 & 0x7F;
        if((len > 127) || (len < 0))
            return false;
        //len <= 127
        if(len == 126){
            if(payloadLength <= 0 || lengthBuffer == null || lengthBuffer.size() < 2)
                return false;
        }else if(len == 127){
            if(payloadLength <= 0xFFFF || lengthBuffer == null || lengthBuffer.size() < 8)
                return false;
        }
        // A masked frame must also hold all four mask bytes.
        if(isMasked() && (maskBuffer == null || maskBuffer.size() < 4))
            return false;
        return true;
    }
	
	/**
	 * 关闭帧的状态码，非关闭帧返回0
	 */
	@Override
	public final int getOffset() {
		// Only close frames (opcode 8) yield a code. It is 1006 if no payload was buffered and
		// 1005 if a single byte arrived; otherwise it is the first two payload bytes read
		// big-endian, e.g. 0x03 0xE8 gives 1000. That value is replaced by 0 when FrameValidator
		// rejects it. Bytes after the code are logged as text.
		int code = 0;
		if((headerByte1 & 0x0F) == 8){
			code = 1006;
			if(payloadBuffer != null && payloadBuffer.size() != 0){
				int size = payloadBuffer.size();
				if(size >= 2){
					byte[] data = payloadBuffer.toByteArray();
					code = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
					if(size > 2)
						WebSocketLogger.error("websocket close frame, statueCode:"+code+". info:"+new String(data));
					boolean valid = FrameValidator.isValidCloseCode(code);
					if(!valid){
						code = 0;
					}
				}else{
					code = 1005;
					WebSocketLogger.error("websocket close frame, is not full payload data!");
				}
			}
		}
		return code;
	}
	
	/** 是否为关闭帧（opcode为8） **/
	@Override
	public final boolean isComplete() {
		return ((headerByte1 & 0x0F) == 8);
	}
	
	/** 是否为控制帧（opcode不小于8） **/
	@Override
	public final boolean isClosed() {
		return ((headerByte1 & 0x0F) >= 8);
	}
}
