package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.ScreenUtil;
import com.chinaums.mposplugin.activity.UmsMposActivity;
import com.chinaums.mposplugin.service.MposService;
import com.chinaums.mposplugin.service.UploadEleSignatureService;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** The payment plugin as the app and the SDK reach it: its service, the courier's paired reader, its pages. */
public class Plugin {

    /**
     * What Android does when the SDK binds the plugin's MposService, and the signature upload service that it starts;
     * the courier's reader was paired earlier on the plugin's device page. Returns the upload service.
     */
    public static ServiceController<UploadEleSignatureService> bind() {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent().setComponent(new ComponentName(app, MposService.class));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                Robolectric.buildService(MposService.class, bind).create().get().onBind(bind));
        ServiceController<UploadEleSignatureService> uploads =
                Robolectric.buildService(UploadEleSignatureService.class, shadowOf(app).getNextStartedService()).create();
        ScreenUtil.getInstance().initialize(app);
        ScreenUtil.saveDriverInfo(5, "ME30", "00:11:22:33:44:55", "false", "false");
        return uploads;
    }

    /** The plugin's activity that a call started, once it has been started. */
    public static ActivityController<UmsMposActivity> open() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next = shadowOf(app).peekNextStartedActivity();
                return next != null && UmsMposActivity.class.getName().equals(next.getComponent().getClassName());
            }
        });
        return Robolectric.buildActivity(UmsMposActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    /** Waits for the page to be the plugin's current page and returns its view. */
    public static View waitForPage(final UmsMposActivity activity, final String pageId) throws Exception {
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                android.app.Fragment page = current(activity);
                return page != null && pageId.equals(page.getTag()) && page.getView() != null;
            }

            @Override
            public String toString() {
                android.app.Fragment page = current(activity);
                return pageId + " (on " + (page == null ? null : page.getTag()) + ", last toast "
                        + ShadowToast.getTextOfLatestToast() + ")";
            }
        });
        return activity.getFragmentManager().findFragmentByTag(pageId).getView();
    }

    private static android.app.Fragment current(UmsMposActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.umsmpospi_page_container);
    }

    /** The voucher is signed (where the transaction asks for a signature), and the slip is not sent on. */
    public static void signVoucher(final UmsMposActivity activity) throws Exception {
        final View voucher = waitForPage(activity, "page_electric_voucher");
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return voucher.findViewById(R.id.btn_singnature).getVisibility() == View.VISIBLE;
            }
        });
        voucher.findViewById(R.id.btn_singnature).performClick();
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !"page_electric_voucher".equals(current(activity).getTag());
            }
        });
        if ("page_electric_sign".equals(current(activity).getTag())) {
            View signPage = waitForPage(activity, "page_electric_sign");
            ViewGroup pad = (ViewGroup) signPage.findViewById(R.id.dzqm_view);
            sign(pad.getChildAt(pad.getChildCount() - 1));
            signPage.findViewById(R.id.dzqm_signature_ok).performClick();
        }
        waitForPage(activity, "page_electric_sign_msg").findViewById(R.id.btn_sign_unsend).performClick();
    }

    public static void sign(View pad) {
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 120, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 200, 40, 0));
    }
}
