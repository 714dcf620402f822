/*
 * Owns the one Camera used for scanning: init creates the process-wide instance, openDriver opens
 * the camera onto a surface, startPreview and stopPreview track whether frames flow, and
 * requestPreviewFrame hands a single frame to a Handler. Calls go open, start, request frames,
 * then stop or close; while no camera is open the other methods do nothing. getFramingRect depends
 * only on the screen and is computed once.
 */
package com.google.zxing.client.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * 扫码用的相机：打开、预览、闪光灯，按需把一帧预览交给解码线程；取景框取屏幕中部
 */
public final class CameraManager {
    /**
     * Null until init, so get() before init returns null.
     */
    private static CameraManager cameraManager;

    private final Context context;
    private Camera camera;
    private Rect framingRect;
    private boolean previewing;

    private CameraManager(Context context) {
        this.context = context;
    }

    /**
     * Only the first call's context is kept; later calls do nothing.
     */
    public static void init(Context context) {
        if (cameraManager == null) {
            cameraManager = new CameraManager(context);
        }
    }

    public static CameraManager get() {
        return cameraManager;
    }

    public void openDriver(SurfaceHolder holder) throws IOException {
        // A second call while open keeps the first surface; closeDriver must come first to open on
        // a new holder.
        if (camera == null) {
            // Opens the first back-facing camera; Android returns null when there is none, which
            // becomes an IOException.
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("no camera");
            }
            camera.setPreviewDisplay(holder);
            // Rotates only the on-screen preview; the frame bytes handed out stay in the sensor's
            // orientation.
            camera.setDisplayOrientation(90);
        }
    }

    public void closeDriver() {
        if (camera != null) {
            // Preview stops before release, and resetting camera to null lets openDriver open it
            // again.
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void startPreview() {
        // The previewing flag makes repeated starts and stops do nothing.
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    /** 下一帧预览到来时发给 handler：what 消息，obj 为帧数据，arg1/arg2 为宽高 */
    public void requestPreviewFrame(final Handler handler, final int what) {
        if (camera != null && previewing) {
            // One shot: each call yields at most one frame, so the receiver must ask again for the
            // next; nothing is requested while preview is stopped.
            camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    Camera.Size size = camera.getParameters().getPreviewSize();
                    // Width and height go in arg1 and arg2 and the raw frame in obj, the layout
                    // the decode handler reads.
                    handler.obtainMessage(what, size.width, size.height, data).sendToTarget();
                }
            });
        }
    }

    public void enableFlashlight() {
        setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public void disableFlashlight() {
        setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    /**
     * Reads, changes and writes back the camera's parameters as one set.
     */
    private void setFlashMode(String mode) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }

    public Rect getFramingRect() {
        // Cached after the first call, so a later change of screen size or rotation leaves it as
        // it was.
        if (framingRect == null) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // A square three quarters of the shorter side, centred across and a third of the spare
            // height down: 1080 by 1920 gives side 810, left 135, top 370, so the rect runs from
            // 135,370 to 945,1180.
            int side = Math.min(metrics.widthPixels, metrics.heightPixels) * 3 / 4;
            int left = (metrics.widthPixels - side) / 2;
            int top = (metrics.heightPixels - side) / 3;
            framingRect = new Rect(left, top, left + side, top + side);
        }
        return framingRect;
    }
}
