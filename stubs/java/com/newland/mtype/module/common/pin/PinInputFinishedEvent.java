// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): result of a PIN entry.
package com.newland.mtype.module.common.pin;

import com.newland.mtype.event.DeviceEvent;

public class PinInputFinishedEvent implements DeviceEvent {

    private final byte[] encrypPin;
    private final byte[] ksn;
    private final boolean userCanceled;
    private final Throwable exception;

    public PinInputFinishedEvent(byte[] encrypPin, byte[] ksn, boolean userCanceled, Throwable exception) {
        this.encrypPin = encrypPin;
        this.ksn = ksn;
        this.userCanceled = userCanceled;
        this.exception = exception;
    }

    public boolean isUserCanceled() {
        return userCanceled;
    }

    public boolean isSuccess() {
        return !userCanceled && exception == null;
    }

    public boolean isFailed() {
        return exception != null;
    }

    public byte[] getEncrypPin() {
        return encrypPin;
    }

    public byte[] getKsn() {
        return ksn;
    }

    public Throwable getException() {
        return exception;
    }
}
