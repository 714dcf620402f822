/*
 * Sends the given content and page count to the device printer in one intent; this task itself
 * makes no delegate callback.
 */
package com.landicorp.android.umsapi;

import android.content.Intent;
import android.os.RemoteException;

import com.landicorp.android.umsapi.service.DeviceServiceManager;
import com.landicorp.android.umsapi.service.DeviceTask;
import com.dorsaza.api.aidl.DeviceService;

class PrintTask extends DeviceTask {
    final NativeSwipeICCServiceDriver driver;
    private final String content;
    private final int pageCount;

    PrintTask(NativeSwipeICCServiceDriver driver, DeviceServiceManager manager, String content, int pageCount) {
        super(manager);
        this.driver = driver;
        this.content = content;
        this.pageCount = pageCount;
    }

    @Override
    protected void execute(DeviceService service) throws RemoteException {
        // pageCount is passed unchanged, with no check for zero or negative values.
        getPrinter().startPrint(new Intent().putExtra("content", this.content).putExtra("pageCount", this.pageCount));
    }
}
