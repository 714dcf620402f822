package testsupport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.chinaums.mposplugin.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.activity.MipcaActivityCapture;
import com.google.zxing.common.BitMatrix;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The plugin's barcode scanner as the phone runs it: opened by a page for request 4096, its camera, its result. */
public class Scanner {

    /** Starts the scanner that the host opened for request 4096, with its preview surface ready. */
    public static ActivityController<MipcaActivityCapture> open(final Activity host) throws Exception {
        final ShadowActivity.IntentForResult[] scanRequest = new ShadowActivity.IntentForResult[1];
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ShadowActivity.IntentForResult next;
                while (scanRequest[0] == null && (next = shadowOf(host).getNextStartedActivityForResult()) != null) {
                    scanRequest[0] = next.requestCode == 4096 ? next : null;
                }
                return scanRequest[0] != null;
            }
        });
        assertEquals(MipcaActivityCapture.class.getName(), scanRequest[0].intent.getComponent().getClassName());
        // the phone plays the scanner's beep
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo();
            }
        });
        ActivityController<MipcaActivityCapture> scanner = Robolectric.buildActivity(MipcaActivityCapture.class, scanRequest[0].intent).setup();
        SurfaceView preview = (SurfaceView) scanner.get().findViewById(R.id.preview_view);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        return scanner;
    }

    /** The camera shows the code as a barcode; the scanner decodes it and closes. */
    public static void show(final MipcaActivityCapture scanner, String code) throws Exception {
        Camera.Size size = camera(scanner).getParameters().getPreviewSize();
        shadowOf(camera(scanner)).invokePreviewCallback(barcodeFrame(code, size.width, size.height));
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return scanner.isFinishing();
            }
        });
    }

    /** A camera preview frame (luminance plane of NV21) showing the text as a Code 128 barcode. */
    public static byte[] barcodeFrame(String text, int width, int height) throws Exception {
        BitMatrix code = new MultiFormatWriter().encode(text, BarcodeFormat.CODE_128, width - 80, height / 3);
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, 0, width * height, (byte) 0xFF);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    frame[(y + height / 3) * width + x + 40] = 0;
                }
            }
        }
        return frame;
    }

    /** Hands the closed scanner's result back to the host that opened it. */
    public static void close(Activity host, ActivityController<MipcaActivityCapture> scanner) {
        shadowOf(host).receiveResult(scanner.getIntent(), shadowOf(scanner.get()).getResultCode(), shadowOf(scanner.get()).getResultIntent());
        scanner.pause().stop().destroy();
    }

    private static Camera camera(MipcaActivityCapture scanner) {
        return ReflectionHelpers.getField(scanner.getCameraManager(), "camera");
    }
}
