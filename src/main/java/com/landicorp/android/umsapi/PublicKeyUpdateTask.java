/*
 * Applies one change to the CA public key set held by the inserted-card EMV handler and reports
 * the outcome through onReturnUpdateRIDResult. ADD wraps keyData in an intent, REMOVE passes the
 * string directly along with Integer.MIN_VALUE, and REMOVE_ALL ignores it.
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

class PublicKeyUpdateTask extends DeviceTask {
    final NativeSwipeICCServiceDriver driver;
    private final UMSSwipeBasic.Operation operation;
    private final String keyData;

    PublicKeyUpdateTask(NativeSwipeICCServiceDriver driver,
                        DeviceServiceManager manager,
                        UMSSwipeBasic.Operation operation,
                        String keyData) {
        super(manager);
        this.driver = driver;
        this.operation = operation;
        this.keyData = keyData;
    }

    @Override
    protected void execute(DeviceService service) throws RemoteException {
        // Each branch fetches its own handler from the service connector.
        EMVL2Handler emvHandler;
        switch (operation) {
            case ADD:
                emvHandler = driver.serviceConnector.getEmvHandler(CardType.CARD_INSERT, "USERCARD");
                emvHandler.setPublicKeyParameter(new Intent().putExtra("CAPublicKey", keyData));
                break;
            case REMOVE:
                emvHandler = driver.serviceConnector.getEmvHandler(CardType.CARD_INSERT, "USERCARD");
                // Integer.MIN_VALUE is sent unchanged as the second argument for every removal.
                emvHandler.removePublicKeyParameter(keyData, Integer.MIN_VALUE);
                break;
            case REMOVE_ALL:
                emvHandler = driver.serviceConnector.getEmvHandler(CardType.CARD_INSERT, "USERCARD");
                emvHandler.clearPublicKeyParameters();
                break;
            // Other operations skip the handler and report false at once.
            default:
                driver.delegate.onReturnUpdateRIDResult(false);
                return;
        }
        // The handler's last error decides the result: zero reports true, anything else false; any
        // return value of the call is not examined.
        boolean z = true;
        if (emvHandler.getLastError() != 0) {
            z = false;
        }
        driver.delegate.onReturnUpdateRIDResult(z);
    }
}
