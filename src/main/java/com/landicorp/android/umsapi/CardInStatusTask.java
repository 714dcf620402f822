/*
 * Reports a card-present status for one IC slot through the delegate's APDU callback, always as a
 * successful frame.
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

class CardInStatusTask extends DeviceTask {
    final InitTaskRunner owner;

    CardInStatusTask(InitTaskRunner owner, DeviceServiceManager manager) {
        super(manager);
        this.owner = owner;
    }

    @Override
    protected void execute(DeviceService service) {
        // IC1 is the default; the driver's lastError text picks IC2 or IC3 only on an exact match,
        // and any other text, including IC1, stays on IC1. A null lastError throws
        // NullPointerException at the first equals call.
        CardSlot slot = CardSlot.IC1;
        if (owner.driver.lastError.equals("IC1")) {
            slot = CardSlot.IC1;
        } else if (owner.driver.lastError.equals("IC2")) {
            slot = CardSlot.IC2;
        } else if (owner.driver.lastError.equals("IC3")) {
            slot = CardSlot.IC3;
        }
        byte[] statusBytes = CardFrame.buildSlotStatus(slot, CardStatus.CARD_IN);
        String response = CardFrame.buildFrame(ResultCode.SUCCESS, statusBytes, (Context) this.owner.driver.delegate);
        this.owner.driver.delegate.onReturnApduResult(true, response, response.length() / 2);
    }
}
