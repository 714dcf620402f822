package com.chinaums.umsswipe.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.Hashtable;

public interface UMSSwipeICCDelegate extends UMSSwipeBasicDelegate {

    void onReturnTransactionResult(UMSSwipeBasic.TransactionResult transactionResult, Hashtable<String, String> transactionData);

    void onReturnConfirmDCCAgreementResult(String result);

    void onReturnOfflineInquiry(Hashtable<String, Object> inquiryData);

    void onRequestSelectApplication(ArrayList<String> applications);

    void onReturnPowerOnIccResult(boolean success, String ksn, String atr, int atrLength);

    void onRequestOnlineProcess(Hashtable<String, String> transactionData);

    void onStartPboc();

    void onReturnPowerOffIccResult(boolean success);

    void onReturnApduResult(boolean success, String apdu, int apduLength);

    void onReturnUpdateRIDResult(boolean success);

    void onReturnUpdateAIDResult(boolean success);

    void onPowerDown();

    Context getDriverContext() throws Exception;
}
