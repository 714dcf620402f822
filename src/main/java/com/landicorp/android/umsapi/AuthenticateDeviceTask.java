/*
 * Sends the supplied auth code to the device service and passes the returned authData and deviceId
 * strings to the delegate. If the service returns no bundle, an error is reported instead.
 */
package com.landicorp.android.umsapi;

import android.os.Bundle;
import android.os.RemoteException;

import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.landicorp.android.umsapi.service.DeviceServiceManager;
import com.landicorp.android.umsapi.service.DeviceTask;
import com.dorsaza.api.aidl.DeviceService;

class AuthenticateDeviceTask extends DeviceTask{
    final NativeSwipeICCServiceDriver driver;
    private final String authCode;

    AuthenticateDeviceTask(NativeSwipeICCServiceDriver driver, DeviceServiceManager deviceServiceManager, String authCode) {
        super(deviceServiceManager);
        this.driver = driver;
        this.authCode = authCode;
    }

    @Override
    protected void execute(DeviceService deviceService) throws RemoteException {
        Bundle bundle = deviceService.authenticateDevice(authCode);

        // A null bundle is the only failure checked here; a key missing from a non-null bundle
        // reaches the delegate as a null string.
        if (bundle == null) {
            driver.delegate.onError(UMSSwipeBasic.ErrorCode.UNKNOWN,"设备未登录主控");
            return;
        }

        driver.delegate.onReturnAuthenticateDeviceResult(
            bundle.getString("authData"),
            bundle.getString("deviceId")
        );
    }
}
