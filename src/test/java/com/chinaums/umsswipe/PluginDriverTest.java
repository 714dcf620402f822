package com.chinaums.umsswipe;

import android.app.Application;

import com.chinaums.mposplugin.DriverInfoHolder;
import com.chinaums.mposplugin.ScreenUtil;
import com.chinaums.mposplugin.aar.UmsPayManager;
import com.chinaums.mposplugin.model.DriverInfo;
import com.chinaums.umsswipe.drivers.UMSSwipeDelegateAdaptor;
import com.newland.umsswipe.impl.NewlandMe30Pos;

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

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PluginDriverTest {

    private Application app;
    private final Delegate delegate = new Delegate();

    static class Delegate extends UMSSwipeDelegateAdaptor {
        volatile boolean connected;
        volatile Hashtable<String, String> info;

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
    public void savedBluetoothReaderIsTheNewlandDriverAndReportsItsDeviceInfo() throws Exception {
        UmsPayManager.getInstance().init(app);
        ScreenUtil.saveDriverInfo(5, "ME30", "00:11:22:33:44:55", "false", "true");

        final DriverInfo current = DriverInfoHolder.getCurrentDriver();
        assertTrue(current.driver instanceof NewlandMe30Pos);
        current.driver.setUMSSwipeDelegate(delegate);
        current.driver.startBluetooth(current.driverName, current.driverIdentifier);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return delegate.connected;
            }
        });

        current.driver.getDeviceInfo();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return delegate.info != null;
            }
        });
        assertEquals("N3000000001", delegate.info.get("deviceId"));
        assertEquals("true", delegate.info.get("isSupportedIC"));
        assertEquals("true", delegate.info.get("isSupportedPrinter"));
        assertEquals("4", delegate.info.get("batteryLevel"));
        assertEquals("false", delegate.info.get("isAIDLoaded"));

        current.driver.stopBluetooth();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !delegate.connected;
            }
        });
    }
}
