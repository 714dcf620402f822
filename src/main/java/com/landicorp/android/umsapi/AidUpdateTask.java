/*
 * Applies one change to the EMV application (AID) list of the inserted-card EMV handler and
 * reports the outcome through the driver's delegate. ADD sends the AID inside an intent, REMOVE
 * passes the string directly, and REMOVE_ALL ignores it; each branch fetches its own handler from
 * the driver's service connector.
 */
package com.landicorp.android.umsapi;

import android.content.Intent;
import android.os.RemoteException;

import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.landicorp.android.umsapi.service.CardType;
import com.landicorp.android.umsapi.service.DeviceServiceManager;
import com.landicorp.android.umsapi.service.DeviceTask;
import com.dorsaza.api.aidl.DeviceService;
import com.dorsaza.api.aidl.EMVL2Handler;

class AidUpdateTask extends DeviceTask {
    final NativeSwipeICCServiceDriver driver;
    private final UMSSwipeBasic.Operation operation;
    private final String aid;

    AidUpdateTask(NativeSwipeICCServiceDriver driver, DeviceServiceManager manager, UMSSwipeBasic.Operation operation, String aid) {
        super(manager);
        this.driver = driver;
        this.operation = operation;
        this.aid = aid;
    }

    @Override
    protected void execute(DeviceService service) throws RemoteException {
        // Assigned in every case branch; the default branch returns before it is ever read.
        EMVL2Handler emvHandler;
        switch (operation) {
            case ADD:
                emvHandler = driver.serviceConnector.getEmvHandler(CardType.CARD_INSERT, "USERCARD");
                emvHandler.addAidParameter(new Intent().putExtra("AID", aid));
                break;
            case REMOVE:
                emvHandler = driver.serviceConnector.getEmvHandler(CardType.CARD_INSERT, "USERCARD");
                emvHandler.removeAidParameter(aid);
                break;
            case REMOVE_ALL:
                emvHandler = driver.serviceConnector.getEmvHandler(CardType.CARD_INSERT, "USERCARD");
                emvHandler.clearAidParameters();
                break;
            // Any other operation makes no handler call and reports failure at once.
            default:
                driver.delegate.onReturnUpdateAIDResult(false);
                return;
        }
        // Success is judged only by the handler's last error after the call: zero reports true,
        // any other value reports false.
        boolean z = true;
        if (emvHandler.getLastError() != 0) {
            z = false;
        }
        driver.delegate.onReturnUpdateAIDResult(z);
    }
}
