/*
 * A Runnable that, when run, starts a SelectCardApduTask on the default slot through the driver's
 * service connector, throwing at once if that connector is null.
 */
package com.landicorp.android.umsapi;

import java.util.Objects;

class SearchStarterRunnable implements Runnable {
    final NativeSwipeICCServiceDriver driver;

    SearchStarterRunnable(NativeSwipeICCServiceDriver driver) {
        this.driver = driver;
    }

    @Override
    public void run() {
        new SelectCardApduTask(this, Objects.requireNonNull(driver.serviceConnector)).startWithDefaultSlot();
    }
}
