/*
 * Base for the Base64 coders: process fills output, and outputLength counts the bytes written,
 * which Base64Codec uses to trim.
 */
package com.welvilio.common.util;

abstract class Coder
{
    public byte[] output;
    public int outputLength;

    public abstract boolean process(byte[] paramArrayOfByte, int paramInt1, int paramInt2, boolean paramBoolean);

    public abstract int outputSize(int paramInt);
}
