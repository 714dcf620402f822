/*
 * Deferred work item: when run, it starts an ActivateCardTask for the driver, whose
 * serviceConnector must already be non-null.
 */
package com.landicorp.android.umsapi;

import java.util.Objects;

class DeferredStarter implements Runnable {
    DeferredStarter(NativeSwipeICCServiceDriver driver) {
        this.driver = driver;
    }

    @Override
    public void run() {
        new ActivateCardTask(this, Objects.requireNonNull(driver.serviceConnector)).start();
    }

    final NativeSwipeICCServiceDriver driver;
}
