/*
 * Asks the IPP pinpad to start online PIN entry for the driver's current orderId and trackRandom,
 * with pinKeyId 0; only a failure to start is reported here, as an UNKNOWN error through the
 * delegate.
 */
package com.landicorp.android.umsapi;

import android.content.Intent;
import android.os.RemoteException;

import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.landicorp.android.umsapi.service.DeviceServiceManager;
import com.landicorp.android.umsapi.service.DeviceTask;
import com.dorsaza.api.aidl.DeviceService;

class PinEntryTask extends DeviceTask {
    final NativeSwipeICCServiceDriver driver;

    PinEntryTask(NativeSwipeICCServiceDriver driver, DeviceServiceManager manager) {
        super(manager);
        this.driver = driver;
    }

    @Override
    protected void execute(DeviceService service) throws RemoteException {
        if (!getPinpad("IPP").requestOnlinePin(new Intent().putExtra("orderId", driver.orderId).putExtra("trackRandom", driver.trackRandom).putExtra("pinKeyId", 0))) {
            driver.delegate.onError(UMSSwipeBasic.ErrorCode.UNKNOWN, "PIN输入启动失败");
        }
    }
}
