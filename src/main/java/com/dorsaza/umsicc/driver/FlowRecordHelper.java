/*
 * Stores a FlowRecord as a 3-byte BCD trace number followed by a gzip-compressed JSON body, and
 * reads that layout back. Both directions turn the JSON to and from bytes with the platform
 * default charset, so the writer and the reader must share the same default.
 */
package com.dorsaza.umsicc.driver;

import android.util.Log;

import com.chinaums.umsicc.api.param.FlowRecord;
import com.dorsaza.umsicc.driver.mpos.util.ByteUtils;
import com.dorsaza.umsicc.driver.mpos.util.IoUtils;
import com.dorsaza.umsicc.driver.mpos.util.JsonUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 交易流水序列化
 */
public class FlowRecordHelper {

    private static final String logTag = "FlowRecordHelper";

    /**
     * 从二进制数据恢复FlowRecord
     */
    public static FlowRecord fromBytes(byte[] bytes) {
        FlowRecord flowRecord;
        ByteArrayInputStream ins = new ByteArrayInputStream(bytes);
        GZIPInputStream gins = null;
        try {

            // 跳过开头3个字节的流水号
            byte[] typeBytes = new byte[3];
            // The header is read and thrown away, so every field of the restored record comes from
            // the JSON body.
            IoUtils.readBytes(ins, typeBytes);

            gins = new GZIPInputStream(ins);
            ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
            IoUtils.readToStream(gins, bos);
            byte[] data = bos.toByteArray();

            flowRecord = JsonUtils.fromJson(new String(data),
                    FlowRecord.class);

        } catch (Exception ex) {
            Log.e(logTag, "error to restore FlowRecord from bytes", ex);
            // Any failure, such as short input, a bad gzip stream or bad JSON, yields an empty
            // FlowRecord rather than null, so callers cannot spot a failure with a null check.
            flowRecord = new FlowRecord();
        } finally {
            IoUtils.closeStream(gins);
        }
        return flowRecord;
    }

    /**
     * 把FlowRecord转换为二进制数据
     */
    public static byte[] toBytes(FlowRecord fr) {
        ByteArrayOutputStream result = new ByteArrayOutputStream(1024);
        GZIPOutputStream gos = null;
        try {
            // 先存入流水号，3个字节BCD编码
            result.write(ByteUtils.toBCDDataBytes(fr.sysTraceAuditNum));

            gos = new GZIPOutputStream(result);
            byte[] data = JsonUtils.toJson(fr).getBytes();
            gos.write(data);
            gos.flush();
        } catch (IOException ex) {
            Log.e(logTag, "error to save FlowRecord to bytes", ex);
        } finally {
            IoUtils.closeStream(gos);
        }
        return result.toByteArray();
    }
}
