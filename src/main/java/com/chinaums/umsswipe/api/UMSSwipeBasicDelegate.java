/*
 * Callbacks the driver makes back to the app: link and plug events, the answer to each
 * UMSSwipeBasic command, prompts such as waiting for a card or text to display, and errors with an
 * ErrorCode. Most answers carry string tables, so their keys are agreed outside these signatures.
 */
package com.chinaums.umsswipe.api;

import java.util.ArrayList;
import java.util.Hashtable;

public interface UMSSwipeBasicDelegate {

    void onDeviceConnected();

    void onDeviceDisconnected();

    void onDevicePlugged();

    void onDeviceUnplugged();

    /**
     * The answer to checkDevice.
     */
    void onReturnCheckDeviceResult(boolean result);

    void onReturnDeviceInfo(Hashtable<String, String> deviceInfo);

    void onReturnPrintInfoResult(UMSSwipeBasic.PrintInfoResult printInfoResult);

    void onReturnKsn(Hashtable<String, String> ksn);

    void onReturnAuthenticateDeviceResult(String authData, String deviceId);

    void onReturnCheckCardResult(UMSSwipeBasic.CheckCardResult checkCardResult, Hashtable<String, String> cardData);

    void onReturnPINResult(UMSSwipeBasic.PINResult pinResult, String pinBlock, String extra);

    void onReturnPAN(String pan);

    void onWaitingForCard();

    void onBatteryLow(UMSSwipeBasic.BatteryStatus batteryStatus);

    void onDisplayText(String text);

    /**
     * The count and the list arrive separately, and nothing in the signature forces them to agree.
     */
    void onReturnGetOfflineTransactionsResult(int count, ArrayList<Hashtable<String, String>> transactions);

    void onReturnUpgradeFirmwareProgress(UMSSwipeBasic.UpgradeFirmwareInfo upgradeFirmwareInfo, String message);

    void onReturnGetOfflineTransactionInfoResult(Hashtable<String, String> transactionInfo);

    void onNoDeviceDetected();

    /**
     * Errors use the ErrorCode enum here, not the int code of the reader listeners.
     */
    void onError(UMSSwipeBasic.ErrorCode errorCode, String message);
}
