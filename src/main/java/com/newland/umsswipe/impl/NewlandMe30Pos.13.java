package com.newland.umsswipe.impl;
import android.os.Handler;

import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.chinaums.umsswipe.api.UMSSwipeICC;
import com.chinaums.umsswipe.api.UMSSwipeICCDelegate;
import com.newland.mtype.Device;
import com.newland.mtype.ModuleType;
import com.newland.mtype.common.NewlandMe30PosLanguage;
import com.newland.mtype.event.DeviceEvent;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.keyboard.KeyBoard;
import com.newland.mtype.module.common.keyboard.KeyMode;
import com.newland.mtype.module.common.lcd.LCD;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.umsswipe.log.DeviceLoggerFactory;
import com.newland.umsswipe.log.MyDeviceLogger;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class NewlandMe30Pos implements UMSSwipeICC{

    private Device device;
    private UMSSwipeICCDelegate umsSwipeBasicDelegate;
    
    private UMSSwipeBasic.PbocOption pbocOptionNow;
    private String currencySymbolNow;

	private EmvTransController controller;

    @Override
    public void showConfirmDCCAgreement(Hashtable<String, String> info) throws Exception {
        String seller = info.get("disclosure");
        String dccAmount = info.get("amountForeignCurrency");
        String dccCurrencyCode = info.get("foreignCurrencyCode");
        BigDecimal dcc = BigDecimal.ZERO;
        if(dccCurrencyCode != null && dccCurrencyCode.toLowerCase().equals("cny")) {
            // Foreign amount arrives in minor units and is converted to two decimals, e.g. "12345"
            // becomes 123.45. It is only converted when the currency code is "cny" in any case;
            // otherwise it stays zero.
            dcc = parseDecimal(dccAmount).divide(BigDecimal.valueOf(100)).setScale(2, RoundingMode.HALF_DOWN);
        }

        // CNY amount is also in minor units, e.g. "10000" becomes 100.00; rounding is half-down at
        // two places.
        String amountCny = parseDecimal(info.get("amountCny"))
                .setScale(2, RoundingMode.HALF_DOWN).divide(BigDecimal.valueOf(100))
                .setScale(2, RoundingMode.HALF_DOWN).toString();
        String rate = info.get("rate");
        String markup = info.get("markup");

        StringBuilder dispalyBuilder = new StringBuilder();
        appendLine(dispalyBuilder, "CNY", amountCny);
        // Width is measured in GBK bytes so that a Chinese character counts as two columns,
        // matching how the terminal display lays out text.
        int countCny = dispalyBuilder.toString().getBytes("GBK").length;
        append(dispalyBuilder, NewlandMe30PosLanguage.SHOW_CONFIRM_DCC_AGREEMENT_EXCHANGE_RATE.toString(), rate);
        dispalyBuilder.append("  ");
        append(dispalyBuilder, NewlandMe30PosLanguage.SHOW_CONFIRM_DCC_AGREEMENT_RAISE_PRICE.toString(), markup);
        int countRate = dispalyBuilder.toString().getBytes("GBK").length;
        // Compares the GBK bytes of the rate and markup segment with the CNY line. Over 20 bytes
        // gets two spaces as a separator; otherwise a line break is used.
        if(countRate - countCny > 20){
            dispalyBuilder.append("  ");
        }else{
            dispalyBuilder.append("\r\n");
        }
        appendLine(dispalyBuilder, dccCurrencyCode, dcc.toString());
        // Menu text for the two choices read below: key 1 for the foreign currency, key 2 for CNY.
        dispalyBuilder.append("1."+ dccCurrencyCode + "          2.CNY" + "\r\n");
        String displayTxt = dispalyBuilder.toString();
        System.out.println(displayTxt);
        Set<KeyMode> keys = new HashSet<KeyMode>();
        keys.add(KeyMode.NUM_1);
        keys.add(KeyMode.NUM_2);
        // Blocks for up to 30 seconds and only accepts keys 1 and 2 as input.
        byte selectKey = ((KeyBoard)device.getStandardModule(ModuleType.COMMON_KEYBOARD)).readWithWords(keys, displayTxt, 30, TimeUnit.SECONDS);
        logger.debug("showConfirmDCCAgreement selectKey = " + selectKey);
        // Result sent to the delegate. "00" means foreign currency accepted after the disclosure
        // was confirmed, and "02" means CNY was chosen. "01" covers everything else, including
        // timeout and a declined disclosure.
        String dccAcceptResult = "01";
        // 49 and 50 are the ASCII codes of '1' and '2'. Any other value, such as a timeout, keeps
        // "01".
        switch (selectKey) {
            case 49: // key '1'
                byte disclosureKey = drawString(seller, 30);
                logger.debug("showConfirmDCCAgreement disclosureKey = " + disclosureKey);
                // anything other than the enter key (13) cancels the transaction
                if (disclosureKey != 13) {
                    if(controller != null) {
                        controller.cancelEmv();
                    }
                    // The cancel path still falls through to report "01" to the delegate below.
                    onReturnTransactionResult(UMSSwipeBasic.TransactionResult.CANCEL,
                            new Hashtable<String, String>());
                } else {
                    dccAcceptResult = "00";
                }
                break;
            case 50: // key '2'
                dccAcceptResult = "02";
                break;
            default:
                break;
        }
        logger.debug("showConfirmDCCAgreement dccAcceptResult = " + dccAcceptResult);
        // Reached on every path that does not throw, so the delegate gets exactly one answer per
        // prompt.
        umsSwipeBasicDelegate.onReturnConfirmDCCAgreementResult(dccAcceptResult);
    }
    
    @Override
    public void notifyLanguageSwitch(String languageCode) {
        // A null code makes the string switch throw NullPointerException. Unknown codes throw
        // before any language state changes.
        switch (languageCode) {
            case "en-US":
                NewlandMe30PosLanguage.setLanguage(NewlandMe30PosLanguage.LanguageType.English);
                break;
            case "zh-CN":
                NewlandMe30PosLanguage.setLanguage(NewlandMe30PosLanguage.LanguageType.Chinese);
                break;
            default:
                throw new IllegalArgumentException("unsupport language code " + languageCode);
        }
        // The global language is always switched. The LCD only follows when a live device is
        // attached.
        if (device != null && device.isAlive()) {
            ((LCD)device.getStandardModule(ModuleType.COMMON_LCD)).setLanguage(NewlandMe30PosLanguage.getLanguage());
        }
    }

	/**
	 * Reports no device and returns without prompting when the Bluetooth check fails. Any
	 * exception is swallowed and the screen is cleared, so the caller never sees a failure.
	 */
	public void testPinInput(AccountInputType accountInputType, String s) {
        try {
            boolean deviceConnected = checkBTState();

            if (!deviceConnected) {
                onNoDeviceDetected();
                return;
            }
            startPininput(accountInputType, s);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                LCD lcd = (LCD) device.getStandardModule(ModuleType.COMMON_LCD);
                lcd.clearScreen();
            } catch (Exception e1) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the PBOC option before confirming, with fixed sample amount, card number and expiry.
     */
    public boolean testConfirm1() {
        pbocOptionNow = UMSSwipeBasic.PbocOption.GET_TRACK2;
        return confirmCardInfo("100.00","623063000100010001","201801");
    }

    /**
     * Sets the PBOC option and currency symbol before confirming a fixed sample amount.
     */
    public boolean testConfirm2() {
        pbocOptionNow = UMSSwipeBasic.PbocOption.BEA_ONLINE_PAY;
        currencySymbolNow = "SGD";
        return confirmOnlineTransaction("100.00");
    }

    private boolean checkString(String text) {
        return text != null;
    }

    private String getString(String text) {
        return text == null ? "" : text;
    }

    @Override
	public void startAudio() {
		
	}

	@Override
	public void stopAudio() {
		
	}

    @Override
    public String getApiVersion() {
        // Fixed driver version string reported to callers.
        return "NewlandME30_Android_Driver_3.0.0.2";
    }

    @Override
    public void cancelSelectApplication() {
        
    }

    @Override
    public void selectApplication(int appIndex) {
        
    }

    /**
     * Lets a caller block until one device event arrives. The isClosed check under the lock means
     * an event delivered before startWait2 is not missed.
     */
    private class EventWaiter<T extends DeviceEvent> implements DeviceEventListener<T> {
        private T event;
        private final Object syncObj = new Object();
        private boolean isClosed = false;
    
        /**
         * Returns at once if the event already came; otherwise waits for onEvent's notify.
         */
        void startWait2() throws InterruptedException {
            synchronized(syncObj) {
                if(!this.isClosed) {
                    syncObj.wait();
                }
            }
        }
    
        @Override
        public void onEvent(T t, Handler handler) {
            // The event is stored before the flag is set under the lock, so a woken waiter finds
            // it in place.
            this.event = t;
            synchronized(syncObj) {
                this.isClosed = true;
                syncObj.notify();
            }
        }
    
        @Override
        public Handler getUIHandler() {
            // No UI handler is supplied to the device layer.
            return null;
        }
    
    }
    
    /**
     * Same wait-for-one-event contract as EventWaiter, entered through startWait.
     */
    private class EventHolder<T extends DeviceEvent> implements DeviceEventListener<T> {
        private T event;
        private final Object syncObj = new Object();
        private boolean isClosed = false;
    
        @Override
        public void onEvent(T t, Handler handler) {
            this.event = t;
            synchronized(syncObj){
                this.isClosed = true;
                syncObj.notify();
            }
        }
    
        void startWait() throws InterruptedException {
            synchronized (syncObj){
                if(!this.isClosed){
                    syncObj.wait();
                }
            }
        }
    
        @Override
        public Handler getUIHandler() {
            return null;
        }
    
    }
    
    //online process result key
    public enum OnlineProcessKey {
        cardSeqNum,
        PAN,
        pbocKsn,
        icData,
        trackKsn,
        encTrack2Ex,
        pinKsn,
        encPIN,
        respCode,
        authCode,
        orderId,
        scriptData,
        tcData,
        reversalData,
        tusn,
        SN;
    }
    
    //offline inquiry key
    public enum OfflineInquiryKey {
        PAN,
        Balance,
        Transactions,
        Merchant,
        Amount,
        Type,
        Time;
    }

    /**
     * Each key's string value equals its constant name.
     */
    public enum CheckCardResultKey {
        trackKsn("trackKsn"),
        maskedPAN("maskedPAN"),
        cardholderName("cardholderName"),
        expiryDate("expiryDate"),
        serviceCode("serviceCode"),
        encTrack2Ex("encTrack2Ex"),
        deviceId("deviceId"),
        encTrack2RSA("encTrack2RSA"),
        authData("authData")
        ;

        private String value;

        CheckCardResultKey(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
    
    /**
     * device_id maps to "deviceId" rather than its constant name; the other values match their
     * names.
     */
    public enum KSN_KEY {
        device_id("deviceId"),
        trackKsn("trackKsn"),
        pbocKsn("pbocKsn"),
        pinKsn("pinKsn");
        private String value;
    
        KSN_KEY(String value) {
            this.value = value;
        }
    
        public String getValue() {
            return value;
        }
    }
    
    public enum DeviceInfoKey {
        bootLoaderVersion("bootLoaderVersion"),
        firmwareVersion("firmwareVersion"),
        hardwareVersion("hardwareVersion"),
        batteryLevel("batteryLevel"),
        isCharging("isCharging"),
        isUsbConnected("isUsbConnected"),
        isAIDLoaded("isAIDLoaded"),
        isRIDLoaded("isRIDLoaded"),
        manufacturer("manufacturer"),
        model("model"),
        isSupportedTrack1("isSupportedTrack1"),
        isSupportedTrack2("isSupportedTrack2"),
        isSupportedTrack3("isSupportedTrack3"),
        isOldDevice("isOldDevice"),
        isSupportedPINPad("isSupportedPINPad"),
        isSupportedBluetooth("isSupportedBluetooth"),
        isSupportedLCD("isSupportedLCD"),
        isSupportedRFID("isSupportedRFID"),
        isSupportedIC("isSupportedIC"),
        isSupportedPrinter("isSupportedPrinter"),
        csn("csn"),
        ksn("ksn");

        private String value;

        DeviceInfoKey(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Sends every message to both the UMS and Newland loggers under the same tag. Both methods
     * write at debug level.
     */
    static class DualDebugLogger {
    	private static MyDeviceLogger umsLogger = DeviceLoggerFactory.getLogger("NewlandMe30Pos");
    	private static DeviceLogger newlandLogger = com.newland.mtype.log.DeviceLoggerFactory.getLogger("NewlandMe30Pos");

    	public static void debug2(String message) {
    		umsLogger.debug(message);
    		newlandLogger.debug(message);
    	}

    	public static void error2(String message) {
    		umsLogger.debug(message);
    		newlandLogger.debug(message);
    	}
    }

    /**
     * Same dual logging as DualDebugLogger; the methods in this class use this logger.
     */
    static class logger {
        private static MyDeviceLogger umsLogger = DeviceLoggerFactory.getLogger("NewlandMe30Pos");
        private static DeviceLogger newlandLogger = com.newland.mtype.log.DeviceLoggerFactory.getLogger("NewlandMe30Pos");

        public static void debug(String message) {
            umsLogger.debug(message);
            newlandLogger.debug(message);
        }

        public static void error(String message) {
            umsLogger.debug(message);
            newlandLogger.debug(message);
        }
    }
}
