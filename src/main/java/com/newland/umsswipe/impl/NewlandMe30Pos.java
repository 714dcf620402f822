package com.newland.umsswipe.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.chinaums.umsswipe.api.UMSSwipeICC;
import com.chinaums.umsswipe.api.UMSSwipeICCDelegate;
import com.newland.mtype.Device;
import com.newland.mtype.DeviceDriver;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.security.GetDeviceInfo;
import com.newland.mtype.module.common.swiper.ReadUmsSwiperResult;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Device implementation of UMSSwipeICC; the fields below hold connection, transaction and print
 * state for one reader.
 */
public class NewlandMe30Pos implements UMSSwipeICC {
    /**
     * A boxed Integer, so callers share one cached instance for 60; the unit is not fixed here.
     */
    public static final Integer TIMEOUT = Integer.valueOf(60);
    private static final int MAX_LEN = 500;

    private static final String CONTENT_FLAG = "*";
    private static final String STYLE_FLAG = "!";
    private static final String TEXT = "text";
    private static final String ASC = "asc";
    private static final String HZ = "hz";
    private static final String IMAGE = "image";
    private static final String Y_SPACE = "hyspace";
    private static final String GRAY = "gray";
    private static final String LINE = "line";
    private static final String FEED_LINE = "feedline";
    private static final String BAR_CODE = "barcode";
    private static final String QR_CODE = "qrcode";
    private static final String PAUSE = "pause";

    private static final String API_VERSION = "NewlandME30_Android_Driver_3.0.0.2";
    private static final String NEW_LINE = "\r\n";
    private static final String ENTER = "\n";



    /**
     * A Java charset name, so it must stay spelled as the platform recognises it or string
     * conversion throws UnsupportedEncodingException.
     */
    private static final String DECODE = "GBK";
    private UMSSwipeICCDelegate umsSwipeBasicDelegate;
    private String btaddr;
    private Context context;
    public boolean isBlueTooth = true;
    private String currencySymbolNow;
    private EmvTransController controller;
    private String batteryLevel;
    ReadUmsSwiperResult readSwiperResult;
    Hashtable<String, String> data;
    private String binTables;
    private boolean isUseBINA;
    private boolean isUseBINB;
    private boolean isUseCDCVM;
    private boolean isNeedPIN;
    private boolean isLimit;
    /**
     * Each instance starts disconnected until a connection changes this state.
     */
    private TagConstent.BTDeviceInnerState btstate = TagConstent.BTDeviceInnerState.STATE_DISCONNECTED;
    private UMSSwipeBasic.TransactionType transactionTypeNow;
    private String amountString;
    private UMSSwipeBasic.PbocOption pbocOptionNow;
    private String orderIdNow;
    /**
     * Boxed, so a later assignment of null would make unboxing throw; it starts as false.
     */
    private Boolean isICcardTrade = Boolean.valueOf(false);
    private boolean isReversel = false;
    private boolean isCancel = false;
    private GetDeviceInfo deviceInfo;
    /**
     * Each instance owns up to 10 worker threads, created as tasks arrive and kept until the pool
     * is shut down.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(10);
    private DeviceDriver driver;
    private Device device;
    private com.newland.mtype.module.common.iccard.ICCardType icCardType;
    private String mIdentifier;
    private String qpsLimit;

    /**
     * The no-argument Handler binds to the constructing thread's Looper, so this object must be
     * built on a thread that has one. Messages sent here are ignored.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
        }
    };
    /**
     * Print status starts as OK.
     */
    private UMSSwipeBasic.PrintInfoResult infoResult = UMSSwipeBasic.PrintInfoResult.OK;
    private UMSSwipeBasic.BatteryStatus batteryStatus;
}
