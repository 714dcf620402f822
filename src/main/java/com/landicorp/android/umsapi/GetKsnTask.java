/*
 * Fetches the key serial numbers from the device service and passes deviceId, trackKsn, pbocKsn
 * and pinKsn to the delegate in a Hashtable. If no bundle comes back, an error is reported
 * instead.
 */
package com.landicorp.android.umsapi;

import android.os.Bundle;
import android.os.RemoteException;

import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.landicorp.android.umsapi.service.DeviceServiceManager;
import com.landicorp.android.umsapi.service.DeviceTask;
import com.dorsaza.api.aidl.DeviceService;

import java.util.Hashtable;

class GetKsnTask extends DeviceTask {
    final NativeSwipeICCServiceDriver driver;

    GetKsnTask(NativeSwipeICCServiceDriver driver, DeviceServiceManager deviceServiceManager) {
        super(deviceServiceManager);
        this.driver = driver;
    }

    @Override
    protected void execute(DeviceService deviceService) throws RemoteException {
        Bundle bundle = deviceService.getKsn();
        if (bundle == null) {
            driver.delegate.onError(UMSSwipeBasic.ErrorCode.UNKNOWN,"终端未登录主控");
            return;
        }
        Hashtable<String, String> ksns = new Hashtable<>();
        // The deviceId is also kept in driver.errorMessage, the same field ActivateCardTask fills
        // after a contactless activation. A null value here makes the following Hashtable put
        // throw.
        driver.errorMessage=bundle.getString("deviceId");
        ksns.put("deviceId", driver.errorMessage);
        ksns.put("trackKsn", bundle.getString("trackKsn"));
        ksns.put("pbocKsn", bundle.getString("pbocKsn"));
        ksns.put("pinKsn", bundle.getString("pinKsn"));
        driver.delegate.onReturnKsn(ksns);
    }

}
