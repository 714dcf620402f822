/*
 * Adds chip card steps to the basic driver: confirming and listing offline transactions, choosing
 * an application, powering the IC card and exchanging APDUs, handing back the online result, and
 * maintaining the RID and AID tables. As in the base interface, each call reports later through
 * the delegate, here the ICC delegate.
 */
package com.chinaums.umsswipe.api;

import java.util.Hashtable;

/**
 * 带IC卡（PBOC）能力的刷卡器驱动接口
 */
public interface UMSSwipeICC extends UMSSwipeBasic {

    void confirmTransaction();

    void confirmAllOfflineTransactions();

    void getOfflineTransactions(boolean flag);

    void getOfflineTransactionInfo(String transactionId);

    void confirmOfflineTransaction(String transactionId);

    void selectApplication(int index);

    void cancelSelectApplication();

    void powerOnIcc(ICCardType cardType);

    void powerOffIcc();

    /**
     * The length travels next to the hex text; this interface does not say whether it counts bytes
     * or characters.
     */
    void sendApdu(String apdu, int apduLength);

    void sendOnlineProcessResult(Hashtable<String, String> result);

    /**
     * Operation chooses add, remove or remove-all; UMSSwipeICCDelegate has matching result
     * callbacks for RID and AID updates.
     */
    void updateRID(Operation operation, String data);

    void updateAID(Operation operation, String data);

    /**
     * The only method here declared to throw a checked Exception, so every caller must catch it or
     * declare it.
     */
    void showConfirmDCCAgreement(Hashtable<String, String> agreementInfo) throws Exception;
}
