/*
 * Builds a reply frame for the delegate's APDU result from the driver's lastStatus. A known status
 * is saved as a command name on the driver and answered with a success frame that reports a card
 * in the RF slot. Any other status gets an error frame.
 */
package com.landicorp.android.umsapi;

import android.content.Context;

import com.landicorp.android.umsapi.service.DeviceServiceManager;
import com.landicorp.android.umsapi.service.DeviceTask;
import com.landicorp.icard.CardFrame;
import com.landicorp.icard.CardSlot;
import com.landicorp.icard.CardStatus;
import com.landicorp.icard.ResultCode;
import com.dorsaza.api.aidl.DeviceService;

class SelectCardApduTask extends DeviceTask {
    final SearchStarterRunnable runnable;

    SelectCardApduTask(SearchStarterRunnable runnable, DeviceServiceManager deviceServiceManager) {
        super(deviceServiceManager);
        this.runnable = runnable;
    }

    @Override
    protected void execute(DeviceService deviceService) {
        String command;
        // Status 1 gives "CPU" here, whereas ActivateCardTask maps the same status to "TYPEB".
        switch (runnable.driver.lastStatus) {
            case 1:
                command = "CPU";
                break;
            case 2:
                command = "PRO";
                break;
            case 3:
                command = "S50";
                break;
            case 4: {
                command = "S70";
                break;
            }
            default: {
                // The delegate is cast to Context for buildFrame, so a delegate that is not a
                // Context throws ClassCastException.
                String msg = CardFrame.buildFrame(ResultCode.ERROR, null, (Context) runnable.driver.delegate);
                // The third argument is half the length of the frame string; for example, a
                // 24-character frame gives 12.
                runnable.driver.delegate.onReturnApduResult(false, msg, msg.length() / 2);
                return;
            }
        }
        runnable.driver.lastCommand = command;
        byte[] apduRaw = CardFrame.buildSlotStatus(CardSlot.RF, CardStatus.CARD_IN);
        String msg = CardFrame.buildFrame(ResultCode.SUCCESS, apduRaw, (Context) runnable.driver.delegate);
        runnable.driver.delegate.onReturnApduResult(true, msg, msg.length() / 2);
    }
}
