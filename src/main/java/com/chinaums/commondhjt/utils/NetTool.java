/*
 * Two stream and form helpers: one reads an InputStream fully into a byte array, the other joins
 * ContentValues into a key=value string separated by "&".
 */
package com.chinaums.commondhjt.utils;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class NetTool {
    /**
     * 读输入流里的数据
     */
    public static byte[] readInputStream(InputStream is) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte buf[] = new byte[1024];
        int len = -1;
        try {
            // Reads 1024-byte chunks until read returns -1; on an IOException, the bytes read so
            // far are still returned, and the stream is left open for the caller to close.
            while ((len = is.read(buf)) > -1) {
                bos.write(buf, 0, len);
            }
            bos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bos.toByteArray();
    }

    /**
     * 讲contentvalue转成字符串
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static String parse2String(ContentValues values) {
        StringBuilder sBuffer = new StringBuilder();

        // Values are appended without URL encoding, in keySet order, e.g. a=1 and b=x give
        // "a=1&b=x".
        for (String key : values.keySet()) {
            Object obj = values.get(key);
            sBuffer.append(key).append("=").append(obj.toString()).append("&");
        }
        //去掉最后一个&
        if (sBuffer.length() > 0) {
            sBuffer.deleteCharAt(sBuffer.length() - 1);
        }

        return sBuffer.toString();
    }
}
