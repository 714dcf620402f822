/*
 * Strips whitespace from one chunk and decodes it in a single pass with the JDK Base64 decoder. It
 * then copies the bytes into the inherited output buffer and sets outputLength for the caller to
 * read.
 */
package com.welvilio.common.util;

import java.io.ByteArrayOutputStream;

/**
 * Base64 decoder behind Base64Codec; line breaks and spaces are skipped, flag 8 selects the
 * URL-safe alphabet. Returns false on input that is not Base64.
 */
final class Decoder extends Coder {

    /**
     * Set once from flag 8; it selects the decoder that expects '-' and '_' in place of '+' and
     * '/'.
     */
    private final boolean urlSafe;

    Decoder(int flags, byte[] output) {
        this.output = output;
        this.urlSafe = (flags & 8) != 0;
    }

    @Override
    public boolean process(byte[] input, int offset, int length, boolean finish) {
        ByteArrayOutputStream text = new ByteArrayOutputStream(length);
        for (int i = offset; i < offset + length; i++) {
            byte c = input[i];
            if (c != '\r' && c != '\n' && c != ' ' && c != '\t') {
                text.write(c);
            }
        }
        byte[] decoded;
        try {
            // The JDK decoder throws on any character outside the alphabet or on bad padding; that
            // becomes false, with output and outputLength left as they were.
            decoded = (urlSafe ? java.util.Base64.getUrlDecoder() : java.util.Base64.getDecoder()).decode(text.toByteArray());
        } catch (IllegalArgumentException e) {
            return false;
        }
        // A large enough caller buffer is reused, otherwise it is replaced, so read output only
        // after this returns.
        if (output == null || output.length < decoded.length) {
            output = new byte[decoded.length];
        }
        System.arraycopy(decoded, 0, output, 0, decoded.length);
        outputLength = decoded.length;
        return true;
    }

    @Override
    public int outputSize(int length) {
        // An upper-bound estimate: 100 input bytes give 100*3/4+10 = 85.
        return length * 3 / 4 + 10;
    }
}
