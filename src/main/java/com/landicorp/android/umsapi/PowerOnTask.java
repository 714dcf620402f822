/*
 * Powers up or activates a card by requested type, storing on the driver the handles and the
 * pendingCount that PowerOffTask later uses to undo it.
 */
package com.landicorp.android.umsapi;

import android.content.Intent;
import android.os.RemoteException;

import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.landicorp.android.umsapi.service.DeviceServiceManager;
import com.landicorp.android.umsapi.service.DeviceTask;
import com.dorsaza.api.aidl.DeviceService;

/**
 * 卡上电
 */
class PowerOnTask extends DeviceTask {

    final NativeSwipeICCServiceDriver driver;
    private final UMSSwipeBasic.ICCardType cardType;

    PowerOnTask(NativeSwipeICCServiceDriver driver, DeviceServiceManager manager, UMSSwipeBasic.ICCardType cardType) {
        super(manager);
        this.driver = driver;
        this.cardType = cardType;
    }

    @Override
    protected void execute(DeviceService service) throws RemoteException {
        Intent intent = new Intent();
        boolean result;
        // AT88SC102 keeps the reader on the driver so CardApduTask's industry auth, read and write
        // can use it.
        if (cardType == UMSSwipeBasic.ICCardType.AT88SC102) {
            driver.pendingCount = 1;
            driver.icCardReader = getICCardReader("USERCARD");
            result = driver.icCardReader.powerUpIndustry(intent, "AT102");
        } else if (cardType == UMSSwipeBasic.ICCardType.M1CARD) {
            // Previous M1 handles are cleared before a new reader replaces them.
            driver.responseBytes = null;
            driver.m1CardHandler = null;
            driver.rfCardReader = null;
            driver.pendingCount = 2;
            driver.rfCardReader = getRFCardReader("USERCARD");
            result = driver.rfCardReader.activate(driver.lastCommand, intent);
            // The activation's respData is kept as responseBytes, which CardApduTask passes to
            // authority when authenticating.
            driver.responseBytes = intent.getByteArrayExtra("respData");
            driver.m1CardHandler = getM1CardHandler(driver.lastCommand);
        } else {
            driver.pendingCount = 0;
            result = getICCardReader("USERCARD").powerUp(intent);
        }
        // Absent ksn or atr extras arrive as null, and a missing atrLength as -1.
        driver.delegate.onReturnPowerOnIccResult(result, intent.getStringExtra("ksn"), intent.getStringExtra("atr"), intent.getIntExtra("atrLength", -1));
    }
}
