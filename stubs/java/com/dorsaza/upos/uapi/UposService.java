// Stand-in for the device-service app of a UPOS / Landi terminal: the Service that the drivers bind for the action
// com.umsapi.native_device_service; its binder is UposDeviceService.
package com.dorsaza.upos.uapi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class UposService extends Service {

    private UposDeviceService binder;

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new UposDeviceService(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
