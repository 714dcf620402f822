// Stand-in for the device-service app of a UPOS / Landi terminal: its printer binder. It keeps the pages it printed
// and tells PRT.onFinish the result: 0 printed, 0xF2 (hardware error) for a job with nothing to print.
package com.dorsaza.upos.uapi;

import android.content.Intent;

import com.dorsaza.api.aidl.Printer;

import java.util.ArrayList;
import java.util.List;

public class UposPrinter extends Printer.Stub {

    private final UposDeviceService service;
    private final List<String> printed = new ArrayList<String>();

    UposPrinter(UposDeviceService service) {
        this.service = service;
    }

    public synchronized List<String> getPrinted() {
        return new ArrayList<String>(printed);
    }

    @Override
    public void startPrint(final Intent intent) {
        service.worker.execute(new Runnable() {
            public void run() {
                String content = intent.getStringExtra("content");
                int result = 0xF2;
                if (content != null && content.length() > 0) {
                    synchronized (UposPrinter.this) {
                        printed.add(content);
                    }
                    result = 0;
                }
                service.broadcast("PRT.onFinish", new Intent().putExtra("result", result));
            }
        });
    }
}
