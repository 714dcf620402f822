/*
 * Core driver contract. The caller sets a delegate, then issues commands; most commands return
 * nothing and deliver their result later through the matching UMSSwipeBasicDelegate callback. The
 * nested enums fix the options passed in and the outcomes reported back, and PbocOption is matched
 * by ordinal, so its constant order is part of the contract.
 */
package com.chinaums.umsswipe.api;

import java.util.Hashtable;

/**
 * 刷卡器驱动基本接口：结果经UMSSwipeBasicDelegate回调
 */
public interface UMSSwipeBasic {

    /**
     * The link kinds the driver can use; no method in this interface takes one as a parameter.
     */
    enum ConnectionMode {BLUETOOTH, USB_CABLE}

    // 顺序与驱动中按ordinal的分支一致
    enum PbocOption {
        /**
         * New options belong at the end only: inserting one shifts the ordinal of every later
         * constant, and the driver's branches would then pick the wrong option.
         */
        MSC_PAY, ONLINE_PAY, ONLINE_INQUIRY, ONLINE_CREDIT_FOR_LOAD, OFFLINE_INQUIRY_BALANCE,
        OFFLINE_INQUIRY_TRANSACTIONS, ONLINE_CANCEL, ONLINE_OFFLINE_PAY, AUTHORIZATION,
        AUTHORIZATION_CANCEL, AUTHORIZATION_COMPLETE, AUTHORIZATION_SETTLEMENT,
        AUTHORIZATION_COMPLETE_VOID, OFFLINE_PAY, GET_TRACK2, ONLINE_PAY_ICCARD_MUST_QPASS,
        AUTHORIZATION_ICCARD_MUST_QPASS, ONLINE_REFUND, GET_CARD_INFO,
        AUTHORIZATION_CANCEL_ICCARD_MUST_QPASS, AUTHORIZATION_COMPLETE_ICCARD_MUST_QPASS,
        AUTHORIZATION_COMPLETE_VOID_ICCARD_MUST_QPASS, BEA_ONLINE_PAY, BEA_CNY_ONLINE_PAY
    }

    enum TransactionType {GOODS, TRANSFER}

    /**
     * The outcome of checkCard, reported through onReturnCheckCardResult rather than returned.
     */
    enum CheckCardResult {NONE, ICC, NOT_ICC, BAD_SWIPE, MCR, NO_RESPONSE, QPASS, PENDING_PROCESS, OLD_DEVICE, MAG_HEAD_FAIL}

    /**
     * Failure kinds, delivered to the delegate's onError together with a message.
     */
    enum ErrorCode {UNKNOWN, TIMEOUT, COMM_ERROR, INPUT_INVALID, INPUT_OUT_OF_RANGE, CMD_NOT_AVAILABLE, DEVICE_BUSY}

    enum PINResult {ENTERED, BYPASS, CANCEL, UNSUPPORTED}

    enum TransactionResult {APPROVED, DECLINED, CANCEL, TERMINATED, OFFLINE_ACCEPTED, DEVICE_ERROR}

    enum PrintInfoResult {OK, NO_PAPER, FAIL, NOT_SUPPORTED}

    enum BatteryStatus {LOW, CRITICALLY_LOW}

    enum UpgradeFirmwareInfo {STARTING, LOADING, FINISHED, FAILED}

    enum ICCardType {CPUCARD, AT24CXX, SLE44X2, SLE44X8, AT88SC102, AT88SC1604, AT88SC1608, M1CARD}

    enum Operation {ADD, REMOVE, REMOVE_ALL}

    /**
     * The commands below return nothing and report through the delegate, so the delegate has to be
     * set before they are issued.
     */
    void setUMSSwipeDelegate(UMSSwipeBasicDelegate delegate);

    /**
     * Answers at once as a boolean, unlike checkDevice, whose answer comes back later through
     * onReturnCheckDeviceResult.
     */
    boolean isDevicePresent();

    void startAudio();

    void stopAudio();

    void checkDevice();

    void getDeviceInfo();

    void getKsn();

    void authenticateDevice(String authRandom);

    /**
     * transactionInfo is a string table whose keys this interface does not fix.
     */
    void checkCard(PbocOption pbocOption, TransactionType transactionType, Hashtable<String, String> transactionInfo);

    void requestPIN();

    /**
     * Also answered directly, not through the delegate.
     */
    String getApiVersion();

    void notifyLanguageSwitch(String language);

    void printInfo(int type, String printInfo);

    void resetUMSSwipe();

    void upgradeFirmware(byte[] data);

    /**
     * Pairs with stopBluetooth, as startAudio pairs with stopAudio.
     */
    void startBluetooth(String deviceName, String identifier);

    void stopBluetooth();
}
