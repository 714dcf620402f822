/*
 * Builds a 1-bit BMP in memory, writing the file header, info header, two-colour palette and pixel
 * rows in file order, and returns it Base64-encoded.
 */
package com.chinaums.mposplugin;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

/**
 * 签名图片转为打印用的单色位图（BMP，1位色深）并 Base64 编码；位图为空时返回 null
 */
public class SignImageUtil {

    public static String toBase64(Bitmap bitmap, String resultFeatures) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Each row is padded to a multiple of four bytes: width 100 needs 13 bytes, and
        // ((100+31)/32)*4 gives 16.
        int rowBytes = ((width + 31) / 32) * 4;
        int imageSize = rowBytes * height;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('B');
        out.write('M');
        // 62 is the 14-byte file header plus the 40-byte info header plus the 8-byte palette, so
        // pixel data starts right after the palette.
        writeInt(out, 62 + imageSize);
        writeInt(out, 0);
        writeInt(out, 62);
        writeInt(out, 40);
        writeInt(out, width);
        writeInt(out, height);
        writeShort(out, 1);
        writeShort(out, 1);
        writeInt(out, 0);
        writeInt(out, imageSize);
        writeInt(out, 0);
        writeInt(out, 0);
        writeInt(out, 2);
        writeInt(out, 0);
        // Palette entry 0 is black and entry 1 white, so a set bit draws white.
        writeInt(out, 0x000000);
        writeInt(out, 0xFFFFFF);
        // A positive height means rows are stored bottom-up, so the last bitmap row is written
        // first.
        for (int y = height - 1; y >= 0; y--) {
            byte[] row = new byte[rowBytes];
            for (int x = 0; x < width; x++) {
                int pixel = bitmap.getPixel(x, y);
                int gray = (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3;
                // Transparent pixels (alpha under 128) and light ones (channel average 128 or
                // more) become white; a gray of 127 stays black.
                if (Color.alpha(pixel) < 128 || gray >= 128) {
                    // The leftmost pixel takes the high bit: x = 9 sets 0x40 in row[1].
                    row[x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
            out.write(row, 0, rowBytes);
        }
        return Base64Util.encode(out.toByteArray());
    }

    /**
     * Writes the low byte first, matching the little-endian field order BMP requires.
     */
    private static void writeInt(ByteArrayOutputStream out, int value) {
        for (int i = 0; i < 4; i++) {
            out.write((value >> (8 * i)) & 0xFF);
        }
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }
}
