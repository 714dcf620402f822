/*
 * Runs a single card-reader transaction page. First it decides whether a location fix is required,
 * then connects the current reader driver and fetches the order or the server time. It then asks
 * the reader to check a card and sends the network request that matches the transaction type.
 * Control moves through reader callbacks in a fixed order: onDeviceConnected,
 * queryOrderBeforeSwipe, checkCard, onReturnCheckCardResult, then onReturnPINResult for magnetic
 * cards or onRequestOnlineProcess for chip cards, and onReturnTransactionResult after an IC second
 * authorization. Those callbacks fill shared card fields (boxId, authData, the KSN fields,
 * terminalTime, cardMode) that every request builder reads. The finish helpers reset the reader
 * and give it a fresh UMSSwipeDelegateAdaptor before reporting a result.
 */
package com.chinaums.mposplugin.activity.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.chinaums.dnyfrgm.base.BaseFragment;
import com.chinaums.dnyfrgm.fw.PageSwitcherConst;
import com.chinaums.mposplugin.Const;
import com.chinaums.mposplugin.AppConfig;
import com.chinaums.mposplugin.DefaultNetworkCallback;
import com.chinaums.mposplugin.DialogUtils;
import com.chinaums.mposplugin.EleSignBroadcaster;
import com.chinaums.mposplugin.EnvironmentDetector;
import com.chinaums.mposplugin.LocationHolder;
import com.chinaums.mposplugin.LengthLimitValidator;
import com.chinaums.mposplugin.LocationReceiver;
import com.chinaums.mposplugin.LogUtil2;
import com.chinaums.mposplugin.NotEmptyValidator;
import com.chinaums.mposplugin.PluginUtils;
import com.chinaums.mposplugin.PreferenceUtil;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.RuleChain;
import com.chinaums.mposplugin.ScreenUtil;
import com.chinaums.mposplugin.SessionStore;
import com.chinaums.mposplugin.DriverInfoHolder;
import com.chinaums.mposplugin.TransactionResultBundles;
import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.app.NetManager;
import com.chinaums.mposplugin.model.DriverInfo;
import com.chinaums.mposplugin.model.SignRemarkInfo;
import com.chinaums.mposplugin.model.TransactionDetailResultInfo;
import com.chinaums.mposplugin.model.TransactionInfo;
import com.chinaums.mposplugin.model.UploadEleSignInfo;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.net.action.AcquireCancelAction;
import com.chinaums.mposplugin.net.action.BalanceInquiryAction;
import com.chinaums.mposplugin.net.action.ForeignCardQueryERAction;
import com.chinaums.mposplugin.net.action.GeneralReverseAction;
import com.chinaums.mposplugin.net.action.GetMerchantInfoAction;
import com.chinaums.mposplugin.net.action.GetOrderInfoAction;
import com.chinaums.mposplugin.net.action.GetServerTimeAction;
import com.chinaums.mposplugin.net.action.ICUploadAction;
import com.chinaums.mposplugin.net.action.RefundAction;
import com.chinaums.mposplugin.net.base.BaseRequest;
import com.chinaums.mposplugin.net.base.BaseResponse;
import com.chinaums.mposplugin.net.base.PayRequest;
import com.chinaums.mposplugin.net.base.PayResponse;
import com.chinaums.mposplugin.util.MySlf4jLog;
import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.chinaums.umsswipe.api.UMSSwipeICC;
import com.chinaums.umsswipe.api.UMSSwipeICCDelegate;
import com.chinaums.umsswipe.drivers.UMSSwipeDelegateAdaptor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Page fragment that is also the reader's delegate. connectDevice2 registers it with
 * setUMSSwipeDelegate(this), so the driver reports device, card, PIN and transaction events
 * through the overridden callbacks below. Handing the driver a new UMSSwipeDelegateAdaptor is how
 * the page stops receiving those events.
 */
public class BoxSwipeFragment extends BaseFragment implements UMSSwipeICCDelegate {
    protected static final Logger logger = LoggerFactory.getLogger(BoxSwipeFragment.class);

    /**
     * Disabled in initView and enabled only by onWaitingForCard. Pressing it resets the reader,
     * downgrades any MUST_QPASS option to its plain form and starts a new card check.
     */
    private Button swipeButton;
    private AnimationDrawable animationDrawable;
    private ImageView animationImage;
    /**
     * Background of the connecting panel; initView replaces it with a pad or phone variant only
     * for driver id 12.
     */
    private LinearLayout connectLayout;
    /**
     * Set to the already-bound text by onWaitingForCard, which also hides the animation and shows
     * connectSuccessLayout.
     */
    private TextView connectText;
    private LinearLayout connectSuccessLayout;
    private TranslateAnimation translateAnimation;
    private LinearLayout mqLayout;
    /**
     * Hidden by setupPbocOption for type 4. queryOrderBeforeSwipe shows it in a larger blue font
     * holding the spaced card number when a type 4 or 12 order carries a bankcardid entry.
     */
    private TextView numOrPrompt;
    private LinearLayout mcrCardLayout;
    private LinearLayout icCardLayout;
    private LinearLayout quickPassLayout;
    /**
     * Reader mode passed to every checkCard call. setupPbocOption picks it from the transaction
     * type and RFID support. The swipe button maps the five MUST_QPASS variants back to their
     * plain forms. returnCardResult and checkCard also branch on it for GET_CARD_INFO.
     */
    private UMSSwipeBasic.PbocOption pbocOption;
    /**
     * Device id taken from the "deviceId" entry of the MCR, ICC or QPASS card result. It is also
     * pushed to ScreenUtil and sent as boxId in the pay, refund, revoke, balance and IC upload
     * requests.
     */
    private String boxId;
    /**
     * Taken from the "tusn" entry of the card result. boxPay sends it as request.tusn and falls
     * back to serialNumber only when it is null.
     */
    private String tusn;
    private String serialNumber;
    /**
     * Order amount as parsed from orderAmt, copied before transactionInfo.amount may be raised to
     * totalAmount. For example, orderAmt "100" and totalAmount "150" give amountValue 100 and an
     * amount of 150. checkCard passes it to the reader, and revokeTransaction sends it as the
     * amount.
     */
    private long amountValue;
    /**
     * Time string that the card check and every card request depend on. For type 9 it is local
     * time and then the server time followed by "00". For other types it is the first 14
     * characters of the order's serverTime. checkCard reads the first 12 characters of it, so it
     * must be set and hold at least 12 characters before any card check.
     */
    private String terminalTime;
    /**
     * Reader authentication block, set from the card result for magnetic, ICC, QPASS and pending
     * cards, and sent unchanged in each card request.
     */
    private String authData;
    /**
     * IC fields filled by onRequestOnlineProcess and sent only when cardMode is IC_CARD or
     * CONTACTLESS_CARD.
     */
    private String icCardSn;
    private String icCardData;
    private String icCardDataKsn;
    /**
     * Magnetic track key serial and encrypted track 2. Both are set from the card result for MCR,
     * and both are overwritten by onRequestOnlineProcess for chip cards.
     */
    private String trackKsn;
    private String track2DataKsn;
    /**
     * Encrypted PIN and its key serial. onReturnPINResult sets them to the entered values or to
     * empty strings on bypass, and onRequestOnlineProcess sets them for chip cards.
     */
    private String personIdDataKsn;
    private String pinKsn;
    private TextView cardNumPrompt;
    private Space chakaSpace;
    private final Timer timer = new Timer();
    /**
     * Set when the reader reports PENDING_PROCESS. The next TERMINATED result consumes and clears
     * it, then queries the order and uploads the leftover IC data instead of reporting a failure.
     */
    private boolean pendingProcess = false;
    private TransactionInfo transactionInfo;
    private UMSSwipeICC swipeIcc;
    /**
     * Set just before the pay, refund or revoke request is built. Once it is true, handleBack
     * ignores back presses for the rest of the page's life.
     */
    private boolean requestSent = false;
    /**
     * Set right after an unsupported ICC or QPASS card has been reported, so that the first
     * finishWithError still runs. From then on, finishWithError, finishWithResultCode and
     * finishWithResultDesc return at once, so later reader callbacks cannot send a second result.
     */
    private boolean transactionAborted = false;
    /**
     * Latest card-check outcome, reset to NONE at the start of each checkCard. onReturnPINResult
     * reads it so that a PIN cancel on an inserted chip card does not end the page there.
     */
    private UMSSwipeBasic.CheckCardResult checkCardResult = UMSSwipeBasic.CheckCardResult.NONE;
    /**
     * Cleared when the "order failed or incomplete" prompt is shown, so a reader disconnect after
     * that no longer opens the setup dialog over it.
     */
    private boolean showDisconnectDialog = true;
    /**
     * Permits exactly one automatic location retry. onLocateFailed clears it after the first
     * failure, so a second failure only dismisses the loading dialog.
     */
    private boolean retryLocation = true;
    /**
     * Chooses saleType for the requests: "0" for magnetic, "10" for IC_CARD and "11" for
     * CONTACTLESS_CARD. It also decides whether pay results go back to the chip (second
     * authorization) or are confirmed directly.
     */
    private CardMode cardMode = CardMode.MEGNETIC_CARD;
    /**
     * Set when a pay request succeeds. After that, a TERMINATED result with chip data triggers the
     * upload-and-reverse path, a TERMINATED result without chip data goes to the voucher, and a
     * failed TC upload without reversal support also goes straight to the voucher.
     */
    private boolean secondAuthPending = false;
    /**
     * Keeps the setup dialog to a single showing for a connection problem. It also stops the
     * pending no-card task from reporting a cancel. showSetupDialog's confirm action and
     * onDeviceConnected clear it.
     */
    private boolean deviceNotDetected = false;
    /**
     * Set by the swipe button so that the NONE result caused by resetting the reader does not
     * finish the page. The NONE branch clears it again, so it suppresses only one result.
     */
    private boolean userCancelled = false;
    private LocationReceiver locationTask;
    /**
     * Created with the looper of the thread that constructs the fragment. It runs
     * noCardTimeoutTask, which onDeviceDisconnected can still remove.
     */
    private Handler handler = new Handler();
    /**
     * Gate that lets the GPS-on branch of checkLocation run only once. onLocateFailed reopens it
     * for the single retry.
     */
    private boolean locationChecked = false;
    /**
     * Pending task that reports a card-check cancel after a NONE result. It is kept in a field so
     * onDeviceDisconnected can remove it.
     */
    private Runnable noCardTimeoutTask;
    private String platformSeqId;
    private TextView lineBetweenSh;
    private TextView lineBetweenHc;
    /**
     * Accepts an order id only if it is non-empty and within the 18-character limit.
     * cancelPreAuthFinish sends merOrderId instead of orderId when transactionInfo.orderId fails,
     * for example a 20-character id.
     */
    RuleChain<String> originOrderIdValidator = new RuleChain<String>("originOrderId")
            .add(new NotEmptyValidator()).add(new LengthLimitValidator(18));

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MySlf4jLog.debug(logger, "##刷卡页面->进入刷卡页面。");
        View view = inflater.inflate(R.layout.umsmpospi_fragment_box_swipe, container, false);
        return view;
    }

    /**
     * Returns an empty title until onActivityCreated has read transactionInfo from the arguments.
     */
    @Override
    protected String getTitle() {
        return transactionInfo != null ? transactionInfo.title : "";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // 清除为电子签购单准备的数据
        SessionStore.setSignRemarks(new ArrayList<SignRemarkInfo>());

        // Must come first, because setupPbocOption and the location branch below both dereference
        // transactionInfo; a missing argument fails here with a NullPointerException.
        transactionInfo = (TransactionInfo) arguments.get("TransactionInfo");
        setupPbocOption();
        startAnimation();

        // Location is checked only when AppConfig.delGps is off and the type is not 9; otherwise
        // the reader connects at once. The preference stored under the merchant-terminal key
        // caches the merchant's answer: "-1" means not fetched yet, "0" means location is required
        // and "1" means it is not.
        if (!AppConfig.delGps && transactionInfo.transactionType != 9) {
            String isAllowedLoc = (String) PreferenceUtil.get(
                    MyApplication.getAppContext(), MyApplication.getMerchantTermKey(), "-1");
            // With nothing cached, the merchant info is fetched first. The later choice between
            // checkLocation and connectDevice2 happens in the callback, so the reader connects
            // only after that request ends.
            if ("-1".equals(isAllowedLoc)) {
                MySlf4jLog.debug(logger, "##刷卡页面->获取商户信息：开始。");
                final long start = System.currentTimeMillis();
                //查询商户信息，以获知定位开关状态
                GetMerchantInfoAction.Request request = new GetMerchantInfoAction.Request();
                DefaultNetworkCallback callback = new DefaultNetworkCallback() {
                    @Override
                    public void onSuccess(Context context, BaseResponse baseResponse) {
                        MySlf4jLog.debug(logger, "##刷卡页面->获取商户信息：成功。" + PluginUtils.elapsedTimeMessage(start));
                        DialogUtils.dismissLoading();
                        GetMerchantInfoAction.Response resp = (GetMerchantInfoAction.Response) baseResponse;
                        // "0" and "1" are both cached and also update AppConfig.delGps for the
                        // rest of the process. Any other value goes to checkLocation without
                        // caching, so the merchant info is fetched again next time.
                        String allowLoc = resp.isAllowLocNull;
                        if ("0".equals(allowLoc)) {
                            AppConfig.delGps = false;
                            PreferenceUtil.put(MyApplication.getAppContext(), MyApplication.getMerchantTermKey(), "0");
                            checkLocation(); //尝试开gps定位
                        } else if ("1".equals(allowLoc)) {
                            AppConfig.delGps = true;
                            PreferenceUtil.put(MyApplication.getAppContext(), MyApplication.getMerchantTermKey(), "1");
                            connectDevice2();
                        } else {
                            checkLocation(); //尝试开gps定位
                        }
                    }

                    @Override
                    public void onFailure(Context context, String errorCode, String errorMsg, BaseResponse baseResponse) {
                        MySlf4jLog.debug(logger, "##刷卡页面->获取商户信息：失败。" + " errorCode=" + errorCode + " errorMsg=" + errorMsg + PluginUtils.elapsedTimeMessage(start));
                        DialogUtils.dismissLoading();
                        checkLocation();
                    }

                    @Override
                    public void onTimeout(Context context) {
                        MySlf4jLog.debug(logger, "##刷卡页面->获取商户信息：超时。" + PluginUtils.elapsedTimeMessage(start));
                        DialogUtils.dismissLoading();
                        checkLocation();
                    }
                };
                sendRequest(request, NetManager.TIMEOUT.NORMAL, GetMerchantInfoAction.Response.class, true, callback);
            } else {
                // Same decision as the network callback, made from the cached value without a
                // request; an unexpected cached value also leads to checkLocation.
                if ("0".equals(isAllowedLoc)) {
                    checkLocation(); //尝试开gps定位
                } else if ("1".equals(isAllowedLoc)) {
                    connectDevice2();
                } else {
                    checkLocation(); //尝试开gps定位
                }
            }
        } else {
            connectDevice2();
        }
    }

    @Override
    public Context getDriverContext() throws Exception {
        // The driver gets the hosting activity as its context, so the reader is tied to whichever
        // activity currently holds the fragment.
        return activity;
    }

    @Override
    public void initView(View view) {
        connectLayout = view.findViewById(R.id.ll_connect);
        // Driver id 12 gets a separate connect background, with a pad variant and a phone variant
        // chosen by AppConfig.isPad.
        if (DriverInfoHolder.getCurrentDriver().driverId == 12) {
            if (AppConfig.isPad) {
                connectLayout.setBackgroundResource(R.drawable.umsmpospi_boxswipe_pad_usb);
            } else {
                connectLayout.setBackgroundResource(R.drawable.umsmpospi_boxswipe_usb);
            }
        }
        connectText = view.findViewById(R.id.tv_connect_text);
        connectSuccessLayout = view.findViewById(R.id.connect_successed);
        cardNumPrompt = view.findViewById(R.id.card_num_prompt);
        numOrPrompt = view.findViewById(R.id.num_or_prompt);
        mqLayout = view.findViewById(R.id.ll_MQ);
        mcrCardLayout = view.findViewById(R.id.ll_McrCard);
        icCardLayout = view.findViewById(R.id.ll_IccCard);
        quickPassLayout = view.findViewById(R.id.ll_QuickPass);
        chakaSpace = view.findViewById(R.id.space_Chaka);
        lineBetweenSh = view.findViewById(R.id.line_between_sh);
        lineBetweenHc = view.findViewById(R.id.line_between_hc);

        swipeButton = view.findViewById(R.id.btn_swipe_card);
        animationImage = view.findViewById(R.id.animation_image);

        swipeButton.setEnabled(false);

        // Restarts the card check without reconnecting. userCancelled is set before resetUMSSwipe
        // so the NONE result that the reset may trigger is swallowed. For example,
        // AUTHORIZATION_ICCARD_MUST_QPASS becomes AUTHORIZATION, while ONLINE_REFUND or GET_TRACK2
        // stay unchanged. checkCard(null) then uses the default hint.
        swipeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userCancelled = true;
                if (swipeIcc != null) {
                    swipeIcc.resetUMSSwipe();
                }
                switch (pbocOption) {
                    case AUTHORIZATION_ICCARD_MUST_QPASS:
                        pbocOption = UMSSwipeBasic.PbocOption.AUTHORIZATION;
                        break;
                    case ONLINE_PAY_ICCARD_MUST_QPASS:
                        pbocOption = UMSSwipeBasic.PbocOption.ONLINE_PAY;
                        break;
                    case AUTHORIZATION_CANCEL_ICCARD_MUST_QPASS:
                        pbocOption = UMSSwipeBasic.PbocOption.AUTHORIZATION_CANCEL;
                        break;
                    case AUTHORIZATION_COMPLETE_ICCARD_MUST_QPASS:
                        pbocOption = UMSSwipeBasic.PbocOption.AUTHORIZATION_COMPLETE;
                        break;
                    case AUTHORIZATION_COMPLETE_VOID_ICCARD_MUST_QPASS:
                        pbocOption = UMSSwipeBasic.PbocOption.AUTHORIZATION_COMPLETE_VOID;
                        break;
                    default:
                        break;
                }
                hideSwipeButton();
                translateAnimation = null;
                startAnimation();
                checkCard(null);
            }
        });
    }

    /**
     * 检查gps开关，如果gps没开，就提示打开；如果gps已开就重新开定位。
     */
    private void checkLocation() {
        // Depends on EnvironmentDetector's GPS state. When GPS is on, only the first pass
        // continues. When it is off, a confirm dialog offers to open settings.
        if (EnvironmentDetector.isGpsEnabled(activity)) {
            //如果地址为空，需要再去定位
            LogUtil2.info("定位信息：" + LocationHolder.getLocationString() + "，地址：" + LocationHolder.getAddress());
            // Runs once per page, except for the automatic retry. Later calls from returning from
            // settings do nothing while GPS is on.
            if (!locationChecked) {
                // Set before any asynchronous work, so a second call while a fix is pending does
                // nothing. Type 14 and a non-blank cached location both skip re-locating and
                // connect at once.
                locationChecked = true;
                //已经打开gps开关
                if (transactionInfo.transactionType != 14
                        && StringUtils.isBlank(LocationHolder.getLocationString())) {
                    //获取不到定位信息
                    showLoading(MyApplication.getAppString(R.string.umsmpospi_box_swipe_reLocation), false, getPageName());
                    // The receiver object is reused across calls; setListener replaces its
                    // callback each time, so only the most recent listener reacts.
                    if (locationTask == null) {
                        locationTask = new LocationReceiver();
                    }
                    locationTask.setListener(new LocationReceiver.LocationCallback() {
                        @Override
                        public void onLocated() {
                            // A fix that still leaves the location string blank ends the page with
                            // FAIL_LOCATION; otherwise the animation restarts and the reader
                            // connects. In both cases a new location request is scheduled on a
                            // separate Timer thread 60000 ms later.
                            DialogUtils.dismissLoading();
                            LogUtil2.error("Location重新定位信息：" + LocationHolder.getLocationString() + "，地址：" + LocationHolder.getAddress());
                            try {
                                if (StringUtils.isBlank(LocationHolder.getLocationString())) {
                                    finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(),
                                            Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.FAIL_LOCATION.getCode(),
                                            MyApplication.getAppString(R.string.umsmpospi_box_swipe_relocation_fail));
                                } else {
                                    startAnimation();
                                    connectDevice2();
                                }
                                // 60秒后重新注册定位
                                new Timer().schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        LocationHolder.getInstance().requestLocation(new LocationReceiver());
                                    }
                                }, 60000);
                            } catch (Exception e) {
                                LogUtil2.error(e.getLocalizedMessage());
                            }
                        }

                        @Override
                        public void onLocateFailed() {
                            // The first failure reopens locationChecked and runs checkLocation
                            // again. A second failure only dismisses the loading dialog, because
                            // retryLocation has already been cleared.
                            MySlf4jLog.error(logger, "定位失败请重试！");
                            DialogUtils.dismissLoading();
                            if (retryLocation) {
                                locationChecked = false;
                                checkLocation();
                            }
                            retryLocation = false;
                        }
                    });
                    // The location client is started before the request, so the request has a
                    // running client to deliver to locationTask.
                    LocationHolder.getInstance().getLocationClient().start();
                    LocationHolder.getInstance().requestLocation(locationTask);
                } else {
                    //补全连接设备的操作
                    connectDevice2();
                }
            }
        } else {
            // The positive action re-checks GPS after the dialog closes, because the user may have
            // switched it on meanwhile. It repeats the GPS-on logic above with the same
            // once-per-page gate.
            showConfirmDialog(MyApplication.getAppString(R.string.umsmpospi_to_open_gps_title),
                    MyApplication.getAppString(R.string.umsmpospi_to_open_gps),
                    MyApplication.getAppString(R.string.umsmpospi_cancel_open_gps),
                    new Runnable() {
                        @Override
                        public void run() {
                            //确保Fragment绑定到Activity后，此处才可执行
                            if (activity != null) {
                                // The dialog can outlive the fragment's attachment, so activity is
                                // null-checked before any system service or page call.
                                if (EnvironmentDetector.isGpsEnabled(activity)) {
                                    //如果地址为空，需要再去定位
                                    LogUtil2.info("定位信息：" + LocationHolder.getLocationString() + "，地址：" + LocationHolder.getAddress());
                                    if (!locationChecked) {
                                        locationChecked = true;
                                        //已经打开gps开关
                                        if (transactionInfo.transactionType != 14
                                                && StringUtils.isBlank(LocationHolder.getLocationString())) {
                                            //获取不到定位信息
                                            showLoading(MyApplication.getAppString(R.string.umsmpospi_box_swipe_reLocation), false, getPageName());
                                            if (locationTask == null) {
                                                locationTask = new LocationReceiver();
                                            }
                                            locationTask.setListener(new LocationReceiver.LocationCallback() {
                                                @Override
                                                public void onLocated() {
                                                    DialogUtils.dismissLoading();
                                                    LogUtil2.error("Location重新定位信息：" + LocationHolder.getLocationString() + "，地址：" + LocationHolder.getAddress());
                                                    try {
                                                        if (StringUtils.isBlank(LocationHolder.getLocationString())) {
                                                            finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(),
                                                                    Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.FAIL_LOCATION.getCode(),
                                                                    MyApplication.getAppString(R.string.umsmpospi_box_swipe_relocation_fail));
                                                        } else {
                                                            startAnimation();
                                                            connectDevice2();
                                                        }
                                                        // 60秒后重新注册定位
                                                        new Timer().schedule(new TimerTask() {
                                                            @Override
                                                            public void run() {
                                                                LocationHolder.getInstance().requestLocation(new LocationReceiver());
                                                            }
                                                        }, 60000);
                                                    } catch (Exception e) {
                                                        LogUtil2.error(e.getLocalizedMessage());
                                                    }
                                                }

                                                @Override
                                                public void onLocateFailed() {
                                                    MySlf4jLog.error(logger, "定位失败请重试！");
                                                    DialogUtils.dismissLoading();
                                                    if (retryLocation) {
                                                        locationChecked = false;
                                                        checkLocation();
                                                    }
                                                    retryLocation = false;
                                                }
                                            });
                                            LocationHolder.getInstance().getLocationClient().start();
                                            LocationHolder.getInstance().requestLocation(locationTask);
                                        } else {
                                            //补全连接设备的操作
                                            connectDevice2();
                                        }
                                    }
                                } else {
                                    // A second check through LocationManager separates two cases.
                                    // If the GPS provider is off, the location settings screen
                                    // opens with request code 156, and onActivityResult reruns
                                    // checkLocation when it returns. If the provider is on while
                                    // EnvironmentDetector reported GPS off, the page ends with
                                    // WITHOUT_GPS.
                                    LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                        showToast("请开启定位！", getPageName());
                                        Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        startActivityForResult(locationIntent, 156);
                                    } else {
                                        showToast("该设备无定位模块!", getPageName());
                                        DialogUtils.dismissLoading();
                                        finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(),
                                                Const.MAIN.BUSNESS_ERROR.getMsg(),
                                                Const.SUB.WITHOUT_GPS.getCode(), Const.SUB.WITHOUT_GPS.getMsg());
                                    }
                                }
                            }
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            // Declining to enable GPS ends the page with a FAIL_LOCATION business
                            // error.
                            DialogUtils.dismissLoading();
                            finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(),
                                    Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.FAIL_LOCATION.getCode(),
                                    Const.SUB.FAIL_LOCATION.getMsg());
                        }
                    }
                    , getPageName());
        }
    }

    /**
     * Works in two steps. It first sets which card-entry views are visible, then picks the reader
     * option from the transaction type. For types 1, 2, 5, 6, 7, 8, 11, 16 and 17, the swipe
     * button shows when the driver supports RFID or no device is connected yet; otherwise all
     * optional layouts hide. Other types show the IC layout only with RFID support.
     */
    private void setupPbocOption() {
        // Setup pboc option
        if (transactionInfo.transactionType == 7
                || transactionInfo.transactionType == 6
                || transactionInfo.transactionType == 5
                || transactionInfo.transactionType == 2
                || transactionInfo.transactionType == 17
                || transactionInfo.transactionType == 11
                || transactionInfo.transactionType == 1
                || transactionInfo.transactionType == 16
                || transactionInfo.transactionType == 8) {
            if (ScreenUtil.getDriverInfo().isSupportedRFID) {
                showSwipeButton();
            } else {
                if (!ScreenUtil.isConnectedDevice()) {
                    showSwipeButton();
                } else {
                    hideAllLayouts();
                }
            }
        } else {
            if (ScreenUtil.getDriverInfo().isSupportedRFID) {
                showIcLayout();
            } else {
                hideAllLayouts();
            }
        }

        // RFID-capable drivers get the MUST_QPASS form of each option and others get the plain
        // form. For example, type 6 on an RFID driver gives
        // AUTHORIZATION_COMPLETE_ICCARD_MUST_QPASS, and without RFID it gives
        // AUTHORIZATION_COMPLETE. Types not listed fall to ONLINE_PAY.
        switch (transactionInfo.transactionType) {
            case 1:
            case 2:
            case 11:
            case 16:
            case 17:
                if (ScreenUtil.getDriverInfo().isSupportedRFID) {
                    pbocOption = UMSSwipeBasic.PbocOption.ONLINE_PAY_ICCARD_MUST_QPASS;
                } else {
                    pbocOption = UMSSwipeBasic.PbocOption.ONLINE_PAY;
                }
                break;
            case 4:
                pbocOption = UMSSwipeBasic.PbocOption.ONLINE_CANCEL;
                numOrPrompt.setVisibility(View.INVISIBLE);
                break;
            case 5:
                if (ScreenUtil.getDriverInfo().isSupportedRFID) {
                    pbocOption = UMSSwipeBasic.PbocOption.AUTHORIZATION_ICCARD_MUST_QPASS;
                } else {
                    pbocOption = UMSSwipeBasic.PbocOption.AUTHORIZATION;
                }
                break;
            case 6:
                if (ScreenUtil.getDriverInfo().isSupportedRFID) {
                    pbocOption = UMSSwipeBasic.PbocOption.AUTHORIZATION_COMPLETE_ICCARD_MUST_QPASS;
                } else {
                    pbocOption = UMSSwipeBasic.PbocOption.AUTHORIZATION_COMPLETE;
                }
                break;
            case 7:
                if (ScreenUtil.getDriverInfo().isSupportedRFID) {
                    pbocOption = UMSSwipeBasic.PbocOption.AUTHORIZATION_CANCEL_ICCARD_MUST_QPASS;
                } else {
                    pbocOption = UMSSwipeBasic.PbocOption.AUTHORIZATION_CANCEL;
                }
                break;
            case 8:
                if (ScreenUtil.getDriverInfo().isSupportedRFID) {
                    pbocOption = UMSSwipeBasic.PbocOption.AUTHORIZATION_COMPLETE_VOID_ICCARD_MUST_QPASS;
                } else {
                    pbocOption = UMSSwipeBasic.PbocOption.AUTHORIZATION_COMPLETE_VOID;
                }
                break;
            case 9:
                // GET_CARD_INFO is used only when a cardType argument is present and differs from
                // the bank-card value. An empty, missing or bank-card cardType gives GET_TRACK2.
                if (!TextUtils.isEmpty(arguments.getString("cardType")) &&
                        !Const.CardType.BANKCARD.getValue().equals(arguments.getString("cardType"))) {
                    pbocOption = UMSSwipeBasic.PbocOption.GET_CARD_INFO;
                } else {
                    pbocOption = UMSSwipeBasic.PbocOption.GET_TRACK2;
                }
                break;
            case 10:
                pbocOption = UMSSwipeBasic.PbocOption.ONLINE_REFUND;
                break;
            case 12:
                pbocOption = UMSSwipeBasic.PbocOption.ONLINE_CANCEL;
                break;
            case 14:
                pbocOption = UMSSwipeBasic.PbocOption.ONLINE_INQUIRY;
                // For type 14, the optional layouts are hidden when EnvironmentDetector does not
                // report the UPOS app as installed.
                if (!EnvironmentDetector.isUposInstalled(activity, true)) {
                    hideAllLayouts();
                }
                break;
            default:
                pbocOption = UMSSwipeBasic.PbocOption.ONLINE_PAY;
                break;
        }
    }

    private void startAnimation() {
        //让动画开始播放
        animationDrawable = (AnimationDrawable) animationImage.getDrawable();
        animationDrawable.start();
    }

    /**
     * Success result for type 9 card reads. The card number is masked through PluginUtils unless
     * the option is GET_CARD_INFO, and that same value goes into both the bundle's cardNum and the
     * JSON response.
     */
    private void returnCardResult(String cardNum) {
        Bundle resultBundle = new Bundle();
        resultBundle.putString("resultInfo", MyApplication.getAppString(R.string.umsmpospi_success));
        resultBundle.putString("resultStatus", "success");
        if (pbocOption != UMSSwipeBasic.PbocOption.GET_CARD_INFO)
            cardNum = PluginUtils.maskCardNumber(cardNum);
        resultBundle.putString("cardNum", cardNum);
        transactionInfo.resultDesc = MyApplication.getAppString(R.string.umsmpospi_success);

        ResponseParam responseParams = new ResponseParam();
        responseParams.sub_code_platform = Const.SUB_CODE_PLATFORM.APP.getCode();
        responseParams.data.cardNum = cardNum;
        String response = TransactionResultBundles.buildResponseJson(Const.Transaction.parseTransaction(transactionInfo.transactionType),
                responseParams, null,
                Const.MAIN.SUCCESS.getCode(), Const.MAIN.SUCCESS.getMsg(),
                Const.SUB.SUCCESS.getCode(), Const.SUB.SUCCESS.getMsg());
        resultBundle.putString("ums_response", response);
        sendResult(resultBundle);
    }


    /**
     * Stops the reader and moves its events to an adaptor before leaving for the voucher page, so
     * later reader callbacks cannot act on this fragment.
     */
    private void finishSwipe() {
        if (swipeIcc != null) {
            swipeIcc.resetUMSSwipe();
            swipeIcc.setUMSSwipeDelegate(new UMSSwipeDelegateAdaptor(activity));
        }

        openElectricVoucher();
    }

    private void finishWithResultCode(Bundle resultBundle, int resId) {
        // Once a transaction has been aborted, a result has already been sent, so later finishes
        // are dropped.
        if(transactionAborted){
            return;
        }

        if (swipeIcc != null) {
            swipeIcc.resetUMSSwipe();
            swipeIcc.setUMSSwipeDelegate(new UMSSwipeDelegateAdaptor(activity));
        }

        // resultDesc is filled from the resource before fillResultBundle reads transactionInfo.
        transactionInfo.resultDesc = MyApplication.getAppString(resId);
        Bundle payResult = TransactionResultBundles.fillResultBundle(transactionInfo,
                resultBundle);
        sendResult(payResult);
    }

    /**
     * Central failure exit. It returns false without doing anything once transactionAborted is
     * set, and otherwise true after sending a result. The JSON always carries the given codes. The
     * extra bundle fields depend on the main code: NETWORK_ERROR adds timeout status,
     * BUSNESS_ERROR adds cancel status or the regular result fields, and any other code adds only
     * ums_response.
     */
    private boolean finishWithError(String subCodePlatform, String mainCode, String mainMsg, String subCode, String subMsg) {
        if(transactionAborted){
            return false;
        }
        if (swipeIcc != null) {
            swipeIcc.resetUMSSwipe();
            swipeIcc.setUMSSwipeDelegate(new UMSSwipeDelegateAdaptor(activity));
        }
        transactionInfo.resultDesc = subMsg;

        Bundle resultBundle = new Bundle();
        ResponseParam responseParams = new ResponseParam();
        responseParams.sub_code_platform = subCodePlatform;
        String response = TransactionResultBundles.buildResponseJson(Const.Transaction.parseTransaction(transactionInfo.transactionType),
                responseParams, null, mainCode, mainMsg, subCode, subMsg);
        resultBundle.putString("ums_response", response);

        // The switch covers only NETWORK_ERROR and BUSNESS_ERROR; any other parsed code keeps the
        // bundle with ums_response alone.
        Const.MAIN code = Const.MAIN.parseMAIN(mainCode);
        switch (code) {
            case NETWORK_ERROR:
                resultBundle = TransactionResultBundles.fillTimeoutStatusWithInfo(resultBundle, transactionInfo.transactionType, transactionInfo.resultDesc);
                break;
            case BUSNESS_ERROR:
                // subCode must be non-null in this branch; remote callers pass errorCode only
                // after isNotEmptyString. The POS timeout and cancel codes, for example
                // CANCEL_BACK from the exit dialog, get cancel status, and other business codes
                // get the regular result fields.
                if (!(subCode.equals(Const.SUB.FAIL_POS_T.getCode()) || subCode.equals(Const.SUB.FAIL_POS_TIMEOUT.getCode())
                        || subCode.equals(Const.SUB.CANCEL_POS.getCode()) || subCode.equals(Const.SUB.CANCEL_BACK.getCode())
                        || subCode.equals(Const.SUB.CANCEL_OTHER.getCode()))) {
                    resultBundle = TransactionResultBundles.fillResultBundle(transactionInfo,
                            resultBundle);
                } else {
                    resultBundle = TransactionResultBundles.fillCancelStatusWithInfo(resultBundle, transactionInfo.transactionType, subMsg);
                }
                break;
            default:
                break;
        }
        sendResult(resultBundle);
        return true;
    }

    /**
     * Like finishWithResultCode, but it takes the description text directly, usually the server's
     * errorMsg.
     */
    private void finishWithResultDesc(Bundle resultBundle, String resultDesc) {
        if (transactionAborted) {
            return;
        }

        if (swipeIcc != null) {
            swipeIcc.resetUMSSwipe();
            swipeIcc.setUMSSwipeDelegate(new UMSSwipeDelegateAdaptor(activity));
        }

        transactionInfo.resultDesc = resultDesc;
        Bundle payResult = TransactionResultBundles.fillResultBundle(transactionInfo,
                resultBundle);
        sendResult(payResult);
    }


    private void openElectricVoucher() {
        int transactionType = transactionInfo.transactionType;
        // Types 4 and 12 are marked as revocations before the voucher page receives
        // transactionInfo.
        if (transactionType == 4 || transactionType == 12) {
            transactionInfo.isRevocation = true;
        }
        //跳转到电子签购单
        Bundle bundle = new Bundle();
        // A null or empty saleSlipFavorite becomes "defaultType", so the voucher page always
        // receives a value.
        if ("".equals(transactionInfo.saleSlipFavorite) || transactionInfo.saleSlipFavorite == null)
            transactionInfo.saleSlipFavorite = "defaultType";
        bundle.putParcelable("TransactionInfo", transactionInfo);
        switchPage("page_electric_voucher", bundle, PageSwitcherConst.AnimType.NONE);
    }

    /**
     * Offers the device settings page or cancellation. The confirm action moves reader events to
     * an adaptor and clears deviceNotDetected so the dialog can appear again after a later
     * connection failure. Cancelling ends the page with CANCEL_BACK.
     */
    private void showSetupDialog(int message) {
        showConfirmDialog(MyApplication.getAppString(message),
                MyApplication.getAppString(R.string.umsmpospi_setup),
                MyApplication.getAppString(R.string.umsmpospi_cancel),
                new Runnable() {
                    @Override
                    public void run() {
                        Bundle bundle = new Bundle();
                        bundle.putString("PLUGIN_TYPE", "plugin");
                        bundle.putString("TITLE_TEXT", transactionInfo.title);
                        if (swipeIcc != null)
                            swipeIcc.setUMSSwipeDelegate(new UMSSwipeDelegateAdaptor());
                        bundle.putParcelable("TransactionInfo", transactionInfo);
                        deviceNotDetected = false;
                        switchPage("page_device_setting", bundle, PageSwitcherConst.AnimType.NONE);
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(),
                                Const.MAIN.BUSNESS_ERROR.getMsg(),
                                Const.SUB.CANCEL_BACK.getCode(),
                                MyApplication.getAppString(R.string.umsmpospi_revokeSwipeCard));
                    }
                }, getPageName());
    }

    @Override
    public void onDestroyView() {
        // Detaches the reader before the views go away, so driver callbacks cannot touch views
        // that no longer exist.
        if (swipeIcc != null) {
            swipeIcc.resetUMSSwipe();
            swipeIcc.setUMSSwipeDelegate(new UMSSwipeDelegateAdaptor(activity));
        }
        super.onDestroyView();
    }

    private void handleBack() {
        // After a pay, refund or revoke request has been built, back does nothing, so a request in
        // flight cannot be abandoned from this page.
        if (requestSent) {
            return;
        }
        // The listed types ask for confirmation through showExitDialog. Any other type, such as 9,
        // ends at once with CANCEL_BACK.
        if (transactionInfo.transactionType == 1 ||
                transactionInfo.transactionType == 2 ||
                transactionInfo.transactionType == 17 ||
                transactionInfo.transactionType == 16 ||
                transactionInfo.transactionType == 5 ||
                transactionInfo.transactionType == 11 ||
                transactionInfo.transactionType == 6 ||
                transactionInfo.transactionType == 7 ||
                transactionInfo.transactionType == 8 ||
                transactionInfo.transactionType == 4 ||
                transactionInfo.transactionType == 12 ||
                transactionInfo.transactionType == 10 ||
                transactionInfo.transactionType == 14) {
            showExitDialog();
        } else {
            DialogUtils.dismissLoading();
            finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(),
                    Const.MAIN.BUSNESS_ERROR.getMsg(),
                    Const.SUB.CANCEL_BACK.getCode(),
                    MyApplication.getAppString(R.string.umsmpospi_revokeSwipeCard));
        }
    }

    private void connectDevice2() {

        final DriverInfo driverInfo = DriverInfoHolder.getCurrentDriver();

        // A negative driver id means no reader type has been chosen, so the setup dialog is shown
        // instead of connecting.
        if (driverInfo.driverId < 0) {
            swipeIcc = null;
            showSetupDialog(R.string.umsmpospi_selectMachineType);
        } else {
            // Connects on a worker thread after a 300 ms sleep. The delegate is attached before
            // startBluetooth, so connection callbacks reach this fragment. The loading dialog is
            // posted to the UI thread, while swipeIcc itself is assigned on the worker thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    swipeIcc = driverInfo.driver;

                    swipeIcc.setUMSSwipeDelegate(BoxSwipeFragment.this);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoading(MyApplication.getAppString(R.string.umsmpospi_machineConnecting), false, getPageName());
                        }
                    });

                    swipeIcc.startBluetooth(driverInfo.driverName, driverInfo.driverIdentifier);

                }
            }).start();

            LogUtil2.info("umsActivity connectDevice()");
        }
    }

    /**
     * Builds the balance request from the card fields the callbacks stored. It first passes
     * through checkLocationAllowed, which may already have ended the page. On success the balance
     * is returned in both the bundle and the JSON.
     */
    private void balanceInquiry() {
        BalanceInquiryAction.BalanceInquiryRequest request = new BalanceInquiryAction.BalanceInquiryRequest();
        if (!checkLocationAllowed(request)) return;

        //该笔流水除了没有amount和remark不传，其他字段沿用支付字段
        request.orderId = transactionInfo.orderId;
        // Must match the authRandom value that checkCard sent to the reader: terminalTime followed
        // by "00".
        request.authRandomNum = terminalTime + "00"; // 随机认证号
        request.boxId = boxId;  // POS硬件机顶盒设备号
        request.authData = authData;
        // 磁条卡
        request.trackKsn = trackKsn; // 磁道数据组密钥标号
        request.track2DataKsn = track2DataKsn; // 磁道2数据
        // 个人识别码(PIN)
        request.personIdDataKsn = personIdDataKsn; // 个人识别码
        request.pinKsn = pinKsn; // 个人识别码组织密钥标号
        request.msgType = transactionInfo.msgType;
        if (cardMode == CardMode.IC_CARD) {
            request.saleType = "10";
            // IC卡
            request.icCardData = icCardData; // IC卡数据域
            request.icCardSn = icCardSn; // IC卡序列号
            request.icCardDataKsn = icCardDataKsn; // IC卡数据标号
        } else if (cardMode == CardMode.CONTACTLESS_CARD) {
            request.saleType = "11";
            request.icCardData = icCardData; // IC卡数据域
            request.icCardSn = icCardSn; // IC卡序列号
            request.icCardDataKsn = icCardDataKsn; // IC卡数据标号
        } else {
            request.saleType = "0";
        }

        DefaultNetworkCallback callback = new DefaultNetworkCallback() {
            @Override
            public void onSuccess(Context context, BaseResponse baseResponse) {
                BalanceInquiryAction.BalanceInquiryResponse response = (BalanceInquiryAction.BalanceInquiryResponse) baseResponse;

                transactionInfo.balance = response.balance;
                transactionInfo.cardNo = response.pAccount;
                transactionInfo.orderId = response.orderId;
                Bundle bundle = new Bundle();
                bundle.putString("resultInfo", MyApplication.getAppString(R.string.umsmpospi_success));
                bundle.putString("resultStatus", "success");
                bundle.putString("balance", transactionInfo.balance);

                ResponseParam responseParam = new ResponseParam();
                responseParam.data.balance = transactionInfo.balance;
                responseParam.sub_code_platform = Const.SUB_CODE_PLATFORM.APP.getCode();
                String result = TransactionResultBundles.buildResponseJson(Const.Transaction.UMS_TRADE_QUERY_BALANCE,
                        responseParam,
                        null,
                        Const.MAIN.SUCCESS.getCode(),
                        Const.MAIN.SUCCESS.getMsg(),
                        Const.SUB.SUCCESS.getCode(),
                        Const.SUB.SUCCESS.getMsg());

                bundle.putString("ums_response", result);
                sendResult(bundle);
            }

            @Override
            public void onFailure(Context context, String errorCode, String errorMsg, BaseResponse originalResponse) {
                // A non-empty error code is a server business error; an empty one is treated as a
                // network failure that carries the message.
                if (PluginUtils.isNotEmptyString(errorCode)) {
                    finishWithError(Const.SUB_CODE_PLATFORM.REMOTE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(),
                            Const.MAIN.BUSNESS_ERROR.getMsg(), errorCode, errorMsg);
                } else {
                    finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.NETWORK_ERROR.getCode(),
                            Const.MAIN.NETWORK_ERROR.getMsg(),
                            Const.SUB.FAIL_NETWORK_N.getCode(), errorMsg);
                }
            }

            @Override
            public void onTimeout(Context context) {
                finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.NETWORK_ERROR.getCode(),
                        Const.MAIN.NETWORK_ERROR.getMsg(), Const.SUB.FAIL_NETWORK_N.getCode(), MyApplication.getAppString(R.string.umsmpospi_connect_timeout));
            }
        };
        sendRequest(request, NetManager.TIMEOUT.VERY_SLOW, BalanceInquiryAction.BalanceInquiryResponse.class, true, callback);
    }

    /**
     * For type 17, a foreign-card query runs before payment. It sends the amount and card fields,
     * and on success stores platformSeqId and continues into boxPay, so the type makes two
     * requests in a row.
     */
    private void foreignCardQuery() {
        ForeignCardQueryERAction.Request request = new ForeignCardQueryERAction.Request();

        final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        request.amount = transactionInfo.amount + "";
        request.orderId = transactionInfo.orderId;
        request.authRandomNum = terminalTime + "00";
        request.boxId = boxId;
        request.authData = authData;
        request.trackKsn = trackKsn;
        request.track2DataKsn = track2DataKsn;
        request.personIdDataKsn = personIdDataKsn;

        DefaultNetworkCallback callback = new DefaultNetworkCallback() {
            @Override
            public void onSuccess(Context context, BaseResponse baseResponse) {
                ForeignCardQueryERAction.Response response = ((ForeignCardQueryERAction.Response) baseResponse);
                Log.e("MPOS", "汇率查询成功 respData = " + response.toString());
                DialogUtils.dismissLoading();
                platformSeqId = response.platformSeqId;
                boxPay();
            }

            @Override
            public void onFailure(Context context, String errorCode, String errorMsg, BaseResponse originalResponse) {
                DialogUtils.dismissLoading();
                // On failure, the server code and message are wrapped into a prefixed text; an
                // empty code is reported as a network failure.
                if (PluginUtils.isNotEmptyString(errorCode)) {
                    finishWithError(Const.SUB_CODE_PLATFORM.REMOTE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(),
                            Const.MAIN.BUSNESS_ERROR.getMsg(), errorCode, "汇率查询失败" + errorMsg + "(" + errorCode + ")");
                } else {
                    finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.NETWORK_ERROR.getCode(),
                            Const.MAIN.NETWORK_ERROR.getMsg(),
                            Const.SUB.FAIL_NETWORK_N.getCode(), errorMsg);
                }
            }

            @Override
            public void onTimeout(Context context) {
                DialogUtils.dismissLoading();
                finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.NETWORK_ERROR.getCode(),
                        Const.MAIN.NETWORK_ERROR.getMsg(), Const.SUB.FAIL_NETWORK_N.getCode(),
                        MyApplication.getAppString(R.string.umsmpospi_connect_timeout));
            }
        };
        sendRequest(request, NetManager.TIMEOUT.NORMAL, ForeignCardQueryERAction.Response.class, true, callback);
    }

    private void boxPay() {
        MySlf4jLog.debug(logger, "##刷卡页面-> " + transactionInfo.orderId + " 开始发起交易请求");
        // An OFFLINE_PAY option is refused before anything is sent.
        if (pbocOption == UMSSwipeBasic.PbocOption.OFFLINE_PAY) {
            finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(),
                    Const.MAIN.BUSNESS_ERROR.getMsg(),
                    Const.SUB.FAIL_N.getCode(), "该交易不支持脱机");
            return;
        }

        // Set before the location check, so back stays disabled even when checkLocationAllowed
        // then ends the page.
        requestSent = true;
        //支付请求参数
        PayRequest request = new PayRequest();
        if (!checkLocationAllowed(request)) return;
        // 请求参数
        request.needSaleSlip = "1"; // 是否需要平台生成电子签购单
        request.needVerifySign = "1"; //是否需要平台验签
        request.needResultFeatures = "1"; //针对银行卡支付结果返回，是否需要平台做结果特征区分
        request.unsupportedCardType = transactionInfo.unsupportedCardType; //非支持卡种类型
        request.ciphertextFlag = transactionInfo.ciphertextFlag; //加解密标识
        request.isCardNoCheck = transactionInfo.checkCardFlag; //磁条卡是否验证卡号
        request.verifyElements = SessionStore.getMerchantInfo().verifyElementsMap;
        request.orderId = transactionInfo.orderId;
        request.remark = transactionInfo.memo;
        request.authRandomNum = terminalTime + "00"; // 随机认证号
        request.boxId = boxId;  // POS硬件机顶盒设备号
        // tusn is sent when the reader supplied one; otherwise the serial number is sent.
        if (this.tusn != null) {
            request.tusn = this.tusn;
        } else {
            request.tusn = this.serialNumber;
        }
        // An HTML signature format is requested only when EnvironmentDetector reports the UPOS app
        // as installed.
        if (EnvironmentDetector.isUposInstalled(MyApplication.getAppContext(), true)) {
            request.signFormat = "html";
        }
        request.authData = authData;
        // 磁条卡
        request.trackKsn = trackKsn; // 磁道数据组密钥标号
        request.track2DataKsn = track2DataKsn; // 磁道2数据
        // 个人识别码(PIN)
        request.personIdDataKsn = personIdDataKsn; // 个人识别码
        request.pinKsn = pinKsn; // 个人识别码组织密钥标号
        request.msgType = transactionInfo.msgType;
        request.orgCode = transactionInfo.orgCode; // 机构标识
        request.isSupportDebitCard = transactionInfo.isSupportDebitCard;
        if (cardMode == CardMode.IC_CARD) {
            request.saleType = "10";
            // IC卡
            request.icCardData = icCardData; // IC卡数据域
            request.icCardSn = icCardSn; // IC卡序列号
            request.icCardDataKsn = icCardDataKsn; // IC卡数据标号
        } else if (cardMode == CardMode.CONTACTLESS_CARD) {
            request.saleType = "11";
            request.icCardData = icCardData; // IC卡数据域
            request.icCardSn = icCardSn; // IC卡序列号
            request.icCardDataKsn = icCardDataKsn; // IC卡数据标号
        } else {
            request.saleType = "0";
        }
        request.operator = transactionInfo.operator;
        request.secuityCode = SessionStore.getMerchantInfo().secuityCode;
        // Only the presence of the security code is logged; a present code appears as six
        // asterisks.
        LogUtil2.info("BoxSwipeFragment->boxPay->可信交易验证码="
                + (StringUtils.isEmpty(SessionStore.getMerchantInfo().secuityCode) ? "" : "******"));

        final long start = System.currentTimeMillis();

        DefaultNetworkCallback callback = new DefaultNetworkCallback() {
            @Override
            public void onSuccess(Context context, BaseResponse baseResponse) {
                // Second authorization for inserted chip cards. The server's IC data, auth number,
                // response code and KSN go back to the chip, and the reader finishes by calling
                // onReturnTransactionResult. The values pass through nullToEmpty because Hashtable
                // rejects null values. Contactless and magnetic cards are confirmed at once and go
                // to the voucher.
                transactionInfo.payResponse = (PayResponse) baseResponse;
                secondAuthPending = true;
                if (cardMode == CardMode.IC_CARD) {
                    MySlf4jLog.debug(logger, "##刷卡页面-> " + transactionInfo.orderId + " 交易请求：成功。但需要二次授权。（IC卡插卡）" + PluginUtils.elapsedTimeMessage(start));
                    Hashtable<String, String> data = new Hashtable<>();
                    data.put("icData", nullToEmpty(transactionInfo.payResponse.icCardData));
                    data.put("authCode", nullToEmpty(transactionInfo.payResponse.authNo));
                    data.put("respCode", nullToEmpty(transactionInfo.payResponse.respCode));
                    data.put("pbocKsn", nullToEmpty(transactionInfo.payResponse.icCardDataKsn));
                    swipeIcc.sendOnlineProcessResult(data);
                } else if (cardMode == CardMode.CONTACTLESS_CARD) {
                    MySlf4jLog.debug(logger, "##刷卡页面-> " + transactionInfo.orderId + " 交易请求：成功。（挥卡）" + PluginUtils.elapsedTimeMessage(start));
                    swipeIcc.confirmTransaction();
                    finishSwipe();
                } else {
                    MySlf4jLog.debug(logger, "##刷卡页面-> " + transactionInfo.orderId + " 交易请求：成功。" + PluginUtils.elapsedTimeMessage(start));
                    swipeIcc.confirmTransaction();
                    finishSwipe();
                }
            }

            @Override
            public void onTimeout(Context context) {
                //超时
                MySlf4jLog.debug(logger, "##刷卡页面->交易：超时。" + PluginUtils.elapsedTimeMessage(start));
                // A timeout reverses the payment when reversal is supported. Otherwise the chip is
                // confirmed for IC cards, the reader is released and the page ends with a trade
                // timeout.
                if (transactionInfo.supportReversal) {
                    reverseTransaction();
                } else {
                    if (cardMode == CardMode.IC_CARD) {
                        swipeIcc.confirmTransaction();
                    }
                    if (swipeIcc != null) {
                        swipeIcc.resetUMSSwipe();
                        swipeIcc.setUMSSwipeDelegate(new UMSSwipeDelegateAdaptor(activity));
                    }
                    finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.NETWORK_ERROR.getCode(),
                            Const.MAIN.NETWORK_ERROR.getMsg(),
                            Const.SUB.FAIL_NETWORK_T.getCode(), MyApplication.getAppString(R.string.umsmpospi_tradeTimeOut));
                }
            }

            @Override
            public void onFailure(Context context, String errorCode, String errorMsg, BaseResponse originalResponse) {
                MySlf4jLog.debug(logger, "##刷卡页面->交易请求：失败。 errorCode=" + errorCode + " errorMsg=" + errorMsg + PluginUtils.elapsedTimeMessage(start));
                // The original response is kept even on failure, so later result bundles can read
                // its fields.
                transactionInfo.payResponse = (PayResponse) originalResponse;
                //IC卡的特殊处理
                if (cardMode == CardMode.IC_CARD) {
                    if (transactionInfo.payResponse != null && PluginUtils.isNotEmptyString(transactionInfo.payResponse.respCode)) {
                        Hashtable<String, String> data = new Hashtable<String, String>();
                        data.put("icData", nullToEmpty(transactionInfo.payResponse.icCardData));
                        data.put("authCode", nullToEmpty(transactionInfo.payResponse.authNo));
                        data.put("respCode", nullToEmpty(transactionInfo.payResponse.respCode));
                        data.put("pbocKsn", nullToEmpty(transactionInfo.payResponse.icCardDataKsn));
                        //给刷卡器confirmTransaction
                        swipeIcc.confirmTransaction();
                    } else if (!transactionInfo.supportReversal) {
                        swipeIcc.confirmTransaction();
                    }
                }
                // For type 2, the literal "UNKNOWN" message is replaced with the not-passed text.
                if (transactionInfo.transactionType == 2 && "UNKNOWN".equals(errorMsg)) {
                    errorMsg = MyApplication.getAppString(R.string.umsmpospi_not_pass);
                }
                if (PluginUtils.isNotEmptyString(errorCode)) {
                    finishWithError(Const.SUB_CODE_PLATFORM.REMOTE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(),
                            Const.MAIN.BUSNESS_ERROR.getMsg(), errorCode, errorMsg);
                } else{
                    // With no error code, a reversal-capable transaction is reversed. Otherwise
                    // the result is built with the REMOTE platform code and the empty code as the
                    // sub code.
                    if (transactionInfo.supportReversal) {
                        reverseTransaction();
                    } else {
                        if (cardMode == CardMode.IC_CARD) {
                            swipeIcc.confirmTransaction();
                        }

                        if (swipeIcc != null) {
                            swipeIcc.resetUMSSwipe();
                            swipeIcc.setUMSSwipeDelegate(new UMSSwipeDelegateAdaptor(activity));
                        }

                        Bundle result = new Bundle();
                        ResponseParam responseParams = new ResponseParam();
                        responseParams.sub_code_platform = Const.SUB_CODE_PLATFORM.REMOTE.getCode();
                        String response = TransactionResultBundles.buildResponseJson(Const.Transaction.parseTransaction(transactionInfo.transactionType),
                                responseParams, null, Const.MAIN.BUSNESS_ERROR.getCode(),
                                Const.MAIN.BUSNESS_ERROR.getMsg(), errorCode, errorMsg);
                        result.putString("ums_response", response);
                        finishWithResultDesc(result, errorMsg);
                    }
                }
            }
        };
        sendRequest(request, NetManager.TIMEOUT.VERY_SLOW, PayResponse.class, true, callback);
    }

    //请求后台接口，查询订单流水
    private void queryOrderInfo(String orderId, final UMSSwipeBasic.TransactionResult transactionResult, final Hashtable<String, String> info) {
        GetOrderInfoAction.Request request = new GetOrderInfoAction.Request();
        request.orderId = orderId;
        request.noDetailInfo = "0";
        DefaultNetworkCallback callback = new DefaultNetworkCallback() {
            @Override
            public void onSuccess(Context context, BaseResponse baseResponse) {
                uploadIcData(transactionResult, info);
            }

            @Override
            public void onTimeout(Context context) {
                //超时
                finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.NETWORK_ERROR.getCode(),
                        Const.MAIN.NETWORK_ERROR.getMsg(), Const.SUB.FAIL_NETWORK_N.getCode(), Const.SUB.FAIL_NETWORK_N.getMsg());
            }

            @Override
            public void onFailure(Context context, String errorCode, String errorMsg, BaseResponse originalResponse) {
                if (PluginUtils.isNotEmptyString(errorCode)) {
                    finishWithError(Const.SUB_CODE_PLATFORM.REMOTE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(),
                            Const.MAIN.BUSNESS_ERROR.getMsg(), errorCode, errorMsg);
                } else {
                    finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.NETWORK_ERROR.getCode(),
                            Const.MAIN.NETWORK_ERROR.getMsg(), Const.SUB.FAIL_NETWORK_N.getCode(), errorMsg);
                }
            }
        };
        sendRequest(request, NetManager.TIMEOUT.NORMAL, GetOrderInfoAction.Response.class, true, callback);
    }

    /**
     * Copies the stored card fields onto a pre-authorization request and returns the same object.
     * saleType follows cardMode but is forced back to "0" for every type except 6. For example, an
     * inserted chip card in type 7 first gets "10" and ends with "0".
     */
    private PayRequest fillCommonPayParams(PayRequest request) {
        request.authRandomNum = terminalTime + "00"; // 随机认证号
        request.boxId = boxId;  // POS硬件机顶盒设备号
        request.authData = authData;
        // 磁条卡
        request.trackKsn = trackKsn; // 磁道数据组密钥标号
        request.track2DataKsn = track2DataKsn; // 磁道2数据
        // 个人识别码(PIN)
        request.personIdDataKsn = personIdDataKsn; // 个人识别码
        request.pinKsn = pinKsn; // 个人识别码组织密钥标号
        request.msgType = transactionInfo.msgType;
        request.orgCode = transactionInfo.orgCode; // 机构标识
        request.isSupportDebitCard = transactionInfo.isSupportDebitCard;
        if (cardMode == CardMode.IC_CARD) {
            request.saleType = "10";
            // IC卡
            request.icCardData = icCardData; // IC卡数据域
            request.icCardSn = icCardSn; // IC卡序列号
            request.icCardDataKsn = icCardDataKsn; // IC卡数据标号
        } else if (cardMode == CardMode.CONTACTLESS_CARD) {
            request.saleType = "11";
            request.icCardData = icCardData; // IC卡数据域
            request.icCardSn = icCardSn; // IC卡序列号
            request.icCardDataKsn = icCardDataKsn; // IC卡数据标号
        } else {
            request.saleType = "0";
        }
        if (transactionInfo.transactionType != 6) {
            request.saleType = "0";
        }
        request.secuityCode = SessionStore.getMerchantInfo().secuityCode;
        return request;
    }

    /**
     * 预授权完成
     */
    private void preAuthComplete(final Bundle bundle) {
        PayRequest request = new PayRequest();
        request.orderId = transactionInfo.orderId;
        request.operator = transactionInfo.operator;
        request.remark = transactionInfo.memo;

        fillCommonPayParams(request);

        DefaultNetworkCallback callback = new DefaultNetworkCallback() {
            @Override
            public void onSuccess(Context context, BaseResponse baseResponse) {
                DialogUtils.dismissLoading();
                PayResponse response = (PayResponse) baseResponse;

                transactionInfo.payResponse = response;
                transactionInfo.orderId = response.orderId;
                // Long.parseLong throws when the response amount is null or not numeric, so a
                // success response must include it.
                transactionInfo.amount = Long.parseLong(response.amount);
                transactionInfo.siginTitle = MyApplication.getAppString(R.string.umsmpospi_pre_auth_complete);

                String needSignPic = bundle.getString("needSignPic");
                Bundle bundel = buildTransactionBundle(arguments, transactionInfo, 6);
                bundel.putParcelable("TransactionInfo", transactionInfo);
                bundel.putString("needSignPic", needSignPic);

                swipeIcc.confirmTransaction();
                if (swipeIcc != null) {
                    swipeIcc.resetUMSSwipe();
                    swipeIcc.setUMSSwipeDelegate(new UMSSwipeDelegateAdaptor(activity));
                }
                switchPage("page_electric_voucher", bundel, PageSwitcherConst.AnimType.NONE);
            }

            @Override
            public void onFailure(Context context, String errorCode, String errorMsg, BaseResponse originalResponse) {
                DialogUtils.dismissLoading();
                Bundle bundle = new Bundle();
                bundle.putString("resultStatus", "fail");
                bundle.putString("preAuthFinStatus", "fail");
                bundle.putString("printStatus", "fail");
                bundle.putString("signatureStatus", "unUpload");
                bundle.putString("resultInfo", errorMsg);
                String response;
                // An empty error code is reported as a trade timeout rather than as the server
                // message.
                if (PluginUtils.isNotEmptyString(errorCode)) {
                    response = buildResponseString(Const.Transaction.parseTransaction(transactionInfo.transactionType),
                            Const.SUB_CODE_PLATFORM.REMOTE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(),
                            Const.MAIN.BUSNESS_ERROR.getMsg(), errorCode, errorMsg);
                } else {
                    response = buildResponseString(Const.Transaction.parseTransaction(transactionInfo.transactionType),
                            Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.NETWORK_ERROR.getCode(),
                            Const.MAIN.NETWORK_ERROR.getMsg(), Const.SUB.FAIL_NETWORK_T.getCode(), MyApplication.getAppString(R.string.umsmpospi_tradeTimeOut));
                }
                bundle.putString("ums_response", response);
                finishWithResult(bundle);
            }

            @Override
            public void onTimeout(Context context) {
                DialogUtils.dismissLoading();
                Bundle bundle = new Bundle();
                bundle.putString("preAuthFinStatus", "timeout");
                bundle.putString("resultStatus", "timeout");
                bundle.putString("printStatus", "fail");
                bundle.putString("signatureStatus", "unUpload");
                bundle.putString("resultInfo", MyApplication.getAppString(R.string.umsmpospi_tradeTimeOut));

                String response = buildResponseString(Const.Transaction.parseTransaction(transactionInfo.transactionType),
                        Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.NETWORK_ERROR.getCode(),
                        Const.MAIN.NETWORK_ERROR.getMsg(), Const.SUB.FAIL_NETWORK_T.getCode(), MyApplication.getAppString(R.string.umsmpospi_tradeTimeOut));
                bundle.putString("ums_response", response);
                finishWithResult(bundle);
            }
        };
        sendRequest(request, NetManager.TIMEOUT.NORMAL, PayResponse.class, true, callback);
    }

    /**
     * Wraps a platform code and the main and sub codes into the JSON response through
     * TransactionResultBundles.
     */
    private String buildResponseString(Const.Transaction name, String code, String maincode, String message, String subcode, String submessage) {
        ResponseParam responseParams = new ResponseParam();
        responseParams.sub_code_platform = code;
        return TransactionResultBundles.buildResponseJson(name,
                responseParams, null, maincode, message, subcode, submessage);
    }

    /**
     * 预授权完成撤销
     */
    private void cancelPreAuthFinish(final Bundle bundle) {
        PayRequest request = new PayRequest();
        if (!originOrderIdValidator.validate(transactionInfo.orderId)) {
            request.merOrderId = transactionInfo.merOrderId;
        } else {
            request.orderId = transactionInfo.orderId;
        }
        request.authNo = transactionInfo.authNo;
        request.operator = transactionInfo.operator;
        request.remark = transactionInfo.memo;
        request.msgType = "29906543";
        fillCommonPayParams(request);

        DefaultNetworkCallback callback = new DefaultNetworkCallback() {
            @Override
            public void onSuccess(Context context, BaseResponse baseResponse) {
                PayResponse response = (PayResponse) baseResponse;
                transactionInfo.orderId = response.orderId;
                transactionInfo.payResponse = response;
                transactionInfo.supportQpass = false;
                // As in completion, a missing or non-numeric amount in the success response throws
                // here.
                transactionInfo.amount = Long.parseLong(response.amount);
                bundle.putParcelable("TransactionInfo", transactionInfo);
                swipeIcc.confirmTransaction();
                if (swipeIcc != null) {
                    swipeIcc.resetUMSSwipe();
                    swipeIcc.setUMSSwipeDelegate(new UMSSwipeDelegateAdaptor(activity));
                }
                switchPage("page_electric_voucher", bundle, PageSwitcherConst.AnimType.NONE);
            }

            @Override
            public void onFailure(Context context, String errorCode, String errorMsg, BaseResponse originalResponse) {
                Bundle bundle = new Bundle();
                bundle.putString("preAuthFinCancelStatus", "fail");
                bundle.putString("resultStatus", "fail");
                bundle.putString("printStatus", "fail");
                bundle.putString("resultInfo", errorMsg);
                String response;
                if (PluginUtils.isNotEmptyString(errorCode)) {
                    response = buildResponseString(Const.Transaction.parseTransaction(transactionInfo.transactionType),
                            Const.SUB_CODE_PLATFORM.REMOTE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(),
                            Const.MAIN.BUSNESS_ERROR.getMsg(), errorCode, errorMsg);
                } else {
                    response = buildResponseString(Const.Transaction.parseTransaction(transactionInfo.transactionType),
                            Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.NETWORK_ERROR.getCode(),
                            Const.MAIN.NETWORK_ERROR.getMsg(), Const.SUB.FAIL_NETWORK_T.getCode(), MyApplication.getAppString(R.string.umsmpospi_tradeTimeOut));
                }
                bundle.putString("ums_response", response);
                sendResult(bundle);
            }

            @Override
            public void onTimeout(Context context) {
                Bundle bundle = new Bundle();
                bundle.putString("preAuthFinCancelStatus", "timeout");
                bundle.putString("resultStatus", "timeout");
                bundle.putString("printStatus", "fail");
                bundle.putString("resultInfo", getResources().getString(R.string.umsmpospi_tradeTimeOut));
                String response = buildResponseString(Const.Transaction.parseTransaction(transactionInfo.transactionType),
                        Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.NETWORK_ERROR.getCode(),
                        Const.MAIN.NETWORK_ERROR.getMsg(), Const.SUB.FAIL_NETWORK_T.getCode(), MyApplication.getAppString(R.string.umsmpospi_tradeTimeOut));
                bundle.putString("ums_response", response);
                sendResult(bundle);
            }
        };
        sendRequest(request, NetManager.TIMEOUT.NORMAL, PayResponse.class, true, callback);
    }

    /**
     * 预授权撤销
     */
    private void cancelPreAuth(final Bundle bundle) {
        // 原订单号不能超过18位
        RuleChain<String> originOrderIdValidator = new RuleChain<String>("originOrderId")
                .add(new NotEmptyValidator()).add(new LengthLimitValidator(18));
        PayRequest request = new PayRequest();
        if (!originOrderIdValidator.validate(transactionInfo.orderId)) {
            // 原订单号为空或过长时，使用merOrderId
            request.merOrderId = transactionInfo.merOrderId;
        } else {
            request.orderId = transactionInfo.orderId;
        }
        request.authNo = transactionInfo.authNo;
        request.operator = transactionInfo.operator;
        request.remark = transactionInfo.memo;
        fillCommonPayParams(request);

        DefaultNetworkCallback callback = new DefaultNetworkCallback() {
            @Override
            public void onSuccess(Context context, BaseResponse baseResponse) {
                PayResponse response = (PayResponse) baseResponse;
                transactionInfo.orderId = response.orderId;
                transactionInfo.supportQpass = false;
                transactionInfo.payResponse = response;
                transactionInfo.amount = Long.parseLong(response.amount);
                bundle.putParcelable("TransactionInfo", transactionInfo);
                swipeIcc.confirmTransaction();
                if (swipeIcc != null) {
                    swipeIcc.resetUMSSwipe();
                    swipeIcc.setUMSSwipeDelegate(new UMSSwipeDelegateAdaptor(activity));
                }
                switchPage("page_electric_voucher", bundle, PageSwitcherConst.AnimType.NONE);
            }

            @Override
            public void onFailure(Context context, String errorCode, String errorMsg, BaseResponse originalResponse) {
                Bundle bundle = new Bundle();
                bundle.putString("preAuthCancelStatus", "fail");
                bundle.putString("resultStatus", "fail");
                bundle.putString("printStatus", "fail");
                bundle.putString("resultInfo", errorMsg);
                String response;
                if (PluginUtils.isNotEmptyString(errorCode)) {
                    response = buildResponseString(Const.Transaction.parseTransaction(transactionInfo.transactionType),
                            Const.SUB_CODE_PLATFORM.REMOTE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(),
                            Const.MAIN.BUSNESS_ERROR.getMsg(), errorCode, errorMsg);
                } else {
                    response = buildResponseString(Const.Transaction.parseTransaction(transactionInfo.transactionType),
                            Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.NETWORK_ERROR.getCode(),
                            Const.MAIN.NETWORK_ERROR.getMsg(), Const.SUB.FAIL_NETWORK_T.getCode(), MyApplication.getAppString(R.string.umsmpospi_tradeTimeOut));
                }
                bundle.putString("ums_response", response);
                sendResult(bundle);
            }

            @Override
            public void onTimeout(Context context) {
                Bundle bundle = new Bundle();
                bundle.putString("preAuthCancelStatus", "timeout");
                bundle.putString("resultStatus", "timeout");
                bundle.putString("printStatus", "fail");
                bundle.putString("resultInfo", getResources().getString(R.string.umsmpospi_tradeTimeOut));
                String response = buildResponseString(Const.Transaction.parseTransaction(transactionInfo.transactionType),
                        Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.NETWORK_ERROR.getCode(),
                        Const.MAIN.NETWORK_ERROR.getMsg(), Const.SUB.FAIL_NETWORK_T.getCode(), MyApplication.getAppString(R.string.umsmpospi_tradeTimeOut));
                bundle.putString("ums_response", response);
                sendResult(bundle);
            }
        };
        sendRequest(request, NetManager.TIMEOUT.NORMAL, PayResponse.class, true, callback);
    }

    /**
     * Refund request built from the stored card fields. The chosen saleType is also written to
     * transactionInfo for later pages. On success the sign mobile number is copied into the
     * response and the page goes to the voucher. Failure and timeout release the reader before
     * reporting.
     */
    private void refundTransaction() {
        LogUtil2.error("refundTransaction--refundTransaction");
        requestSent = true;
        RefundAction.RefundRequest request = new RefundAction.RefundRequest();
        if (!checkLocationAllowed(request)) return;
        request.orderId = transactionInfo.orderId;
        request.remark = transactionInfo.memo;
        request.authRandomNum = terminalTime + "00";
        request.boxId = boxId;
        request.authData = authData;
        request.trackKsn = trackKsn;
        request.track2DataKsn = track2DataKsn;
        request.personIdDataKsn = personIdDataKsn;
        request.pinKsn = pinKsn;
        request.msgType = transactionInfo.msgType;
        if (cardMode == CardMode.IC_CARD) {
            request.icCardData = icCardData;
            request.icCardSn = icCardSn;
            request.icCardDataKsn = icCardDataKsn;
            request.saleType = "10";
        } else if (cardMode == CardMode.CONTACTLESS_CARD) {
            request.saleType = "11";
            request.icCardData = icCardData;
            request.icCardSn = icCardSn;
            request.icCardDataKsn = icCardDataKsn;
        } else {
            request.saleType = "0";
        }
        transactionInfo.saleType = request.saleType;
        request.operator = transactionInfo.operator;
        request.secuityCode = SessionStore.getMerchantInfo().secuityCode;
        LogUtil2.info("BoxSwipeFragment->refundTransaction->可信交易验证码="
                + (StringUtils.isEmpty(SessionStore.getMerchantInfo().secuityCode) ? "" : "******"));

        DefaultNetworkCallback callback = new DefaultNetworkCallback() {
            @Override
            public void onSuccess(Context context, BaseResponse baseResponse) {
                PayResponse response = transactionInfo.payResponse = (PayResponse) baseResponse;
                transactionInfo.payResponse.phoneNumber = transactionInfo.signMobileNo;
                transactionInfo.merOrderId = response.merOrderId;
                swipeIcc.confirmTransaction();
                finishSwipe();
            }

            @Override
            public void onFailure(Context context, String errorCode, String errorMsg, BaseResponse originalResponse) {
                transactionInfo.payResponse = (PayResponse) originalResponse;
                // The reader is confirmed before the error is classified, so the chip is released
                // whichever branch follows.
                swipeIcc.confirmTransaction();
                if (PluginUtils.isNotEmptyString(errorCode)) {
                    finishWithError(Const.SUB_CODE_PLATFORM.REMOTE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(),
                            Const.MAIN.BUSNESS_ERROR.getMsg(), errorCode, errorMsg);
                } else {
                    if (cardMode == CardMode.IC_CARD) {
                        swipeIcc.confirmTransaction();
                    }

                    if (swipeIcc != null) {
                        swipeIcc.resetUMSSwipe();
                        swipeIcc.setUMSSwipeDelegate(new UMSSwipeDelegateAdaptor(activity));
                    }

                    Bundle result = new Bundle();
                    ResponseParam responseParams = new ResponseParam();
                    responseParams.sub_code_platform = Const.SUB_CODE_PLATFORM.REMOTE.getCode();
                    String response = TransactionResultBundles.buildResponseJson(Const.Transaction.parseTransaction(transactionInfo.transactionType),
                            responseParams, null, Const.MAIN.BUSNESS_ERROR.getCode(),
                            Const.MAIN.BUSNESS_ERROR.getMsg(), errorCode, errorMsg);
                    result.putString("ums_response", response);
                    finishWithResultDesc(result, errorMsg);
                }
            }

            @Override
            public void onTimeout(Context context) {
                if (cardMode == CardMode.IC_CARD) {
                    swipeIcc.confirmTransaction();
                }

                if (swipeIcc != null) {
                    swipeIcc.resetUMSSwipe();
                    swipeIcc.setUMSSwipeDelegate(new UMSSwipeDelegateAdaptor(activity));
                }

                finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.NETWORK_ERROR.getCode(),
                        Const.MAIN.NETWORK_ERROR.getMsg(),
                        Const.SUB.FAIL_NETWORK_T.getCode(), MyApplication.getAppString(R.string.umsmpospi_tradeTimeOut));
            }
        };
        sendRequest(request, NetManager.TIMEOUT.VERY_SLOW, AcquireCancelAction.Response.class, true, callback);
    }

    /**
     * Revoke (void) request. It always sends saleType "0" and the original order amount held in
     * amountValue. Chip and contactless cards are confirmed before the request is sent, so the
     * reader is released even if the request fails.
     */
    private void revokeTransaction() {
        requestSent = true;
        AcquireCancelAction.Request request = new AcquireCancelAction.Request();
        if (!checkLocationAllowed(request)) return;
        // 请求参数
        request.needSaleSlip = "1"; // 是否需要平台生成电子签购单
        request.needVerifySign = "1"; //是否需要平台验签
        request.needResultFeatures = "1"; //针对银行卡支付结果返回，是否需要平台做结果特征区分
        request.orderId = transactionInfo.orderId;
        request.merOrderId = transactionInfo.merOrderId;
        request.authRandomNum = terminalTime + "00"; // 随机认证号
        request.amount = amountValue + "";
        request.boxId = boxId;  // POS硬件机顶盒设备号
        request.authData = authData;
        // 磁条卡
        request.trackKsn = trackKsn; // 磁道数据组密钥标号
        request.track2DataKsn = track2DataKsn; // 磁道2数据
        // 个人识别码(PIN)
        request.personIdDataKsn = personIdDataKsn; // 个人识别码
        request.pinKsn = pinKsn; // 个人识别码组织密钥标号
        request.msgType = transactionInfo.msgType;
        request.orgCode = transactionInfo.orgCode; // 机构标识
        request.operator = transactionInfo.operator;
        request.remark = transactionInfo.memo;
        if (EnvironmentDetector.isUposInstalled(MyApplication.getAppContext(), true)) {
            request.signFormat = "html";
        }
        request.saleType = "0";
        transactionInfo.saleType = request.saleType;
        if (cardMode == CardMode.IC_CARD || cardMode == CardMode.CONTACTLESS_CARD) {
            swipeIcc.confirmTransaction();
        }
        request.secuityCode = SessionStore.getMerchantInfo().secuityCode;
        LogUtil2.info("BoxSwipeFragment->refundTransaction->可信交易验证码="
                + (StringUtils.isEmpty(SessionStore.getMerchantInfo().secuityCode) ? "" : "******"));
        final long start = System.currentTimeMillis();

        DefaultNetworkCallback callback = new DefaultNetworkCallback() {
            @Override
            public void onTimeout(Context context) {
                MySlf4jLog.debug(logger, "##刷卡页面->撤销交易：超时。" + PluginUtils.elapsedTimeMessage(start));
                finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.NETWORK_ERROR.getCode(),
                        Const.MAIN.NETWORK_ERROR.getMsg(),
                        Const.SUB.FAIL_NETWORK_T.getCode(), MyApplication.getAppString(R.string.umsmpospi_businessTimeOut));
            }

            @Override
            public void onSuccess(Context context, BaseResponse baseResponse) {
                MySlf4jLog.debug(logger, "##刷卡页面->撤销交易：成功。" + PluginUtils.elapsedTimeMessage(start));
                // The response is stored as a PayResponse and the signature title switches to the
                // revocation text before the voucher page opens.
                PayResponse response = transactionInfo.payResponse = (PayResponse) baseResponse;
                transactionInfo.siginTitle = MyApplication.getAppString(R.string.umsmpospi_recovation);
                transactionInfo.merOrderId = response.merOrderId;
                finishSwipe();
            }

            @Override
            public void onFailure(Context context, String errorCode, String errorMsg, BaseResponse originalResponse) {
                MySlf4jLog.debug(logger, "##刷卡页面->撤销交易：失败。 errorCode=" + errorCode + " errorMsg=" + errorMsg + PluginUtils.elapsedTimeMessage(start));
                if (PluginUtils.isNotEmptyString(errorCode)) {
                    finishWithError(Const.SUB_CODE_PLATFORM.REMOTE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(),
                            Const.MAIN.BUSNESS_ERROR.getMsg(), errorCode, errorMsg);
                } else {
                    finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.NETWORK_ERROR.getCode(),
                            Const.MAIN.NETWORK_ERROR.getMsg(),
                            Const.SUB.FAIL_NETWORK_T.getCode(), MyApplication.getAppString(R.string.umsmpospi_businessTimeOut));
                }
            }
        };
        sendRequest(request, NetManager.TIMEOUT.VERY_SLOW, AcquireCancelAction.Response.class, true, callback);
    }

    /**
     * Reverses a payment that timed out or failed with no error code. Even a successful reversal
     * ends the page as a business failure carrying the reverse-ok text, because the payment itself
     * did not stand. Chip and contactless cards are confirmed first.
     */
    private void reverseTransaction() {
        GeneralReverseAction.Request request = new GeneralReverseAction.Request();
        request.orderId = transactionInfo.orderId;

        DefaultNetworkCallback callback = new DefaultNetworkCallback() {
            @Override
            public void onSuccess(Context context, BaseResponse baseResponse) {
                if (cardMode == CardMode.IC_CARD || cardMode == CardMode.CONTACTLESS_CARD) {
                    swipeIcc.confirmTransaction();
                }
                finishWithError(Const.SUB_CODE_PLATFORM.REMOTE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(),
                        Const.MAIN.BUSNESS_ERROR.getMsg(),
                        Const.SUB.FAIL_N.getCode(), MyApplication.getAppString(R.string.umsmpospi_reverseOk));
            }

            @Override
            public void onFailure(Context context, String errorCode, String errorMsg, BaseResponse originalResponse) {
                if (PluginUtils.isNotEmptyString(errorCode)) {
                    finishWithError(Const.SUB_CODE_PLATFORM.REMOTE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(),
                            Const.MAIN.BUSNESS_ERROR.getMsg(), errorCode,
                            MyApplication.getAppString(R.string.umsmpospi_reverseError) + ":" + errorMsg);
                } else {
                    finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.NETWORK_ERROR.getCode(),
                            Const.MAIN.NETWORK_ERROR.getMsg(),
                            Const.SUB.FAIL_NETWORK_T.getCode(), MyApplication.getAppString(R.string.umsmpospi_businessTimeOut));
                }
            }

            @Override
            public void onTimeout(Context context) {
                //超时
                finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.NETWORK_ERROR.getCode(),
                        Const.MAIN.NETWORK_ERROR.getMsg(),
                        Const.SUB.FAIL_NETWORK_T.getCode(), MyApplication.getAppString(R.string.umsmpospi_businessTimeOut));
            }
        };
        sendRequest(request, NetManager.TIMEOUT.VERY_SLOW, GeneralReverseAction.Response.class, true, callback);
    }


    @Override
    public void onReturnCheckDeviceResult(boolean arg0) {
        LogUtil2.info("umsActivity onReturnCheckDeviceResult result=" + arg0);
    }

    /**
     * Enabling the swipe button here means the card check can be restarted only after the reader
     * reports it is ready.
     */
    @Override
    public void onWaitingForCard() {
        LogUtil2.info("umsActivity onWaitingForCard");
        swipeButton.setEnabled(true);
        connectText.setText(R.string.umsmpospi_device_already_bind);
        animationImage.setVisibility(View.GONE);
        connectSuccessLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Routes each card-check outcome. MCR stores track data and asks for a PIN, so the flow
     * continues in onReturnPINResult. ICC and QPASS only set cardMode and authData, and the reader
     * continues through onRequestOnlineProcess. PENDING_PROCESS marks leftover work for the next
     * TERMINATED result. NONE schedules a cancel. Every other outcome ends the page with a device
     * error.
     */
    @Override
    public void onReturnCheckCardResult(UMSSwipeBasic.CheckCardResult checkCardResult, final Hashtable<String, String> checkCardData) {
        String cardAuthData = checkCardData.get("authData");
        LogUtil2.info("umsActivity onReturnCheckCardResult checkCardResult=" + checkCardResult);
        this.checkCardResult = checkCardResult;
        String defaultTusn = "";
        switch (checkCardResult) {
            case MCR:
                MySlf4jLog.debug(logger, "##刷卡页面->刷卡已完毕，获得到了刷卡结果。（磁条卡）");
                boxId = checkCardData != null ? checkCardData.get("deviceId") : "";
                ScreenUtil.setDeviceId(boxId);
                this.serialNumber = checkCardData != null ? checkCardData.get("SN") : "";
                this.tusn = checkCardData != null ? checkCardData.get("tusn") : defaultTusn;
                String machineInfo = "设备号：" + boxId + "\nSN号：" + serialNumber + "\ntusn号：" + tusn;

                cardMode = CardMode.MEGNETIC_CARD;

                // For type 9, the masked PAN is returned at once and no PIN or payment follows.
                if (transactionInfo.transactionType == 9) {
                    String cardNum = checkCardData.get("maskedPAN");
                    returnCardResult(cardNum);
                    return;
                }
                String serviceCode = checkCardData.get("serviceCode");
                // A swiped card whose service code marks it as chip-capable is refused when chip
                // cards are supported, unless msgType is one of the two listed values. The error
                // text is ICCNoDowngrade for ONLINE_PAY_ICCARD_MUST_QPASS and ICCNoDown for any
                // other option.
                if (transactionInfo.supportICCard && isIcServiceCode(serviceCode)
                        && !transactionInfo.msgType.equals("20021365")
                        && !transactionInfo.msgType.equals("50021365")) {
                    // fall back
                    if (pbocOption == UMSSwipeBasic.PbocOption.ONLINE_PAY_ICCARD_MUST_QPASS
                            || pbocOption == UMSSwipeBasic.PbocOption.ONLINE_PAY_ICCARD_MUST_QPASS) {
                        finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(),
                                Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.FAIL_POS_N.getCode(),
                                MyApplication.getAppString(R.string.umsmpospi_ICCNoDowngrade));
                        return;
                    } else {
                        finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(),
                                Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.FAIL_POS_N.getCode(),
                                MyApplication.getAppString(R.string.umsmpospi_ICCNoDown));
                        return;
                    }
                }

                trackKsn = checkCardData.get("trackKsn");
                track2DataKsn = checkCardData.get("encTrack2Ex");
                authData = checkCardData.get("authData");
                swipeIcc.requestPIN();
                break;
            case ICC:
                MySlf4jLog.debug(logger, "##刷卡页面->刷卡已完毕，获得到了刷卡结果。（IC卡插卡）");
                boxId = checkCardData != null ? checkCardData.get("deviceId") : "";
                ScreenUtil.setDeviceId(boxId);
                this.serialNumber = checkCardData != null ? checkCardData.get("SN") : "";
                this.tusn = checkCardData != null ? checkCardData.get("tusn") : defaultTusn;
                machineInfo = "设备号：" + boxId + "\nSN号：" + serialNumber + "\ntusn号：" + tusn;
                // Inserted chips are accepted only when the transaction supports offline or IC
                // cards. Otherwise the error is sent first and transactionAborted is set
                // afterwards, so only that first error goes out.
                if (transactionInfo.supportOffline || transactionInfo.supportICCard) {
                    cardMode = CardMode.IC_CARD;
                    authData = checkCardData.get("authData");
                } else {
                    finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(),
                            Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.FAIL_N.getCode(),
                            MyApplication.getAppString(R.string.umsmpospi_canNotSupportIC));
                    transactionAborted = true;
                }
                break;
            case QPASS:
                MySlf4jLog.debug(logger, "##刷卡页面->刷卡已完毕，获得到了刷卡结果。（IC卡挥卡）");
                boxId = checkCardData != null ? checkCardData.get("deviceId") : "";
                ScreenUtil.setDeviceId(boxId);
                this.serialNumber = checkCardData != null ? checkCardData.get("SN") : "";
                this.tusn = checkCardData != null ? checkCardData.get("tusn") : defaultTusn;
                machineInfo = "设备号：" + boxId + "\nSN号：" + serialNumber + "\ntusn号：" + tusn;
                if (transactionInfo.supportOffline || transactionInfo.supportICCard) {
                    // Contactless cards additionally need supportQpass. cancelPreAuth and
                    // cancelPreAuthFinish clear it after success.
                    if (transactionInfo.supportQpass) {
                        cardMode = CardMode.CONTACTLESS_CARD;
                        authData = checkCardData.get("authData");
                    } else {
                        finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(),
                                Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.FAIL_N.getCode(),
                                MyApplication.getAppString(R.string.umsmpospi_canNotSupportQpass));
                        transactionAborted = true;
                    }
                } else {
                    finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(),
                            Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.FAIL_N.getCode(),
                            MyApplication.getAppString(R.string.umsmpospi_canNotSupportIC));
                    transactionAborted = true;
                }
                break;
            case PENDING_PROCESS:
                pendingProcess = true;
                authData = checkCardData.get("authData");
                break;
            case NONE:
                // A NONE result ends the page with CANCEL_POS unless the reader is missing or the
                // user pressed the swipe button. The task is posted with a 30 ms delay and
                // re-checks deviceNotDetected when it runs, so a disconnect reported before then
                // prevents the cancel.
                if (!deviceNotDetected && !userCancelled) {
                    noCardTimeoutTask = new Runnable() {
                        @Override
                        public void run() {
                            if (!deviceNotDetected) {
                                finishWithError(
                                        Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(),
                                        Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.CANCEL_POS.getCode(),
                                        MyApplication.getAppString(R.string.umsmpospi_revokeSwipeCard));
                            }
                        }
                    };
                    handler.postDelayed(noCardTimeoutTask, 30);
                }
                userCancelled = false;
                break;
            case BAD_SWIPE:
                finishWithError(Const.SUB_CODE_PLATFORM.DEVICE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(),
                        Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.FAIL_POS_N.getCode(),
                        MyApplication.getAppString(R.string.umsmpospi_swipeCardFail));
                break;
            case MAG_HEAD_FAIL:
                finishWithError(Const.SUB_CODE_PLATFORM.DEVICE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(),
                        Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.FAIL_POS_N.getCode(),
                        MyApplication.getAppString(R.string.umsmpospi_magHeadFail));
                break;
            case NOT_ICC:
                finishWithError(Const.SUB_CODE_PLATFORM.DEVICE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(),
                        Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.FAIL_POS_N.getCode(),
                        MyApplication.getAppString(R.string.umsmpospi_notIcc));
                break;
            case OLD_DEVICE:
                finishWithError(Const.SUB_CODE_PLATFORM.DEVICE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(),
                        Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.FAIL_POS_N.getCode(),
                        MyApplication.getAppString(R.string.umsmpospi_oldDevice));
                break;
            // Any outcome not matched above is reported as a card-check timeout.
            default:
                finishWithError(Const.SUB_CODE_PLATFORM.DEVICE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(),
                        Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.FAIL_POS_TIMEOUT.getCode(),
                        MyApplication.getAppString(R.string.umsmpospi_swipeCardTimeOut));
                break;
        }
    }

    /**
     * True when the service code starts with "2" or "6". For example, "201" gives true, while
     * "101" or null gives false.
     */
    private boolean isIcServiceCode(String serviceCode) {
        return serviceCode != null && (serviceCode.startsWith("2") || serviceCode.startsWith("6"));
    }

    @Override
    public void onReturnKsn(Hashtable<String, String> hashtable) {
        LogUtil2.info("umsActivity onReturnKsn");
    }

    @Override
    public void onBatteryLow(UMSSwipeBasic.BatteryStatus batteryStatus) {
        // A null status is treated as LOW, so the low-power toast still shows.
        if (batteryStatus == null) {
            MySlf4jLog.debug(logger, "BoxSwipe batteryStatus=" + batteryStatus);
            batteryStatus = UMSSwipeBasic.BatteryStatus.LOW;
        }
        switch (batteryStatus) {
            case CRITICALLY_LOW:
                showToast(MyApplication.getAppString(R.string.umsmpospi_powerTooLow), getPageName());
                break;
            case LOW:
                showToast(MyApplication.getAppString(R.string.umsmpospi_powerlow), getPageName());
                break;
            default:
                break;
        }
    }

    @Override
    public void onNoDeviceDetected() {
        LogUtil2.info("umsActivity onNoDeviceDetected 未检测到设备");
        // Reports a missing reader only once until deviceNotDetected is cleared again.
        if (!deviceNotDetected) {
            deviceNotDetected = true;
            showSetupDialog(R.string.umsmpospi_connectedSwipeMachineFail);
        }
    }

    @Override
    public void onDeviceConnected() {
        MySlf4jLog.debug(logger, "##刷卡页面->易POS连接成功。");
        // A successful connection clears the missing-device flag and moves on to fetching the
        // order, which leads to the card check.
        deviceNotDetected = false;
        LogUtil2.info("umsActivity onDeviceConnected 设备连接成功");
        DialogUtils.dismissLoading();
        queryOrderBeforeSwipe();
    }

    /**
     * Starts the reader's card check. terminalTime must already be set. For a 14-digit value T,
     * trackRandom is the first 12 digits of T, authRandom is T followed by "00", and terminalTime
     * is T. The same authRandom value is later sent as authRandomNum in every request.
     */
    private void checkCard(String hintOnScreen) {
        checkCardResult = UMSSwipeBasic.CheckCardResult.NONE;
        String authRandomNum = terminalTime + "00";
        String checkCardProgress = terminalTime.substring(0, 12);
        String checkCardTime = terminalTime;
        UMSSwipeBasic.TransactionType transactionType = UMSSwipeBasic.TransactionType.GOODS;

        // Only this msgType value switches the reader to TRANSFER; all others use GOODS.
        if ("21000525".equals(transactionInfo.msgType)) // TRANSFER_MSG_TYPE
            transactionType = UMSSwipeBasic.TransactionType.TRANSFER;

        Hashtable<String, String> inputData = new Hashtable<>();
        inputData.put("orderId", nullToEmpty(transactionInfo.orderId));
        inputData.put("trackRandom", checkCardProgress);
        inputData.put("authRandom", authRandomNum);
        inputData.put("amount", String.valueOf(amountValue));
        inputData.put("terminalTime", checkCardTime);
        inputData.put("identifier", "03");
        // Merchant flags and the quick-pass limit are passed to the reader as text, with booleans
        // written as "true" or "false".
        inputData.put("isUseCDCVM", SessionStore.getMerchantInfo().isUseCDCVM ? "true" : "false");
        inputData.put("isNeedPIN", SessionStore.getMerchantInfo().isNeedPIN ? "true" : "false");
        inputData.put("isUseBINA", SessionStore.getMerchantInfo().isUseBINA ? "true" : "false");
        inputData.put("isUseBINB", SessionStore.getMerchantInfo().isUseBINB ? "true" : "false");
        inputData.put("qpsLimit", "" + SessionStore.getMerchantInfo().qpsLimit);
        // An explicit hint overrides the default. Otherwise GET_CARD_INFO gets its own hint and
        // every other option gets the screen hint.
        if (hintOnScreen != null) {
            inputData.put("hintOnScreen", hintOnScreen);
        } else {
            if (pbocOption == UMSSwipeBasic.PbocOption.GET_CARD_INFO) {
                inputData.put("hintOnScreen", MyApplication.getAppString(R.string.umsmpospi_hint));
            } else {
                inputData.put("hintOnScreen", MyApplication.getAppString(R.string.umsmpospi_screenHint));
            }
        }
        try {
            // Fixed BIN tables are sent only in the two test environments; other environments send
            // no binTables entry.
            if (Const.Environment2.test.equals(AppConfig.environment)
                    || Const.Environment2.aarTest.equals(AppConfig.environment)) {
                JSONObject list = new JSONObject();
                JSONArray binAList = new JSONArray();
                JSONObject item = new JSONObject();
                item.put("bank", "银行A");
                JSONArray binAArray = new JSONArray();
                binAArray.put(0, "16621444");
                item.put("bins", binAArray);
                binAList.put(0, item);

                JSONArray binBList = new JSONArray();
                JSONObject itemB = new JSONObject();
                itemB.put("bank", "银行B1");
                JSONArray binB1Array = new JSONArray();
                binB1Array.put(0, "16621844");
                itemB.put("bins", binB1Array);

                binBList.put(0, itemB);
                list.put("binAList", binAList);
                list.put("binBList", binBList);
                inputData.put("binTables", list.toString());
            }

            // For GET_CARD_INFO, the requested card type is passed in lower case, together with
            // the cardOption argument, defaulting to empty strings.
            if (pbocOption == UMSSwipeBasic.PbocOption.GET_CARD_INFO) {
                String value = arguments.getString("cardType", "");
                inputData.put("cardType", value.toLowerCase());
                inputData.put("cardOption", arguments.getString("cardOption", ""));
                LogUtil2.info(arguments.getString("cardType", "").toLowerCase());
                LogUtil2.info(arguments.getString("cardOption", ""));
            }
        } catch (JSONException e) {
        }
        MySlf4jLog.debug(logger, "##刷卡页面->准备刷卡。");
        swipeIcc.checkCard(pbocOption, transactionType, inputData);
    }

    @Override
    public void onDeviceDisconnected() {
        MySlf4jLog.debug(logger, "##刷卡页面->易POS连接失败。");
        DialogUtils.dismissLoading();
        // Cancels a pending no-card result and shows the setup dialog once, unless a missing
        // device was already reported or the incomplete-order prompt turned the dialog off.
        if (!deviceNotDetected && showDisconnectDialog) {
            handler.removeCallbacks(noCardTimeoutTask);
            deviceNotDetected = true;
            showSetupDialog(R.string.umsmpospi_connectedSwipeMachineFail);
        }

        LogUtil2.info("umsActivity onDeviceDisconnected 设备连接失败");
    }

    @Override
    public void onDevicePlugged() {
    }

    @Override
    public void onDeviceUnplugged() {
    }

    @Override
    public void onError(UMSSwipeBasic.ErrorCode errorCode, String message) {
        MySlf4jLog.warn(logger, "刷卡页面msg=" + message);
        // The reader's two card-reader open messages are replaced with the swipe-timeout text.
        // firstLine then keeps only the first line of whatever message remains.
        if (message != null && "open cardreader time out".equals(message)) {
            message = MyApplication.getAppString(R.string.umsmpospi_swipeCardTimeOut);
        } else if (message != null && "open cardreader error".equals(message)) {
            message = MyApplication.getAppString(R.string.umsmpospi_swipeCardTimeOut);
        }
        DialogUtils.dismissLoading();

        finishWithError(Const.SUB_CODE_PLATFORM.DEVICE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(),
                Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.FAIL_POS_N.getCode(),
                MyApplication.firstLine(message)
        );
    }

    @Override
    public void onReturnPrintInfoResult(UMSSwipeBasic.PrintInfoResult arg0) {
    }

    @Override
    public void onReturnApduResult(boolean arg0, String arg1, int arg2) {
    }

    @Override
    public void onReturnPowerOffIccResult(boolean arg0) {
    }

    @Override
    public void onReturnPowerOnIccResult(boolean arg0, String arg1, String arg2, int arg3) {
    }

    @Override
    public void onReturnAuthenticateDeviceResult(String arg0, String arg1) {

        LogUtil2.info("umsActivity onReturnAuthenticateDeviceResult data=" + arg0 + " deviceId=" + arg1);
    }

    //-------------------------------------------------------------------磁条卡----------------------------------------
    @Override
    public void onReturnPINResult(UMSSwipeBasic.PINResult pinResult, String pinKsn, String encPin) {
        MySlf4jLog.debug(logger, "##刷卡页面（磁条卡）->已获取磁条卡输密结果。");
        LogUtil2.info("umsActivity onReturnPINResult result=" + pinResult);

        switch (pinResult) {
            case BYPASS:
                personIdDataKsn = "";
                this.pinKsn = "";
                break;

            case CANCEL:
                // A cancel during an inserted-chip flow is left to the reader's own transaction
                // result instead of being reported here.
                if (checkCardResult != UMSSwipeBasic.CheckCardResult.ICC) {
                    finishWithError(Const.SUB_CODE_PLATFORM.DEVICE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(),
                            Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.FAIL_POS_T.getCode(), Const.SUB.FAIL_POS_T.getMsg());
                }
                return;

            case ENTERED:
                if (pinKsn == null || encPin == null) {
                    finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(),
                            Const.MAIN.BUSNESS_ERROR.getMsg(),
                            Const.SUB.CANCEL_POS.getCode(),
                            MyApplication.getAppString(R.string.umsmpospi_revokeSwipeCard));
                    return;
                } else {
                    personIdDataKsn = encPin;
                    this.pinKsn = pinKsn;
                }
                break;
            case UNSUPPORTED:
                finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(),
                        Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.CANCEL_POS.getCode(),
                        MyApplication.getAppString(R.string.umsmpospi_revokeSwipeCard));
                return;
            default:
                break;
        }

        MySlf4jLog.debug(logger, "##刷卡页面(磁条卡)->onReturnPINResult 发送交易请求。");
        if (transactionInfo.transactionType == 4
                || transactionInfo.transactionType == 12) {
            revokeTransaction();
        } else if (transactionInfo.transactionType == 1 ||
                transactionInfo.transactionType == 2 ||
                transactionInfo.transactionType == 5 ||
                transactionInfo.transactionType == 11 ||
                transactionInfo.transactionType == 16) {
            boxPay();
        } else if (transactionInfo.transactionType == 10) {
            refundTransaction();
        } else if (transactionInfo.transactionType == 17) {
            foreignCardQuery();
        } else if (transactionInfo.transactionType == 14) {
            balanceInquiry();
        } else if (transactionInfo.transactionType == 7) {
            cancelPreAuth(arguments);
        } else if (transactionInfo.transactionType == 6) {
            preAuthComplete(arguments);
        } else if (transactionInfo.transactionType == 8) {
            cancelPreAuthFinish(arguments);
        }

    }

    @Override
    public void onReturnTransactionResult(UMSSwipeBasic.TransactionResult transactionResult, Hashtable<String, String> info) {
        // info is dereferenced before the switch, so the reader must always pass a table.
        LogUtil2.info("errCode = " + info.get("errCode") + "--- errInfo = " + info.get("errInfo"));
        LogUtil2.info("umsActivity onReturnTransactionResult transactionResult=" + transactionResult);
        String orderId = null;
        switch (transactionResult) {
            case OFFLINE_ACCEPTED:
                MySlf4jLog.debug(logger, "##刷卡页面->OFFLINE_ACCEPTED");
                break;
            case APPROVED:
                MySlf4jLog.debug(logger, "##刷卡页面->APPROVED");
                //易POS读取卡号
                if (transactionInfo.transactionType == 9) {
                    String cardNum = info.get("PAN");
                    returnCardResult(cardNum);
                    return;
                }
                handleOnlineTransactionResult(transactionResult, info, false);
                break;
            case TERMINATED:
                MySlf4jLog.debug(logger, "##刷卡页面->TERMINATED");
                // Leftover work from a PENDING_PROCESS check is uploaded first. The order query
                // then leads to uploadIcData, which starts a new card check.
                if (pendingProcess) {
                    pendingProcess = false;
                    showToast(MyApplication.getAppString(R.string.umsmpospi_unfinishedBusiness), getPageName());
                    orderId = info.get("orderId");
                    queryOrderInfo(orderId, transactionResult, info);
                } else {
                    String pbocKsn = info.get("pbocKsn");
                    // After a successful pay request, any pbocKsn, TC or reversal data from the
                    // chip is uploaded with needReverse set. With none of them, the chip is
                    // confirmed and the voucher opens. Without a pending second authorization the
                    // reader's termination is reported as a failure.
                    if ((PluginUtils.isNotEmptyString(pbocKsn) || PluginUtils.isNotEmptyString(info.get("tcData")) ||
                            PluginUtils.isNotEmptyString(info.get("reversalData"))) && secondAuthPending) {
                        handleOnlineTransactionResult(transactionResult, info, true);
                    } else {
                        if (secondAuthPending) {
                            swipeIcc.confirmTransaction();
                            secondAuthPending = false;
                            finishSwipe();
                        } else {
                            finishWithError(Const.SUB_CODE_PLATFORM.DEVICE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(),
                                    Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.FAIL_POS_T.getCode(), Const.SUB.FAIL_POS_T.getMsg());
                        }
                    }
                }
                break;
            case DECLINED:
                MySlf4jLog.debug(logger, "##刷卡页面->DECLINED");
                finishWithError(Const.SUB_CODE_PLATFORM.DEVICE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(),
                        Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.FAIL_REVERSAL_F.getCode(), Const.SUB.FAIL_REVERSAL_F.getMsg());
                break;
            case DEVICE_ERROR:
                MySlf4jLog.debug(logger, "##刷卡页面->DEVICE_ERROR");
                finishWithError(Const.SUB_CODE_PLATFORM.DEVICE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(),
                        Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.FAIL_POS_N.getCode(), getErrorDesc(info, R.string.umsmpospi_deviceError));
                break;
            case CANCEL:
                MySlf4jLog.debug(logger, "##刷卡页面->CANCEL");
                finishWithError(Const.SUB_CODE_PLATFORM.DEVICE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(),
                        Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.FAIL_POS_T.getCode(), Const.SUB.FAIL_POS_T.getMsg());
                break;
            default:
                MySlf4jLog.debug(logger, "##刷卡页面->default");
                finishWithError(Const.SUB_CODE_PLATFORM.DEVICE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(),
                        Const.MAIN.BUSNESS_ERROR.getMsg(),
                        Const.SUB.FAIL_POS_N.getCode(), getErrorDesc(info, R.string.umsmpospi_deviceTerminatedTrasaction));
                break;
        }

    }

    /**
     * Finishes a chip transaction. Sign remarks are stored for every type except 4, 12 and 6. An
     * inserted card uploads its TC, script and optional reversal data, then finishes or reports
     * the reversal. For other card modes, only the case where acqNo, authNo, batchNo and dealDate
     * are all empty is handled, with a prompt that ends the page.
     */
    private void handleOnlineTransactionResult(UMSSwipeBasic.TransactionResult transactionResult,
                                               final Hashtable<String, String> dataHashTable, final boolean needReverse) {
        MySlf4jLog.debug(logger, "##刷卡页面->IC卡，需要上送TC数据：开始。");
        final long start = System.currentTimeMillis();
        LogUtil2.info("umsActivity handleOnlineTransactionResult transactionResult=" + transactionResult);

        if (transactionInfo.transactionType != 4
                && transactionInfo.transactionType != 12
                && transactionInfo.transactionType != 6) {
            saveIcRemarks(dataHashTable);
        }

        final String orderId = dataHashTable.get("orderId");
        String pbocKsn = dataHashTable.get("pbocKsn");
        String scrRstData = dataHashTable.get("scriptData");
        String tcData = dataHashTable.get("tcData");
        String reversalData = dataHashTable.get("reversalData");
        if (cardMode == CardMode.IC_CARD) {
            //易POS插卡支付，上送TC数据
            ICUploadAction.Request request = new ICUploadAction.Request();
            request.boxId = this.boxId;
            request.tcIcData = tcData;
            request.scrRstIcData = scrRstData;
            request.icCardDataKsn = pbocKsn;
            request.orderId = orderId;
            // Reversal data is sent only when the transaction supports reversal; otherwise an
            // empty string is sent.
            if (transactionInfo.supportReversal) {
                request.reversalIcData = reversalData;
            } else {
                request.reversalIcData = "";
            }
            MySlf4jLog.debug(logger, "##supportReversal = " + transactionInfo.supportReversal);
            MySlf4jLog.debug(logger, "##orderId = " + transactionInfo.orderId);
            if (needReverse) {
                MySlf4jLog.debug(logger, "##二次授权失败，需要冲正#" + needReverse);
            } else {
                MySlf4jLog.debug(logger, "##二次授权成功，不需要冲正#" + needReverse);
            }

            NetManager.TIMEOUT timeout = NetManager.TIMEOUT.NORMAL;
            DefaultNetworkCallback callback = new DefaultNetworkCallback() {
                @Override
                public void onSuccess(Context context, BaseResponse response) {
                    //上送TC数据成功
                    MySlf4jLog.debug(logger, "##刷卡页面->IC卡，需要上送TC数据：成功。" + PluginUtils.elapsedTimeMessage(start));
                    swipeIcc.confirmTransaction();
                    finishOrReverse(needReverse, dataHashTable);
                }

                @Override
                public void onFailure(Context context, String errorCode, String errorMsg, BaseResponse response) {
                    MySlf4jLog.debug(logger, "##刷卡页面->IC卡，需要上送TC数据：失败。" + "errorCode=" + errorCode + " errorMsg=" + errorMsg + PluginUtils.elapsedTimeMessage(start));
                    swipeIcc.confirmTransaction();
                    // When the upload fails after a successful pay request and reversal is
                    // unsupported, the page still goes to the voucher. Otherwise finishOrReverse
                    // decides the outcome.
                    if (secondAuthPending && !transactionInfo.supportReversal) {
                        secondAuthPending = false;
                        finishSwipe();
                    } else {
                        swipeIcc.confirmTransaction();
                        finishOrReverse(needReverse, dataHashTable);
                    }

                }

                @Override
                public void onTimeout(Context context) {
                    MySlf4jLog.debug(logger, "##刷卡页面->IC卡，需要上送TC数据：超时。" + PluginUtils.elapsedTimeMessage(start));
                    swipeIcc.confirmTransaction();
                    if (secondAuthPending && !transactionInfo.supportReversal) {
                        secondAuthPending = false;
                        finishSwipe();
                    } else {
                        swipeIcc.confirmTransaction();
                        finishOrReverse(needReverse, dataHashTable);
                    }
                }
            };

            sendRequest(request, timeout, ICUploadAction.Response.class, true, callback);
        } else {
            String acqNo = dataHashTable.get("acqNo");
            String authNo = dataHashTable.get("authNo");
            String bacthNo = dataHashTable.get("batchNo");
            String dealDate = dataHashTable.get("dealDate");
            LogUtil2.info(acqNo + "      " + authNo + "    " + bacthNo + "    " + dealDate);
            //参数都为空说明这笔订单还没有完成，不能签名
            if (TextUtils.isEmpty(acqNo) && TextUtils.isEmpty(authNo) && TextUtils.isEmpty(bacthNo) && TextUtils.isEmpty(dealDate)) {
                // The prompt turns off the disconnect dialog so the two dialogs cannot stack.
                showDisconnectDialog = false;
                DialogUtils.showPrompt(activity, "订单失败或未完成，无法签名", new Runnable() {
                    @Override
                    public void run() {
                        finishWithError(Const.SUB_CODE_PLATFORM.DEVICE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(),
                                Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.FAIL_POS_N.getCode(), "订单失败或未完成，无法签名");
                    }
                });
            }
        }

    }

    /**
     * Sends the stored sign remarks for the current order through EleSignBroadcaster. The list is
     * copied, so later changes to the session list do not affect what was sent.
     */
    private void uploadEleSign() {
        UploadEleSignInfo uploadEleSignInfo = new UploadEleSignInfo(2);
        uploadEleSignInfo.orderId = transactionInfo.orderId;
        uploadEleSignInfo.remarks = new ArrayList<>();
        uploadEleSignInfo.remarks.addAll(SessionStore.getSignRemarks());
        EleSignBroadcaster.getInstance().sendEleSignInfo(MyApplication.getAppContext(), uploadEleSignInfo);
    }

    /**
     * Opens the voucher unless a reversal was requested on a reversal-capable transaction, in
     * which case the page ends with the reverse-ok failure. For example, reverse=true with
     * supportReversal=false still opens the voucher.
     */
    private void finishOrReverse(boolean reverse, final Hashtable<String, String> data) {
        if (reverse) {
            if (transactionInfo.supportReversal) {
                finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(),
                        Const.MAIN.BUSNESS_ERROR.getMsg(),
                        Const.SUB.FAIL_POS_N.getCode(), MyApplication.getAppString(R.string.umsmpospi_reverseOk));
            } else {
                finishSwipe();
            }
        } else {
            finishSwipe();
        }
    }

    /**
     * Clears the work left by a pending process before the new card check. With no script, TC or
     * reversal data, the reader is confirmed and queryOrderBeforeSwipe runs again. A failed upload
     * that still returned a response is treated like success; one without a response ends the
     * page.
     */
    private void uploadIcData(UMSSwipeBasic.TransactionResult transactionResult, final Hashtable<String, String> dataHashTable) {
        //上传ic卡数据
        final String orderId = dataHashTable.get("orderId");
        String pbocKsn = dataHashTable.get("pbocKsn");
        String scrRstData = dataHashTable.get("scriptData");
        String tcData = dataHashTable.get("tcData");
        String reversalData = dataHashTable.get("reversalData");

        if (StringUtils.isEmpty(scrRstData) && StringUtils.isEmpty(tcData) && StringUtils.isEmpty(reversalData)) {
            swipeIcc.confirmTransaction();
            queryOrderBeforeSwipe();
            return;
        }

        ICUploadAction.Request request = new ICUploadAction.Request();
        request.boxId = this.boxId;
        request.tcIcData = tcData;
        request.scrRstIcData = scrRstData;
        request.icCardDataKsn = pbocKsn;
        request.orderId = orderId;
        if (transactionInfo.supportReversal) {
            request.reversalIcData = reversalData;
        } else {
            request.reversalIcData = "";
        }
        DefaultNetworkCallback callback = new DefaultNetworkCallback() {
            @Override
            public void onSuccess(Context context, BaseResponse response) {
                swipeIcc.confirmTransaction();
                queryOrderBeforeSwipe();
            }

            @Override
            public void onFailure(Context context, String errorCode, String errorMsg, BaseResponse response) {
                if (response != null) {
                    swipeIcc.confirmTransaction();
                    queryOrderBeforeSwipe();
                } else {
                    if (PluginUtils.isNotEmptyString(errorCode)) {
                        finishWithError(Const.SUB_CODE_PLATFORM.REMOTE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(),
                                Const.MAIN.BUSNESS_ERROR.getMsg(), errorCode, MyApplication.getAppString(R.string.umsmpospi_ICPostError));
                    } else {
                        finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.NETWORK_ERROR.getCode(),
                                Const.MAIN.NETWORK_ERROR.getMsg(),
                                Const.SUB.FAIL_NETWORK_N.getCode(), MyApplication.getAppString(R.string.umsmpospi_ICPostError));
                    }
                }
            }

            @Override
            public void onTimeout(Context context) {
                finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.NETWORK_ERROR.getCode(),
                        Const.MAIN.NETWORK_ERROR.getMsg(),
                        Const.SUB.FAIL_NETWORK_N.getCode(), MyApplication.getAppString(R.string.umsmpospi_ICPostTimeOut));
            }
        };
        sendRequest(request, NetManager.TIMEOUT.NORMAL, ICUploadAction.Response.class, true, callback);
    }

    //--------------------------------------------------IC卡-----------------------------------------------------

    @Override
    public void onReturnPAN(String arg0) {
    }

    /**
     * Reader request for online authorization of a chip or contactless card. All IC, track and PIN
     * fields are refreshed from the reader's table before the type-specific request reads them.
     * Remarks are saved for every type except 4, 12 and 6. Types with no branch, including 9, end
     * with an unknown-request error.
     */
    @Override
    public void onRequestOnlineProcess(Hashtable<String, String> dataHashTable) {
        MySlf4jLog.debug(logger, "##刷卡页面（IC卡）->onRequestOnlineProcess发送交易请求。");
        LogUtil2.info("umsActivity onRequestOnlineProcess");
        icCardDataKsn = dataHashTable.get("pbocKsn");
        icCardSn = dataHashTable.get("cardSeqNum");
        icCardData = dataHashTable.get("icData");
        trackKsn = dataHashTable.get("trackKsn");
        track2DataKsn = dataHashTable.get("encTrack2Ex");
        pinKsn = dataHashTable.get("pinKsn");
        personIdDataKsn = dataHashTable.get("encPIN");


        if (transactionInfo.transactionType != 4
                && transactionInfo.transactionType != 12
                && transactionInfo.transactionType != 6) {
            saveIcRemarks(dataHashTable);
        }

        if (transactionInfo.transactionType == 1 ||
                transactionInfo.transactionType == 2 ||
                transactionInfo.transactionType == 5 ||
                transactionInfo.transactionType == 11 ||
                transactionInfo.transactionType == 16) {
            boxPay();
        } else if (transactionInfo.transactionType == 4 ||
                transactionInfo.transactionType == 12) {
            revokeTransaction();
        } else if (transactionInfo.transactionType == 10) {
            refundTransaction();
        } else if (transactionInfo.transactionType == 17) {
            foreignCardQuery();
        } else if (transactionInfo.transactionType == 14) {
            balanceInquiry();
        } else if (transactionInfo.transactionType == 7) {
            cancelPreAuth(arguments);
        } else if (transactionInfo.transactionType == 6) {
            preAuthComplete(arguments);
        } else if (transactionInfo.transactionType == 8) {
            cancelPreAuthFinish(arguments);
        } else {
            finishWithError(Const.SUB_CODE_PLATFORM.DEVICE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(),
                    Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.FAIL_N.getCode(), MyApplication.getAppString(R.string.umsmpospi_unknownRequest));
        }

    }

    @Override
    public void onReturnUpdateRIDResult(boolean arg0) {
    }

    @Override
    public void onReturnUpdateAIDResult(boolean arg0) {
    }

    @Override
    public void onReturnDeviceInfo(Hashtable<String, String> arg0) {
    }

    @Override
    public void onReturnOfflineInquiry(Hashtable<String, Object> arg0) {
    }

    @Override
    public void onReturnUpgradeFirmwareProgress(UMSSwipeBasic.UpgradeFirmwareInfo arg0, String arg1) {
    }

    @Override
    public void onReturnGetOfflineTransactionsResult(int arg0, ArrayList<Hashtable<String, String>> arg1) {
    }

    @Override
    public void onReturnGetOfflineTransactionInfoResult(
            Hashtable<String, String> arg0) {
    }

    @Override
    public void onReturnConfirmDCCAgreementResult(String arg0) {
    }

    @Override
    public void onStartPboc() {
    }

    @Override
    public void onRequestSelectApplication(ArrayList<String> arg0) {
    }

    @Override
    public void onDisplayText(String text) {

    }

    /**
     * Fetches what the card check needs and then starts it. Type 9 takes the server time and sets
     * the amount to zero. Other types load the order, check that a void is allowed, set the
     * amounts and terminalTime from the order, and show the card number for voids.
     */
    @SuppressLint("SimpleDateFormat")
    private void queryOrderBeforeSwipe() {
        MySlf4jLog.debug(logger, "##刷卡页面->获取订单信息");
        final long start = System.currentTimeMillis();
        if (transactionInfo.transactionType == 9) {
            //取得当前系统年月日时分秒
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            // A local time is set first and then replaced by the server time followed by "00" on
            // success.
            terminalTime = format.format(new Date());

            //读取卡号，取服务器时间
            GetServerTimeAction.GetServerTimeRequest request = new GetServerTimeAction.GetServerTimeRequest();
            DefaultNetworkCallback callback = new DefaultNetworkCallback() {
                @Override
                public void onSuccess(Context context, BaseResponse baseResponse) {
                    GetServerTimeAction.GetServerTimeResponse response = (GetServerTimeAction.GetServerTimeResponse) baseResponse;
                    terminalTime = response.ServerTime + "00";
                    MySlf4jLog.debug(logger, "##刷卡页面->获取订单信息：成功:服务器时间1=" + terminalTime + PluginUtils.elapsedTimeMessage(start));
                    transactionInfo.amount = 0L;

                    // For MUST_QPASS options on RFID-capable drivers, the check shows the RFID
                    // hint; every other case uses the default hint.
                    if (pbocOption == UMSSwipeBasic.PbocOption.AUTHORIZATION_ICCARD_MUST_QPASS
                            || pbocOption == UMSSwipeBasic.PbocOption.ONLINE_PAY_ICCARD_MUST_QPASS
                            || pbocOption == UMSSwipeBasic.PbocOption.AUTHORIZATION_CANCEL_ICCARD_MUST_QPASS
                            || pbocOption == UMSSwipeBasic.PbocOption.AUTHORIZATION_COMPLETE_ICCARD_MUST_QPASS
                            || pbocOption == UMSSwipeBasic.PbocOption.AUTHORIZATION_COMPLETE_VOID_ICCARD_MUST_QPASS) {
                        if (ScreenUtil.getDriverInfo().isSupportedRFID) {
                            checkCard(MyApplication.getAppString(R.string.umsmpospi_hintOnScreen));
                        } else {
                            checkCard(null);
                        }
                    } else {
                        checkCard(null);
                    }
                }

                @Override
                public void onFailure(Context context, String errorCode, String errorMsg, BaseResponse baseResponse) {
                    MySlf4jLog.debug(logger, "##刷卡页面->获取订单信息：失败:errorCode=" + errorCode + " errorMsg=" + errorMsg + PluginUtils.elapsedTimeMessage(start));
                    if (PluginUtils.isNotEmptyString(errorCode)) {
                        finishWithError(Const.SUB_CODE_PLATFORM.REMOTE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(),
                                Const.MAIN.BUSNESS_ERROR.getMsg(), errorCode, errorMsg);
                    } else {
                        finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.NETWORK_ERROR.getCode(),
                                Const.MAIN.NETWORK_ERROR.getMsg(), Const.SUB.FAIL_NETWORK_N.getCode(), errorMsg);
                    }
                }

                @Override
                public void onTimeout(Context context) {
                    MySlf4jLog.debug(logger, "##刷卡页面->获取订单信息：超时" + PluginUtils.elapsedTimeMessage(start));
                    finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.NETWORK_ERROR.getCode(),
                            Const.MAIN.NETWORK_ERROR.getMsg(), Const.SUB.FAIL_NETWORK_N.getCode(), MyApplication.getAppString(R.string.umsmpospi_connect_timeout));
                }
            };
            sendRequest(request, NetManager.TIMEOUT.NORMAL, GetServerTimeAction.GetServerTimeResponse.class, true, callback);

        } else {

            GetOrderInfoAction.Request request = new GetOrderInfoAction.Request();

            request.orderId = transactionInfo.orderId;
            request.merOrderId = transactionInfo.merOrderId ;

            DefaultNetworkCallback callback = new DefaultNetworkCallback() {
                @Override
                public void onSuccess(Context context, BaseResponse baseResponse) {
                    GetOrderInfoAction.Response response = (GetOrderInfoAction.Response) baseResponse;
                    boolean isVoid = transactionInfo.transactionType == 4 || transactionInfo.transactionType == 12;

                    // Voids are refused for order states "0", "2" and "3" (not paid) and for state
                    // "4" (already voided), before any card is read.
                    if (isVoid && ("0".equals(response.orderState) || "2".equals(response.orderState) || "3".equals(response.orderState))) {
                        MySlf4jLog.debug(logger, "##刷卡页面->获取订单信息：成功:但该笔订单未支付成功，不能进行撤销操作" + PluginUtils.elapsedTimeMessage(start));
                        finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(),
                                Const.MAIN.BUSNESS_ERROR.getCode(),
                                Const.MAIN.BUSNESS_ERROR.getMsg(),
                                Const.SUB.FAIL_N.getCode(), MyApplication.getAppString(R.string.umsmpospi_notpaysuccess));
                    } else if (isVoid && "4".equals(response.orderState)) {
                        MySlf4jLog.debug(logger, "##刷卡页面->获取订单信息：成功:但该笔订单已撤销，不能进行撤销操作" + PluginUtils.elapsedTimeMessage(start));
                        finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(),
                                Const.MAIN.BUSNESS_ERROR.getCode(),
                                Const.MAIN.BUSNESS_ERROR.getMsg(),
                                Const.SUB.FAIL_N.getCode(), MyApplication.getAppString(R.string.umsmpospi_canceled));
                    } else {
                        // serverTime must hold at least 14 characters; substring throws otherwise.
                        terminalTime = response.serverTime.substring(0, 14);
                        MySlf4jLog.debug(logger, "##刷卡页面->获取订单信息：成功:服务器时间2=" + terminalTime +  PluginUtils.elapsedTimeMessage(start));
                        // Amounts that are missing or not numeric parse to zero.
                        // transactionInfo.amount is then raised to totalAmount when that is
                        // larger, while amountValue keeps the order amount.
                        transactionInfo.amount = PluginUtils.parseLongOrZero(response.orderAmt);
                        transactionInfo.orderId = response.orderId;
                        amountValue = transactionInfo.amount;
                        if (transactionInfo.amount < PluginUtils.parseLongOrZero(response.totalAmount)) {
                            transactionInfo.amount = PluginUtils.parseLongOrZero(response.totalAmount);
                        }

                        if (isVoid) {
                            String cardNum = "";
                            // The last non-empty orderId entry in the result set replaces the
                            // order id, and the last non-empty bankcardid entry becomes the
                            // displayed card number.
                            for (TransactionDetailResultInfo info : response.resultSet) {
                                if ("orderId".equals(info.key)) {
                                    if (!TextUtils.isEmpty(info.value)) {
                                        transactionInfo.orderId = info.value;
                                    }
                                }
                                if ("bankcardid".equals(info.key)) {
                                    if (!TextUtils.isEmpty(info.value)) {
                                        cardNum = info.value;
                                    }
                                }
                            }
                            if (!TextUtils.isEmpty(cardNum)) {
                                if (AppConfig.isPad) {
                                    numOrPrompt.setTextSize(TypedValue.COMPLEX_UNIT_PX, MyApplication.getAppContext().getResources().getDimension(R.dimen.umsmpospi_pad_big_size));
                                } else {
                                    numOrPrompt.setTextSize(TypedValue.COMPLEX_UNIT_PX, MyApplication.getAppContext().getResources().getDimension(R.dimen.umsmpospi_big_text_size));
                                }
                                numOrPrompt.setTextColor(MyApplication.getAppContext().getResources().getColor(R.color.umsmpospi_blue));
                                cardNumPrompt.setVisibility(View.VISIBLE);
                                numOrPrompt.setVisibility(View.VISIBLE);
                                String formattedCardNum = PluginUtils.formatWithSpaces(cardNum);
                                numOrPrompt.setText(formattedCardNum);
                            }
                        }
                        if (pbocOption == UMSSwipeBasic.PbocOption.AUTHORIZATION_ICCARD_MUST_QPASS
                                || pbocOption == UMSSwipeBasic.PbocOption.ONLINE_PAY_ICCARD_MUST_QPASS
                                || pbocOption == UMSSwipeBasic.PbocOption.AUTHORIZATION_CANCEL_ICCARD_MUST_QPASS
                                || pbocOption == UMSSwipeBasic.PbocOption.AUTHORIZATION_COMPLETE_ICCARD_MUST_QPASS
                                || pbocOption == UMSSwipeBasic.PbocOption.AUTHORIZATION_COMPLETE_VOID_ICCARD_MUST_QPASS) {
                            if (ScreenUtil.getDriverInfo().isSupportedRFID) {
                                checkCard(MyApplication.getAppString(R.string.umsmpospi_hintOnScreen));
                            } else {
                                checkCard(null);
                            }
                        } else {
                            checkCard(null);
                        }
                    }
                }

                @Override
                public void onFailure(Context context, String errorCode, String errorMsg, BaseResponse baseResponse) {
                    MySlf4jLog.debug(logger, "##刷卡页面->获取订单信息:失败:errorCode=" + errorCode + " errorMsg=" + errorMsg + PluginUtils.elapsedTimeMessage(start));

                    Bundle payResult = new Bundle();
                    ResponseParam responseParams = new ResponseParam();
                    responseParams.sub_code_platform = Const.SUB_CODE_PLATFORM.REMOTE.getCode();
                    String response = TransactionResultBundles.buildResponseJson(Const.Transaction.parseTransaction(transactionInfo.transactionType),
                            responseParams, null, Const.MAIN.BUSNESS_ERROR.getCode(),
                            Const.MAIN.BUSNESS_ERROR.getMsg(),
                            errorCode, errorMsg);
                    payResult.putString("ums_response", response);

                    // The server's message becomes the result description; the timeout branch
                    // below uses the connect-timeout resource instead.
                    finishWithResultDesc(payResult, errorMsg);
                }

                @Override
                public void onTimeout(Context context) {
                    MySlf4jLog.debug(logger, "##刷卡页面->获取订单信息：超时" + PluginUtils.elapsedTimeMessage(start));
                    Bundle payResult = new Bundle();
                    ResponseParam responseParams = new ResponseParam();
                    responseParams.sub_code_platform = Const.SUB_CODE_PLATFORM.APP.getCode();
                    String response = TransactionResultBundles.buildResponseJson(Const.Transaction.parseTransaction(transactionInfo.transactionType),
                            responseParams, null, Const.MAIN.NETWORK_ERROR.getCode(),
                            Const.MAIN.NETWORK_ERROR.getMsg(), Const.SUB.FAIL_NETWORK_N.getCode(), MyApplication.getAppString(R.string.umsmpospi_timeOut));
                    payResult.putString("ums_response", response);

                    finishWithResultCode(payResult, R.string.umsmpospi_connect_timeout);
                }
            };
            sendRequest(request, NetManager.TIMEOUT.NORMAL, GetOrderInfoAction.Response.class, true, callback);
        }
    }

    /**
     * Only the confirm action ends the page with CANCEL_BACK; the negative action is null.
     */
    public void showExitDialog() {
        showConfirmDialog(MyApplication.getAppString(R.string.umsmpospi_exit_pay),
                MyApplication.getAppString(R.string.umsmpospi_ok),
                MyApplication.getAppString(R.string.umsmpospi_no), new Runnable() {

                    @Override
                    public void run() {
                        finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(),
                                Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.CANCEL_BACK.getCode(),
                                MyApplication.getAppString(R.string.umsmpospi_revokeSwipeCard));
                        DialogUtils.dismissLoading();
                    }


                }, null, getPageName());
    }


    /**
     * Builds "text(code)" from the reader's error table. A code that cannot be parsed becomes
     * Integer.MAX_VALUE and falls into the default branch. Examples: -8010 with errInfo "null"
     * gives the PluginUtils message plus "(-8010)"; 254 gives the fallback text plus "(254)";
     * "abc" gives the resId text plus "(2147483647)".
     */
    private String getErrorDesc(Hashtable<String, String> info, int resId) {
        String errInfo = info.get("errInfo");
        int errCode;
        try {
            errCode = Integer.parseInt(info.get("errCode"));
        } catch (NumberFormatException e) {
            errCode = Integer.MAX_VALUE;
        }

        if (errCode >= -8025 && errCode <= -8000) {
            if (TextUtils.isEmpty(errInfo) || "null".equals(errInfo)) {
                String errDesc = PluginUtils.errorMessageForCode(errCode);
                return errDesc + "(" + errCode + ")";
            } else {
                return errInfo + "(" + errCode + ")";
            }
        } else if (errCode == -8999 || errCode == 245 || errCode == -3 || errCode == -2 || errCode == -1) {
            return errInfo + "(" + errCode + ")";
        } else {
            switch (errCode) {
                case 248:
                case 249:
                case 250:
                case 251:
                case 252:
                case 253:
                case 255:
                    return errInfo + "(" + errCode + ")";
                case 254:
                    errInfo = MyApplication.getAppString(R.string.umsmpospi_fallback);
                    return errInfo + "(" + errCode + ")";
                default:
                    errInfo = MyApplication.getAppString(resId);
                    return errInfo + "(" + errCode + ")";
            }
        }
    }

    private void showSwipeButton() {
        swipeButton.setVisibility(View.VISIBLE);
    }

    private void hideSwipeButton() {
        swipeButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the IC entry area and hides the swipe button without removing its space, since
     * INVISIBLE keeps its place in the layout.
     */
    private void showIcLayout() {
        if (lineBetweenHc != null) {
            lineBetweenHc.setVisibility(View.VISIBLE);
        }
        icCardLayout.setVisibility(View.VISIBLE);
        swipeButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides the swipe button and the quick pass area. On a pad the divider before the swipe area
     * is hidden; on a phone the other divider is hidden if it exists and a spacer is shown.
     */
    private void hideAllLayouts() {
        swipeButton.setVisibility(View.GONE);
        quickPassLayout.setVisibility(View.GONE);
        if (AppConfig.isPad) {
            lineBetweenSh.setVisibility(View.GONE);
        } else {
            if (lineBetweenHc != null) {
                lineBetweenHc.setVisibility(View.GONE);
            }
            chakaSpace.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Splits the reader's "mark" text into key and value pairs, with entries separated by "|" and
     * key and value by ":". For example, "TC:AB|UNPR:12" gives TC=AB and UNPR=12, and "X" gives X
     * with an empty value. In "K:a:b" only "a" is kept. An empty string yields one empty key.
     */
    private HashMap<String, String> parseRemarks(String remarkStr) {
        if (remarkStr == null) {
            return new HashMap<>();
        }
        HashMap<String, String> ret = new HashMap<>();
        // 各项以"|"分隔
        String[] tempMarkArray = remarkStr.split("\\|");

        for (String tempRemark : tempMarkArray) {
            // 键值以":"分隔
            String[] keyAndValue = tempRemark.split(":");
            if (keyAndValue.length > 1) {
                ret.put(keyAndValue[0], keyAndValue[1]);
            } else {
                ret.put(keyAndValue[0], "");
            }
        }

        return ret;
    }

    /**
     * Converts the parsed marks into sign remarks for the electronic sign upload. TC, UNPR and CVR
     * are renamed to ARQC, UnprNo and CVMR. "Term Capa", matched ignoring case, gets the id
     * "TermCapa" and no name. A literal "null" value becomes empty. The list replaces the
     * session's remarks and is broadcast at once.
     */
    private void saveIcRemarks(Hashtable<String, String> data) {
        List<SignRemarkInfo> remarks = new ArrayList<>();

        LogUtil2.info("umsActivity saveICRemarks " + data.get("mark"));

        HashMap<String, String> marks = parseRemarks(data.get("mark"));

        for (String key : marks.keySet()) {
            SignRemarkInfo info = new SignRemarkInfo();
            if ("TC".equals(key)) {
                info.id = "ARQC";
                info.name = "ARQC";
            } else if ("UNPR".equals(key)) {
                info.id = "UnprNo";
                info.name = "UnprNo";
            } else if ("CVR".equals(key)) {
                info.id = "CVMR";
                info.name = "CVMR";
            } else if ("Term Capa".equalsIgnoreCase(key)) {
                info.id = "Term Capa".replace(" ", "");
            } else {
                info.id = key;
                info.name = key;
            }
            info.value = "null".equals(marks.get(key)) ? "" : marks.get(key);
            remarks.add(info);
        }
        SessionStore.setSignRemarks(remarks);
        uploadEleSign();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back presses are always consumed here; handleBack decides whether to confirm, finish or
        // ignore.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onBackPressed() {
        handleBack();
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 156 comes from the location settings screen that checkLocation opens, so
        // the GPS check runs again on return.
        if (requestCode == 156) {
            checkLocation();
        }
    }

    private void sendResult(Bundle bundle) {
        finishWithResult(bundle);
    }

    /**
     * Blocks a request only when the merchant requires location (cached "0"), AppConfig.delGps is
     * off and the request's sourceLocation is blank. In that case location updates are
     * unregistered, the page ends with CANCEL_OTHER, the reader is released and false is returned,
     * so the caller must stop.
     */
    private boolean checkLocationAllowed(BaseRequest request) {
        String isAllowedLoc = (String) PreferenceUtil.get(MyApplication.getAppContext(), MyApplication.getMerchantTermKey(), "-1");
        LogUtil2.info("hasLocationInRequestParam：" + request.sourceLocation + " isAllowLocNull=" + isAllowedLoc);
        if (!AppConfig.delGps
                && (request.sourceLocation == null || "".equals(request.sourceLocation.trim()))
                && "0".equals(isAllowedLoc)
                ) {
            LocationHolder.getInstance().unregisterLocationListener();
            finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(),
                    Const.SUB.CANCEL_OTHER.getCode(), MyApplication.getAppString(R.string.umsmpospi_noLocation));
            if (swipeIcc != null) {
                swipeIcc.resetUMSSwipe();
                swipeIcc.setUMSSwipeDelegate(new UMSSwipeDelegateAdaptor(activity));
            }
            return false;
        }
        return true;
    }

    /**
     * Needed because the reader tables are Hashtables, which reject null values.
     */
    private String nullToEmpty(String input) {
        return input == null ? "" : input;
    }


    @Override
    public void onPowerDown() {
    }

    /**
     * Card entry channel stored in cardMode; each value maps to a saleType of "0", "10" or "11" in
     * the request builders.
     */
    enum CardMode {
        MEGNETIC_CARD, IC_CARD, CONTACTLESS_CARD,
    }
}
