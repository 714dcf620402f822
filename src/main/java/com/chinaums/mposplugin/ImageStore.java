/*
 * Saves, loads and deletes PNG images by file name in one directory, and builds QR code bitmaps.
 * Every path comes from getImageDir, which needs the application context from MyApplication.
 */
package com.chinaums.mposplugin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.chinaums.commondhjt.utils.QRCodeUtil;
import com.chinaums.mposplugin.app.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 签名图片存放目录：<filesDir>/images/
 */
public class ImageStore {
    private static ImageStore instance;

    private ImageStore() {
    }

    public static synchronized ImageStore getInstance() {
        if (instance == null) {
            instance = new ImageStore();
        }
        return instance;
    }

    public static String getImageDir() {
        File dir = new File(MyApplication.getAppContext().getFilesDir(), "images");
        // Created on every call if absent; the trailing separator lets callers append a bare file
        // name.
        dir.mkdirs();
        return dir.getPath() + File.separator;
    }

    public Bitmap loadBitmap(String fileName) {
        File file = new File(getImageDir() + fileName);
        // Null for a missing file, and decodeFile can also return null for unreadable data.
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    public void saveBitmap(Bitmap bitmap, String fileName) throws IOException {
        FileOutputStream out = new FileOutputStream(getImageDir() + fileName);
        try {
            // PNG is lossless, so the quality value does not change the output; the stream is
            // closed even when compress throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }

    public void deleteImage(String fileName) {
        if (fileName != null) {
            // Null names are ignored, and a failed delete is not reported.
            new File(getImageDir() + fileName).delete();
        }
    }

    /**
     * 正方形二维码图片（边长 width，调用方给的宽高相同，不加 logo）；内容为空或生成失败时为 null
     */
    public static Bitmap createQrBitmap(String content, int width, int height, Bitmap logo) {
        try {
            return QRCodeUtil.getQrCodeImage(content, width);
        } catch (Exception e) {
            LogUtil2.error("二维码生成失败", e);
            return null;
        }
    }
}
