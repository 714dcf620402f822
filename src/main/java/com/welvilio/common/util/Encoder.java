/*
 * Encodes one chunk with the JDK Base64 encoder, then copies it into the inherited output buffer
 * in 76-character lines. The chosen break follows every line, the last one included. outputSize
 * sizes the buffer from the encoded length, not the input length.
 */
package com.welvilio.common.util;

/**
 * Base64 encoder behind Base64Codec. Flags: 1 no padding, 2 no line wrap, 4 CRLF line ends,
 * 8 URL-safe alphabet. Lines hold 76 characters and each ends with a line break.
 */
final class Encoder extends Coder {

    private static final int LINE_LENGTH = 76;

    final boolean doPadding;
    final boolean doNewline;
    final boolean doCr;
    private final boolean urlSafe;

    Encoder(int flags, byte[] output) {
        this.output = output;
        // Bits 1 and 2 turn a behavior off when set (padding, line breaks), while bits 4 and 8
        // turn CRLF and the URL-safe alphabet on.
        this.doPadding = (flags & 1) == 0;
        this.doNewline = (flags & 2) == 0;
        this.doCr = (flags & 4) != 0;
        this.urlSafe = (flags & 8) != 0;
    }

    @Override
    public boolean process(byte[] input, int offset, int length, boolean finish) {
        byte[] data = new byte[length];
        System.arraycopy(input, offset, data, 0, length);
        java.util.Base64.Encoder encoder = urlSafe ? java.util.Base64.getUrlEncoder() : java.util.Base64.getEncoder();
        if (!doPadding) {
            encoder = encoder.withoutPadding();
        }
        byte[] encoded = encoder.encode(data);
        int size = outputSize(encoded.length);
        // An existing buffer is kept when it fits and replaced otherwise, so callers read output
        // after the call.
        if (output == null || output.length < size) {
            output = new byte[size];
        }
        int out = 0;
        // Empty input makes no lines and leaves outputLength 0.
        for (int i = 0; i < encoded.length; i += LINE_LENGTH) {
            int line = Math.min(LINE_LENGTH, encoded.length - i);
            System.arraycopy(encoded, i, output, out, line);
            out += line;
            if (doNewline) {
                if (doCr) {
                    output[out++] = '\r';
                }
                output[out++] = '\n';
            }
        }
        outputLength = out;
        return true;
    }

    /**
     * Bytes needed for the given number of Base64 characters with their line breaks.
     */
    @Override
    public int outputSize(int chars) {
        // Ceiling division: 100 characters make 2 lines, so 102 bytes with LF or 104 with CRLF;
        // with wrapping off the size is just the characters.
        int lines = doNewline ? (chars + LINE_LENGTH - 1) / LINE_LENGTH : 0;
        return chars + lines * (doCr ? 2 : 1);
    }
}
