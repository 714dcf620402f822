/*
 * Bridges a card-reader SDK interface to a bound device service. Each public call does one of
 * three things: answers at once, reports through the delegate, or starts a task object that runs
 * against the service connector. The constructor binds the service and builds six listeners;
 * loginService starts them with the login id and logoutService stops them. checkCard and
 * operateGasCard rebuild requestIntent and the enable flags, which sit in package-private fields
 * of this driver. The notify methods turn result Intents into Hashtables for the delegate, and
 * sendApdu decodes a framed gas-card command into the Hashtable that operateGasCard reads.
 */
package com.landicorp.android.umsapi;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.RemoteException;

import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.chinaums.umsswipe.api.UMSSwipeBasicDelegate;
import com.chinaums.umsswipe.api.UMSSwipeICC;
import com.chinaums.umsswipe.api.UMSSwipeICCDelegate;
import com.landicorp.android.umsapi.service.CardType;
import com.landicorp.android.umsapi.service.DeviceServiceManager;
import com.landicorp.android.umsapi.service.QueueHandler;
import com.landicorp.icard.CardFrame;
import com.landicorp.icard.FrameMessage;
import com.landicorp.icard.gas.frame.GasCardParams;
import com.landicorp.icard.gas.frame.ParseState;
import com.landicorp.icard.ResultCode;
import com.dorsaza.api.aidl.DeviceService;
import com.dorsaza.api.aidl.EMVL2Handler;
import com.dorsaza.api.aidl.ICCardReader;
import com.dorsaza.api.aidl.M1CardHandler;
import com.dorsaza.api.aidl.RFCardReader;
import com.dorsaza.api.listener.EmvL2Listener;
import com.dorsaza.api.listener.IccListener;
import com.dorsaza.api.listener.Listenable;
import com.dorsaza.api.listener.PinpadListener;
import com.dorsaza.api.listener.PrinterListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;

public class NativeSwipeICCServiceDriver
        implements UMSSwipeICC {

    /**
     * Stored by checkCard together with orderId and also passed to StartSearchTask.
     */
    String trackRandom;
    String orderId;
    /**
     * Set only by setUMSSwipeDelegate; the notify methods and error paths call it without a null
     * check, so it must be set before any of them runs.
     */
    UMSSwipeICCDelegate delegate;
    String pendingOrderId;
    /**
     * Static, so one value is shared by every driver instance; notifyOnlineRequest clears it once
     * it has caused a confirmTransaction.
     */
    static boolean confirmPending = false;

    private static final String logTag = "[NativeSwipeICCServiceDriver]";
    private Binder loginBinder;
    EMVL2Handler emvHandler;

    private static final String userCardSlot = "USERCARD";
    /**
     * Reset to 0 by checkCard and operateGasCard, then set to the txnType that checkCard picks;
     * the value 9 makes notifyOnlineRequest confirm right away.
     */
    int transType;
    String transStatus;
    DeviceServiceManager serviceConnector;
    CardType cardSlot;
    /**
     * Raw list whose entries are cast to Listenable on login and logout; the order of the adds in
     * the constructor is the order they are started and stopped.
     */
    private List listeners;
    M1CardHandler m1CardHandler;
    ICCardReader icCardReader;
    RFCardReader rfCardReader;
    byte[] responseBytes;
    String lastError;
    String lastCommand;
    int lastStatus;

    String errorMessage;
    /**
     * pinEnabled, onlineEnabled and cardEnabled are set per operation by checkCard and
     * operateGasCard; the PbocOption cases that set none of them keep the previous operation's
     * values.
     */
    boolean pinEnabled;
    boolean onlineEnabled;
    boolean cardEnabled;
    boolean retryAllowed;
    boolean swipeAllowed;
    boolean insertAllowed;
    int pendingCount;
    /**
     * Replaced by a fresh Intent on every checkCard, operateGasCard and startBluetooth call, so
     * extras never carry over between operations.
     */
    Intent requestIntent;
    Intent pendingIntent;
    Intent responseIntent;
    /**
     * The three Runnables are created once in the constructor so removeCallbacks can cancel the
     * same instances later.
     */
    Runnable cleanupTask;
    Runnable retryTask;
    Runnable timeoutTask;
    /**
     * Paused in the constructor and resumed only in startBluetooth.
     */
    QueueHandler handler;
    private Context context;
    private static final boolean enabledFlag = true;
    private EmvL2Listener connectionListener;
    private MagCardListener loginListener;
    private RfCardListener lifecycleListener;
    private IccListener cardReaderListener;
    private PinpadListener keyListener;
    private PrinterListener printerListener;

    /**
     * Sets defaults, pauses the handler, binds the device service and builds the listeners; no
     * delegate exists yet, so nothing here reports to it.
     */
    public NativeSwipeICCServiceDriver(Context context) {
        listeners = new ArrayList();
        handler = new QueueHandler();
        retryAllowed = true;
        swipeAllowed = true;
        insertAllowed = true;
        loginBinder = new Binder();
        errorMessage = "";
        transType = 0;
        transStatus = "0";
        pendingCount = 0;
        timeoutTask = new DeferredStarter(this);
        retryTask = new SearchStarterRunnable(this);
        cleanupTask = new InitTaskRunner(this);

        // Paused before the service is bound; among the methods here, only startBluetooth resumes
        // it.
        handler.pause();

        this.context = context;
        // A service intent must name its package (Android 5 on): the device-service app's.
        serviceConnector = new ServiceBindingTask(this, context, new Intent("com.umsapi.native_device_service").setPackage("com.dorsaza.upos.uapi"));
        // Binding starts at construction; startBluetooth binds again before its login task.
        serviceConnector.bindDeviceService();

        // Each listener gets this driver and the context; only after login do they receive the
        // login id through start.
        connectionListener = new SwipeListener(this, context);
        loginListener = new MagCardListener(this, context);
        lifecycleListener = new RfCardListener(this, context);
        cardReaderListener = new IcCardListener(this, context);
        keyListener = new PinListener(this, context);
        printerListener = new PrintInfoCallback(this, context);
        // Start and stop follow this order: RF, IC, magnetic, EMV (connectionListener), PIN pad,
        // printer.
        listeners.add(lifecycleListener);
        listeners.add(cardReaderListener);
        listeners.add(loginListener);
        listeners.add(connectionListener);
        listeners.add(keyListener);
        listeners.add(printerListener);
    }

    /**
     * Each abort method builds its task with requireNonNull, so a missing connector throws
     * NullPointerException here instead of inside the task.
     */
    final void abortCardReaderisIC() {
        new AbortMagCardReaderTask(this, Objects.requireNonNull(serviceConnector)).startWithDefaultSlot();
    }

    final void abortCardReaderisMag() {
        new AbortRfCardReaderTask(this, Objects.requireNonNull(serviceConnector)).startWithDefaultSlot();
    }

    final void abortCardReaderisRF() {
        new AbortMagAndIccTask(this, Objects.requireNonNull(serviceConnector)).startWithDefaultSlot();
    }

    /**
     * Sends an Intent with apiMode "phone" and loginBinder as the caller token. The "loginId"
     * extra is read back from that same Intent object, so listeners get null unless the login call
     * filled it in.
     */
    final void loginService(DeviceService bmtService) throws RemoteException {
        Intent intent = new Intent().putExtra("apiMode", "phone");
        if (bmtService.login(intent, loginBinder)) {
            String loginIdentity = intent.getStringExtra("loginId");
            for (Object listener : listeners) {
                ((Listenable) listener).start(loginIdentity);
            }
            // The delegate hears of the connection only after every listener has been started.
            delegate.onDeviceConnected();
        } else {
            // A refused login starts no listener and is reported as COMM_ERROR.
            delegate.onError(UMSSwipeBasic.ErrorCode.COMM_ERROR, "无法使用设备服务");
        }
    }

    /**
     * Listeners are stopped before the service logout call, so none of them runs against a
     * logged-out service.
     */
    final void logoutService(DeviceService bmtService) throws RemoteException {
        for (Object listener : listeners) {
            ((Listenable) listener).stop();
        }

        bmtService.logout();
    }

    /**
     * Reports DECLINED. orderId, pbocKsn and tcData are added only when non-null; mark and
     * cardBalance are added whenever the extra exists.
     */
    final void notifyAAC(Intent intent) {
        Hashtable hashtable = new Hashtable<String, String>();
        putIfPresent(hashtable, "orderId", intent.getStringExtra("orderId"));
        putIfPresent(hashtable, "pbocKsn", intent.getStringExtra("pbocKsn"));
        putIfPresent(hashtable, "tcData", intent.getStringExtra("tcData"));
        if (intent.hasExtra("mark")) {
            hashtable.put("mark", intent.getStringExtra("mark"));
        }
        if (intent.hasExtra("cardBalance")) {
            hashtable.put("cardBalance", intent.getStringExtra("cardBalance"));
        }
        delegate.onReturnTransactionResult(UMSSwipeBasic.TransactionResult.DECLINED, hashtable);
    }

    /**
     * Always sends PENDING_PROCESS first, then routes on the "result" extra. Traced: 0 and 64260
     * go to OFFLINE_ACCEPTED, 64258 goes to DECLINED through notifyAAC, 1 goes to DECLINED, and 2
     * and 64257 go to TERMINATED through notifyReversalRequest. A missing extra reads as -1 and
     * sends nothing after PENDING_PROCESS.
     */
    final void notifyLastEMVData(Intent intent) {
        delegate.onReturnCheckCardResult(UMSSwipeBasic.CheckCardResult.PENDING_PROCESS, new Hashtable());
        switch (intent.getIntExtra("result", -1)) {
            case 64257:
                notifyReversalRequest(intent, 64257);
                return;

            case 64258:
                notifyAAC(intent);
                return;

            case 64260:
                notifyOfflineSuccess(intent);
                return;

            case 0:
                notifyOfflineSuccess(intent);
                return;

            case 1:
            case 2:
                notifyReversalRequest(intent, intent.getIntExtra("result", -1));
                return;

            default:
                return;
        }
    }

    /**
     * Copies each of the five keys whose extra exists into the table, then reports
     * OFFLINE_ACCEPTED.
     */
    private void notifyOfflineSuccess(Intent intent) {
        Hashtable<String, String> hashtable = new Hashtable<String, String>();
        String[] keys = {"orderId", "pbocKsn", "tcData", "mark", "cardBalance"};
        for (String key : keys) {
            if (intent.hasExtra(key)) {
                hashtable.put(key, intent.getStringExtra(key));
            }
        }
        delegate.onReturnTransactionResult(UMSSwipeBasic.TransactionResult.OFFLINE_ACCEPTED, hashtable);
    }

    /**
     * Hashtable throws NullPointerException on a null value, so an absent extra is skipped instead
     * of stored.
     */
    static void putIfPresent(Hashtable<String, String> table, String key, String value) {
        if (value != null) {
            table.put(key, value);
        }
    }

    /**
     * Builds the online request for the delegate. The "PAN" extra goes out under the key
     * "maskedPAN", and pinKsn is looked at only when encPIN is present. Each field is also logged
     * under the tag "option".
     */
    final void notifyOnlineRequest(Intent intent) {
        Hashtable hashtable = new Hashtable<String, String>();
        android.util.Log.d("option", "ONARQC");
        putIfPresent(hashtable, "cardSeqNum", intent.getStringExtra("cardSeqNum"));
        android.util.Log.d("option", ((intent.getStringExtra("cardSeqNum")) + "  cardSeqNum"));
        putIfPresent(hashtable, "pbocKsn", intent.getStringExtra("pbocKsn"));
        android.util.Log.d("option", ((intent.getStringExtra("pbocKsn")) + "  pbocKsn"));
        putIfPresent(hashtable, "maskedPAN", intent.getStringExtra("PAN"));
        android.util.Log.d("option", ((intent.hasExtra("PAN")) + "  PAN"));
        putIfPresent(hashtable, "pbocKsn", intent.getStringExtra("pbocKsn"));
        android.util.Log.d("option", ((intent.getStringExtra("pbocKsn")) + "  pbocKsn"));
        putIfPresent(hashtable, "icData", intent.getStringExtra("icData"));
        android.util.Log.d("option", ((intent.hasExtra("icData")) + "  icData"));
        putIfPresent(hashtable, "trackKsn", intent.getStringExtra("trackKsn"));
        android.util.Log.d("option", ((intent.getStringExtra("trackKsn")) + "  trackKsn"));
        putIfPresent(hashtable, "encTrack2Ex", intent.getStringExtra("encTrack2Ex"));
        android.util.Log.d("option", ((intent.getStringExtra("encTrack2Ex")) + "  encTrack2Ex"));
        android.util.Log.d("option", ((intent.hasExtra("encPIN")) + "  encPIN"));
        // pinKsn and encPIN travel together; without encPIN neither key is added, even if pinKsn
        // is present.
        if (intent.hasExtra("encPIN")) {
            putIfPresent(hashtable, "pinKsn", intent.getStringExtra("pinKsn"));
            hashtable.put("encPIN", intent.getStringExtra("encPIN"));
        }
        if (intent.hasExtra("mark")) {
            hashtable.put("mark", intent.getStringExtra("mark"));
        }
        if (intent.hasExtra("cardBalance")) {
            hashtable.put("cardBalance", intent.getStringExtra("cardBalance"));
        }
        // The delegate gets the request before any confirmation below, so it sees the data first.
        delegate.onRequestOnlineProcess(hashtable);
        // checkCard sets transType 9 for ONLINE_INQUIRY, so that flow confirms right after the
        // hand-over. The flag is cleared before the call, so one set of confirmPending causes one
        // confirmation.
        if (transType == 9 || confirmPending) {
            confirmPending = false;
            confirmTransaction();
        }
    }

    /**
     * Gathers the card, key and track data plus the optional orderId, mark, cardBalance,
     * encPIN/pinKsn and reversalData. Unlike notifyOnlineRequest, the PAN goes out under the key
     * "PAN".
     */
    private void notifyReversalRequest(Intent intent, int templateId) {
        Hashtable tallyData = new Hashtable<String, String>();
        putIfPresent(tallyData, "cardSeqNum", intent.getStringExtra("cardSeqNum"));
        putIfPresent(tallyData, "pbocKsn", intent.getStringExtra("pbocKsn"));
        putIfPresent(tallyData, "PAN", intent.getStringExtra("PAN"));
        putIfPresent(tallyData, "pbocKsn", intent.getStringExtra("pbocKsn"));
        putIfPresent(tallyData, "icData", intent.getStringExtra("icData"));
        putIfPresent(tallyData, "trackKsn", intent.getStringExtra("trackKsn"));
        putIfPresent(tallyData, "encTrack2Ex", intent.getStringExtra("encTrack2Ex"));
        if (intent.hasExtra("orderId")) {
            tallyData.put("orderId", intent.getStringExtra("orderId"));
        }
        if (intent.hasExtra("mark")) {
            tallyData.put("mark", intent.getStringExtra("mark"));
        }
        if (intent.hasExtra("cardBalance")) {
            tallyData.put("cardBalance", intent.getStringExtra("cardBalance"));
        }
        if (intent.hasExtra("encPIN")) {
            putIfPresent(tallyData, "pinKsn", intent.getStringExtra("pinKsn"));
            tallyData.put("encPIN", intent.getStringExtra("encPIN"));
        }
        if (intent.hasExtra("reversalData")) {
            tallyData.put("reversalData", intent.getStringExtra("reversalData"));
        }
        // Only templateId 1 yields DECLINED; notifyLastEMVData also passes 2 and 64257 here, and
        // both yield TERMINATED.
        if (templateId == 1) {
            delegate.onReturnTransactionResult(UMSSwipeBasic.TransactionResult.DECLINED, tallyData);
        } else {
            delegate.onReturnTransactionResult(UMSSwipeBasic.TransactionResult.TERMINATED, tallyData);
        }
    }


    /**
     * Cancels any queued run of the three Runnables; checkCard, operateGasCard and stopBluetooth
     * call it first, so work left from an earlier operation cannot fire during the new one.
     */
    final void removeCallbacks() {
        handler.removeCallbacks(timeoutTask);
        handler.removeCallbacks(retryTask);
        handler.removeCallbacks(cleanupTask);
    }

    @Override
    public void authenticateDevice(String token) {
        // The token is handed to the task unchanged, and the task runs on the default slot.
        new AuthenticateDeviceTask(this, Objects.requireNonNull(serviceConnector), token).startWithDefaultSlot();
    }

    @Override
    public void cancelSelectApplication() {
    }

    /**
     * Resets the per-operation state, records the order data and fills requestIntent from
     * pbocOption. The search task then starts with serverInfo, orderId and trackRandom passed
     * directly. serverInfo is not put into the Intent.
     */
    public void checkCard(String orderId, String trackRandom, String serverInfo, UMSSwipeBasic.PbocOption pbocOption, UMSSwipeBasic.TransactionType sdkTranType, int transAmount, String time, String pwdKey) {
        insertAllowed = true;
        swipeAllowed = true;
        retryAllowed = true;
        transStatus = "0";
        transType = 0;
        removeCallbacks();
        this.orderId = orderId;
        this.trackRandom = trackRandom;
        requestIntent = new Intent();
        requestIntent.putExtra("orderId", orderId);
        requestIntent.putExtra("trackRandom", trackRandom);
        requestIntent.putExtra("terminalTime", time);
        requestIntent.putExtra("amount", transAmount);
        requestIntent.putExtra("identifier", pwdKey);
        requestIntent.putExtra("useInnerActivity", true);
        // With no option the request gets no transType, 9C, isSupportEC or isSupportPBOCFirst
        // extras, and transType stays 0.
        if (pbocOption == null) {
            cardEnabled = false;
            pinEnabled = false;
            onlineEnabled = true;
        } else {
            // Stays 0 for OFFLINE_PAY and ONLINE_OFFLINE_PAY, and for the default case.
            int txnType = 0;
            switch (pbocOption) {
                case ONLINE_PAY:
                case ONLINE_PAY_ICCARD_MUST_QPASS:
                    cardEnabled = true;
                    pinEnabled = true;
                    onlineEnabled = true;
                    txnType = 7;
                    requestIntent.putExtra("9C", "00");
                    break;

                case ONLINE_INQUIRY:
                    cardEnabled = true;
                    pinEnabled = true;
                    onlineEnabled = true;
                    txnType = 9;
                    requestIntent.putExtra("9C", "31");
                    break;

                case ONLINE_CREDIT_FOR_LOAD:
                    pinEnabled = false;
                    onlineEnabled = false;
                    cardEnabled = true;
                    txnType = 3;
                    requestIntent.putExtra("9C", "60");
                    break;

                case ONLINE_CANCEL:
                    onlineEnabled = false;
                    pinEnabled = true;
                    cardEnabled = true;
                    txnType = 11;
                    requestIntent.putExtra("9C", "20");
                    break;

                case AUTHORIZATION:
                case AUTHORIZATION_ICCARD_MUST_QPASS:
                    pinEnabled = true;
                    onlineEnabled = true;
                    cardEnabled = true;
                    txnType = 10;
                    requestIntent.putExtra("9C", "03");
                    break;

                case AUTHORIZATION_COMPLETE:
                case AUTHORIZATION_COMPLETE_ICCARD_MUST_QPASS:
                    pinEnabled = true;
                    onlineEnabled = true;
                    cardEnabled = true;
                    txnType = 12;
                    requestIntent.putExtra("9C", "00");
                    break;

                case AUTHORIZATION_CANCEL:
                case AUTHORIZATION_CANCEL_ICCARD_MUST_QPASS:
                    pinEnabled = true;
                    onlineEnabled = true;
                    cardEnabled = true;
                    txnType = 12;
                    requestIntent.putExtra("9C", "00");
                    break;

                case AUTHORIZATION_SETTLEMENT:
                    pinEnabled = true;
                    onlineEnabled = true;
                    cardEnabled = true;
                    txnType = 12;
                    requestIntent.putExtra("9C", "00");
                    break;

                case AUTHORIZATION_COMPLETE_VOID:
                case AUTHORIZATION_COMPLETE_VOID_ICCARD_MUST_QPASS:
                    onlineEnabled = true;
                    pinEnabled = true;
                    cardEnabled = true;
                    txnType = 11;
                    requestIntent.putExtra("9C", "20");
                    break;

                case OFFLINE_INQUIRY_BALANCE:
                    pinEnabled = true;
                    onlineEnabled = false;
                    cardEnabled = true;
                    txnType = 1;
                    requestIntent.putExtra("9C", "31");
                    // Both offline inquiry options set isSupportQ, and no other option here does.
                    requestIntent.putExtra("isSupportQ", true);
                    break;

                case OFFLINE_INQUIRY_TRANSACTIONS:
                    pinEnabled = true;
                    onlineEnabled = false;
                    cardEnabled = true;
                    txnType = 14;
                    requestIntent.putExtra("9C", "31");
                    requestIntent.putExtra("isSupportQ", true);
                    break;

                case GET_TRACK2:
                    cardEnabled = true;
                    pinEnabled = false;
                    onlineEnabled = true;
                    txnType = 12;
                    requestIntent.putExtra("9C", "00");
                    break;

                // txnType stays 0 here, so the request carries transType 0, no 9C extra and
                // isSupportEC false.
                case OFFLINE_PAY:
                case ONLINE_OFFLINE_PAY:
                    // the flags keep their previous values
                    break;

                default:
                    cardEnabled = false;
                    pinEnabled = false;
                    onlineEnabled = true;
                    break;
            }
            // Stored so notifyOnlineRequest can check it later. Example: ONLINE_INQUIRY gives 9,
            // which triggers the immediate confirmation.
            transType = txnType;
            requestIntent.putExtra("transType", txnType);
            // Only the two offline inquiry options enable EC. OFFLINE_INQUIRY_BALANCE gives
            // txnType 1, so the value is true; ONLINE_PAY gives 7, so it is false.
            if (txnType == 1 || txnType == 14) {
                requestIntent.putExtra("isSupportEC", true);
            } else {
                requestIntent.putExtra("isSupportEC", false);
            }
            requestIntent.putExtra("isSupportPBOCFirst", true);
        }
        new StartSearchTask(this, Objects.requireNonNull(serviceConnector), serverInfo, orderId, trackRandom).startWithDefaultSlot();
    }

    /**
     * The plugin's form: the order, the randoms and the amount come in the transaction info.
     */
    @Override
    public void checkCard(UMSSwipeBasic.PbocOption pbocOption, UMSSwipeBasic.TransactionType transactionType, Hashtable<String, String> transactionInfo) {
        // A missing amount becomes 0, and a non-numeric one makes Integer.parseInt throw
        // NumberFormatException before any state changes. "authRandom" fills the serverInfo slot.
        // Example: {"amount":"1500", "orderId":"A1"} becomes checkCard("A1", null, null, ...,
        // 1500, null, null).
        String amount = transactionInfo.get("amount");
        checkCard(transactionInfo.get("orderId"), transactionInfo.get("trackRandom"), transactionInfo.get("authRandom"), pbocOption, transactionType,
                amount == null ? 0 : Integer.parseInt(amount), transactionInfo.get("terminalTime"), transactionInfo.get("identifier"));
    }

    @Override
    public void checkDevice() {
        // Reports true without asking the service.
        delegate.onReturnCheckDeviceResult(true);
    }

    @Override
    public void confirmAllOfflineTransactions() {
    }

    @Override
    public void confirmOfflineTransaction(String s) {
    }

    @Override
    public void confirmTransaction() {
        // Does nothing until emvHandler has been set; a remote failure is logged and then reported
        // to the delegate as COMM_ERROR.
        try {
            if (emvHandler != null) {
                emvHandler.confirmTransaction();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            onRemoteException();
        }
    }

    @Override
    public String getApiVersion() {
        return "LANDI_W280P_UMSSWIPE_LIB_V1.0.0_SERV";
    }

    @Override
    public void getDeviceInfo() {
        new GetDeviceInfoTask(this, Objects.requireNonNull(serviceConnector)).startWithDefaultSlot();
    }

    @Override
    public void getKsn() {
        new GetKsnTask(this, Objects.requireNonNull(serviceConnector)).startWithDefaultSlot();
    }

    @Override
    public void getOfflineTransactionInfo(String s) {
    }

    @Override
    public void getOfflineTransactions(boolean withAmount) {
    }

    public boolean isAIDRIDExist() {
        boolean isAIDRIDExist = false;
        // Asks for the EMV handler of the inserted-card reader on the USERCARD slot. A
        // RemoteException is only printed and the method returns false.
        EMVL2Handler emvL2Handler = serviceConnector.getEmvHandler(CardType.CARD_INSERT, userCardSlot);
        try {
            isAIDRIDExist = emvL2Handler.isAIDRIDExist();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return isAIDRIDExist;
    }

    @Override
    public boolean isDevicePresent() {
        return true;
    }

    /**
     * Shared by the remote-call paths that report to the delegate; it always sends COMM_ERROR.
     */
    public void onRemoteException() {
        delegate.onError(UMSSwipeBasic.ErrorCode.COMM_ERROR, "设备服务异常，请稍后重试...");
    }

    /**
     * Resets state the way checkCard does but leaves insertAllowed unchanged. It then unpacks
     * cardInfo by operateType into the arguments of one CardApduTask. Unused arguments stay at 0
     * or null.
     */
    public void operateGasCard(Hashtable cardInfo) {
        swipeAllowed = true;
        retryAllowed = true;
        transStatus = "0";
        transType = 0;
        removeCallbacks();
        requestIntent = new Intent();
        requestIntent.putExtra("useInnerActivity", true);
        onlineEnabled = false;
        pinEnabled = true;
        cardEnabled = true;
        // For "search" no other entry is read, so cardType, sector, block, start and length are
        // all 0 and key and data are null. "powerOn" and "powerOff" read only cardType.
        String operateType = (String) cardInfo.get("operateType");
        byte cardType = 0;
        int sector = 0;
        int block = 0;
        int start = 0;
        int length = 0;
        byte[] key = null;
        byte[] data = null;
        if (!operateType.equals("search")) {
            // The entry must be a Byte, which is what sendApdu stores; an Integer here would throw
            // ClassCastException.
            cardType = (Byte) cardInfo.get("cardType");
            if (cardType == 6) {
                // card type 6 is addressed by sector and block
                if (operateType.equals("auth")) {
                    sector = (Integer) cardInfo.get("sector");
                    block = (Integer) cardInfo.get("block");
                    key = (byte[]) cardInfo.get("key");
                } else if (operateType.equals("read")) {
                    sector = (Integer) cardInfo.get("sector");
                    block = (Integer) cardInfo.get("block");
                    length = (Integer) cardInfo.get("readLen");
                    // A read supplies an empty buffer of readLen bytes, while a write takes its
                    // length from the data. Example: readLen 16 gives a 16-byte array and length
                    // 16.
                    data = new byte[length];
                } else if (operateType.equals("write")) {
                    sector = (Integer) cardInfo.get("sector");
                    block = (Integer) cardInfo.get("block");
                    data = (byte[]) cardInfo.get("writeData");
                    length = data.length;
                }
            } else {
                // other card types are addressed by a start position
                if (operateType.equals("auth")) {
                    start = (Integer) cardInfo.get("start");
                    key = (byte[]) cardInfo.get("key");
                } else if (operateType.equals("read")) {
                    start = (Integer) cardInfo.get("start");
                    length = (Integer) cardInfo.get("readLen");
                    data = new byte[length];
                } else if (operateType.equals("write")) {
                    start = (Integer) cardInfo.get("start");
                    data = (byte[]) cardInfo.get("writeData");
                    length = data.length;
                }
            }
        }
        // Every operation, including search, goes through this single task type.
        new CardApduTask(this, Objects.requireNonNull(serviceConnector), operateType, cardType, sector, key, block, data, start, length).startWithDefaultSlot();
    }

    public void operateIndustryCard(Hashtable cardInfo) {
        // Always fails with UNKNOWN and a message that the interface is not in use; the cardInfo
        // argument is ignored.
        delegate.onError(UMSSwipeBasic.ErrorCode.UNKNOWN, "此接口暂不使用");
    }

    @Override
    public void notifyLanguageSwitch(String language) {
    }

    @Override
    public void showConfirmDCCAgreement(Hashtable<String, String> agreementInfo) {
        // Same fixed UNKNOWN error as operateIndustryCard; the agreement info is ignored.
        delegate.onError(UMSSwipeBasic.ErrorCode.UNKNOWN, "此接口暂不使用");
    }

    @Override
    public void powerOffIcc() {
        new PowerOffTask(this, Objects.requireNonNull(serviceConnector)).startWithDefaultSlot();
    }

    @Override
    public void powerOnIcc(UMSSwipeBasic.ICCardType voltageMode) {
        // The card type is passed through unchanged as the task's voltage mode.
        new PowerOnTask(this, Objects.requireNonNull(serviceConnector), voltageMode).startWithDefaultSlot();
    }

    @Override
    public void printInfo(int fontSize, String printContent) {
        new PrintTask(this, Objects.requireNonNull(serviceConnector), printContent, fontSize).startWithDefaultSlot();
    }

    @Override
    public void requestPIN() {
        new PinEntryTask(this, Objects.requireNonNull(serviceConnector)).startWithDefaultSlot();
    }

    @Override
    public void resetUMSSwipe() {
        // Unlike confirmTransaction, a remote failure here is only printed and never reaches the
        // delegate.
        if (emvHandler != null) {
            try {
                emvHandler.confirmTransaction();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void selectApplication(int i) {
    }

    @Override
    public void sendApdu(String apdu, int responseLength) {
        // Parses the framed command, dispatches on type[1] and finishes in operateGasCard. Each
        // reply built here has a length of half the frame string's character count. The delegate
        // is cast to Context for frame parsing and building, so it must be a Context subclass.
        CardFrame cardFrame = CardFrame.parseFrame(apdu, responseLength, (Context)delegate);
        // A frame that fails to parse gets an error frame carrying only its status and no payload.
        if (cardFrame.status != ResultCode.SUCCESS) {
            String errorFrame = CardFrame.buildFrame(cardFrame.status, null, (Context)delegate);
            delegate.onReturnApduResult(false, errorFrame, errorFrame.length() / 2);
            return;
        }
        Hashtable cardInfo = new Hashtable();
        cardInfo.put("userCardType", "gas");
        // Frames whose first type byte is not 0xE1 are dropped with no reply to the delegate.
        if(cardFrame.type[0] != (byte)0xE1) {
            //未知命令
            return;
        }

        //检查方法类型
        if(cardFrame.type[1] == (byte)0x01) {
            //寻卡
            cardInfo.put("operateType", "search");
            operateGasCard(cardInfo);
            return;
        }
        // Every command except search needs at least the four-byte header in its data; shorter
        // data gets a PARA_ERROR reply.
        if (cardFrame.data == null || cardFrame.data.length < 4) {
            byte[] replyBuff = GasCardParams.buildReply(ParseState.NONE, null, 0, FrameMessage.PARA_ERROR);
            String replyFrame = CardFrame.buildFrame(ResultCode.SUCCESS, replyBuff, (Context)delegate);
            delegate.onReturnApduResult(false, replyFrame, replyFrame.length() / 2);
            return;
        }
        if (cardFrame.type[1] == (byte)0x03 ){
            //上电
            cardInfo.put("operateType", "powerOn");
            byte[] baRLPara = new byte[cardFrame.data.length - 4];
            // Power on and power off use only the card type in data[0]; the rest of the header is
            // ignored.
            byte cardType = cardFrame.data[0];
            cardInfo.put("cardType", cardType);
            operateGasCard(cardInfo);
            return;
        }
        if (cardFrame.type[1] == (byte)0x04 ){
            //下电
            cardInfo.put("operateType", "powerOff");
            byte[] baRLPara = new byte[cardFrame.data.length - 4];
            byte cardType = cardFrame.data[0];
            cardInfo.put("cardType", cardType);
            operateGasCard(cardInfo);
            return;
        }
        // Only 0x05 reaches the read/write path; any other second type byte gets a PARA_ERROR
        // reply.
        if (cardFrame.type[1] != (byte)0x05) {
            //指令类型不存在
            byte[] replyBuff = GasCardParams.buildReply(ParseState.NONE, null, 0, FrameMessage.PARA_ERROR);
            String replyFrame = CardFrame.buildFrame(ResultCode.SUCCESS, replyBuff, (Context)delegate);
            delegate.onReturnApduResult(false, replyFrame, replyFrame.length() / 2);
            return;
        }
        //随机读写
        byte[] baRLPara = new byte[cardFrame.data.length - 4];
        byte cardType = cardFrame.data[0];
        // Accepts types 0, 1, 2 and 6. Because byte is signed, 0x80 reads as -128 and is rejected
        // like 3 is.
        if(cardType != 6 && !(cardType >= 0 && cardType <= 2)) {
            //卡类型不支持
            byte[] replyBuff = GasCardParams.buildReply(ParseState.NONE, null, 0, FrameMessage.PARA_ERROR);
            String replyFrame = CardFrame.buildFrame(ResultCode.SUCCESS, replyBuff, (Context)delegate);
            delegate.onReturnApduResult(false, replyFrame, replyFrame.length() / 2);
            return;
        }
        // The parameters after the four-byte header are parsed on their own, so the offsets inside
        // GasCardParams count from the end of the header and not from the start of the frame data.
        System.arraycopy(cardFrame.data, 4, baRLPara, 0, cardFrame.data.length - 4);
        GasCardParams gasCardParams = GasCardParams.parse(baRLPara);
        // The parser's own failure state goes back in the reply, with FrameMessage.SUCCESS as the
        // message.
        if (gasCardParams.state != ParseState.SUCCESS) {
            byte[] replyBuff = GasCardParams.buildReply(gasCardParams.state, null, 0, FrameMessage.SUCCESS);
            String replyFrame = CardFrame.buildFrame(ResultCode.SUCCESS, replyBuff, (Context)delegate);
            delegate.onReturnApduResult(false, replyFrame, replyFrame.length() / 2);
            return;
        }

        // From here on, sector, block, start and key are put into the table as operateGasCard
        // expects them for this card type.
        cardInfo.put("operateType", gasCardParams.operation);
        cardInfo.put("cardType", cardType);
        if (gasCardParams.operation.equals("auth")) {
            //数据长度与实际数据长度不一致
            int len = GasCardParams.toInt(gasCardParams.lengthByte);
            if (len != gasCardParams.payload.length) {
                byte[] replyBuff = GasCardParams.buildReply(ParseState.LC_ERROR, null, 0, FrameMessage.SUCCESS);
                String replyFrame = CardFrame.buildFrame(ResultCode.SUCCESS, replyBuff, (Context)delegate);
                delegate.onReturnApduResult(false, replyFrame, replyFrame.length() / 2);
                return;
            }
            byte[] password = new byte[len];
            System.arraycopy(gasCardParams.payload, 0, password, 0, len);
            cardInfo.put("key", password);
            if(cardType >= 0 && cardType <= 2) {
                // Packs the sector into the high nibble and the block into the low one. Sector 2
                // and block 5 give 0x20 + 0x05 = 0x25 (37). Only the low four bits of each
                // survive, so sector 0x13 and sector 3 give the same address.
                int blockAddr = ((gasCardParams.sector << 4) & 0xf0) + (gasCardParams.block & 0x0f);
                cardInfo.put("start", blockAddr);
            }
            if(cardType == 6) {
                // Type 6 keeps sector and block apart, matching the sector-and-block branch in
                // operateGasCard.
                cardInfo.put("sector", GasCardParams.toInt(gasCardParams.sector));
                cardInfo.put("block", GasCardParams.toInt(gasCardParams.block));
            }
        } else if (gasCardParams.operation.equals("read")) {
            // Reads have no payload check; readLen alone sizes the buffer that operateGasCard
            // allocates.
            cardInfo.put("readLen", GasCardParams.toInt(gasCardParams.readLength));
            if(cardType >= 0 && cardType <= 2) {
                int blockAddr = ((gasCardParams.sector << 4) & 0xf0) + (gasCardParams.block & 0x0f);
                cardInfo.put("start", blockAddr);
            }
            if(cardType == 6) {
                cardInfo.put("sector", GasCardParams.toInt(gasCardParams.sector));
                cardInfo.put("block", GasCardParams.toInt(gasCardParams.block));
            }
        } else if (gasCardParams.operation.equals("write")) {
            //数据长度与实际数据长度不一致
            int len = GasCardParams.toInt(gasCardParams.lengthByte);
            if (len != gasCardParams.payload.length) {
                byte[] replyBuff = GasCardParams.buildReply(ParseState.LC_ERROR, null, 0, FrameMessage.SUCCESS);
                String replyFrame = CardFrame.buildFrame(ResultCode.SUCCESS, replyBuff, (Context)delegate);
                delegate.onReturnApduResult(false, replyFrame, replyFrame.length() / 2);
                return;
            }
            byte[] data = new byte[len];
            System.arraycopy(gasCardParams.payload, 0, data, 0, len);
            cardInfo.put("writeData", data);
            if(cardType >= 0 && cardType <= 2) {
                int blockAddr = ((gasCardParams.sector << 4) & 0xf0) + (gasCardParams.block & 0x0f);
                cardInfo.put("start", blockAddr);
            }
            if(cardType == 6) {
                cardInfo.put("sector", GasCardParams.toInt(gasCardParams.sector));
                cardInfo.put("block", GasCardParams.toInt(gasCardParams.block));
            }
        }
        // Also reached when the parser returns an operation other than auth, read or write; the
        // table then has only operateType, cardType and userCardType.
        operateGasCard(cardInfo);
    }

    @Override
    public void sendOnlineProcessResult(Hashtable result) {
        // The delegate's result table is passed to the task as given.
        new OnlineFinishTask(this, Objects.requireNonNull(serviceConnector), result).startWithDefaultSlot();
    }

    @Override
    public void setUMSSwipeDelegate(UMSSwipeBasicDelegate delegate) {
        // The value must also implement UMSSwipeICCDelegate, or the cast throws
        // ClassCastException.
        this.delegate = (UMSSwipeICCDelegate) delegate;
    }

    @Override
    public void startAudio() {
    }

    /**
     * The address and name are ignored. The method resumes the paused handler, binds the service
     * again and starts the login task, whose success path reaches loginService.
     */
    @Override
    public void startBluetooth(String deviceAddress, String friendlyName) {
        requestIntent = new Intent();
        handler.resume();
        serviceConnector.bindDeviceService();
        new LoginTask(this, Objects.requireNonNull(serviceConnector)).startWithDefaultSlot();
    }

    @Override
    public void stopAudio() {
    }

    @Override
    public void stopBluetooth() {
        // Cancels the queued Runnables and messages before logout, so none runs after the service
        // is gone. The logout task is started with start(10), not startWithDefaultSlot.
        removeCallbacks();
        handler.removeMessages(null);
        new LogoutTask(this, Objects.requireNonNull(serviceConnector)).start(10);
    }

    @Override
    public void updateAID(UMSSwipeBasic.Operation type, String aid) {
        // Each AID update is one task on the default slot; the List overload below does nothing.
        new AidUpdateTask(this, Objects.requireNonNull(serviceConnector), type, aid).startWithDefaultSlot();
    }

    public void updateAID(UMSSwipeBasic.Operation type, List listaid) {
    }

    @Override
    public void updateRID(UMSSwipeBasic.Operation type, String rid) {
        // Each RID update is one PublicKeyUpdateTask; the List overload below does nothing.
        new PublicKeyUpdateTask(this, Objects.requireNonNull(serviceConnector), type, rid).startWithDefaultSlot();
    }

    public void updateRID(UMSSwipeBasic.Operation type, List listrid) {
    }

    @Override
    public void upgradeFirmware(byte[] firmwareContent) {
        // Nothing to do here
    }
}
