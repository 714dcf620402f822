/*
 * Turns a string into a black-and-white barcode or QR code bitmap with ZXing and can stack a
 * rendered caption of the same text beneath it. createCodeBitmap drives the flow: renderCode
 * builds the code image, renderTextBitmap draws the caption through an off-screen TextView, and
 * combineBitmaps paints both onto one new canvas.
 */
package com.chinaums.xgdswipe.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

public class BarcodeBitmaps {

    /**
     * Returns the code image alone when showText is false. Otherwise it renders a caption 40
     * pixels wider than the requested code width and places it at y = heightPix, directly under a
     * code of the requested height.
     */
    public static Bitmap createCodeBitmap(Context context, String urlValue, BarcodeFormat barcodeFormat,
                                          int widthPix, int heightPix, boolean showText) {
        Bitmap mbitmaphistory = renderCode(urlValue, barcodeFormat, widthPix, heightPix);
        if (showText) {
            // 码下方附加文字
            Bitmap bit1 = renderTextBitmap(urlValue, widthPix + 40, heightPix, context);
            mbitmaphistory = combineBitmaps(mbitmaphistory, bit1, new PointF(0, heightPix));

        }

        return mbitmaphistory;
    }

    protected static Bitmap renderCode(String contentsToEncode, BarcodeFormat barcodeFormat,
                                       int widthPix, int heightPix) {
        //设置参数
        MultiFormatWriter marker = new MultiFormatWriter();
        //生成一个矩阵
        BitMatrix matrix = null;
        try {
            // Null hints leave margins and error correction to ZXing's defaults. The bitmap below
            // takes the matrix's own width and height, not widthPix and heightPix.
            matrix = marker.encode(contentsToEncode, barcodeFormat, widthPix, heightPix, null);
        } catch (WriterException e1) {
            e1.printStackTrace();
        }
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        //用一个数组来保存码的每个像素点
        int[] pixels = new int[width * height];
        // Pixels are stored row by row, so point (x, y) lands at index y * width + x; in a
        // 100-wide matrix, (3, 2) is index 203.
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                //取得指定像素点的颜色值，是黑色还是白色
                pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        //创建一个bitmap
        Bitmap bitmaphistory = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        //设置像素点
        bitmaphistory.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmaphistory;
    }

    protected static Bitmap renderTextBitmap(final String text, int width, int height, Context context) {
        TextView tv = new TextView(context);
        tv.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        tv.setText(text);
        tv.setHeight(height);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        tv.setWidth(width);
        tv.setDrawingCacheEnabled(true);
        tv.setTextColor(Color.BLACK);
        // Both specs are UNSPECIFIED, so the measured size comes from the fixed width and height
        // set above. Layout must run before buildDrawingCache, or the cache has no size.
        tv.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        tv.layout(0, 0, tv.getMeasuredWidth(), tv.getMeasuredHeight());
        tv.buildDrawingCache();
        //获取复制的view的bitmap的实例
        Bitmap bitmap = tv.getDrawingCache();
        return bitmap;
    }

    protected static Bitmap combineBitmaps(Bitmap hisBitmap, Bitmap imgCurrent, PointF point) {
        // 左侧留白
        final int offset = 20;
        // 如果两张位图有一张不存在，就直接返回。
        if (hisBitmap == null || imgCurrent == null || point == null) {
            return null;
        }
        // The canvas covers both images. For a 200-wide code and a 240-wide caption at x = 0, the
        // width is max(220, 240) = 240, and the height is the sum of both heights. ARGB_4444 uses
        // half the memory per pixel of ARGB_8888.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(hisBitmap.getWidth()
                + offset, imgCurrent.getWidth() + (int) point.x), hisBitmap.getHeight()
                + imgCurrent.getHeight(), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        // 画上第一张
        canvas.drawBitmap(hisBitmap, offset, 0, null);
        // 在指定位置画上第二张
        canvas.drawBitmap(imgCurrent, point.x, point.y, null);
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();
        return bitmap;
    }
}
