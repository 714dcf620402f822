/*
 * Runs the scan loop between the main thread and a private decode thread. The constructor starts
 * preview and asks for one frame, which goes to decodeHandler; the decode thread runs decodeFrame
 * and posts DECODED or DECODE_FAILED back to this handler on the main looper. A failure asks for
 * the next frame, while a success goes to the activity and ends the loop until
 * restartPreviewAndDecode is called. quitSynchronously stops the thread and drops results still
 * queued.
 */
package com.google.zxing.client.decoding;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.activity.MipcaActivityCapture;
import com.google.zxing.common.HybridBinarizer;

import java.util.Hashtable;
import java.util.Vector;

/**
 * 扫码页的解码循环：取一帧预览交给解码线程，识别出条码后回到主线程交给扫码页，否则再取下一帧
 */
public final class CaptureActivityHandler extends Handler {
    /**
     * DECODE is only sent to decodeHandler, the other two only to this handler.
     */
    private static final int DECODE = 1;
    private static final int DECODED = 2;
    private static final int DECODE_FAILED = 3;

    private final MipcaActivityCapture activity;
    private final HandlerThread decodeThread = new HandlerThread("decode");
    private final Handler decodeHandler;
    /**
     * Used only by decode on the decode thread, which handles one message at a time, so it never
     * works on two frames at once.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    /**
     * Cleared by quitSynchronously, so results already in flight are ignored.
     */
    private boolean running = true;

    public CaptureActivityHandler(MipcaActivityCapture activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
        super(Looper.getMainLooper());
        this.activity = activity;
        Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>();
        // With no formats the hint is left out and the reader tries every format it supports.
        if (decodeFormats != null && !decodeFormats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        reader.setHints(hints);
        decodeThread.start();
        // Decodes whatever arrives, without looking at what, on the decode thread.
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                decode((byte[]) message.obj, message.arg1, message.arg2);
            }
        };
        // Preview is started before the first frame request, since a frame can only come from a
        // running preview.
        activity.getCameraManager().startPreview();
        restartPreviewAndDecode();
    }

    private void decode(byte[] data, int width, int height) {
        try {
            // Runs on the decode thread; obtainMessage on this handler queues the outcome for the
            // main thread.
            obtainMessage(DECODED, decodeFrame(reader, data, width, height)).sendToTarget();
        } catch (ReaderException e) {
            obtainMessage(DECODE_FAILED).sendToTarget();
        }
    }

    /**
     * 一帧相机预览（YUV，亮度在前，宽 width 高 height）里的条码；本帧没有可识别的条码时抛 ReaderException。
     * 应用自己的扫码页（运单号）也用它
     */
    public static Result decodeFrame(MultiFormatReader reader, byte[] data, int width, int height) throws ReaderException {
        try {
            // Scans the whole frame, from 0,0 to width,height, unflipped; HybridBinarizer turns
            // the luminance into black and white before the reader looks for codes.
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false))));
        } finally {
            // Reset in finally, so state left by one frame, decoded or not, does not carry into
            // the next.
            reader.reset();
        }
    }

    @Override
    public void handleMessage(Message message) {
        // After quitSynchronously, late results are dropped and the activity hears nothing more.
        if (!running) {
            return;
        }
        if (message.what == DECODED) {
            // No new frame is asked for here, so scanning pauses until restartPreviewAndDecode.
            activity.handleDecode((Result) message.obj, null);
        } else if (message.what == DECODE_FAILED) {
            activity.getCameraManager().requestPreviewFrame(decodeHandler, DECODE);
        }
    }

    public void restartPreviewAndDecode() {
        activity.getCameraManager().requestPreviewFrame(decodeHandler, DECODE);
        activity.drawViewfinder();
    }

    public void quitSynchronously() {
        running = false;
        activity.getCameraManager().stopPreview();
        // Quitting the looper drops decode requests not yet started; join waits up to 500 ms for a
        // decode in progress, then goes on regardless.
        decodeThread.quit();
        try {
            decodeThread.join(500);
        } catch (InterruptedException ignored) {
        }
        // Removes results the decode thread posted before it stopped.
        removeMessages(DECODED);
        removeMessages(DECODE_FAILED);
    }
}
