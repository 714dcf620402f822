/*
 * Runs a camera preview and tries to decode every frame until one yields a code. The camera is
 * opened in onResume and released in onPause, while the surface arrives separately through the
 * holder callback; preview starts from whichever of the two comes second, since it needs both.
 */
package com.chinaums.dhjt.utils.activity;

import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.chinaums.commondhjt.utils.MyLog;
import com.chinaums.dhjt.GlobalData;
import com.chinaums.dhjt.R;
import com.chinaums.dhjt.activity.BaseActivity;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.decoding.CaptureActivityHandler;

/**
 * 扫描运单条码/二维码：识别出的单号放入GlobalData._scanResult后关闭，由打开扫描的页面在onResume中取用
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = CaptureActivity.class.getSimpleName();
    private Camera camera;
    private SurfaceHolder surfaceHolder;
    private MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        setTitle("扫一扫");
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Throws RuntimeException when the camera is busy or absent, which ends the screen
            // with a toast.
            camera = Camera.open();
            camera.setPreviewCallback(this);
            if (surfaceHolder != null) {
                startPreview();
            }
        } catch (RuntimeException e) {
            MyLog.log(e);
            toast("无法打开相机");
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // The callback is cleared before stopping so no frame reaches onPreviewFrame on a
            // released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(surfaceHolder);
            // Rotates only the on-screen preview to portrait; the byte data handed to
            // onPreviewFrame keeps the sensor's orientation.
            camera.setDisplayOrientation(90);
            camera.startPreview();
        } catch (Exception e) {
            MyLog.log(e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so a later onResume waits for surfaceCreated instead of previewing onto a
        // destroyed surface.
        surfaceHolder = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Width and height tell the decoder how to read the raw frame bytes.
        Camera.Size size = camera.getParameters().getPreviewSize();
        try {
            Result result = CaptureActivityHandler.decodeFrame(reader, data, size.width, size.height);
            // Trimmed before storing; finishing from here leads to onPause, which releases the
            // camera.
            GlobalData._scanResult = result.getText().trim();
            finish();
        } catch (ReaderException e) {
            // 本帧未识别到条码，继续等待下一帧
        }
    }
}
