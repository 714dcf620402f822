/*
 * Renders text as a square black-and-white QR code Bitmap of the requested edge length, one pixel
 * per cell of the ZXing matrix.
 */
package com.chinaums.commondhjt.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

public class QRCodeUtil {
    /**
     * @param text      二维码内容
     * @param widthAndH The size of image
     * @description Generate QRCode
     */
    public static Bitmap getQrCodeImage(String text, int widthAndH)
            throws Exception {
        // Null or empty text returns null instead of encoding.
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        // The matrix is requested at widthAndH by widthAndH, so its coordinates map one-to-one
        // onto the bitmap's pixels; encoder errors propagate as the declared Exception.
        BitMatrix r = multiFormatWriter.encode(text,
                BarcodeFormat.QR_CODE, widthAndH, widthAndH);
        Bitmap bitmap = Bitmap.createBitmap(widthAndH, widthAndH,
                Bitmap.Config.RGB_565);
        for (int i = 0; i < bitmap.getWidth(); i++) {
            for (int j = 0; j < bitmap.getHeight(); j++) {
                // Set modules are black and all others white; RGB_565 carries no alpha, so the
                // image is opaque.
                bitmap.setPixel(i, j, r.get(i, j) ? Color.BLACK
                        : Color.WHITE);
            }
        }
        return bitmap;
    }
}
