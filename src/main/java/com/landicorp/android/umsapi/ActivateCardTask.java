/*
 * Activates a contactless card found by the search and, for most card kinds, starts the EMV
 * process on it. The driver's lastStatus picks the card type passed to activate, and an
 * unsupported status or a failed activation is reported through the delegate. On success the task
 * records the device id and the RF slot on the driver. It then gets an EMV handler for that slot
 * and starts it with the authData saved by StartSearchTask plus the driver's request extras.
 */
package com.landicorp.android.umsapi;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.landicorp.android.umsapi.service.CardType;
import com.landicorp.android.umsapi.service.DeviceServiceManager;
import com.landicorp.android.umsapi.service.DeviceTask;
import com.dorsaza.api.aidl.DeviceService;
import com.dorsaza.api.aidl.RFCardReader;

class ActivateCardTask extends DeviceTask {
    final DeferredStarter owner;

    ActivateCardTask(DeferredStarter owner, DeviceServiceManager deviceServiceManager) {
        super(deviceServiceManager);
        this.owner = owner;
    }

    @Override
    protected void execute(DeviceService deviceService) throws RemoteException {
        Intent intent = new Intent();
        String cardType;
        RFCardReader reader = getRFCardReader("USERCARD");

        // Example: lastStatus 2 activates the card as "PRO", while 0 or 5 falls to the default
        // branch and activate is never called.
        switch (owner.driver.lastStatus) {
            case 1: {
                cardType = "TYPEB";
                break;
            }
            case 2: {
                cardType = "PRO";
                break;
            }
            case 3: {
                cardType = "S50";
                break;
            }
            case 4: {
                cardType = "S70";
                break;
            }
            default: {
                owner.driver.delegate.onError(UMSSwipeBasic.ErrorCode.UNKNOWN, "不支持该卡片，请使用银行卡");
                return;
            }
        }
        boolean result = reader.activate(cardType, intent);
        // Status 3 has its own error text, and a successful activation of that type ends here
        // without the EMV steps below.
        if (owner.driver.lastStatus == 3) {
            if (!result) {
                owner.driver.delegate.onError(UMSSwipeBasic.ErrorCode.UNKNOWN, "读取燃气卡错误，请按取消键退出");
                return;
            }
        } else if (!result) {
            owner.driver.delegate.onError(UMSSwipeBasic.ErrorCode.UNKNOWN, "读取IC卡错误，请刷卡或按取消键退出");
            return;
        }else{
            Bundle bundle = deviceService.getDeviceID();
            owner.driver.errorMessage=bundle.getString("deviceId");
            owner.driver.cardSlot = CardType.CARD_RF;
            owner.driver.emvHandler = owner.driver.serviceConnector.getEmvHandler(owner.driver.cardSlot, "USERCARD");
            Intent intent1 = new Intent()
                .putExtra("authData", owner.driver.pendingOrderId)
                .putExtras(owner.driver.requestIntent);
            // A false start is split by the hasPendingTransaction extra read back from intent1. If
            // it is true, that intent goes to notifyLastEMVData; otherwise the process is aborted
            // and DEVICE_BUSY is reported.
            if (owner.driver.emvHandler.startProcess(intent1)) {
                owner.driver.delegate.onStartPboc();
            } else if (intent1.getBooleanExtra("hasPendingTransaction", false)) {
                owner.driver.notifyLastEMVData(intent1);
            } else {
                owner.driver.emvHandler.abortProcess();
                owner.driver.delegate.onError(UMSSwipeBasic.ErrorCode.DEVICE_BUSY, "设备忙，正在进行IC卡交互");
            }
        }
    }
}
