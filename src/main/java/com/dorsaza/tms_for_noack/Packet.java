/*
 * Holds one protocol frame and serializes it to a byte array or a list. The layout is: stx, type,
 * a two-byte frame number, a two-byte length (high byte first), the payload, lrc, etx, then an
 * optional trailer. No field is computed or checked here; lrc and frameLength are written exactly
 * as set, even if frameLength differs from the payload size.
 */
package com.dorsaza.tms_for_noack;

import java.util.ArrayList;
import java.util.List;

/**
 * 协议数据帧
 */
public class Packet {
    private byte stx = 0;
    private byte etx = 0;

    /**
     * Stored as an int, but only the low 16 bits are serialized.
     */
    private int frameNumber = 0;

    private short frameLength = 0;

    private byte frameType = 0;
    private byte lrc = 0;

    /**
     * Raw lists expected to hold Byte elements; null means the section is absent. toBytes casts
     * each element to Byte, so any other element type throws ClassCastException.
     */
    private List payload = null;
    private List trailer = null;

    public Packet() {
        stx = 0;
        etx = 0;

        frameNumber = 0;
        frameLength = 0;

        frameType = 0;
        lrc = 0;

        // trailer is not reset here, but its field initializer already makes it null.
        payload = null;
    }

    public byte getFrameType() {
        return frameType;
    }

    public void setFrameType(byte frameType) {
        this.frameType = frameType;
    }

    public void setFrameNumber(int frameNumber) {
        this.frameNumber = frameNumber;
    }

    public void setTrailer(List trailer) {
        this.trailer = trailer;
    }

    public void setFrameLength(short frameLength) {
        this.frameLength = frameLength;
    }

    public int getFrameNumber() {
        return frameNumber;
    }

    public void setLrc(byte lrc) {
        this.lrc = lrc;
    }

    public void setPayload(List payload) {
        this.payload = payload;
    }

    public short getFrameLength() {
        return frameLength;
    }

    public void setStx(byte stx) {
        this.stx = stx;
    }

    public byte getLrc() {
        return lrc;
    }

    public void setEtx(byte etx) {
        this.etx = etx;
    }

    public byte getStx() {
        return stx;
    }

    public byte getEtx() {
        return etx;
    }

    public List getTrailer() {
        return trailer;
    }

    public List getPayload() {
        return payload;
    }

    public byte[] toBytes() {
        // Example: a 3-byte payload and no trailer gives 3 + 8 = 11 bytes.
        int structLength = 0;

        if(this.trailer != null) {
            structLength += this.trailer.size();
        }

        if(this.payload != null) {
            structLength += this.payload.size();
        }

        // 8 fixed bytes: stx, type, number (2), length (2), lrc, etx
        structLength += 8;

        byte[] buffer = new byte[structLength];

        int offset = 0;

        buffer[offset++] = this.stx;
        buffer[offset++] = this.frameType;
        // Big-endian low 16 bits: frame number 300 is written as bytes 1 and 44.
        buffer[offset++] = (byte)((this.frameNumber >> 8) & 0xFF);
        buffer[offset++] = (byte)(this.frameNumber & 0xFF);
        // frameLength is a short and the shift sign-extends, but the & 0xFF mask keeps one byte.
        // So a length of -1 is written as two 0xFF bytes.
        buffer[offset++] = (byte)((this.frameLength >> 8) & 0xFF);
        buffer[offset++] = (byte)(this.frameLength & 0xFF);

        if(this.payload != null) {
            for (int i = 0; i < this.payload.size(); i++) {
                buffer[offset++] = ((Byte) this.payload.get(i)).byteValue();
            }
        }

        // lrc and etx follow the payload; the trailer, if present, goes after etx.
        buffer[offset++] = this.lrc;
        buffer[offset++] = this.etx;

        if(this.trailer != null) {
            for (int i = 0; i < this.trailer.size(); i++) {
                buffer[offset++] = ((Byte)this.trailer.get(i)).byteValue();
            }
        }
        return buffer;
    }

    /**
     * Produces the same layout as toBytes, as a list of boxed Byte values. Payload and trailer
     * elements are appended as they are, without the Byte cast.
     */
    public List toList() {
        int listLength = 0;

        if(this.trailer != null) {
            listLength += this.trailer.size();
        }

        if(this.payload != null) {
            listLength += this.payload.size();
        }

        listLength += 8;

        // The length only sizes the list's initial capacity.
        List dataList = new ArrayList(listLength);
        dataList.add(this.stx);
        dataList.add(this.frameType);
        dataList.add((byte)((this.frameNumber >> 8) & 0xFF));
        dataList.add((byte)(this.frameNumber & 0xFF));
        dataList.add((byte)((this.frameLength >> 8) & 0xFF));
        dataList.add((byte)(this.frameLength & 0xFF));

        if(this.payload != null) {
            dataList.addAll(this.payload);
        }

        dataList.add(this.lrc);
        dataList.add(this.etx);

        if(this.trailer != null) {
            dataList.addAll(this.trailer);
        }

        return dataList;
    }
}
