/*
 * Abstract encoder: size an output buffer, write silence, and encode bytes into samples from an
 * offset.
 */
package com.dorsaza.robert.comm.encode;

public abstract class AudioEncoder
{
    public abstract int estimateLength(byte[] dataBytes);

    public abstract int fillSilence(short[] output, int offset, int length);

    public abstract int encode(short[] output, int offset, byte[] dataBytes, int version);
}
