/*
 * Device task run for a non-gas IC card: it powers up the USERCARD reader, then starts an EMV
 * process and reports the outcome to the owner's driver delegate.
 */
package com.landicorp.android.umsapi;

import android.content.Intent;
import android.os.RemoteException;

import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.landicorp.android.umsapi.service.CardType;
import com.landicorp.android.umsapi.service.DeviceServiceManager;
import com.landicorp.android.umsapi.service.DeviceTask;
import com.dorsaza.api.aidl.DeviceService;
import com.dorsaza.api.aidl.ICCardReader;

class IcCardPowerUpTask extends DeviceTask {
    IcCardPowerUpTask(IcCardListener owner, DeviceServiceManager manager) {
        super(manager);
        this.owner = owner;
    }

    @Override
    protected void execute(DeviceService service) throws RemoteException {
        ICCardReader reader = getICCardReader("USERCARD");
        // On success, cardSlot is set before getEmvHandler reads it, so the handler is bound to
        // the inserted card.
        if (reader.powerUp(new Intent())) {
            owner.driver.cardSlot = CardType.CARD_INSERT;
            owner.driver.emvHandler = owner.driver.serviceConnector.getEmvHandler(owner.driver.cardSlot, "USERCARD");
            // authData is added first, so a requestIntent extra with the same name overrides it.
            Intent extras = new Intent().putExtra("authData", owner.driver.pendingOrderId).putExtras(owner.driver.requestIntent);
            if (owner.driver.emvHandler.startProcess(extras)) {
                owner.driver.delegate.onStartPboc();
            } else if (extras.getBooleanExtra("hasPendingTransaction", false)) {
                owner.driver.notifyLastEMVData(extras);
            } else {
                owner.driver.emvHandler.abortProcess();
                owner.driver.delegate.onError(UMSSwipeBasic.ErrorCode.DEVICE_BUSY, "设备忙，正在进行IC卡交互");
            }
        } else {
            // A failed power-up powers the card down and sends two errors in turn: first the
            // reader's last-error text, then a retry prompt.
            reader.powerDown();
            owner.driver.delegate.onError(UMSSwipeBasic.ErrorCode.UNKNOWN, "卡片上电失败, " + owner.getIcErrorMessage(reader.getLastError()));
            owner.driver.delegate.onError(UMSSwipeBasic.ErrorCode.UNKNOWN, "读取IC卡错误，请刷卡或按取消键退出");
        }
    }

    final IcCardListener owner;
}
