package com.chinaums.umsswipe;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.chinaums.mposplugin.DriverInfoHolder;
import com.chinaums.mposplugin.aar.UmsPayManager;
import com.chinaums.mposplugin.model.DriverInfo;
import com.chinaums.umsswipe.drivers.UMSSwipeDelegateAdaptor;
import com.chinaums.xgdswipe.apiimpl.UMSSwipeICCImpl;
import com.dorsaza.upos.uapi.UposDeviceService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Hashtable;
import java.util.concurrent.Callable;

import testsupport.Gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PluginDriverTest {

    private Application app;
    private final Delegate delegate = new Delegate();

    static class Delegate extends UMSSwipeDelegateAdaptor {
        volatile boolean connected;
        volatile Hashtable<String, String> info;
        volatile Hashtable<String, String> ksn;

        @Override
        public void onDeviceConnected() {
            connected = true;
        }

        @Override
        public void onDeviceDisconnected() {
            connected = false;
        }

        @Override
        public void onReturnDeviceInfo(Hashtable<String, String> deviceInfo) {
            info = deviceInfo;
        }

        @Override
        public void onReturnKsn(Hashtable<String, String> ksn) {
            this.ksn = ksn;
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        DriverInfoHolder.setCurrentDriver(null);
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        Gateway.waitFor(condition);
    }

    @Test
    public void onUposTerminalsTheDriverLogsInToTheUposServiceAndReturnsTheKsn() throws Exception {
        PackageInfo upos = new PackageInfo();
        upos.packageName = "com.dorsaza.upos.uapi";
        shadowOf(app.getPackageManager()).installPackage(upos);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.umsapi.native_device_service").setPackage("com.dorsaza.upos.uapi"),
                new ComponentName("com.dorsaza.upos.uapi", "UposService"), new UposDeviceService(app));
        UmsPayManager.getInstance().init(app);

        DriverInfo current = DriverInfoHolder.getCurrentDriver();
        assertEquals(11, current.driverId);
        assertTrue(current.driver instanceof UMSSwipeICCImpl);
        current.driver.setUMSSwipeDelegate(delegate);
        current.driver.startBluetooth(current.driverName, current.driverIdentifier);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return delegate.connected;
            }
        });

        current.driver.getKsn();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return delegate.ksn != null;
            }
        });
        assertEquals("UPOS00000001", delegate.ksn.get("deviceId"));
        assertEquals("FFFF0123456789A00002", delegate.ksn.get("pbocKsn"));
    }
}
