/*
 * Runnable that starts a CardInStatusTask on the driver's service connector; a null connector
 * throws NullPointerException before any task is created.
 */
package com.landicorp.android.umsapi;

import java.util.Objects;

class InitTaskRunner implements Runnable {
    final NativeSwipeICCServiceDriver driver;


    InitTaskRunner(NativeSwipeICCServiceDriver driver) {
        this.driver = driver;
    }

    @Override
    public void run() {
        new CardInStatusTask(this, Objects.requireNonNull(driver.serviceConnector)).startWithDefaultSlot();
    }
}
