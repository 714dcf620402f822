// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): PIN entry on the reader keypad.
package com.newland.mtype.module.common.pin;

import com.newland.mtype.Module;
import com.newland.mtype.event.DeviceEventListener;

import java.util.concurrent.TimeUnit;

public interface PinInput extends Module {

    void startStandardPinInput(WorkingKey key, PinManageType manageType, AccountInputType accountType, String account,
                               byte[] pinLengthRange, boolean isEnterEnabled, String showMsg, long timeout,
                               TimeUnit unit, DeviceEventListener<PinInputFinishedEvent> listener);

    void cancelPinInput();
}
