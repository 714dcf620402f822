package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.chinaums.commondhjt.aidl.MyService;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.ResultListener;
import com.chinaums.mposplugin.activity.UmsMposActivity;
import com.chinaums.mposplugin.service.MposService;
import com.chinaums.mposplugin.service.UploadEleSignatureService;
import com.newland.me.MESeriesDriver;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The plugin as the app's SDK reaches it: MyService binds MposService, whose pages run in UmsMposActivity. */
public class Plugin {
    private static final String DESCRIPTOR = "com.chinaums.mposplugin.service.IUmsMposService";
    private static IBinder binder;
    private static ServiceController<UploadEleSignatureService> uploads;
    private static final List<ActivityController<UmsMposActivity>> pages = new ArrayList<ActivityController<UmsMposActivity>>();

    /** What Android does when the SDK binds the plugin's service, with the signature upload service that it starts. */
    public static void bind() {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent().setComponent(new ComponentName(app, MposService.class));
        binder = Robolectric.buildService(MposService.class, bind).create().get().onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), binder);
        uploads = Robolectric.buildService(UploadEleSignatureService.class, shadowOf(app).getNextStartedService()).create();
    }

    /** Destroys the pages that open started (those not destroyed yet) and the upload service that bind started. */
    public static void close() {
        for (ActivityController<UmsMposActivity> page : pages) {
            if (!page.get().isDestroyed()) {
                page.destroy();
            }
        }
        pages.clear();
        if (uploads != null) {
            uploads.destroy();
            uploads = null;
        }
    }

    /**
     * The courier pairs the ME30 reader (the stand-in) on the plugin's device page: 设置 on the prompt "请选择刷卡器"
     * where the page asks for a reader, then 蓝牙, the search, ME30 and 确定.
     */
    public static void pairReader(final UmsMposActivity activity) throws Exception {
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                android.app.Fragment page = current(activity);
                return prompt() != null || page != null && "page_device_setting".equals(page.getTag());
            }
        });
        if (prompt() != null) {
            prompt().findViewById(R.id.btn_prompt_two_yes).performClick();
        }
        View page = waitForPage(activity, "page_device_setting");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        page.findViewById(R.id.bluetooth_button).performClick();
        discoverReader();
        shadowOf(activity.getMainLooper()).idle();
        ListView devices = (ListView) page.findViewById(R.id.lv_devices);
        for (int i = 0; i < devices.getAdapter().getCount(); i++) {
            View row = devices.getAdapter().getView(i, null, devices);
            if (MESeriesDriver.NAME.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) {
                devices.performItemClick(row, i, i);
            }
        }
        // the page connects once the phone state may be read, which the courier allows
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        page.findViewById(R.id.confirm_button).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing() || !"page_device_setting".equals(current(activity).getTag());
            }
        });
    }

    private static Dialog prompt() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.btn_prompt_two_yes) != null ? dialog : null;
    }

    /** 重新刷卡 on the swipe page once the reader waits for a card: the courier swipes a card the first read does not take. */
    public static void swipeAgain(UmsMposActivity activity) throws Exception {
        final View swipe = waitForPage(activity, "page_swipe_card").findViewById(R.id.btn_swipe_card);
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return swipe.isEnabled();
            }
        });
        swipe.performClick();
    }

    /** The plugin's activity that a call started, once it has been started (close destroys it). */
    public static ActivityController<UmsMposActivity> open() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next = shadowOf(app).peekNextStartedActivity();
                return next != null && UmsMposActivity.class.getName().equals(next.getComponent().getClassName());
            }
        });
        ActivityController<UmsMposActivity> page = Robolectric.buildActivity(UmsMposActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        pages.add(page);
        return page;
    }

    /** Runs the main looper, its clock going with the time, until the condition holds (at most twenty seconds). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + condition);
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Waits until the page is the one shown and returns its view. */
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

    /** Listens to one MyService call and waits for its answer. */
    public static class Answer implements MyService.MyListener {
        private final AtomicReference<Bundle> result = new AtomicReference<Bundle>();

        @Override
        public void umsServiceResult(Bundle bundle) {
            result.set(bundle);
        }

        public Bundle await() throws Exception {
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return result.get() != null;
                }
            });
            return result.get();
        }
    }

    /** The SDK's generic call (invokeWithResult, on the service bound last) of the function the bundle's functionType names. */
    public static void invoke(Bundle bundle, Answer answer) throws Exception {
        transact(binder, IBinder.FIRST_CALL_TRANSACTION + 18, bundle, answer.result);
    }

    /** A call on the plugin's service binder as the SDK's proxy makes it: the bundle, then the callback that takes the answer. */
    public static void transact(IBinder service, int code, Bundle args, final AtomicReference<Bundle> result) throws Exception {
        ResultListener.Stub callback = new ResultListener.Stub() {
            @Override
            public void onResult(Bundle bundle) {
                result.set(bundle);
            }

            @Override
            public IBinder asBinder() {
                return this;
            }
        };
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        data.writeInt(1);
        args.writeToParcel(data, 0);
        data.writeStrongBinder(callback);
        service.transact(code, data, reply, 0);
        reply.readException();
        data.recycle();
        reply.recycle();
    }

    /** The cardholder draws a stroke on the signature pad. */
    public static void sign(View pad) {
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 120, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 200, 40, 0));
    }

    private static android.app.Fragment current(UmsMposActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.umsmpospi_page_container);
    }

    /** The holder signs the voucher (where the transaction asks for a signature) and sends no slip. */
    public static void signVoucher(final UmsMposActivity activity) throws Exception {
        final View voucher = waitForPage(activity, "page_electric_voucher");
        waitFor(new Callable<Boolean>() {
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

    /** A Bluetooth search as Android reports it, in which the ME30 reader (the stand-in) answers. */
    public static void discoverReader() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothDevice reader = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MESeriesDriver.ADDRESS);
        shadowOf(reader).setName(MESeriesDriver.NAME);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, reader));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    }
}
