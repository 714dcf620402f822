/*
 * Reassembles each direction of a TCP byte stream into messages whose format is defined by a
 * subclass. parseReqData and parseRespData check the offset and call handleStream. handleStream
 * resumes the newest unfinished ByteStream for that direction, or creates one with createBuffer,
 * and lets it consume bytes through readInto. When the stream reports isEmpty, handleStream builds
 * a Frame with createOutboundMessage and submits it if it is valid. Bytes left over after a read
 * are fed back through the session's parser, and offset and length marks stop the same leftover
 * from being re-read in a loop.
 */
package com.welvilio.tcp;

import com.welvilio.logging.WebSocketLogger;
import com.welvilio.codec.AbstractParser;
import com.welvilio.codec.ByteStream;
import com.welvilio.codec.Frame;

import java.util.ArrayList;
import java.util.List;

public abstract class TcpStreamParser extends StreamHandlerBase {
	
	/**
	 * Created lazily by the getters. Duplicates, as judged by equals, are kept out by the private
	 * add methods.
	 */
	private List<Frame> inboundMessages;

	private List<Frame> outboundMessages;

	private List<ByteStream> inboundBuffers;

	private List<ByteStream> outboundBuffers;
	
	/**
	 * Offset and total length of the last leftover re-parsed in each direction. handleStream and
	 * checkRepeat share these marks, and they persist across calls.
	 */
	private int inboundSeqMark = 0;
	
	private int inboundLenMark = 0; 
	
	private int outboundSeqMark = 0;
	
	private int outboundLenMark = 0;

	public TcpStreamParser(TcpConnection session) {
		super(session);
	}

	@Override // StreamParser
	public void parseReqData(int seqno, long startTime, long endTime, byte[] inboundData) {
		parseReqData(seqno, startTime, endTime, inboundData, 0);
	}
	
	@Override // StreamParser
	public void parseReqData(int seqno, long startTime, long endTime, byte[] inboundData, int offset) {
       // The offset must lie inside the array. An offset equal to the length means nothing is left
       // to read, so the call returns without reading.
       if(offset < 0 || offset >= inboundData.length) {
    	   return;
       }
       handleStream(true, seqno, startTime, endTime, inboundData, offset);
	}
	
	@Override // StreamParser
	public void parseRespData(int seqno, long startTime, long endTime, byte[] outboundData) {
	  parseRespData(seqno, startTime, endTime, outboundData, 0);
	}
	
    @Override // StreamParser
	public void parseRespData(int seqno, long startTime, long endTime, byte[] outboundData, int offset) {
    	if(offset < 0 || offset >= outboundData.length) {
    	  return;
        }
        handleStream(false, seqno, startTime, endTime, outboundData, offset);
    }

	/**
	 * lastTime is the start time of the data. Inbound data comes from parseReqData and outbound
	 * data from parseRespData.
	 */
	private void handleStream(boolean isInbound, int seqno, long lastTime, long endTime, byte[] inboundData, int dataOffset) {
		ByteStream stream;
		if (isInbound) {
			stream = lastInboundBuffer();
		} else {
			stream = lastOutboundBuffer();
		}
		long startTime;
		if (stream == null) {
			// A new inbound stream starts at the data's start time; a new outbound stream starts
			// at its end time.
			startTime = isInbound ? lastTime : endTime ;
			stream = createBuffer(startTime, endTime, seqno);
			if (isInbound) {
				addInboundBuffer(stream);
			} else {
				addOutboundBuffer(stream);
			}
		} else {
			// Resuming an unfinished stream only extends its end time.
			stream.setEndTime(endTime);
		}

		// The result is used as the offset for any further parsing. A result equal to the start
		// offset or negative means nothing usable was read.
		int newLength = stream.readInto(dataOffset, inboundData);
		// 未发生任何变化或解析无效
		if (newLength == dataOffset || newLength < 0) {
			WebSocketLogger.error("tcp stream parser error! no need handle!");
			return;
		} else {
			// The first successful read only clears the active flag; every later read also calls
			// advance(1) on the stream.
			if (isActive()) {
				deactivate(isInbound);
			}else {
				stream.advance(1);
			}
	        // isEmpty turning true means the stream has completed a message. A valid message is
	        // cast to AbstractParser and submitted, which also releases the connection's buffer
	        // for that direction.
	        if (stream.isEmpty()) {
	        	 Frame message = createOutboundMessage(isInbound, stream);
		           if(message.isValid()) {
		        	   if (isInbound) {
		        		   submitInbound((AbstractParser) message);
					   } else {
						   submitOutbound((AbstractParser) message);
					   }
		           }
	        }

	        // Example: 100 bytes read from offset 0 that stop at 40 re-enter at 40. A read from 40
	        // that stops at 70 records the mark (40, 100) and re-enters at 70, and reaching 100
	        // ends the loop. A later call that again leaves bytes after offset 40 of a 100-byte
	        // array matches (40, 100) and stops.
	        int length = inboundData.length ;
			if (newLength < length) {
				// 这里处理重复解析的问题
				boolean isDone = false;
				if (newLength < length) {
					if (isInbound) {
					  // A zero mark means unset. Each leftover records its offset and total
					  // length, and a call with the same pair as the last record is treated as a
					  // repeat that stops recursion. An offset of zero can never be recorded.
					  if(inboundSeqMark == 0) {
						 inboundSeqMark = dataOffset;
						 inboundLenMark = length; 
					  }else{
						 if(inboundSeqMark == dataOffset && inboundLenMark == length) {
							 isDone = true;
						 } else {
							 inboundSeqMark = dataOffset;
							 inboundLenMark = length;
						 }
					  }
					} else {
						if(outboundSeqMark == 0) {
							outboundSeqMark = dataOffset;
							outboundLenMark = length;
						}else{
							if(outboundSeqMark == dataOffset && outboundLenMark == length) {
								isDone = true;
							} else {
								outboundSeqMark = dataOffset;
								outboundLenMark = length;
							}
						}
					}
					if(isDone){
                        WebSocketLogger.error("parse tcp stream error! stop parse loop!");
						return;
					}
					if(isInbound) {
					   // Re-entry goes through the session's current parser, which continues from
					   // newLength with endTime as both its start time and its end time.
					   getSession().parser.parseReqData(seqno, endTime, endTime, inboundData, newLength);
					}else{
						getSession().parser.parseRespData(seqno, endTime, endTime, inboundData, newLength);
					}
				} else {
					WebSocketLogger.debug("去掉数据末尾的尾零字符后,不需要再次解析剩余字符!");
				}
			}
		}
	}

	private boolean isInboundRepeat(int seqno, int length) {
		if(outboundSeqMark == 0) {
			outboundSeqMark = seqno;
			outboundLenMark = length; 
		}else{
			if(outboundSeqMark == seqno && outboundLenMark == length) {
				return true;
			}
		}
		return false;
	}
	
	private boolean isOutboundRepeat(int seqno, int length) {
		if(inboundSeqMark == 0) {
			inboundSeqMark = seqno;
			inboundLenMark = length; 
		}else{
			if(inboundSeqMark == seqno && inboundLenMark == length) {
				return true;
			}
		}
		return false;
	}

	/**
	 * handleStream calls only two of these hooks, createBuffer and createOutboundMessage, and
	 * passes the direction flag to the latter.
	 */
	public abstract ByteStream createBuffer(long startTime, long endTime, int seqno);

	public abstract Frame attachMessage(ByteStream buffer, List<Frame> messages);

	public abstract Frame createMessage(boolean isInbound, ByteStream buffer);

	public abstract Frame createOutboundMessage(boolean isInbound, ByteStream buffer);

	public final List<Frame> getInboundMessages() {
		if (inboundMessages == null) {
			inboundMessages = new ArrayList();
		}
		return inboundMessages;
	}

	public final List<Frame> getOutboundMessages() {
		if (outboundMessages == null) {
			outboundMessages = new ArrayList();
		}
		return outboundMessages;
	}

	private List<ByteStream> getInboundBuffers() {
		if (inboundBuffers == null) {
			inboundBuffers = new ArrayList();
		}
		return inboundBuffers;
	}

	private List<ByteStream> getOutboundBuffers() {
		if (outboundBuffers == null) {
			outboundBuffers = new ArrayList();
		}
		return outboundBuffers;
	}

	private void addInboundMessage(Frame message) {
		List<Frame> messages = getInboundMessages();
		if (!messages.contains(message)) {
			messages.add(message);
		}
	}

	private void addOutboundMessage(Frame message) {
		List<Frame> messages = getOutboundMessages();
		if (!messages.contains(message)) {
			messages.add(message);
		}
	}

	private void addInboundBuffer(ByteStream buffer) {
		List<ByteStream> buffers = getInboundBuffers();
		if (!buffers.contains(buffer)) {
			buffers.add(buffer);
		}
	}

	private void addOutboundBuffer(ByteStream buffer) {
		List<ByteStream> buffers = getOutboundBuffers();
		if (!buffers.contains(buffer)) {
			buffers.add(buffer);
		}
	}

	private ByteStream lastInboundBuffer() {
		List<ByteStream> buffers = getInboundBuffers();
		return findLastPending(buffers);
	}

	private ByteStream lastOutboundBuffer() {
		List<ByteStream> buffers = getOutboundBuffers();
		return findLastPending(buffers);
	}

	/**
	 * Scans from the newest buffer backwards and returns the first whose isEmpty is false. A null
	 * list, or one where every buffer is empty, gives null.
	 */
	private static ByteStream findLastPending(List<ByteStream> buffers) {
		if (buffers == null) {
			return null;
		}

		for (int i = buffers.size() - 1; i >= 0; i-- ) {
			ByteStream buffer = buffers.get(i);
			if (!buffer.isEmpty()) {
				return buffer;
			}
		}
		return null;
	}

	/**
	 * While the mark is zero, records the pair and returns false. After that, returns true only
	 * for the same pair. Unlike handleStream, it never replaces a stored mark.
	 */
	private boolean checkRepeat(boolean isInbound, int seqno, int payloadLength) {
		if (isInbound) {
			if(inboundSeqMark == 0) {
				inboundSeqMark = seqno;
				inboundLenMark = payloadLength; 
			}else{
				if(inboundSeqMark == seqno && inboundLenMark == payloadLength) {
					return true;
				}
			}
			return false;
		} else {
			if(outboundSeqMark == 0) {
				outboundSeqMark = seqno;
				outboundLenMark = payloadLength; 
			}else{
				if(outboundSeqMark == seqno && outboundLenMark == payloadLength) {
					return true;
				}
			}
			return false;
		}
	}
}
