// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): result of openCardReader.
package com.newland.mtype.module.common.cardreader;

import com.newland.mtype.ModuleType;
import com.newland.mtype.event.DeviceEvent;

public class OpenCardReaderEvent implements DeviceEvent {

    private final ModuleType[] openedCardReaders;
    private final boolean userCanceled;
    private final Throwable exception;

    public OpenCardReaderEvent(ModuleType[] openedCardReaders, boolean userCanceled, Throwable exception) {
        this.openedCardReaders = openedCardReaders;
        this.userCanceled = userCanceled;
        this.exception = exception;
    }

    public ModuleType[] getOpenedCardReaders() {
        return openedCardReaders;
    }

    public boolean isUserCanceled() {
        return userCanceled;
    }

    public boolean isSuccess() {
        return exception == null && !userCanceled;
    }

    public Throwable getException() {
        return exception;
    }
}
