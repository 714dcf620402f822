/*
 * Powers down whichever card PowerOnTask last set up, chosen by driver.pendingCount, and always
 * reports success.
 */
package com.landicorp.android.umsapi;

import android.os.RemoteException;

import com.landicorp.android.umsapi.service.DeviceServiceManager;
import com.landicorp.android.umsapi.service.DeviceTask;
import com.dorsaza.api.aidl.DeviceService;

/**
 * 卡下电
 */
class PowerOffTask extends DeviceTask {
    final NativeSwipeICCServiceDriver driver;


    PowerOffTask(NativeSwipeICCServiceDriver driver, DeviceServiceManager manager) {
        super(manager);
        this.driver = driver;
    }

    @Override
    protected void execute(DeviceService deviceService) throws RemoteException {
        // pendingCount 1 follows an AT88SC102 power-up, so the industry reader is powered down and
        // dropped; 2 follows an M1CARD power-up, whose handles are only cleared; any other value
        // powers down a fresh USERCARD contact reader.
        if (driver.pendingCount == 1) {
            if (driver.icCardReader != null) {
                driver.icCardReader.powerDownIndustry();
                driver.icCardReader = null;
            }

        } else if (driver.pendingCount == 2) {
            driver.m1CardHandler = null;
            driver.rfCardReader = null;
            driver.responseBytes = null;

        } else {
            getICCardReader("USERCARD").powerDown();
        }
        driver.delegate.onReturnPowerOffIccResult(true);
    }
}
