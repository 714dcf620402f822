/*
 * Aggregates one or more parsed WebSocket frames into a TLV object of type 2. attach takes each
 * FrameParser, moves the end time forward, and adds that frame's consumed byte count and frame
 * counter. It also records the opcode and, for close frames, the status code. The inherited state
 * byte becomes 1 while a fragmented message waits for more frames, and -1 once a control frame or
 * a frame with FIN set arrives; isEnd and isValid read that value. getMinLength and getWidth
 * expose the close code, with normal closure (1000) reported as 0.
 */
package com.welvilio.websocket;

import com.welvilio.codec.ByteStream;
import com.welvilio.codec.Frame;
import com.welvilio.codec.TlvObject;
import com.welvilio.stream.TrafficRecord;

public final class CloseFrame extends TlvObject implements Frame{

	/**
	 * Masking flag given at construction, exposed through isActive and setActive.
	 */
	private boolean mask;
	/**
	 * Last parser passed to attach; null until the first attach.
	 */
	private FrameParser parser = null;
	/**
	 * Opcode of the frame that began the current message, or of the last control frame seen.
	 */
	private int reasonCode;
	/**
	 * Status code read from the most recent close frame; stays 0 until one arrives.
	 */
	private int closeCode;
	private TrafficRecord session;
	
	/**
	 * Offset starts at 0 and the limit takes the payload length.
	 */
	private CloseFrame(final boolean masked, long timeStart, long endTime, int lenFromStream, int lenOfPayload) {
		super(timeStart, endTime, 0, lenOfPayload, (byte) 2);
		mask = masked;
	}

	public CloseFrame(final boolean masked, final ByteStream frameStream) {
		// Uses the stream's start and end times, and its getDepth value as the limit.
		this(masked, frameStream.getStartTime(), frameStream.getEndTimeValue(), 0, frameStream.getDepth());
	}

	public CloseFrame(final boolean masked, int lenOfPayload, long timeStart, long endTime) {
		this(masked, timeStart, endTime, 0, lenOfPayload);
	}

	private int getReasonCode(){
		return reasonCode;
	}
	
	@Override
	public final boolean isActive() {
		return mask;
	}

	@Override
	public final void setActive(boolean active) {
		this.mask = active;
	}

	@Override
	public final boolean isEnd() {
		return getState() == -1;
	}

	@Override
	public final void attach(final ByteStream next) {
		FrameParser frame = (FrameParser) next;
		if (frame == null)
			return;
		// The end time always follows the newest frame, while the start time moves only for a
		// frame that begins a message.
		setEndTime(frame.getEndTimeValue());
		addCount(frame.getLength());
		addOffset(frame.getStatus());
		boolean attachTs = false;
		int op = frame.getOpcode();
		// Control frames are not fragmented, so they finish the object at once; only opcode 8
		// carries a status code.
		if(frame.isClosed()){ //控制帧（opcode>=8）
			this.reasonCode = op;// remember the opcode of first frame.
			if(this.reasonCode == 8){
				closeCode = frame.getOffset();
			}
			setState((byte) -1);
		}else{
			// FIN clear means more fragments follow, so state 1 keeps the message open.
			if(frame.getFin() == 0){
				if(op != 0){
					attachTs = true;
					this.reasonCode = op;// remember the opcode of first frame.
				}
				setState((byte) 1);
			}else{
				setState((byte) -1);
				// Opcode 0 marks a continuation, which keeps the opcode and start time of the
				// first fragment.
				if(op != 0){
					attachTs = true;
					this.reasonCode = op;// remember the opcode of first frame.
				}
			}
			if(attachTs){
				setStartTime(frame.getStartTime());
			}
		}
		// Kept so getParser can return the most recently attached frame.
		this.parser = frame;
	}

	public final FrameParser getParser() {
		return parser;
	}

	/**
	 * The connection the frame travelled on.
	 */
	public final TrafficRecord getSession() {
		return session;
	}

	public final void setSession(TrafficRecord session) {
		this.session = session;
	}
	
	/**
	 * Performs the same accumulation as attach, for a parser that is already typed.
	 */
	private void attachFrame(final FrameParser frame){
		if (frame == null)
			return;
		setEndTime(frame.getEndTimeValue());
		addCount(frame.getLength());
		addOffset(frame.getStatus());
		boolean attachTs = false;
		int op = frame.getOpcode();
		if(frame.isClosed()){ //控制帧（opcode>=8）
			this.reasonCode = op;// remember the opcode of first frame.
			if(this.reasonCode == 8)
				closeCode = frame.getOffset();
			setState((byte) -1);
		}else{
			if(frame.getFin() == 0){
				if(op != 0){
					attachTs = true;
					this.reasonCode = op;// remember the opcode of first frame.
				}
				setState((byte) 1);
			}else{
				setState((byte) -1);
				if(op != 0){
					attachTs = true;
					this.reasonCode = op;// remember the opcode of first frame.
				}
			}
			if(attachTs){
				setStartTime(frame.getStartTime());
			}
		}
		this.parser = frame;
	}
	
	@Override
	public final int getMinLength() {
		// Example: close code 1001 gives 1001, 1000 gives 0, and no close frame seen gives 0.
		return (closeCode==1000 ? 0 : closeCode);
	}

	@Override
	public final boolean isValid() {
		return isEnd();
	}
	
	@Override
	public final int getWidth() {
		return getMinLength();
	}
	
	@Override
	public final String getKey() {
		return null;
	}

	@Override
	public final String getValue() {
		return null;
	}

	@Override
	public final int getHeight() {
		return 0;
	}
}
