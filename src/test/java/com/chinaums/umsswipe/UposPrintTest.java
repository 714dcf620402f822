package com.chinaums.umsswipe;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.chinaums.umsswipe.api.UMSSwipeICC;
import com.chinaums.umsswipe.drivers.UMSSwipeDelegateAdaptor;
import com.chinaums.umsswipe.drivers.UmsSwipeDriverFactory;
import com.chinaums.xgdswipe.apiimpl.UMSSwipeICCImpl;
import com.dorsaza.api.aidl.DeviceService;
import com.dorsaza.upos.uapi.UposPrinter;
import com.dorsaza.upos.uapi.UposService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import testsupport.Gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UposPrintTest {

    static class Delegate extends UMSSwipeDelegateAdaptor {
        volatile boolean connected;
        volatile UMSSwipeBasic.PrintInfoResult printed;

        @Override
        public void onDeviceConnected() {
            connected = true;
        }

        @Override
        public void onDeviceDisconnected() {
            connected = false;
        }

        @Override
        public void onReturnPrintInfoResult(UMSSwipeBasic.PrintInfoResult result) {
            printed = result;
        }
    }

    @Test
    public void theUposDriverPrintsTheSlipCommandsAsAPageWithTheirQrCode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.umsapi.native_device_service").setPackage("com.dorsaza.upos.uapi");
        DeviceService service = (DeviceService) Robolectric.setupService(UposService.class).onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.dorsaza.upos.uapi", "UposService"), service.asBinder());
        // as in a fresh app process: the factory makes the UPOS driver singleton anew for this application
        Field instance = UMSSwipeICCImpl.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        final Delegate delegate = new Delegate();
        UMSSwipeICC driver = UmsSwipeDriverFactory.newDriverInstance(11, app);
        driver.setUMSSwipeDelegate(delegate);
        driver.startBluetooth(null, null);
        Gateway.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return delegate.connected;
            }
        });

        driver.printInfo(1, "!hz l\n!asc s\n*text c 签购单 SLIP\n*qrcode c https://pay.invalid/q?no=1\n*feedline 2\n");
        Gateway.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return delegate.printed != null;
            }
        });
        assertEquals(UMSSwipeBasic.PrintInfoResult.OK, delegate.printed);
        String page = ((UposPrinter) service.getPrinter()).getPrinted().get(0);
        assertTrue(page, page.contains("<div class='c'><span class='hz-l'>签购单</span><span class='asc-s'>&ensp;SLIP</span></div>"));
        assertTrue(page, page.contains("<img src='data:image/png;base64,"));
        assertTrue(page, page.contains("title='https://pay.invalid/q?no=1'"));
        driver.stopBluetooth();
        Gateway.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !delegate.connected;
            }
        });
    }
}
