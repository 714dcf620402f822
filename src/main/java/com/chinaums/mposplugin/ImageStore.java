package com.chinaums.mposplugin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.chinaums.mposplugin.app.MyApplication;

import java.io.File;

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
        dir.mkdirs();
        return dir.getPath() + File.separator;
    }

    public Bitmap loadBitmap(String fileName) {
        File file = new File(getImageDir() + fileName);
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }
}
