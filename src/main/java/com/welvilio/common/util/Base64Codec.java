/*
 * Base64 front end: each entry point covers the whole array, sizes an output buffer, and hands the
 * bytes to an Encoder or Decoder in one process call with the last argument true. The int flags
 * are passed through unchanged to those coders.
 */
package com.welvilio.common.util;

import java.io.UnsupportedEncodingException;

public class Base64Codec
{
  /**
   * The option values are distinct powers of two, so several can be ORed into one flags argument.
   */
  private static int NO_OPTIONS = 0;
  private static int NO_PADDING = 1;
  private static int NO_WRAP = 2;
  private static int CRLF = 4;
  private static int URL_SAFE = 8;
  private static int NO_CLOSE = 16;

  private static byte[] decodeString(String paramString, int paramInt)
  {
    // The string is turned into bytes with the platform default charset before decoding.
    return decode(paramString.getBytes(), paramInt);
  }

  public static byte[] decode(byte[] paramArrayOfByte, int paramInt)
  {
    return decode(paramArrayOfByte, 0, paramArrayOfByte.length, paramInt);
  }

  private static byte[] decode(byte[] paramArrayOfByte, int paramInt1, int paramInt2, int paramInt3)
  {
    // len*3/4 is the most bytes len Base64 characters can yield; for example, 8 input bytes give a
    // 6-byte buffer.
    Decoder localDecoder = new Decoder(paramInt3, new byte[paramInt2 * 3 / 4]);
    // A false result from the decoder becomes an IllegalArgumentException, and no partial output
    // is returned.
    if (!localDecoder.process(paramArrayOfByte, paramInt1, paramInt2, true))
      throw new IllegalArgumentException("bad base-64");
    // When the decoder wrote fewer bytes than were allocated, as with padded input, the result is
    // copied into an array of exact length.
    if (localDecoder.outputLength == localDecoder.output.length)
      return localDecoder.output;
    byte[] arrayOfByte = new byte[localDecoder.outputLength];
    System.arraycopy(localDecoder.output, 0, arrayOfByte, 0, localDecoder.outputLength);
    return arrayOfByte;
  }

  private static String encodeToString(byte[] paramArrayOfByte, int paramInt)
  {
    return encodeToString(paramArrayOfByte, 0, paramArrayOfByte.length, paramInt);
  }

  private static String encodeToString(byte[] paramArrayOfByte, int paramInt1, int paramInt2, int paramInt3)
  {
    try {
      // US-ASCII is a charset every Java runtime must support, so the catch only marks a path that
      // cannot be reached.
      return new String(encode(paramArrayOfByte, paramInt1, paramInt2, paramInt3), "US-ASCII");
    } catch (UnsupportedEncodingException localUnsupportedEncodingException) {
      throw new AssertionError(localUnsupportedEncodingException);
    }
  }

  public static byte[] encode(byte[] paramArrayOfByte, int paramInt)
  {
    return encode(paramArrayOfByte, 0, paramArrayOfByte.length, paramInt);
  }

  private static byte[] encode(byte[] paramArrayOfByte, int paramInt1, int paramInt2, int paramInt3) {
    Encoder localEncoder = new Encoder(paramInt3, null);
    // Size the output buffer exactly for the encoded data.
    int i = paramInt2 / 3;
    int j = 4 * i;
    int k;
    if (localEncoder.doPadding)
    {
      // With padding, a partial final group still takes 4 characters, so 10 bytes give 3*4+4 = 16.
      if (paramInt2 % 3 > 0)
        j += 4;
    }
    else {
      // Without padding, 1 leftover byte needs 2 characters and 2 need 3, so 10 bytes give 12+2 =
      // 14.
      k = paramInt2 % 3;
      if (k != 0)
        switch (k)
        {
        case 1:
          j += 2;
          break;
        case 2:
          j += 3;
        }
    }
    // One terminator is added, 1 byte or 2 with CR, for each started 57-byte input block, which is
    // 76 output characters. For example, 58 bytes give 2 terminators.
    if ((localEncoder.doNewline) && (paramInt2 > 0)) {
      k = (!localEncoder.doCr) ? 1 : 2;
      j += k * ((paramInt2 - 1) / 57 + 1);
    }
    localEncoder.output = new byte[j];
    localEncoder.process(paramArrayOfByte, paramInt1, paramInt2, true);
    // This is checked only when assertions are enabled, and the buffer is returned untrimmed, so
    // the size math above must match what the encoder writes.
    assert localEncoder.outputLength == j;
    return localEncoder.output;
  }

  private Base64Codec()
  {
  }
}
