/*
 * Byte helpers for one framing format: integers go to little- or big-endian bytes and back,
 * addLengthPrefix writes a four-byte big-endian length prefix that readLengthPrefixed reads back,
 * splitIntoChunks cuts data into 100-byte chunks that joinChunks puts back together,
 * padToEightBytes zero-pads to a multiple of eight, and bytesToHex prints lowercase hex.
 */
package com.chinaums.mposplugin;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public  class ByteUtils2 {
	
	/**
	 * Four-byte little-endian form, so 0x01020304 gives 04 03 02 01.
	 */
	public static byte[] intToBytes(int value)
    {
		return intToLittleEndian(value, 4);
    }
	
	private static final byte[] zeroBytes = ByteUtils2.intToBytes(0x00);
	 
    public static byte[] intToLittleEndian(int value, int byteSize) {
        byte[] bytes = new byte[byteSize];

        for (int i = 0; i < byteSize; i++) {
            bytes[i] = (byte) ((value >> (i * 8)) & 0xff);
        }

        return bytes;
    }
    
    static public String bytesToHex(byte[] bytes) {
        StringBuilder buffer = new StringBuilder();
        for (byte element : bytes) {
            // Masking stops negative bytes from sign-extending, and the added zero keeps two
            // digits, so -1 prints ff and 10 prints 0a.
            String hex = Integer.toHexString(0xFF & element);
            if (hex.length() < 2) {
                buffer.append('0');
            }
            buffer.append(hex);
        }

        return buffer.toString();
    }
    
    /**
     * 根据长度前缀读取一段数据，长度前缀为4个字节的数据，并且结果为大端编码。
     */
    public static final byte[] readLengthPrefixed(ByteBuffer buffer) {
    	
    	// Consumes four bytes of big-endian length, then that many bytes, and moves the buffer's
    	// position past both; a length of zero or less returns null.
    	byte[] lengthBytes = new byte[4];
    	
    	buffer.get(lengthBytes);
    	
    	int length = ByteUtils2.bigEndianToInt(lengthBytes);
    	byte[] data = null;
    	if (length > 0) {
    		data = new byte[length];
    		buffer.get(data);
    	}
    	
    	return data;
    }
    
    public static final byte[][] splitIntoChunks(byte[] sizePrefixedMessage) {
		int chunks = 0;
		
		// The chunk count rounds up, so 250 bytes give 3 chunks, 200 give 2 and empty input gives
		// none.
		if (sizePrefixedMessage.length % 100 == 0) {
			chunks = sizePrefixedMessage.length / 100;
		} else {
			chunks = (sizePrefixedMessage.length / 100) + 1;
		}
		
		byte[][] result = new byte[chunks][];
		
		ByteBuffer bb = ByteBuffer.wrap(sizePrefixedMessage);
		for (int i = 0; i < chunks; i++) {
			int byteSize = 100;
			
			if (i == chunks - 1) {
				// 最后一块
				if (sizePrefixedMessage.length % 100 != 0) {
					// Only the last chunk may be short; 250 bytes leave 50 for it.
					byteSize = sizePrefixedMessage.length % 100;
				}
			}
			
			result[i] = new byte[byteSize];
			bb.get(result[i]);
		}
		((Buffer) bb).clear();
		return result;
	}
    
    public static final byte[] joinChunks(byte[][] bytes) {
		int length = 0;
		for (int i = 0; i < bytes.length; i++) {
			// Null chunks are skipped both when sizing and when copying.
			if (bytes[i] != null) {
				length += bytes[i].length;
			}
		}
		
		ByteBuffer buffer = ByteBuffer.allocate(length);
		for (int i = 0; i < bytes.length; i++) {
			if (bytes[i] != null) {
				buffer.put(bytes[i]);
			}
		}
		
		((Buffer) buffer).flip();
		// allocate used the exact total, so the backing array is the joined data; flip and clear
		// only move position and limit.
		byte[] data = buffer.array();
		((Buffer) buffer).clear();
		return data;
	}
    
    
    public static final byte[] addLengthPrefix(byte[] bytes) {
		int length = bytes.length;
		
		ByteBuffer buffer = ByteBuffer.allocate(length + 4);
		buffer.put(ByteUtils2.intToBigEndian(length));
		buffer.put(bytes);
		((Buffer) buffer).flip();
		byte[] data = buffer.array();
		((Buffer) buffer).clear();
		return data;
	}
    
    //** 大端转换
    public static byte[] intToBigEndian(int value) {
        byte[] bytes = new byte[4];
        
        bytes[0] = (byte) ((value & 0xFF000000) >> 24);
        bytes[1] = (byte) ((value & 0x00FF0000) >> 16);
        bytes[2] = (byte) ((value & 0x0000FF00) >> 8);
        bytes[3] = (byte) ((value & 0x000000FF));
        
        return bytes;
    }
    public static int bigEndianToInt(byte[] bytes) {
        int accum = 0;
        int shiftBy = 0;
        // Shifts each byte by 0, 8, 16 and 24, going from the last byte back, and masks off sign
        // bits, so 00 00 01 02 gives 258.
        for (int i = 3; i >= 0; i--) {
            accum |= (bytes[i] << shiftBy) & (0xFF << shiftBy);
            shiftBy += 8;
        }
        return accum;
    }
    
    public static byte[] padToEightBytes(byte[] bytes) {
		byte[] result = bytes;
		// 填充到8字节整数倍
		if (bytes.length % 8 != 0) {
			// Rounds up to a multiple of 8, so 13 bytes become 16 with trailing zeros; aligned
			// input, empty included, comes back as the same array.
			int length = (bytes.length / 8 + 1) * 8;
			result = new byte[length];
			System.arraycopy(bytes, 0, result, 0, bytes.length);
		}
		
		return result;
	}
    
    public static int byteLength(String message, String charset) {
    	try {
    		// Returns 0 if the charset is unsupported or if encoding throws.
    		byte[] bytes = message.getBytes(charset);
    		return bytes.length;
		} catch (Exception e) {
			
		}
    	return 0;
    }
}
