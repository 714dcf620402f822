/*
 * Starts waiting for a card by first authenticating with the auth code. It keeps the returned
 * authData on the driver, where ActivateCardTask later passes it to the EMV handler, and builds
 * one intent carrying orderId and trackRandom. That same intent starts a search on each reader
 * whose driver flag is set, and then the delegate is told to wait for a card.
 */
package com.landicorp.android.umsapi;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.landicorp.android.umsapi.service.DeviceServiceManager;
import com.landicorp.android.umsapi.service.DeviceTask;
import com.dorsaza.api.aidl.DeviceService;
import com.dorsaza.api.aidl.RFCardReader;

class StartSearchTask extends DeviceTask {
    final NativeSwipeICCServiceDriver driver;
    private final String authCode;
    private final String orderId;
    private final String trackRandom;

    StartSearchTask(NativeSwipeICCServiceDriver driver, DeviceServiceManager deviceServiceManager,
                           String authCode, String orderId, String trackRandom) {
        super(deviceServiceManager);
        this.driver = driver;
        this.authCode = authCode;
        this.orderId = orderId;
        this.trackRandom = trackRandom;
    }

    @Override
    protected void execute(DeviceService deviceService) throws RemoteException {

        Bundle ret = deviceService.authenticateDevice(authCode);
        // A null bundle stops the task before any driver field changes or any reader starts.
        if (ret == null) {
            driver.delegate.onError(UMSSwipeBasic.ErrorCode.UNKNOWN,"设备调用流程异常");
            return;
        }
        driver.pendingOrderId = ret.getString("authData");
        driver.pendingIntent = new Intent()
            .putExtra("orderId", orderId)
            .putExtra("trackRandom", trackRandom);

        if (driver.onlineEnabled) { //swipe card allowed
            getMagCardReader().startSearch(driver.pendingIntent);
        }
        if (driver.cardEnabled) {//insert card allowed
            getICCardReader("USERCARD").startSearch(driver.pendingIntent);
        }
        if (driver.pinEnabled) {//contactless card allowed
            RFCardReader reader = getRFCardReader("USERCARD");
            reader.startSearch(driver.pendingIntent);
        }
        // This is reached even when no reader flag is set, so the delegate is told to wait
        // although no search was started.
        driver.delegate.onWaitingForCard();
    }
}
