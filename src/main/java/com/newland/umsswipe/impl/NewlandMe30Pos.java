/*
 * Connects a card terminal over Bluetooth or USB and exposes it through the UMSSwipeICC interface.
 * Public requests run on new threads or the executor, call the device modules, and report back
 * through private on* helpers that post delegate callbacks to mHandler. A card transaction goes
 * checkCard → checkCard0, which opens the card readers and branches to magnetic swipe, contact EMV
 * driven by emvControllerListener, or contactless qPBOC in startQpboc; PIN entry then requests
 * online processing, and sendOnlineProcessResult returns the host reply to the card. Fields such
 * as pbocOptionNow, data, controller, orderIdNow, isCancel and isReversel carry one transaction's
 * state across those threads and are overwritten by the next checkCard. A reversal flag and count
 * kept as device parameters (tags 40706 and 40708) are set before online requests and checked at
 * the start of the next card read.
 */
package com.newland.umsswipe.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;
import com.chinaums.umsswipe.api.UMSSwipeBasic.ErrorCode;
import com.chinaums.umsswipe.api.UMSSwipeBasic.PbocOption;
import com.chinaums.umsswipe.api.UMSSwipeBasic.PrintInfoResult;
import com.chinaums.umsswipe.api.UMSSwipeBasic.TransactionResult;
import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.chinaums.umsswipe.api.UMSSwipeBasicDelegate;
import com.chinaums.umsswipe.api.UMSSwipeICC;
import com.chinaums.umsswipe.api.UMSSwipeICCDelegate;
import com.newland.me.module.quickpass.RFCard;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.Device;
import com.newland.mtype.DeviceDriver;
import com.newland.mtype.DeviceInvokeException;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtype.common.NewlandMe30PosLanguage;
import com.newland.mtype.event.DeviceEvent;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.module.common.cardreader.CardReader;
import com.newland.mtype.module.common.cardreader.OpenCardReaderEvent;
import com.newland.mtype.module.common.emv.CAPublicKey;
import com.newland.mtype.module.common.emv.EmvControllerListener;
import com.newland.mtype.module.common.emv.EmvModule;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.InfoType;
import com.newland.mtype.module.common.emv.QPBOCModule;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;
import com.newland.mtype.module.common.iccard.ICCardModule;
import com.newland.mtype.module.common.iccard.ICCardSlot;
import com.newland.mtype.module.common.keyboard.KeyBoard;
import com.newland.mtype.module.common.keyboard.KeyMode;
import com.newland.mtype.module.common.lcd.LCD;
import com.newland.mtype.module.common.lcd.LoadMenuResult;
import com.newland.mtype.module.common.lcd.menu.MenuObj;
import com.newland.mtype.module.common.lcd.menu.MenuRoot;
import com.newland.mtype.module.common.manage.BatteryEntity;
import com.newland.mtype.module.common.manage.DeviceManager;
import com.newland.mtype.module.common.manage.UpdateAppRespCode;
import com.newland.mtype.module.common.manage.UpdateAppState;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.PinInput;
import com.newland.mtype.module.common.pin.PinInputFinishedEvent;
import com.newland.mtype.module.common.pin.PinManageType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.printer.Printer;
import com.newland.mtype.module.common.printer.PrinterResult;
import com.newland.mtype.module.common.printer.PrinterStatus;
import com.newland.mtype.module.common.quickpass.QPCardType;
import com.newland.mtype.module.common.quickpass.QPKeyMode;
import com.newland.mtype.module.common.quickpass.QPResult;
import com.newland.mtype.module.common.security.AuthorizeDeviceResponse;
import com.newland.mtype.module.common.security.GetDeviceInfo;
import com.newland.mtype.module.common.security.SecurityModule;
import com.newland.mtype.module.common.swiper.ReadUmsSwiperResult;
import com.newland.mtype.module.common.swiper.SwipRespCode;
import com.newland.mtype.module.common.swiper.Swiper;
import com.newland.mtype.module.common.swiper.SwiperReadModel;
import com.newland.mtype.module.common.swiper.TrackSecurityPaddingType;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.bluetooth.BlueToothV100ConnParams;
import com.newland.mtypex.usb.UsbV100ConnParams;
import com.newland.umsswipe.cardbin.Cdvcm;
import com.newland.umsswipe.cardbin.ReadExcel;
import com.newland.umsswipe.log.DeviceLoggerFactory;
import com.newland.umsswipe.log.MyDeviceLogger;
import com.newland.umsswipe.log.RunningModel;
import org.json.JSONException;
import org.json.JSONObject;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * ME30刷卡终端实现
 * Device implementation of UMSSwipeICC; the fields below hold connection, transaction and print
 * state for one reader.
 * This implementation adapts the NewLand CardReader SDK callbacks to the
 * Chinaums UMSSwipeICC interface.
 * Adapts the card terminal to the UMSSwipeICC interface: screen, menu and keyboard calls go to the
 * device modules, and every result is handed to the delegate on the thread that owns mHandler.
 */
public class NewlandMe30Pos implements UMSSwipeICC {
    /**
     * A boxed Integer, so callers share one cached instance for 60; the unit is not fixed here.
     */
    // 通信超时时间
    /**超时时间，单位秒*/
    public static final Integer TIMEOUT = Integer.valueOf(60);
    /**
     * Same value as the 500-byte buffer limit that printInfo writes as a literal when it batches
     * text for the printer.
     */
    private static final int MAX_LEN = 500;

    /**
     * Marker and keyword texts for print commands; printInfo itself searches the content for the
     * literal strings "*pause", "*image" and "data:".
     */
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

    /**
     * Same text that getApiVersion returns as a literal.
     */
    private static final String API_VERSION = "NewlandME30_Android_Driver_3.0.0.2";
    private static final String NEW_LINE = "\r\n";
    private static final String ENTER = "\n";



    /**
     * Charset name for device text; the printing, parameter and display code also spell "GBK" out
     * directly when converting to bytes.
     */
    private static final String DECODE = "GBK";
    /**
     * Set by setUMSSwipeDelegate; every posted callback checks it for null when it runs, so
     * results produced while it is unset are dropped silently.
     */
    private UMSSwipeICCDelegate umsSwipeBasicDelegate;
    private String btaddr;
    private Context context;
    /**
     * Decided once in initMe30Pos: false only for USB_CABLE. startBluetooth reads it to choose USB
     * or Bluetooth connection parameters.
     */
    public boolean isBlueTooth = true;
    /**
     * Copied from the currencySymbol parameter in checkCard; checkCard0 receives the currency
     * through its own argument rather than this field.
     */
    private String currencySymbolNow;
    // EMV交易流程控制器
    private EmvTransController controller;
    /**
     * 电池电量
     */
    //当前电量百分比
    private String batteryLevel;
    /**
     * Result of the last magnetic swipe in checkCard0. requestPIN takes the account hash from it,
     * so requestPIN depends on a prior successful swipe in this instance.
     */
    ReadUmsSwiperResult readSwiperResult;
    /**
     * Online-request data shared across threads: onRequestOnline, QPBOCInputPin and qpbocResult
     * each replace it, and the PIN callbacks add pinKsn and encPIN to it before
     * onRequestOnlineProcess sends it to the delegate.
     */
    Hashtable<String, String> data;
    /**
     * BIN table text copied from the binTables parameter; unlike the flags below, it keeps its
     * previous value when a later checkCard omits the key.
     */
    private String binTables;
    /**
     * These flags are reset to their defaults (false, false, false and true for isNeedPIN) at the
     * start of each checkCard and then set from the request; startQpboc consults isUseCDCVM to
     * approve without PIN.
     */
    private boolean isUseBINA;
    private boolean isUseBINB;
    private boolean isUseCDCVM;
    private boolean isNeedPIN;
    /**
     * True when the amount does not exceed qpsLimit, both compared in yuan after dividing by 100;
     * reset to false at each checkCard.
     */
    private boolean isLimit;
    /**
     * Connection state: startBluetooth sets CONNECTED, and the connection-close listener or
     * stopBluetooth set DISCONNECTED. Most requests gate on checkBTState, which passes for any
     * state other than DISCONNECTED.
     */
    private TagConstent.BTDeviceInnerState btstate = TagConstent.BTDeviceInnerState.STATE_DISCONNECTED;
    /**
     * Copied from checkCard's transactionType argument and passed on to checkCard0.
     */
    private UMSSwipeBasic.TransactionType transactionTypeNow;
    /**
     * Amount in yuan with two decimals, as text. checkCard0 sets it from the request, and
     * onRequestOnline recomputes it from the card's authorised amount before the confirmation
     * screens compare it with "0.00".
     */
    private String amountString;
    // 获取刷卡，插卡等请求时，用户选择的指令
    private UMSSwipeBasic.PbocOption pbocOptionNow;
    /**
     * Full order ID set by checkCard0 and echoed back in transaction results; only its last 12
     * characters go into processData.
     */
    private String orderIdNow;
    /**
     * Marks a contact or contactless card trade in progress: set true just before startEmvUMS or
     * startQpboc, and cleared at checkCard, checkCard0 and the end of onEmvFinished.
     */
    private Boolean isICcardTrade = Boolean.valueOf(false);
    /**
     * True once a pending reversal has been reported during the current transaction, so
     * doReversel1 is not run a second time; checkCard's worker resets it after its own doReversel
     * check.
     */
    private boolean isReversel = false;
    /**
     * Set true in checkCard0 just before startEmvUMS and false on reaching onRequestOnline, so a
     * failing EMV run that never asked for online approval is reported by onEmvFinished as CANCEL.
     */
    private boolean isCancel = false;
    /**
     * Cached security-module info, refreshed by getKsn, getDeviceInfo, printInfo and
     * initDeviceInfo; the deviceId, tusn and SN values placed in results are read from it.
     */
    private GetDeviceInfo deviceInfo;
    /**
     * 此线程池用于打印or升级等耗时操作
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(10);
    // 蓝牙设备类型驱动对象
    private DeviceDriver driver;
    // 设备来源
    private Device device;
    // IC卡类型
    private com.newland.mtype.module.common.iccard.ICCardType icCardType;
    /**
     * Identifier from the checkCard parameters, handed to checkCard0 and stored in
     * offline-approved results by qpbocResult.
     */
    private String mIdentifier;
    /**
     * Limit in minor units from the qpsLimit parameter; null when the request carried none.
     */
    private String qpsLimit;
    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * constructs this object; that thread needs a Looper, and posted delegate callbacks all run
     * there in posting order.
     */
    Handler mHandler = new Handler() {
        // Only post() is used on this handler, so Runnables are dispatched directly and nothing
        // arrives here.
        public void handleMessage(Message msg) {
        }
    };
    private UMSSwipeBasic.PrintInfoResult infoResult = UMSSwipeBasic.PrintInfoResult.OK;
    //电量状态
    private UMSSwipeBasic.BatteryStatus batteryStatus;

	/**
	 * Writes each message to both the UMS logger and the device SDK logger under this class's
	 * simple name; error() also writes at debug level.
	 */
	static class logger {
		private static MyDeviceLogger umsLogger = DeviceLoggerFactory.getLogger(NewlandMe30Pos.class.getSimpleName());
		private static DeviceLogger newlandLogger = com.newland.mtype.log.DeviceLoggerFactory
				.getLogger(NewlandMe30Pos.class.getSimpleName());

		public static void debug(String msg) {
			umsLogger.debug(msg);
			newlandLogger.debug(msg);
		}

		public static void error(String msg) {
			umsLogger.debug(msg);
			newlandLogger.debug(msg);
		}
	}

	/**
	 * Callbacks that the EMV controller created in checkCard0 invokes during a contact card
	 * transaction. They read pbocOptionNow, orderIdNow, isCancel and isReversel and fill data, so
	 * those fields must hold the current transaction before startEmvUMS runs.
	 */
	EmvControllerListener emvControllerListener = new EmvControllerListener() {

		// No action is taken when the card asks for application selection.
		@Override
		public void onRequestSelectApplication(EmvTransController emvTransController, EmvTransInfo emvTransInfo)
				throws Exception {
		}

		// Only shows a confirmation hint through onDisplayText; nothing is sent back to the
		// controller here.
		@Override
		public void onRequestTransferConfirm(EmvTransController emvTransController, EmvTransInfo emvTransInfo)
				throws Exception {
			onDisplayText(NewlandMe30PosLanguage.TRANSACTION_CONFIRM.toString());
		}

		// Only shows the PIN hint; the PIN itself is collected later by startPininputInPboc from
		// onRequestOnline.
		@Override
		public void onRequestPinEntry(EmvTransController emvTransController, EmvTransInfo emvTransInfo)
				throws Exception {
			onDisplayText(NewlandMe30PosLanguage.PIN_ENTRY.toString());
		}

		// Entry point for an online contact transaction: builds data from the card, runs the
		// optional confirmation screens, reports the PAN, and for non-BEA options starts PIN
		// entry, whose success callback sends the online request.
		@Override
		public void onRequestOnline(EmvTransController emvTransController, EmvTransInfo emvTransInfo) throws Exception {
			logger.debug("------------------>onRequestOnline");
			logger.debug("context:\n" + emvTransInfo.toString());
			try {
				isCancel = false;
				// A fresh table replaces the shared data so the later PIN callback adds its fields
				// to this transaction only.
				data = new Hashtable<String, String>();
				data.put(OnlineProcessKey.cardSeqNum.toString(), getString(emvTransInfo.getCardSequenceNumber()));
				data.put(OnlineProcessKey.PAN.toString(), getString(emvTransInfo.getCardNo()));
				// 以下交易不上送IC卡数据
				if (!pbocOptionNow.equals(PbocOption.ONLINE_CANCEL) && !PbocOption.GET_TRACK2.equals(pbocOptionNow)
						&& !pbocOptionNow.equals(PbocOption.ONLINE_REFUND)
						&& !PbocOption.AUTHORIZATION_CANCEL.equals(pbocOptionNow)
						&& !PbocOption.AUTHORIZATION_COMPLETE_VOID.equals(pbocOptionNow)
						&& !PbocOption.AUTHORIZATION_COMPLETE.equals(pbocOptionNow)) {
					// pbocKsn is the first 16 hex characters of the KSN text, and trackKsn below
					// takes characters 20 to 35 of the same text; a shorter KSN makes substring
					// throw, which the catch reports as ERR_TRANSACTION_OF_IC_CARD.
					data.put(OnlineProcessKey.icData.toString(),
							bytes2HexString(emvTransInfo.getEncript_ic55_data()));
					data.put(OnlineProcessKey.pbocKsn.toString(),
							bytes2HexString(emvTransInfo.getKsn()).substring(0, 16));
				}
				data.put(OnlineProcessKey.encTrack2Ex.toString(),
						bytes2HexString(emvTransInfo.getTrack_2_eqv_data()));
				data.put(OnlineProcessKey.trackKsn.toString(),
						bytes2HexString(emvTransInfo.getKsn()).substring(20, 36));

				// The authorised amount arrives in minor units: "12345" becomes 123.45, and an
				// empty value becomes 0.00 through parseDecimal.
				amountString = parseDecimal(emvTransInfo.getAmountAuthorisedNumeric())
						.divide(new BigDecimal(100))
						.setScale(2, RoundingMode.HALF_DOWN)
						.toString();
				// 确认卡信息
				if (!confirmCardInfo(amountString, emvTransInfo.getCardNo(), emvTransInfo.getCardExpirationDate())) {
					// When confirmCardInfo returns false it has already cancelled the EMV run and
					// reported CANCEL, so nothing more is sent.
					return;
				}

				// GET_TRACK2 needs only card data: it is answered APPROVED with the table built so
				// far and the EMV run is finished without PIN or online steps.
				if (PbocOption.GET_TRACK2.equals(pbocOptionNow)) {
					onReturnTransactionResult(TransactionResult.APPROVED, data);
					emvTransController.finishEmv();
					return;
				}

				// The PAN reaches the delegate before the BEA confirmation and before PIN entry.
				onReturnPAN(emvTransInfo.getCardNo());

				// 确认联机交易
				if (!confirmOnlineTransaction(amountString)) {
					// confirmOnlineTransaction only prompts for the BEA options; a cancel there
					// also cancels the EMV run and reports CANCEL.
					return;
				}

				// 非BEA交易，进行密码键盘输入
				if (PbocOption.BEA_ONLINE_PAY.equals(pbocOptionNow)
						|| PbocOption.BEA_CNY_ONLINE_PAY.equals(pbocOptionNow))
					;
				else {
					// PIN entry is bound to the card number; for the BEA options the empty branch
					// above means no PIN entry and no online request are started from this method.
					startPininputInPboc(AccountInputType.USE_ACCOUNT, emvTransInfo.getCardNo());
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception while building the request ends the flow here with INPUT_INVALID
				// and the IC card error text.
				NewlandMe30Pos.this.onError(ErrorCode.INPUT_INVALID,
						NewlandMe30PosLanguage.ERR_TRANSACTION_OF_IC_CARD.toString());
			}
		}

		@Override
		public void onFallback(EmvTransInfo emvTransInfo) throws Exception {
			// A fallback is reported as an UNKNOWN error; no magnetic-stripe read is started from
			// here.
			NewlandMe30Pos.this.onError(ErrorCode.UNKNOWN, NewlandMe30PosLanguage.ERR_TRANSACTION_OF_IC_CARD.toString());
		}

		// Builds the success result of an online contact transaction: a pipe-separated mark string
		// of EMV fields, the card balance, order ID, pbocKsn, script data and, except for
		// ONLINE_INQUIRY, TC data, then reports APPROVED.
		private void getLoadData(EmvTransInfo emvTransInfo) {
			String cardSeqNumStr = getString(emvTransInfo.getCardSequenceNumber());
			String cardSeqNumTmp = "";
			// 卡序号左补零至3位
			if (cardSeqNumStr != null && cardSeqNumStr != "") {
				// Left-pads the card sequence number to three digits, so "1" becomes "001" and
				// "12" becomes "012"; a three-digit value gets no padding.
				int len = 3 - cardSeqNumStr.length();
				for (int i = 0; i < len; i++) {
					cardSeqNumTmp += "0";
				}
			}
			cardSeqNumTmp += cardSeqNumStr;

			StringBuffer mark = new StringBuffer();
			String app_lab_str = "";
			if (emvTransInfo.getApp_lab() != null) {
				app_lab_str = new String(emvTransInfo.getApp_lab());
			}
			// Each EMV field is written as LABEL:hex and separated by "|"; absent byte fields
			// become empty text through bytes2HexString.
			mark.append("AID:").append(bytes2HexString(emvTransInfo.getAid_terminal())).append("|").append("TC:")
					.append(bytes2HexString(emvTransInfo.getAppCryptogram())).append("|").append("TVR:")
					.append(bytes2HexString(emvTransInfo.getTerminalVerificationResults())).append("|").append("TSI:")
					.append(bytes2HexString(emvTransInfo.getTSI())).append("|").append("UNPR:")
					.append(bytes2HexString(emvTransInfo.getUnpredictableNumber())).append("|").append("ATC:")
					.append(bytes2HexString(emvTransInfo.getAppTransactionCounter())).append("|").append("AIP:")
					.append(bytes2HexString(emvTransInfo.getApplicationInterchangeProfile())).append("|")
					.append("CVR:").append(bytes2HexString(emvTransInfo.getCvmRslt())).append("|").append("Term Capa:")
					.append(bytes2HexString(emvTransInfo.getTerminal_capabilities())).append("|").append("IAD:")
					.append(bytes2HexString(emvTransInfo.getIssuerApplicationData())).append("|").append("CSN:")
					.append(cardSeqNumTmp).append("|").append("APPLAB:").append(getString(app_lab_str));

			// 交易成功
			TransactionResult result = TransactionResult.APPROVED;
			// A local table, separate from the shared data field filled during the online request.
			Hashtable<String, String> data = new Hashtable<String, String>();
			data.put("mark", getString(mark.toString()));
			data.put("cardBalance", getString(emvTransInfo.getPbocCardFunds()));
			// 回传订单号
			data.put(OnlineProcessKey.orderId.toString(), getString(orderIdNow));

			try {
				// dealEncriptData splits the encrypted IC data into length-prefixed parts; part 0
				// is stored as TC data and part 1 as script data.
				List<byte[]> tcAndscript = dealEncriptData(emvTransInfo.getEncript_ic55_data());
				data.put(NewlandMe30Pos.OnlineProcessKey.pbocKsn.toString(),
						bytes2HexString(emvTransInfo.getKsn()).substring(0, 16));
				data.put(NewlandMe30Pos.OnlineProcessKey.scriptData.toString(),
						bytes2HexString(tcAndscript.get(1)));
				if (!pbocOptionNow.equals(PbocOption.ONLINE_INQUIRY)) {
					data.put(NewlandMe30Pos.OnlineProcessKey.tcData.toString(),
							bytes2HexString(tcAndscript.get(0)));
				}
			} catch (Exception e) {
				// With fewer than two parts, or a short KSN, the exception is only printed and the
				// result still goes out without the keys not yet added.
				e.printStackTrace();
			}
			onReturnTransactionResult(result, data);
		}

		// A false first flag, or a reversal already reported, selects the failure branch;
		// otherwise the success branch clears the reversal flag and reports according to
		// pbocOptionNow and the third flag.
		@Override
		public void onEmvFinished(boolean arg0, EmvTransInfo emvTransInfo, boolean arg2) throws Exception {
			logger.debug("onEmvFinished()");
			logger.debug("pboc result：" + emvTransInfo.toString());
			// 非接及接触自动冲正
			if (!arg0 || isReversel) {
				Hashtable<String, String> transResult = new Hashtable<String, String>();
				// Each listed execute result becomes a DECLINED report with errCode set to the
				// number as text and errInfo from the matching language message, or CANCEL or an
				// error for 252 and 254; any other value falls through to the checks below.
				if (emvTransInfo.getExecuteRslt() == 249) {
					transResult.put("errCode", "249");
					transResult.put("errInfo",
							NewlandMe30PosLanguage.TRANSACTION_PURE_ELECTRONIC_CASH_CARD_NOT_SUFFICIENT_FUNDS
									.toString());
					onReturnTransactionResult(TransactionResult.DECLINED, transResult);
					return;
				} else if (emvTransInfo.getExecuteRslt() == 247) {
					transResult.put("errCode", "247");
					transResult.put("errInfo",
							NewlandMe30PosLanguage.ERR_WATER_INIT_CONTACT_MANUFACTURER.toString());
					onReturnTransactionResult(TransactionResult.DECLINED, transResult);
					return;
				} else if (emvTransInfo.getExecuteRslt() == 246) {
					transResult.put("errCode", "246");
					transResult.put("errInfo",
							NewlandMe30PosLanguage.OFFLINE_WATER_HAS_FULL_PLEASE_UPLOAD.toString());
					onReturnTransactionResult(TransactionResult.DECLINED, transResult);
					return;
				} else if (emvTransInfo.getExecuteRslt() == 254) {
					NewlandMe30Pos.this.onError(ErrorCode.UNKNOWN,
							NewlandMe30PosLanguage.ERR_IC_CARD_BROKEN_OR_LACK_AID.toString());
					return;
				} else if (emvTransInfo.getExecuteRslt() == 252) {
					onReturnTransactionResult(TransactionResult.CANCEL, new Hashtable<String, String>());
					return;
				} else if (emvTransInfo.getExecuteRslt() == 248) {
					transResult.put("errCode", "248");
					transResult.put("errInfo",
							NewlandMe30PosLanguage.TRANSACTION_ONLY_SUPPORT_ELECTRONIC_CASH_LACK_OF_CASH_BALANCES
									.toString());
					onReturnTransactionResult(TransactionResult.DECLINED, transResult);
					return;
				} else if (emvTransInfo.getExecuteRslt() == 253) {
					transResult.put("errCode", "253");
					transResult.put("errInfo",
							NewlandMe30PosLanguage.TRANSACTION_OFFLINE_DATA_AUTHENTICATION_FAIL.toString());
					onReturnTransactionResult(TransactionResult.DECLINED, transResult);
					return;
				} else if (emvTransInfo.getExecuteRslt() == 245) {
					transResult.put("errCode", "245");
					transResult.put("errInfo",
							NewlandMe30PosLanguage.TRANSACTION_TRANSFER_GREATER_THAN_LIMITATION.toString());
					onReturnTransactionResult(TransactionResult.DECLINED, transResult);
					return;
				}
				// isCancel is still true when the run ended before onRequestOnline cleared it, so
				// such a run is reported as a cancel rather than a decline.
				if (isCancel) {
					onReturnTransactionResult(TransactionResult.CANCEL, new Hashtable<String, String>());
					return;
				}
				// When the device still holds the reversal flag with attempts left, the reversal
				// is reported as TERMINATED instead of a decline.
				if (!isReversel) {
					isReversel = doReversel1();
				}
				if (!isReversel) {
					try {
						// For the online options listed, a plain DECLINED is returned with order
						// ID and whatever TC and script data the card produced; other options send
						// no result from here.
						switch (pbocOptionNow) {
						case ONLINE_PAY:
						case ONLINE_PAY_ICCARD_MUST_QPASS:
						case ONLINE_INQUIRY:
						case ONLINE_CREDIT_FOR_LOAD:
						case ONLINE_CANCEL:
						case ONLINE_REFUND:
						case AUTHORIZATION_COMPLETE:
						case AUTHORIZATION_COMPLETE_ICCARD_MUST_QPASS:
						case AUTHORIZATION_CANCEL:
						case AUTHORIZATION_CANCEL_ICCARD_MUST_QPASS:
						case AUTHORIZATION_COMPLETE_VOID:
						case AUTHORIZATION_COMPLETE_VOID_ICCARD_MUST_QPASS:
						case ONLINE_OFFLINE_PAY:
						case BEA_ONLINE_PAY:
						case BEA_CNY_ONLINE_PAY: {
							TransactionResult result = TransactionResult.DECLINED;
							Hashtable<String, String> data = new Hashtable<String, String>();
							data.put(OnlineProcessKey.orderId.toString(), getString(orderIdNow));

							try {
								List<byte[]> tcAndscript = dealEncriptData(emvTransInfo.getEncript_ic55_data());
								data.put(NewlandMe30Pos.OnlineProcessKey.pbocKsn.toString(),
										bytes2HexString(emvTransInfo.getKsn()).substring(0, 16));
								data.put(NewlandMe30Pos.OnlineProcessKey.scriptData.toString(),
										bytes2HexString(tcAndscript.get(1)));
								if (!pbocOptionNow.equals(PbocOption.ONLINE_INQUIRY)) {
									data.put(NewlandMe30Pos.OnlineProcessKey.tcData.toString(),
											bytes2HexString(tcAndscript.get(0)));
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							onReturnTransactionResult(result, data);
						}
							break;
						default:
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
						NewlandMe30Pos.this.onError(ErrorCode.TIMEOUT,
								NewlandMe30PosLanguage.ERR_TRANSACTION_OF_IC_CARD.toString());
					}
				}
			} else {// 联机回执
				// A completed EMV run means the online request no longer needs reversing, so flag
				// and count are cleared first.
				noNeedReversel();
				try {
					if (!arg2) {
						int rs = emvTransInfo.getExecuteRslt();
						// Execute results 1, 0, 13 and 17 lead to the offline replies below; any
						// other value sends no result from this branch.
						if (rs == 1 || rs == 0 || rs == 13 || rs == 17) {

							// A balance inquiry returns the balance and the two limits as hex
							// through onReturnOfflineInquiry, not as a transaction result.
							if (pbocOptionNow.equals(PbocOption.OFFLINE_INQUIRY_BALANCE)) {// 卡余额
								Hashtable<String, Object> offlineInquiryData = new Hashtable<String, Object>();
								offlineInquiryData.put(OfflineInquiryKey.Balance.toString(),
										getString(emvTransInfo.getPbocCardFunds()));
								offlineInquiryData.put("CLoadLimit",
										bytes2HexString(emvTransInfo.getCloadlimit()));
								offlineInquiryData.put("SingleLimit",
										bytes2HexString(emvTransInfo.getSinglelimit()));
								offlineInquiryData.put(OfflineInquiryKey.PAN.toString(),
										getString(emvTransInfo.getCardNo()));
								onReturnOfflineInquiry(offlineInquiryData);
								return;
							} else if (pbocOptionNow.equals(PbocOption.OFFLINE_INQUIRY_TRANSACTIONS)) {
								Hashtable<String, Object> offlineInquiryData = new Hashtable<String, Object>();
								// TransInfoUtil parses the card's log; when it yields null the
								// reply is sent without a Transactions key.
								if (TransInfoUtil.getTransInfo(emvTransInfo.getPbocLog()) != null) {// 卡流水不为空的情况
									// 将字符串转换成交易流水
									ArrayList<TransInfo> transInfos = TransInfoUtil
											.getTransInfo(emvTransInfo.getPbocLog());

									// 将交易流水封装到返回数据中
									List<HashMap<String, Object>> committedData = new ArrayList<HashMap<String, Object>>();
									for (TransInfo transInfo : transInfos) {
										HashMap<String, Object> committedDataTemp = new HashMap<String, Object>();
										committedDataTemp.put(OfflineInquiryKey.Merchant.toString(),
												getString(transInfo.getTrmn()));
										committedDataTemp.put(OfflineInquiryKey.Amount.toString(),
												getString(String.valueOf(transInfo.getAnmout())));
										committedDataTemp.put(OfflineInquiryKey.Type.toString(),
												getString(transInfo.getType()));
										committedDataTemp.put(OfflineInquiryKey.Time.toString(),
												getString(transInfo.getTime()));
										committedData.add(committedDataTemp);
									}
									offlineInquiryData.put(OfflineInquiryKey.Transactions.toString(),
											committedData);
								}

								onReturnOfflineInquiry(offlineInquiryData);
								return;
							} else {// 其他交易返回脱机批准结果
								// Any other option reaching here is reported as OFFLINE_ACCEPTED
								// by qpbocResult, which also stores mIdentifier.
								qpbocResult(emvTransInfo, mIdentifier, TransactionResult.OFFLINE_ACCEPTED);
							}
						}
					} else {// 联机交易结束，返回交易数据
						switch (pbocOptionNow) {
						case ONLINE_PAY:
						case ONLINE_PAY_ICCARD_MUST_QPASS:
						case ONLINE_INQUIRY:
						case ONLINE_CREDIT_FOR_LOAD:
						case ONLINE_CANCEL:
						case AUTHORIZATION_COMPLETE_VOID:
						case AUTHORIZATION_COMPLETE_VOID_ICCARD_MUST_QPASS:
						case ONLINE_OFFLINE_PAY:
						case ONLINE_REFUND:
						case BEA_ONLINE_PAY:
						case BEA_CNY_ONLINE_PAY:
						case AUTHORIZATION:
						case AUTHORIZATION_ICCARD_MUST_QPASS:
						case AUTHORIZATION_COMPLETE:
						case AUTHORIZATION_COMPLETE_ICCARD_MUST_QPASS:
						case AUTHORIZATION_CANCEL:
						case AUTHORIZATION_CANCEL_ICCARD_MUST_QPASS:
							// Online options are reported APPROVED through getLoadData; other
							// options send nothing from this branch.
							getLoadData(emvTransInfo);
							break;
						default:
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					NewlandMe30Pos.this.onError(ErrorCode.TIMEOUT,
							NewlandMe30PosLanguage.ERR_TRANSACTION_OF_IC_CARD.toString());
				}
			}
			// Reached after either branch unless one of the early returns above was taken.
			isICcardTrade = false;
		}

		// A controller error is reported as TERMINATED, or as the pending reversal when the device
		// has one, and then the EMV run is cancelled; exceptions inside are only printed.
		@Override
		public void onError(EmvTransController emvTransController, Exception e) {
			try {
				logger.debug("EmvControllerListener.onError()");
				logger.debug("e:" + e.getMessage());
				if (e instanceof ProcessTimeoutException) {
					logger.debug("ProcessTimeoutException 3157");
					// For a timeout this sends TERMINATED before the reversal check; the check
					// below can send a further result.
					onReturnTransactionResult(TransactionResult.TERMINATED, new Hashtable<String, String>());
				}
				e.printStackTrace();
				if (!isReversel) {
					isReversel = doReversel1();
				}
				if (!isReversel) {
					onReturnTransactionResult(TransactionResult.TERMINATED, new Hashtable<String, String>());
				}
				isICcardTrade = false;
				emvTransController.cancelEmv();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	};

	/**
	 * Shows msg as a long toast using the stored context.
	 */
	private void showMsg(String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Defaults to a Bluetooth connection.
	 */
	public NewlandMe30Pos(Context context) {
		initMe30Pos(context, UMSSwipeBasic.ConnectionMode.BLUETOOTH);
	}

	public NewlandMe30Pos(Context context, UMSSwipeBasic.ConnectionMode connectionMode) {
		initMe30Pos(context, connectionMode);
	}

	/**
	 * 加载ME系列驱动，并按连接方式设置是否使用蓝牙
	 */
	private void initMe30Pos(Context context, UMSSwipeBasic.ConnectionMode connectionMode) {
		// The driver class is loaded by name; if that fails the exception is only printed and
		// driver stays null, so startBluetooth's connect then throws inside its catch and reports
		// a disconnect.
		this.context = context;
		try {
			driver = (DeviceDriver) Class.forName("com.newland.me.MESeriesDriver").newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (UMSSwipeBasic.ConnectionMode.USB_CABLE == connectionMode) {
			isBlueTooth = false;
		} else {
			isBlueTooth = true;
		}
	}

	/**
	 * 设置委托对象
	 * 
	 * @param delegate
	 */
	@Override
	public void setUMSSwipeDelegate(UMSSwipeBasicDelegate delegate) {
		// The cast requires a UMSSwipeICCDelegate; any other delegate type throws
		// ClassCastException here.
		this.umsSwipeBasicDelegate = (UMSSwipeICCDelegate) delegate;
	}

	/*
	 * 终止设备当前执行的任务，在新线程中执行
	 */
	@Override
	public void resetUMSSwipe() {

		// Cancels the current device command, then the card read, then PIN input; with no live
		// device nothing is done and no callback is sent.
		new Thread(new Runnable() {
			@Override
			public void run() {

				if (!checkBTState()) {
					onNoDeviceDetected();
					return;
				}
				if (device == null || !device.isAlive()) {
				} else {

					try {

						device.cancelCurrentExecute();
						cancelCardRead();
						cancelPininput();
					} catch (Exception e) {
						e.printStackTrace();
						// A failure during any of the three cancels is reported as TIMEOUT with
						// the reset error text.
						onError(UMSSwipeBasic.ErrorCode.TIMEOUT,NewlandMe30PosLanguage.ERR_DEVICE_RESET.toString());
					}
				}
			}
		}).start();
	}

	/**
	 * 返回当前设备是否已连接
	 */
	@Override
	public boolean isDevicePresent() {

		// Only the CONNECTED state counts here, which is narrower than checkBTState's test.
		if (TagConstent.BTDeviceInnerState.STATE_CONNECTED == btstate)
			return true;
		return false;

	}

	/**
	 * 连接设备（蓝牙或USB）
	 */
	@Override
	public void startBluetooth(final String bluetoothName, final String identifier) {

		logger.debug("start bluetooth");

		// Connects on a new thread and reports onDeviceConnected or onDeviceDisconnected; the
		// battery check after a successful connect may add onBatteryLow and an error.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Locks on the enum value btstate holds when the thread starts, so connect
				// attempts beginning from the same state run one after another.
				synchronized (btstate) {
					logger.debug("btstate:" + String.valueOf(btstate));

					// An already connected live device is reported connected again without
					// reconnecting.
					if (TagConstent.BTDeviceInnerState.STATE_CONNECTED == btstate && device != null
							&& device.isAlive()) {
						logger.debug(
								"BTDeviceInnerState:" + String.valueOf(btstate) + "\ndevice:" + device.toString()
										+ "\nisAlive:" + String.valueOf(device.isAlive()));
						onDeviceConnected();
						return;
					}
					try {
						if (!isBlueTooth) {
							UsbV100ConnParams mdbCp = new UsbV100ConnParams();
							// The close listener marks the connection as lost and notifies the
							// delegate whenever the link drops, including after a later
							// stopBluetooth.
							device = driver.connect(context, mdbCp, new DeviceEventListener<ConnectionCloseEvent>() {

								@Override
								public void onEvent(ConnectionCloseEvent arg0, Handler arg1) {
									logger.debug("------>DeviceEventListener");
									btstate = TagConstent.BTDeviceInnerState.STATE_DISCONNECTED;
									onDeviceDisconnected();
								}

								@Override
								public Handler getUIHandler() {
									return null;
								}
							});
						} else {
							System.out.println("connect to bt device success! name: " + bluetoothName + " mac:" + identifier);
							// Bluetooth connects by identifier; bluetoothName is only printed. A
							// null or empty identifier reports a disconnect and INPUT_INVALID.
							if (identifier == null || "".equals(identifier)) {
								onDeviceDisconnected();
								onError(UMSSwipeBasic.ErrorCode.INPUT_INVALID,NewlandMe30PosLanguage.ERR_BLUETOOTH_ADDRESS.toString());
								return;
							}
							// blueToothDeviceAddress
							BlueToothV100ConnParams mBluetooth = new BlueToothV100ConnParams(identifier);
							mBluetooth.setUsingInsecure(true);
							device = driver.connect(context, mBluetooth, new DeviceEventListener<ConnectionCloseEvent>() {

								@Override
								public void onEvent(ConnectionCloseEvent arg0, Handler arg1) {
									System.out.println("------>DeviceEventListener");
									btstate = TagConstent.BTDeviceInnerState.STATE_DISCONNECTED;
									onDeviceDisconnected();
								}

								@Override
								public Handler getUIHandler() {
									return null;
								}
							});
						}
						// A null device returns without any callback.
						if (device == null) {
							return;
						}

						// 连接成功
						btstate = TagConstent.BTDeviceInnerState.STATE_CONNECTED;
						onDeviceConnected();
						System.out.println("connect to bt device success! name: " + bluetoothName + " mac:" + identifier);
						try {

							// A charging device reports "99" here; see getBatteryLevel.
							batteryLevel = getBatteryLevel();

							// checkBatteryLevel returns true from 13 up, with LOW for 13 and 14,
							// which is passed to onBatteryLow; below 13 the code reports
							// CRITICALLY_LOW through onBatteryLow and an UNKNOWN error, but stays
							// connected.
							if (checkBatteryLevel()){
								if(batteryStatus == UMSSwipeBasic.BatteryStatus.LOW){
									onBatteryLow(batteryStatus);
								}
								return;
							}
							onBatteryLow(batteryStatus);
							onError(UMSSwipeBasic.ErrorCode.UNKNOWN,NewlandMe30PosLanguage.ERR_BATTERY_LOWER.toString());
						} catch (Exception e) {
							e.printStackTrace();
						}

					} catch (Exception e) {
						e.printStackTrace();
						// Any failure during connection setup is reported as a disconnect.
						onDeviceDisconnected();
					}
				}
			}
		}).start();
	}

	/**
	 * 关闭蓝牙设备
	 */
	@Override
	public void stopBluetooth() {
		// When the state is not DISCONNECTED, destroys a live device; the finally block always
		// drops the reference and marks DISCONNECTED, even if destroy throws.
		new Thread(new Runnable() {
			@Override
			public void run() {
				logger.debug("stopBluetooth");
				if (!checkBTState()) {
					onNoDeviceDetected();
					return;
				}
				try {
					if (device == null || !device.isAlive()) {
					} else {
						device.destroy();
					}
					device = null;
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					device = null;
					btstate = TagConstent.BTDeviceInnerState.STATE_DISCONNECTED;
				}
			}
		}).start();
	}

	/**
	 * 查询当前设备是否已连接，结果通过onReturnCheckDeviceResult返回
	 */
	@Override
	public void checkDevice() {
		// Runs on the caller's thread; a DISCONNECTED state gives onNoDeviceDetected, otherwise
		// the reply is true only for CONNECTED.
		if (!checkBTState()) {
			onNoDeviceDetected();
			return;
		}
		if (isDevicePresent()) {
			onReturnCheckDeviceResult(true);
		} else {
			onReturnCheckDeviceResult(false);
		}
	}
	
	@Override
	public void getKsn() {
		// Reads the security module's info once and returns the CSN and the three KSNs under
		// KSN_KEY texts; failures are only printed, so the delegate gets no reply.
		logger.debug("getksn()");

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					if (!checkBTState()) {
						onNoDeviceDetected();
						return;
					}

					SecurityModule secModule = (SecurityModule) device
							.getStandardModule(ModuleType.COMMON_SECURITY);

					Hashtable<String, String> ksnData = new Hashtable<String, String>();
					deviceInfo = secModule.getDeviceInfo();
					ksnData.put(KSN_KEY.device_id.getValue(),
							deviceInfo.getCsn());
					ksnData.put(KSN_KEY.trackKsn.getValue(),
							deviceInfo.getTrackKsn());
					ksnData.put(KSN_KEY.pbocKsn.getValue(),
							deviceInfo.getPbocKsn());
					ksnData.put(KSN_KEY.pinKsn.getValue(),
							deviceInfo.getPinKsn());

					onReturnKsn(ksnData);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	public void authenticateDevice(String authRandom) {

		// Sends authRandom as BCD to the security module and returns the hex of its output
		// together with the CSN; an empty random gives INPUT_INVALID and no authorization call.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					if (!checkBTState()) {
						onNoDeviceDetected();
						return;
					}

					SecurityModule secModule = (SecurityModule) device
							.getStandardModule(ModuleType.COMMON_SECURITY);

                    if (authRandom == null
                            || "".equals(authRandom)) {

                        onError(UMSSwipeBasic.ErrorCode.INPUT_INVALID,
                                NewlandMe30PosLanguage.ERR_DEVICE_AUTHENTICATION_RANDOM_NUMBER_EMPTY.toString());
                        return;
                    }

					// str2bcd packs the decimal digits of authRandom two per byte before
					// authorization.
					AuthorizeDeviceResponse deviceResponse = secModule
							.authorizeDevice(ISOUtils.str2bcd(authRandom, true));
					byte[] masterkey = deviceResponse.getAdditionData();

					String masterKeyData = ISOUtils.hexString(masterkey);

					// Refreshes deviceInfo so the CSN passed to the delegate is current.
					initDeviceInfo();

					String data = bytes2HexString(deviceResponse.getAuthOutputData());
					onReturnAuthenticateDeviceResult(data, deviceInfo.getCsn());

				} catch (Exception e) {
					e.printStackTrace();
                    onError(UMSSwipeBasic.ErrorCode.UNKNOWN, NewlandMe30PosLanguage.ERR_DEVICE_AUTHENTICATION.toString());
				}
			}
		}).start();
	}

	/**
	 * While the device is charging the level is reported as "99" instead of the device reading;
	 * otherwise the device's level text is returned, which callers parse as an integer.
	 */
	private String getBatteryLevel() {

		logger.debug("device.getBatteryEntity().getChargeState():"
				+ device.getBatteryEntity().getChargeState());

		if (device.getBatteryEntity().getChargeState() != 0) {
			return "99";
		} else {
			return device.getBatteryLevel();
		}
	}

	@Override
	public void getDeviceInfo() {

		// Collects identity, capability bits, battery state and EMV key status into one table on a
		// worker thread; only a failed device info read gives COMM_ERROR, while battery or AID/RID
		// problems just leave keys at defaults or out.
		new Thread(new Runnable() {
			@Override
			public void run() {

				try {

					if (!checkBTState()) {
						onNoDeviceDetected();
						return;
					}

					Hashtable<String, String> deviceInfoData = new Hashtable<String, String>();
					final SecurityModule secModule = (SecurityModule) device
							.getStandardModule(ModuleType.COMMON_SECURITY);

					logger.debug("正在获取设备信息...");
					deviceInfo = secModule.getDeviceInfo();
					// 返回字段
					logger.debug("获取设备信息成功!");

					// bootloader版本
					if (deviceInfo.getBootVersion() != null){
						// The boot version is included only when the device reports one; hardware
						// and firmware versions below come from the firmware and app version
						// fields respectively.
						deviceInfoData
								.put(DeviceInfoKey.bootLoaderVersion.toString(),
										deviceInfo.getBootVersion());
					}
					// 硬件版本
					deviceInfoData.put(DeviceInfoKey.hardwareVersion.getValue(),
							deviceInfo.getFirmwareVersion());
					// 固件版本
					deviceInfoData.put(DeviceInfoKey.firmwareVersion.getValue(),
							deviceInfo.getAppVersion());
					// 三个磁道是否支持
					deviceInfoData
							.put(DeviceInfoKey.isSupportedTrack1.getValue(),
									"true");
					// The three track flags, the PIN pad flag and isOldDevice are fixed values,
					// not read from the device; the capability flags below test bits of
					// deviceState through isSupport.
					deviceInfoData
							.put(DeviceInfoKey.isSupportedTrack2.getValue(),
									"true");
					deviceInfoData
							.put(DeviceInfoKey.isSupportedTrack3.getValue(),
									"true");
					// 外接密码键盘是否安装
					deviceInfoData
							.put(DeviceInfoKey.isSupportedPINPad.getValue(),
									"true");
					// 是否旧款设备
					deviceInfoData.put(DeviceInfoKey.isOldDevice.getValue(),
							"false");
					// 设备状态
					int deviceState = deviceInfo.getDeviceState();
					// 是否支持液晶显示屏
					deviceInfoData.put(DeviceInfoKey.isSupportedLCD.getValue(),
							String.valueOf(isSupport(8, deviceState)));
					// 是否支持非接POS
					deviceInfoData.put(
							DeviceInfoKey.isSupportedRFID.getValue(),
							String.valueOf(isSupport(6, deviceState)));
					// 是否支持IC卡
					deviceInfoData.put(DeviceInfoKey.isSupportedIC.getValue(),
							String.valueOf(isSupport(5, deviceState)));
					// 是否支持打印机
					deviceInfoData.put(
							DeviceInfoKey.isSupportedPrinter.getValue(),
							String.valueOf(isSupport(7, deviceState)));
					// 是否支持蓝牙
					deviceInfoData.put(
							DeviceInfoKey.isSupportedBluetooth.getValue(),
							String.valueOf(isSupport(2, deviceState)));
					// 设备号
					deviceInfoData.put("deviceId", getString(deviceInfo.getCsn()));
					// sn号
					deviceInfoData.put("sn", getString(deviceInfo.getSn()));
					// 厂商
					deviceInfoData.put(DeviceInfoKey.manufacturer.getValue(),
							ISOUtils.hexString(deviceInfo.getManufacturerId()));
					// 型号
					byte[] prodIds = deviceInfo.getProductId();

					deviceInfoData.put(DeviceInfoKey.model.getValue(),
							ISOUtils.hexString(prodIds));

					// 读取失败时上报的电量等级
					int batteryLevel = 2;

					// The percentage is bucketed: 0 becomes 1, otherwise level/25+1, so 99 gives
					// 4, 50 gives 3, 24 gives 1 and 100 gives 5; if reading fails, the default 2
					// is still written in the finally block.
					try {
						logger.debug("正在获取电池电量...");
						NewlandMe30Pos.this.batteryLevel = getBatteryLevel();
						logger.debug("获取电池电量成功!");

						BatteryEntity batteryEntity = device
								.getBatteryEntity();

						batteryLevel = Integer.valueOf(NewlandMe30Pos.this.batteryLevel);

						if (batteryLevel == 0) {
							batteryLevel = 1;
						} else {
							batteryLevel = (batteryLevel / 25) + 1;
						}

						// Charging and USB flags are "true" for any non-zero state value.
						if (batteryEntity.getChargeState() == 0) {
							deviceInfoData.put(DeviceInfoKey.isCharging.getValue(),
									"false");
						} else {
							deviceInfoData.put(DeviceInfoKey.isCharging.getValue(),
									"true");
						}

						if (batteryEntity.getUsbState() == 0) {
							deviceInfoData.put(DeviceInfoKey.isUsbConnected.getValue(),
									"false");
						} else {
							deviceInfoData.put(DeviceInfoKey.isUsbConnected.getValue(),
									"true");
						}

					} catch (Exception e) {
						e.printStackTrace();
						logger.error("获取电池电量失败! " + e.getMessage());
					} finally {
						deviceInfoData.put(DeviceInfoKey.batteryLevel
								.getValue(), String.valueOf(batteryLevel));
					}

					try {

						// AID and RID presence is optional: if the EMV module call fails, the
						// failure is only logged and the reply omits both keys.
						final EmvModule emvModule = (EmvModule) device
								.getStandardModule(ModuleType.COMMON_EMV);

						// 是否装载aid
						logger.debug("判断是否装载AID...");
						boolean isAIDLoaded = emvModule.hasAid();
						logger.debug("AID装载结果: " + isAIDLoaded);
						deviceInfoData.put(DeviceInfoKey.isAIDLoaded.getValue(),
								isAIDLoaded + "");

						// 是否装载rid
						logger.debug("判断是否装载RID...");
						boolean isRIDLoaded = emvModule.hasRid();
						logger.debug("RID装载结果: " + isRIDLoaded);
						deviceInfoData.put(DeviceInfoKey.isRIDLoaded.getValue(),
								isRIDLoaded + "");
					} catch (Exception e) {
						logger.debug(NewlandMe30PosLanguage.ERR_NOT_SUPPORT_GET_AID_AND_RID.toString());
						e.printStackTrace();
					}
					// The reply is sent once, after all optional parts have been tried.
					onReturnDeviceInfo(deviceInfoData);
				} catch (Exception e1) {
					logger.error("获取设备信息失败! " + e1.getMessage());
					e1.printStackTrace();
					// Reached when the device info read or a required field fails before the reply
					// is built.
					onError(UMSSwipeBasic.ErrorCode.COMM_ERROR, NewlandMe30PosLanguage.ERR_GET_DEVICE_INFO.toString());
				}
			}

		}).start();
	}

	/**
	 * Reads one data block from an M1 contactless card using key A: power the card, parse the JSON
	 * options, authenticate, read, then report the block as hex under PAN with APPROVED. Each
	 * failure powers the card off and reports an error.
	 */
	private void getCardInfo(Hashtable<String, String> extraInfo)
			throws JSONException {
		// 接收传递进来的数据（keya，area）,从0开始
		String str = extraInfo.get("cardOption");
		// cardOption must be JSON text whose keya and areanum values are strings; a missing key
		// throws JSONException, and a non-string value fails the cast, which checkCard's generic
		// catch only logs.
		JSONObject jsonObject = new JSONObject(str);
		String keyA = (String) jsonObject.get("keya");
		String areaIndex = (String) jsonObject.get("areanum");

		System.out.println("areanum = " + areaIndex);

		// Uses the contactless module; every exit path below powers the card off again.
		RFCard rfCard = (RFCard) device.getStandardModule(ModuleType.COMMON_RFCARD);

		// The card is powered off first and then on as an M1 card; both calls pass 60 as their
		// timeout argument.
		QPResult result;
		// 上电
		try {
			// 下电
			rfCard.powerOff(60);

			// 上电
			result = rfCard.powerOn(QPCardType.M1CARD, 60);
			Log.d("getCardInfo","上电后");
			// A null power-on result counts as failure and is reported as COMM_ERROR.
			if (null == result) {
				rfCard.powerOff(60);
				String err = "上电失败";
				onError(UMSSwipeBasic.ErrorCode.COMM_ERROR, err);
				return;
			}
		} catch (Exception e) {
			rfCard.powerOff(60);
			onError(UMSSwipeBasic.ErrorCode.COMM_ERROR, "挥卡失败");
			return;
		}

		// 定义解析过后数据
		byte[] areas;
		int areanum;
		// keya is parsed as hex bytes and areanum as a decimal int; either failing reports
		// INPUT_INVALID.
		try {
			// 卡片密钥字符串转16进制字节数组
			areas = ISOUtils.hex2byte(keyA);
			// 扇区索引转整形
			areanum = Integer.parseInt(areaIndex, 10);
		} catch (Exception e) {
			rfCard.powerOff(60);
			String err = "传入数据格式有误";
			onError(UMSSwipeBasic.ErrorCode.INPUT_INVALID, err);
			e.printStackTrace();
			return;
		}

		logger.debug("getCardInfo 授权前" + areanum);

		// 授权
		try {
			// Authenticates with key A against the serial number from power-on, passing areanum as
			// the block argument.
			rfCard.authenticateByExtendKey(QPKeyMode.KEYA_0X60,
						result.getCardSerialNo(), areanum, areas);
		} catch (Exception e) {
			rfCard.powerOff(60);
			String err = "授权失败";
			onError(UMSSwipeBasic.ErrorCode.COMM_ERROR, err);
			e.printStackTrace();
			return;
		}

		byte[] readDataBlock;
		// The same areanum value is used as the block number to read, and the block's hex is
		// reported under PAN.
		try {
			// 读取数据块
			readDataBlock = rfCard
					.readDataBlock(Integer.parseInt(areaIndex, 10));
				
			// A local table, separate from the shared data field.
			Hashtable<String, String> data = new Hashtable<String, String>();
			String PAN = ISOUtils.hexString(readDataBlock, 0, readDataBlock.length);
			data.put(OnlineProcessKey.PAN.toString(), PAN);
			rfCard.powerOff(60);

			logger.debug("result卡号 " + ISOUtils.hexString(readDataBlock, 0, readDataBlock.length));
			onReturnTransactionResult(UMSSwipeBasic.TransactionResult.APPROVED, data);
		} catch (Exception e) {
			rfCard.powerOff(60);
			String err = "获取卡号失败";
			onError(UMSSwipeBasic.ErrorCode.COMM_ERROR, err);
			return;
		}
	}

	/**
	 * Either reads an M1 card block (GET_CARD_INFO) or resets the per-transaction state from
	 * transactionParams and starts a card transaction on a worker thread.
	 */
	@Override
	public void checkCard(
			UMSSwipeBasic.PbocOption option,
			UMSSwipeBasic.TransactionType transactionType,
			final Hashtable<String, String> transactionParams) {

		// GET_CARD_INFO skips the payment flow entirely and runs getCardInfo on its own thread.
		if (UMSSwipeBasic.PbocOption.GET_CARD_INFO
				.equals(option)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					logger.debug("getcard:");
					try {
						getCardInfo(transactionParams);
					} catch (JSONException e) {
						logger.debug("getcard JSONException:" + e.toString());
						e.printStackTrace();
						// This error goes straight to the delegate from the worker thread, not
						// through mHandler.
						umsSwipeBasicDelegate.onError(
								UMSSwipeBasic.ErrorCode.INPUT_INVALID,
								e.getMessage());
					} catch (Exception e) {
						logger.debug("getcard Exception:" + e.toString());
					}
				}
			}).start();
		} else {
			// Per-transaction state is cleared and refilled from transactionParams before the
			// worker starts, so a second checkCard overwrites the first one's state.
			isICcardTrade = false;
			final String orderId = transactionParams.get("orderId");
			final String trackRandom = transactionParams.get("trackRandom");
			final String authRandom = transactionParams.get("authRandom");
			final String currencySymbol = transactionParams
					.get("currencySymbol");
			// amount is in minor units; a missing or empty value becomes 0 through parseDecimal,
			// and non-numeric text throws from checkCard.
			final BigDecimal amount = parseDecimal(transactionParams.get("amount"));
			final String terminalTime = transactionParams
					.get("terminalTime");
			final String identifier = transactionParams.get("identifier");
			pbocOptionNow = option;
			transactionTypeNow = transactionType;
			currencySymbolNow = currencySymbol;
			mIdentifier = identifier;
			isUseCDCVM = false;
			isUseBINA = false;
			isUseBINB = false;
			isNeedPIN = true;
			qpsLimit = null;
			isLimit = false;
			logger.debug("上层传递的交易参数:"+
					"\norderId:" + orderId + 
					"\ntrackRandom:" + trackRandom +
					"\nauthRandom:" + authRandom +
					"\npbocOption:" + pbocOptionNow +
					"\ntransType:" + transactionTypeNow + 
					"\ncurrencySymbol:"+ currencySymbol + 
					"\namount:" + amount + 
					"\nterminalTime:"+ terminalTime +
					"\nidentifier:" + identifier);
			// A flag counts as true only for the exact text "true"; an absent key keeps the
			// default set above.
			if (transactionParams.get("isUseCDCVM") != null) {
				isUseCDCVM = "true".equals(transactionParams.get("isUseCDCVM"));
			}
			if (transactionParams.get("isUseBINA") != null) {
				isUseBINA = "true".equals(transactionParams.get("isUseBINA"));
			}
			if (transactionParams.get("isUseBINB") != null) {
				isUseBINB = "true".equals(transactionParams.get("isUseBINB"));
			}
			if (transactionParams.get("isNeedPIN") != null) {
				isNeedPIN = "true".equals(transactionParams.get("isNeedPIN"));
			}
			// For example amount 5000 with qpsLimit 30000 compares 50.00 with 300.00 and sets
			// isLimit; a non-numeric qpsLimit throws NumberFormatException out of checkCard.
			if (transactionParams.get("qpsLimit") != null) {
				qpsLimit = transactionParams.get("qpsLimit");
	            BigDecimal m = (new BigDecimal(qpsLimit)).divide(new BigDecimal(100)).setScale(2, RoundingMode.HALF_DOWN);
	            BigDecimal n = ((new BigDecimal(amount + "")).divide(new BigDecimal(100))).setScale(2, RoundingMode.HALF_DOWN);
	            // compareTo gives 1 only when n is greater, so equal amounts also set the flag.
	            if (n.compareTo(m) != 1) {
	            	isLimit = true;
	            }
			}
			if (transactionParams.get("binTables") != null) {
				binTables = transactionParams.get("binTables");
			}
			logger.debug("isUseCDCVM:" + isUseCDCVM);
			logger.debug("isUseBINA:" + isUseBINA);
			logger.debug("isUseBINB:" + isUseBINB);
			logger.debug("isNeedPIN:" + isNeedPIN);
			logger.debug("qpsLimit:" + qpsLimit + ",isLimit=" + isLimit);
			logger.debug("binTables:" + getString(binTables));
			// The worker checks the connection, reports any pending reversal, saves the order ID
			// and then blocks in checkCard0 until the card flow completes or fails.
			new Thread(new Runnable() {
				@Override
				public void run() {
					logger.debug("checkCard startThread ——>");
					try {
						if (!checkBTState()) {
							logger.error("checkBTState ——> NoDeviceDetected return ——>");
							onNoDeviceDetected();
							return;
						}
						// A pending reversal from an earlier transaction is reported first
						// (PENDING_PROCESS, then TERMINATED with reversal data), and this card
						// read does not start.
						if (doReversel()) {
						    logger.debug("doReversel ——>");
						    return;
						}
						// Tag 40707 keeps the order ID on the device so a later reversal report
						// can return it.
						setStringParams(40707, orderId);
						// Cleared only after the pending-reversal check, so the new transaction
						// starts with no reversal reported.
						isReversel = false;
						final String hintOnScreen = transactionParams
								.get("hintOnScreen");
						// A blank hint falls back to the CHECK_CARD message.
						String displayMessage = TextUtils.isEmpty(hintOnScreen) ? NewlandMe30PosLanguage.CHECK_CARD
								.toString() : hintOnScreen;
						logger.debug("invoke checkCard0 ——>");
						// terminalTime is passed into checkCard0's deviceid slot, which uses it to
						// set the device clock.
						checkCard0(orderId, trackRandom, authRandom,
								pbocOptionNow, transactionTypeNow,
								currencySymbol, amount, displayMessage,
								terminalTime, mIdentifier);
					} catch (Exception e) {
						logger.debug("checkCard error: " + e.getMessage() + "——>");
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	/**
	 * PIN entry after a magnetic swipe, bound to the account hash of readSwiperResult; for the BEA
	 * options nothing happens.
	 */
	@Override
	public void requestPIN() {
		if (UMSSwipeBasic.PbocOption.BEA_ONLINE_PAY
				.equals(pbocOptionNow)
				|| UMSSwipeBasic.PbocOption.BEA_CNY_ONLINE_PAY
						.equals(pbocOptionNow)) {
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						if (!checkBTState()) {
							onNoDeviceDetected();
							return;
						}
						// Uses USE_ACCT_HASH, unlike the EMV paths, which pass the card number.
						startPininput(
								AccountInputType.USE_ACCT_HASH,
								readSwiperResult.getAccount()
										.getAcctHashId());
					} catch (Exception e) {
						// Any failure, such as no swipe result yet, is only printed and the LCD is
						// cleared; no callback reaches the delegate.
						e.printStackTrace();
						try {
							((LCD) device.getStandardModule(ModuleType.COMMON_LCD))
									.clearScreen();
						} catch (Exception e2) {
							e.printStackTrace();
						}
					}
				}
			}).start();
		}

	}

	/**
	 * Starts a 60-second PIN entry with working key 1 and reports only a PIN result or an error;
	 * unlike startPininputInPboc it neither touches data nor sends an online request.
	 */
	private void startPininput(AccountInputType accountInputType,
			String acctHashId) {
		logger.debug("startPininput893");
		try {
			if (!checkBTState()) {
				onNoDeviceDetected();
				return;
			}
			PinInput pinInput = (PinInput) device
					.getStandardModule(ModuleType.COMMON_PININPUT);
			// Same working key, manage type and length argument as the two EMV PIN starters, so
			// all three prompts behave alike on the device.
			pinInput.startStandardPinInput(new WorkingKey(1),
					PinManageType.FIXED,
					accountInputType,
					acctHashId,
					new byte[] { 0x46, 0x46, 0x46, 0x46, 0x46, 0x46, 0x46,
							0x46, 0x46, 0x46 }, true,
					NewlandMe30PosLanguage.START_PIN_INPUT_IN_PBOC2.toString(),
					TIMEOUT, TimeUnit.SECONDS,
					new DeviceEventListener<PinInputFinishedEvent>() {

						@Override
						public void onEvent(PinInputFinishedEvent e,
								Handler handler) {
							// User cancel, a device invoke error whose message contains
							// nativeCode:06, and a timeout all become PINResult.CANCEL; any other
							// failure becomes COMM_ERROR.
							try {
								if (e.isUserCanceled()) {
									System.out
											.println("cancel----------------------------------------------------");
									// 用户取消

									onReturnPINResult(
											UMSSwipeBasic.PINResult.CANCEL, "",
											"");

								} else if (e.isSuccess()) {
									UMSSwipeBasic.PINResult result = UMSSwipeBasic.PINResult.ENTERED;
									// Only the first 16 hex characters of the KSN are reported.
									String randomFactor = ISOUtils.hexString(e
											.getKsn()).substring(0, 16);
									String pin = ISOUtils.hexString(
											e.getEncrypPin()).replaceAll(" ", "");

									if (pin.contains("0000000000000000")) {
										// 未输入密码，视为跳过
										result = UMSSwipeBasic.PINResult.BYPASS;
										randomFactor = "";
										pin = "";

									}
									onReturnPINResult(result, randomFactor, pin);
								} else if (e.isFailed()) {
									// 未成功
									Exception ex = (Exception) e.getException();
									if (ex instanceof DeviceInvokeException
											&& ex.getLocalizedMessage()
													.contains("nativeCode:06")) {

										onReturnPINResult(
												UMSSwipeBasic.PINResult.CANCEL,
												"", "");
									} else if (ex instanceof ProcessTimeoutException) {
										String msg = NewlandMe30PosLanguage.ERR_PIN_INPUT_TIMEOUT
												.toString();
										onReturnPINResult(
												UMSSwipeBasic.PINResult.CANCEL,
												"", "");
									} else {
										String msg = NewlandMe30PosLanguage.ERR_PIN_INPUT_FAIL
												.toString();
										onError(UMSSwipeBasic.ErrorCode.COMM_ERROR,
												msg);
									}
								} else {
									// An event that is neither cancelled, successful nor failed is
									// still checked for an exception, reported as TIMEOUT or
									// COMM_ERROR; with no exception nothing is reported.
									if (e.getException() != null) {
										if (e.getException() instanceof ProcessTimeoutException) {
											String msg = NewlandMe30PosLanguage.ERR_PIN_INPUT_TIMEOUT
													.toString();
											onError(
													UMSSwipeBasic.ErrorCode.TIMEOUT,
													msg);
										} else {
											String msg = NewlandMe30PosLanguage.ERR_PIN_INPUT_FAIL
													.toString();
											onError(
													UMSSwipeBasic.ErrorCode.COMM_ERROR,
													msg);
										}
									}
								}
							} catch (Exception event) {
								event.printStackTrace();
								onError(
										UMSSwipeBasic.ErrorCode.COMM_ERROR,
										NewlandMe30PosLanguage.ERR_PIN_INPUT_FAIL
												.toString());
							}
						}

						@Override
						@Deprecated
						public Handler getUIHandler() {
							return null;
						}
					});
		} catch (Exception e) {
			onError(UMSSwipeBasic.ErrorCode.COMM_ERROR,
					NewlandMe30PosLanguage.ERR_PIN_INPUT_FAIL.toString());
		}
	}

	/**
	 * PIN entry for the contact EMV path: on success it adds pinKsn and encPIN to the data table
	 * built by onRequestOnline, finishes the EMV run or sets a reversal depending on the option,
	 * then asks the delegate for online processing.
	 */
	private void startPininputInPboc(AccountInputType accountInputType,
			String acctHashId) {
		logger.debug("----------------->startPininputInPboc");
		// The hint is shown through the delegate before the device prompt opens.
		onDisplayText(NewlandMe30PosLanguage.START_PIN_INPUT_IN_PBOC1
				.toString());

		try {
			if (!checkBTState()) {
				onNoDeviceDetected();
				return;
			}
			PinInput pinInput = (PinInput) device
					.getStandardModule(ModuleType.COMMON_PININPUT);
			pinInput.startStandardPinInput(new WorkingKey(1),
					PinManageType.FIXED,
					accountInputType,
					acctHashId,
					new byte[] { 0x46, 0x46, 0x46, 0x46, 0x46, 0x46, 0x46,
							0x46, 0x46, 0x46 }, true,
					NewlandMe30PosLanguage.START_PIN_INPUT_IN_PBOC2.toString(),
					TIMEOUT, TimeUnit.SECONDS,
					new DeviceEventListener<PinInputFinishedEvent>() {

						@Override
						public void onEvent(PinInputFinishedEvent e,
								Handler handler) {
							try {
								if (e.isUserCanceled()) {
									System.out
											.println("isUserCanceled---------------------");
									// 用户取消
									onReturnPINResult(
											UMSSwipeBasic.PINResult.CANCEL, "",
											"");
									// A user cancel here ends the whole transaction with
									// TERMINATED, not just the PIN step.
									onReturnTransactionResult(
											UMSSwipeBasic.TransactionResult.TERMINATED,
											new Hashtable<String, String>());
								} else if (e.isSuccess()) {
									System.out
											.println("isSuccess---------------------");
									UMSSwipeBasic.PINResult result = UMSSwipeBasic.PINResult.ENTERED;
									String pin = ISOUtils.hexString(
											e.getEncrypPin()).replaceAll(" ", "");
									String psamksn = ISOUtils.hexString(e.getKsn()).substring(0, 16);
									if (pin.contains("0000000000000000")) {
										// 未输入密码，视为跳过
										result = UMSSwipeBasic.PINResult.BYPASS;
										psamksn = "";
										pin = "";
									}
									// data must already hold this transaction's fields;
									// onRequestOnline creates it before calling this method, and a
									// null data would throw into the COMM_ERROR catch.
									data.put(OnlineProcessKey.pinKsn.toString(),
											psamksn);
									data.put(OnlineProcessKey.encPIN.toString(), pin);
									// For these options finishEmv is called now, before the host
									// replies to the online request.
									if (UMSSwipeBasic.PbocOption.ONLINE_CANCEL
											.equals(pbocOptionNow)
											|| UMSSwipeBasic.PbocOption.ONLINE_INQUIRY
													.equals(pbocOptionNow)
											|| UMSSwipeBasic.PbocOption.ONLINE_REFUND
													.equals(pbocOptionNow)
											|| UMSSwipeBasic.PbocOption.AUTHORIZATION_CANCEL
													.equals(pbocOptionNow)
											|| UMSSwipeBasic.PbocOption.AUTHORIZATION_COMPLETE_VOID
													.equals(pbocOptionNow)
											|| UMSSwipeBasic.PbocOption.AUTHORIZATION_COMPLETE
													.equals(pbocOptionNow)) {
										/*
										 * 撤销，退款，查询及预授权类交易,finishEmv();
										 */
										logger.debug("pbocOption:"+pbocOptionNow+",finishEmv");
										controller.finishEmv();

									}
									// Payment and load options set the device reversal flag with
									// three attempts before the online request; unless a later
									// reply clears it, the next checkCard reports a reversal.
									if (UMSSwipeBasic.PbocOption.ONLINE_PAY
											.equals(pbocOptionNow)
											|| UMSSwipeBasic.PbocOption.BEA_ONLINE_PAY
													.equals(pbocOptionNow)
											|| UMSSwipeBasic.PbocOption.BEA_CNY_ONLINE_PAY
													.equals(pbocOptionNow)
											|| UMSSwipeBasic.PbocOption.ONLINE_CREDIT_FOR_LOAD
													.equals(pbocOptionNow)
											|| UMSSwipeBasic.PbocOption.ONLINE_OFFLINE_PAY
													.equals(pbocOptionNow)) {
										logger.debug("pbocOption:"+pbocOptionNow+ ","+NewlandMe30PosLanguage.NEED_REVERSEL.toString());
										// 需要进行冲正
										needReversel();
									}
									// The delegate receives the shared table with card, KSN and
									// PIN fields; its reply comes back through
									// sendOnlineProcessResult.
									onRequestOnlineProcess(data);

								} else if (e.isFailed()) {
									System.out
											.println("isFailed---------------------");
									// 未成功
									Exception ex = (Exception) e.getException();
									if (ex instanceof DeviceInvokeException
											&& ex.getLocalizedMessage()
													.contains("nativeCode:06")) {

										onReturnPINResult(
												UMSSwipeBasic.PINResult.CANCEL,
												"", "");
									} else if (ex instanceof ProcessTimeoutException) {
										// A timeout during PIN entry terminates the transaction
										// instead of returning a PIN result.
										onReturnTransactionResult(
												UMSSwipeBasic.TransactionResult.TERMINATED,
												new Hashtable<String, String>());
									} else {
										String msg = NewlandMe30PosLanguage.ERR_PIN_INPUT_FAIL
												.toString();
										onError(UMSSwipeBasic.ErrorCode.COMM_ERROR,
												msg);
									}
								} else {
									if (e.getException() != null) {
										if (e.getException() instanceof ProcessTimeoutException) {
											String msg = NewlandMe30PosLanguage.ERR_PIN_INPUT_TIMEOUT
													.toString();
											onError(
													UMSSwipeBasic.ErrorCode.TIMEOUT,
													msg);
										} else {
											String msg = NewlandMe30PosLanguage.ERR_PIN_INPUT_FAIL
													.toString();
											onError(
													UMSSwipeBasic.ErrorCode.COMM_ERROR,
													msg);
										}
									}
								}
							} catch (Exception ex) {
								ex.printStackTrace();
								onError(
										UMSSwipeBasic.ErrorCode.COMM_ERROR,
										NewlandMe30PosLanguage.ERR_PIN_INPUT_FAIL
												.toString());
							}
						}

						@Override
						@Deprecated
						public Handler getUIHandler() {
							return null;
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
			onError(UMSSwipeBasic.ErrorCode.COMM_ERROR,
					NewlandMe30PosLanguage.ERR_PIN_INPUT_FAIL.toString());
		}
	}

	// 在线处理返回结果需传送的内容
	public enum OnlineProcessKey {
		// 交易时的卡序列号
		cardSeqNum,
		// 主账号
		PAN,
		// PBOC的KSN
		pbocKsn,
		// IC卡数据域
		icData,
		// 刷卡交易时磁道的KSN
		trackKsn,
		// 刷卡交易时的二磁
		encTrack2Ex,
		// PIN加密的KSN
		pinKsn,
		// PIN密文
		encPIN,
		// 返回码
		respCode,
		// 授权码(6位)
		authCode,
		// 订单号
		orderId,
		// 脚本数据
		scriptData,
		// TC数据
		tcData,
		// 冲正数据
		reversalData,
		// tusn
		tusn,
		// 设备sn
		SN,
	}

	/**
	 * Adds, removes or clears AIDs on a worker thread and reports true or false; only REMOVE_ALL
	 * works without an AID.
	 */
	@Override
	public void updateAID(UMSSwipeBasic.Operation mode, final String AID) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					if (!checkBTState()) {
						onNoDeviceDetected();
						return;
					}
					EmvModule module = (EmvModule) device
							.getStandardModule(ModuleType.COMMON_EMV);
					// Other modes with a null or empty AID report INPUT_INVALID and send no update
					// result.
					if (!(UMSSwipeBasic.Operation.REMOVE_ALL.equals(mode))
							&& (AID == null || "".equals(AID))) {
						onError(UMSSwipeBasic.ErrorCode.INPUT_INVALID,
								NewlandMe30PosLanguage.ERR_AID_INPUT_EMPTY.toString());
						return;
					}
					byte[] bs_aid = null;
					switch (mode) {
					case REMOVE_ALL:
						module.clearAllAID();
						break;
					case ADD:
						// The AID is hex text, converted to bytes before loading.
						bs_aid = ISOUtils.hex2byte(AID);
						module.addAID(bs_aid);
						break;
					case REMOVE:
						bs_aid = ISOUtils.hex2byte(AID);
						module.deleteAID(bs_aid);
						break;

					}
				} catch (Exception e) {
					// Failure sends both an error and false; success falls through to the true
					// result below.
					onError(UMSSwipeBasic.ErrorCode.INPUT_INVALID,
							NewlandMe30PosLanguage.ERR_AID_UPDATE.toString());
					onReturnUpdateAIDResult(false);
					return;
				}
				onReturnUpdateAIDResult(true);
			}
		}).start();
	}

	/**
	 * Adds, removes or clears CA public keys on a worker thread; ADD reads its fields from a TLV
	 * package, REMOVE takes plain RID hex.
	 */
	@Override
	public void updateRID(UMSSwipeBasic.Operation mode, final String RID) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {

					if (!checkBTState()) {
						onNoDeviceDetected();
						return;
					}
					EmvModule module = (EmvModule) device
							.getStandardModule(ModuleType.COMMON_EMV);
					if (!(UMSSwipeBasic.Operation.REMOVE_ALL.equals(mode))
							&& (RID == null || "".equals(RID))) {
						onError(UMSSwipeBasic.ErrorCode.INPUT_INVALID,
								NewlandMe30PosLanguage.ERR_RID_INPUT_EMPTY.toString());
						return;
					}
					byte[] rid = null;
					int index, encryptMethod, hashAlgorithm;
					byte[] modul, exponent, secretHashValue;
					String expDate;
					switch (mode) {
					case REMOVE_ALL:
						module.clearAllCAPublicKey(null);
						break;
					case ADD:
						// Any exception while unpacking or reading the tags ends in the catch,
						// giving false and INPUT_INVALID.
						TLVPackage tlvp = ISOUtils.newTlvPackage();
						tlvp.unpack(ISOUtils.hex2byte(RID));
						{
							rid = tlvp.getValue(0x9F06);
							// The index is the integer value of all bytes under tag 9F22.
							index = ISOUtils.bytesToInt(tlvp.getValue(0x9F22),
									0, tlvp.getValue(0x9F22).length, true);
							modul = tlvp.getValue(0xDF02);

							// Encryption method and hash algorithm are hex text read as decimal
							// numbers, so a byte 01 gives 1 and a byte 10 gives 10.
							encryptMethod = Integer.valueOf(ISOUtils
									.hexString(tlvp.getValue(0xDF06)));
							hashAlgorithm = Integer.valueOf(ISOUtils
									.hexString(tlvp.getValue(0xDF07)));
							exponent = tlvp.getValue(0xDF04);
							secretHashValue = tlvp.getValue(0xDF03);
							// The expiry date is the raw tag bytes turned into text with the
							// platform charset.
							expDate = new String(tlvp.getValue(0xDF05));
						}
						module.addCAPublicKey(rid, new CAPublicKey(index,
								encryptMethod, hashAlgorithm, modul, exponent,
								secretHashValue, expDate));
						break;
					case REMOVE:
						// REMOVE takes plain RID hex, not a TLV package.
						rid = ISOUtils.hex2byte(RID);
						module.delRid(rid);
						break;
					}
					// Reached only when the chosen operation completed without throwing.
					onReturnUpdateRIDResult(true);
				} catch (Exception e) {
					onReturnUpdateRIDResult(false);
					e.printStackTrace();
					onError(UMSSwipeBasic.ErrorCode.INPUT_INVALID,
							NewlandMe30PosLanguage.ERR_RID_UPDATE.toString());
				}

			}
		}).start();
	}

	/**
	 * Passes the host reply back to the card on a worker thread through second issuance, or
	 * finishes the EMV run for the cancel, refund and authorization options; failures report the
	 * reversal if pending and cancel EMV.
	 */
	@Override
	public void sendOnlineProcessResult(final Hashtable<String, String> msgData) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				logger.debug("------>sendOnlineProcessResult");
				try {
					if (!checkBTState()) {
						onNoDeviceDetected();
						return;
					}
					SecondIssuanceRequest request = new SecondIssuanceRequest();

					// A non-empty code other than "00" clears the device reversal flag; "00" or a
					// missing code leaves it as set before the online request.
					String respCode = msgData.get(OnlineProcessKey.respCode
							.toString());
					if (!(respCode == null || "".equals(respCode))
							&& !"00".equals(respCode))
						noNeedReversel();
					// These options finish the EMV run without second issuance and ignore the rest
					// of msgData.
					if (pbocOptionNow.equals(UMSSwipeBasic.PbocOption.ONLINE_CANCEL)
							|| pbocOptionNow.equals(UMSSwipeBasic.PbocOption.ONLINE_REFUND)
							|| UMSSwipeBasic.PbocOption.AUTHORIZATION_CANCEL
									.equals(pbocOptionNow)
							|| UMSSwipeBasic.PbocOption.AUTHORIZATION_COMPLETE_VOID
									.equals(pbocOptionNow)
							|| UMSSwipeBasic.PbocOption.AUTHORIZATION_COMPLETE
									.equals(pbocOptionNow)) {

						controller.finishEmv();
						return;
					}

					try {
						// icData and authCode become empty text when the reply lacks them.
						String icData = getString(msgData.get(OnlineProcessKey.icData
								.toString()));
						String authCode = getString(msgData.get(OnlineProcessKey.authCode
								.toString()));
						request.setAuthorisationResponseCode(respCode);
						request.setEnIC55(ISOUtils.hex2byte(icData));
						// The authorisation code is sent only when it has exactly six characters
						// and is not the text "null".
						if (!(authCode == null || "".equals(authCode)
								|| "null".equals(authCode) || authCode
									.length() != 6))
							request.setAuthorisationCode(authCode.getBytes());
						String pbocKsn = getString(msgData
								.get(OnlineProcessKey.pbocKsn.toString()));
						// The pbocKsn hex fills the first 8 of 10 bytes; fewer than 8 decoded
						// bytes make arraycopy throw, which is reported as INPUT_INVALID but does
						// not stop the call below.
						byte[] bytes = new byte[10];
						if (!pbocKsn.equals("")) {
							System.arraycopy(ISOUtils.hex2byte(pbocKsn), 0,
									bytes, 0, 8);
						}
						request.setPbocKsn(bytes);
					} catch (Exception e) {
						e.printStackTrace();
						onError(UMSSwipeBasic.ErrorCode.INPUT_INVALID,
								NewlandMe30PosLanguage.ERR_TRANSACTION_OF_IC_CARD
								.toString() + e.getLocalizedMessage());
					}
					logger.debug(NewlandMe30PosLanguage.RE_AUTHORIZATION_DATA_COLON.toString()
							+ request.toString());
					// Second issuance runs even when the inner block reported an input error, with
					// whatever fields were set.
					controller.secondIssuance(request);
				} catch (Exception e) {
					e.printStackTrace();
					onError(UMSSwipeBasic.ErrorCode.TIMEOUT,
							NewlandMe30PosLanguage.RE_AUTHORIZATION_ERROR.toString()
							+ "!(" + e.getLocalizedMessage() + ")");
					// On failure a pending reversal is reported if one exists, then the EMV run is
					// cancelled.
					try {
						if (!isReversel) {
							isReversel = doReversel1();
						}
						controller.cancelEmv();
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
			}
		}).start();
	}

	/**
	 * 将标签集合转换为字节数组
	 */
	byte[] tagsToBytes(Set<Integer> tagSet) {
		// Concatenates each tag's byte form in the set's iteration order; ISOUtils.intToBytes
		// decides how many bytes each tag takes.
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		for (Integer tag : tagSet) {
			byte[] tagByte = ISOUtils.intToBytes(tag.intValue(), true);
			try {
				outputStream.write(tagByte);
			} catch (IOException e) {
				throw new DeviceRTException(-100,
						"init trans context required tag failed!");
			}
		}
		return outputStream.toByteArray();
	}

	@Override
	public void powerOnIcc(UMSSwipeBasic.ICCardType mode) {
		// The type is stored before the connection check, so powerOffIcc and sendApdu use it
		// later; types without a mapping leave it null.
		icCardType = getSDKICCardType(mode);
		try {
			if (!checkBTState()) {
				onNoDeviceDetected();
				return;
			}

			ICCardModule ic = (ICCardModule) device
					.getStandardModule(ModuleType.COMMON_ICCARD);
			// powerOn receives the ordinal of the UMS enum as its card type argument, not the
			// mapped SDK type.
			byte[] atr = ic.powerOn(ICCardSlot.IC1, mode.ordinal());
			String result = bytes2HexString(atr);

			// The KSN argument is the fixed text "FF", and the length is the ATR hex string's
			// character count rather than its byte count.
			onReturnPowerOnIccResult(true, "FF", result, result.length());
		} catch (Exception e) {
			e.printStackTrace();
			onReturnPowerOnIccResult(false, "", "", 0);
		}

	}

	/**
	 * Maps each UMS card type to the SDK type of the same name; any other type gives null.
	 */
	private com.newland.mtype.module.common.iccard.ICCardType getSDKICCardType(
			UMSSwipeBasic.ICCardType mode) {
		com.newland.mtype.module.common.iccard.ICCardType result = null;
		if (mode == UMSSwipeBasic.ICCardType.AT24CXX) {
			result = com.newland.mtype.module.common.iccard.ICCardType.AT24CXX;
		} else if (mode == UMSSwipeBasic.ICCardType.AT88SC102) {
			result = com.newland.mtype.module.common.iccard.ICCardType.AT88SC102;
		} else if (mode == UMSSwipeBasic.ICCardType.AT88SC1604) {
			result = com.newland.mtype.module.common.iccard.ICCardType.AT88SC1604;
		} else if (mode == UMSSwipeBasic.ICCardType.AT88SC1608) {
			result = com.newland.mtype.module.common.iccard.ICCardType.AT88SC1608;
		} else if (mode == UMSSwipeBasic.ICCardType.CPUCARD) {
			result = com.newland.mtype.module.common.iccard.ICCardType.CPUCARD;
		} else if (mode == UMSSwipeBasic.ICCardType.SLE44X2) {
			result = com.newland.mtype.module.common.iccard.ICCardType.SLE44X2;
		} else if (mode == UMSSwipeBasic.ICCardType.SLE44X8) {
			result = com.newland.mtype.module.common.iccard.ICCardType.SLE44X8;
		} else {
			result = null;
		}

		return result;
	}

	@Override
	public void powerOffIcc() {
		try {
			if (!checkBTState()) {
				onNoDeviceDetected();
				return;
			}

			ICCardModule ic = (ICCardModule) device
					.getStandardModule(ModuleType.COMMON_ICCARD);
			// Uses the card type saved by the last powerOnIcc.
			ic.powerOff(ICCardSlot.IC1, icCardType);
			onReturnPowerOffIccResult(true);
		} catch (Exception e) {
			e.printStackTrace();
			onReturnPowerOffIccResult(false);
		}
	}

	@Override
	public void sendApdu(String apdu, int apduLen) {
		try {
			if (!checkBTState()) {
				onNoDeviceDetected();
				return;
			}

			logger.debug("sendApdu");
			ICCardModule ic = (ICCardModule) device
					.getStandardModule(ModuleType.COMMON_ICCARD);
			// Sends the APDU hex on slot IC1 with the saved card type and a 60-second limit; the
			// reported length is the reply hex's character count.
			byte[] bytes = ic.call(ICCardSlot.IC1,
					icCardType, ISOUtils.hex2byte(apdu), TIMEOUT,
					TimeUnit.SECONDS);

			String new_apdu = bytes2HexString(bytes);
			onReturnApduResult(true, new_apdu, new_apdu.length());
		} catch (Exception e) {
			e.printStackTrace();
			onReturnApduResult(false, "", 0);
		}
	}

	@Override
	public void confirmTransaction() {
		try {
			if (!checkBTState()) {
				onNoDeviceDetected();
				return;
			}

			// Clears the reversal flag and attempt count, so the next checkCard will not report a
			// reversal.
			setStringParams(40706, "0");
			setStringParams(40708, "0");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//打印--------------------------------------
	@Override
	public void printInfo(final int width, final String info) {
		
		// Runs a print job on a new thread: checks printer support and status, then walks info
		// line by line. *pause lines flush buffered text and wait, *image lines flush and print a
		// bitmap in bands, other lines join a text buffer printed before it reaches 500 GBK bytes.
		// Each failure shows a message on the LCD for 3 seconds and reports NO_PAPER or FAIL.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				LCD lcd ;
				PrinterStatus printerStatus = PrinterStatus.BUSY;
				try {
					if (!checkBTState() || device == null) {
						onNoDeviceDetected();
						return;
					}
					SecurityModule securityModule = (SecurityModule) device
							.getStandardModule(ModuleType.COMMON_SECURITY);
					deviceInfo = securityModule.getDeviceInfo();
					// The bit tested by isSupport(7, ...) decides whether the device can print;
					// without it NOT_SUPPORTED is reported.
					if (!isSupport(7, deviceInfo.getDeviceState())) {
						onReturnPrintInfoResult(PrintInfoResult.NOT_SUPPORTED);
						return;
					}
					
					String printerContent = info;
					StringBuffer printerContent_buffer = new StringBuffer();
					PrinterResult printerResult=null;
					final Printer printer = (Printer) device.getStandardModule(ModuleType.COMMON_PRINTER);
					printer.init();
					printerStatus=printer.getStatus();
					lcd = (LCD) device.getStandardModule(ModuleType.COMMON_LCD);
					
					// Only NORMAL starts printing; out of paper or any other status reports and
					// stops before any output.
					switch (printerStatus) {
					case NORMAL:
						break;
					case OUTOF_PAPER:
						lcd.clearScreen();
						lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINTER_OUT_OF_PAPER
								.toString(), 3);
						onReturnPrintInfoResult(PrintInfoResult.NO_PAPER);
						return;
					default:
						lcd.clearScreen();
						lcd.drawWithinTime(
								NewlandMe30PosLanguage.ERR_PRINT_FAIL_OTHER
										.toString(),
								3);
						onReturnPrintInfoResult(PrintInfoResult.FAIL);
						return;
					}
					
					while(true){
						// The loop ends when both the unread content and the buffer are empty,
						// then the final status decides the report.
						if(printerContent.length()>0 || printerContent_buffer.toString().length()>0){
							int dataSize=printerContent.length();
							// Each pass takes one line including its newline; text after the last
							// newline is handled by the else branch below.
							int  index = printerContent.indexOf("\n");
							logger.debug("打印数据长度："+dataSize+"回车位置："+index);
							if(index != -1 ){
								String command =  printerContent.substring(0,index+1) ; 
								logger.debug("打印指令："+command);
								printerContent = printerContent.substring(index+1);
								int pa = command.indexOf("*pause");
								
								// Buffered text is printed before the pause so output keeps its
								// order.
								if(pa != -1){
									// flush the buffered text before pausing
									try {
										logger.debug("缓存长度："+printerContent_buffer.length() +" 缓存数据：\n" + printerContent_buffer.toString());
										printerResult = printer.print(printerContent_buffer.toString(), TIMEOUT, TimeUnit.SECONDS);
										if(printerResult != PrinterResult.NORMAL){
											PrintInfoResult result;
											if(printerResult == PrinterResult.OUTOF_PAPER){
												result = PrintInfoResult.NO_PAPER;
												lcd.clearScreen();
												lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINTER_OUT_OF_PAPER
														.toString(), 3);
											}else{
												result = PrintInfoResult.FAIL;
												lcd.clearScreen();
												lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINT_FAIL
														.toString(), 3);
											}
											onReturnPrintInfoResult(result);
											return;
										}
										System.out.println("------------------------打印结果："+printerResult);
										printerContent_buffer = new StringBuffer();
									} catch (Exception e) {
										lcd.clearScreen();
										lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINT_FAIL
												.toString(), 3);
										e.printStackTrace();
										onReturnPrintInfoResult(PrintInfoResult.FAIL);
										return;
									}
									// The pause length is the text between "*pause" and the
									// trailing newline with spaces removed: "*pause 5\n" gives
									// "5"; non-numeric text falls back to 3 seconds in printPause.
									String pauseTime = command.substring(pa+6,command.length()-1) ;
									pauseTime = pauseTime.replaceAll(" ", "");
									System.out.println(command+"《《《《《暂停时间："+pauseTime);
									printPause(pauseTime);
									continue;
								}
								int i = command.indexOf("*image");  
								
								//是否是图片
								logger.debug("<<是否是图片"+i);
								if(i != -1){
									int width_jpg;
									int height_jpg;
									try {
										// The size is read from character 9 of the *image command
										// up to the next space, as width*height; characters
										// "384*120" there scale the picture to 384 by 120. A
										// malformed size reports FAIL.
										command = command.substring(i);
										int position = command.indexOf(" ", 9);
										String area =  command.substring(9,position) ;
										int s = area.indexOf("*");
										width_jpg = Integer.valueOf(area.substring(0, s));
										height_jpg = Integer.valueOf(area.substring(s+1,area.length()));
									} catch (Exception e) {
										lcd.clearScreen();
										lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINT_FAIL
												.toString(), 3);
										e.printStackTrace();
										onReturnPrintInfoResult(PrintInfoResult.FAIL);
										return;
									}
									
									// An image line without "data:" falls through and is buffered
									// as ordinary text.
									int str = command.indexOf("data:");
									if(str != -1 ){
										try {
											String data =  command.substring(str+5,str+12);
											
											// 如果是图片
											printerResult = PrinterResult.NORMAL;
											// Buffered text is printed before the picture so
											// output keeps its order.
											printerResult = printer.print(printerContent_buffer.toString(), TIMEOUT, TimeUnit.SECONDS);
											
											if(printerResult != PrinterResult.NORMAL){
												PrintInfoResult result;
												if(printerResult == PrinterResult.OUTOF_PAPER){
													result = PrintInfoResult.NO_PAPER;
													lcd.clearScreen();
													lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINTER_OUT_OF_PAPER
															.toString(), 3);
												}else{
													result = PrintInfoResult.FAIL;
													lcd.clearScreen();
													lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINT_FAIL
															.toString(), 3);
												}
												onReturnPrintInfoResult(result);
												return;
											}
											StringBuffer printBuffer =new StringBuffer();
											// 正常打印buffer
											String imgData = command.substring(str+12,index);
											String inputData = command.substring(0,str+12); 
											// 图片数据-------------------------------------------
											byte[] archor = Base64.decode(imgData, 2);  
											Bitmap bitmap = BitmapFactory.decodeByteArray(archor, 0,archor.length); 
											bitmap = reSizeBitmap(bitmap,width_jpg,height_jpg);
											// bitmap2bytes gives one byte row per pixel row;
											// calMaxH limits each band to at most 800 bytes.
											byte[][] mBuff = bitmap2bytes(bitmap);
											int max_height = calMaxH(bitmap.getWidth());
											
											printerResult = printer.print(printBuffer.toString(), TIMEOUT, TimeUnit.SECONDS);
											
											if(printerResult != PrinterResult.NORMAL){
												onReturnPrintInfoResult(printerResult == PrinterResult.OUTOF_PAPER
														? PrintInfoResult.NO_PAPER
														: PrintInfoResult.FAIL);
												return;
											}
											
											printerResult = printer.print(new StringBuffer().append(inputData+"\n").toString(), TIMEOUT, TimeUnit.SECONDS);
											if(printerResult != PrinterResult.NORMAL){
												PrintInfoResult result;
												if(printerResult == PrinterResult.OUTOF_PAPER){
													result = PrintInfoResult.NO_PAPER;
													lcd.clearScreen();
													lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINTER_OUT_OF_PAPER
															.toString(), 3);
												}else{
													result = PrintInfoResult.FAIL;
													lcd.clearScreen();
													lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINT_FAIL
															.toString(), 3);
												}
												onReturnPrintInfoResult(result);
												return;
											}
											
											
											int p_height = 0;
											
											// Prints rows in bands: with 48-byte rows calMaxH
											// gives 16, so a 120-row image goes out as seven bands
											// of 16 rows and one of 8, each followed by a newline
											// byte.
											while(p_height < mBuff.length -1){
												byte[] buffer = new byte[0];
												
												int print_height = max_height;
												if(p_height + max_height  < mBuff.length){
													for(int j = p_height ; j< p_height + max_height  ; j++){
														byte[] src = mBuff[j];
														buffer = ISOUtils.concat(buffer, src);
													}
												}else{
													int buf_len = mBuff.length - p_height;
													print_height = buf_len;
													for(int k=p_height; k< p_height + buf_len ;k++){
														byte[] src = mBuff[k];
														buffer = ISOUtils.concat(buffer, src);
													}
												}
												buffer = ISOUtils.concat(buffer, ("\n").getBytes());
												
												// Paper is checked before each band, and running out
												// stops the job with NO_PAPER.
												printerStatus=printer.getStatus();
												if(printerStatus==PrinterStatus.OUTOF_PAPER){
													onReturnPrintInfoResult(PrintInfoResult.NO_PAPER);
													return;
												}
												printer.printBytes(buffer,TIMEOUT, TimeUnit.SECONDS);
												
												p_height += print_height;
											}

											printerContent_buffer = new StringBuffer();
										} catch (Exception e) {
											lcd.clearScreen();
											lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINT_FAIL_COLON
													.toString() + printerStatus.toString(), 3);
											e.printStackTrace();
											onReturnPrintInfoResult(PrintInfoResult.FAIL);
											return;
										}
										continue;
									}
								}
								
								try {
									byte[] buffer_cmd = command.getBytes("GBK");
									
									// A line joins the buffer while buffer plus line stay under
									// 500 GBK bytes; otherwise the buffer is printed and the line
									// starts a new buffer.
									if(printerContent_buffer.toString().getBytes("GBK").length+buffer_cmd.length < 500){
										printerContent_buffer.append(command);
									}else{
										logger.debug("缓存长度："+printerContent_buffer.length() +" 缓存数据：\n" + printerContent_buffer.toString());
										printerResult = printer.print(printerContent_buffer.toString(), TIMEOUT, TimeUnit.SECONDS);
										if(printerResult != PrinterResult.NORMAL){
											PrintInfoResult result;
											if(printerResult == PrinterResult.OUTOF_PAPER){
												result = PrintInfoResult.NO_PAPER;
												lcd.clearScreen();
												lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINTER_OUT_OF_PAPER
														.toString(), 3);
											}else{
												result = PrintInfoResult.FAIL;
												lcd.clearScreen();
												lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINT_FAIL_COLON
														.toString() + printerResult.toString(), 3);
											}
											onReturnPrintInfoResult(result);
											return;
										}
										printerContent_buffer = new StringBuffer();
										printerContent_buffer.append(command);
									}
								} catch (Exception e) {
									lcd.clearScreen();
									lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINT_FAIL
											.toString(), 3);
									e.printStackTrace();
									onReturnPrintInfoResult(PrintInfoResult.FAIL);
									return;
								}
								
							}else{
								// Content without a newline: the buffer is printed first, then the
								// remainder.
								try {
									if(printerContent_buffer.toString().length()>0){
										
										logger.debug("缓存长度："+printerContent_buffer.length() +" 缓存数据：\n" + printerContent_buffer.toString());
										
										printerResult = printer.print(printerContent_buffer.toString(), TIMEOUT, TimeUnit.SECONDS);
										
										if(printerResult != PrinterResult.NORMAL){
											PrintInfoResult result;
											if(printerResult == PrinterResult.OUTOF_PAPER){
												result = PrintInfoResult.NO_PAPER;
												lcd.clearScreen();
												lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINTER_OUT_OF_PAPER
														.toString(), 3);
											}else{
												result = PrintInfoResult.FAIL;
												lcd.clearScreen();
												lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINT_FAIL
														.toString(), 3);
											}
											onReturnPrintInfoResult(result);
											return;
										}
										
										printerContent_buffer = new StringBuffer();
									}
									// A remainder over 500 GBK bytes is printed in slices of at
									// most 500 characters, looping until it fits; a shorter
									// remainder is printed whole and the content is emptied so the
									// loop can end.
									if(printerContent.getBytes("GBK").length > 500){
										int cutLen = 500>printerContent.length()?printerContent.length():500;
										
										String  comm = printerContent.substring(0, cutLen);
										printerContent = printerContent.substring(cutLen);
										printerContent_buffer.append(comm);
										
										logger.debug("缓存长度："+printerContent_buffer.length() +" 缓存数据：\n" + printerContent_buffer.toString());
										printerResult = printer.print(printerContent_buffer.toString(), TIMEOUT, TimeUnit.SECONDS);
										if(printerResult != PrinterResult.NORMAL){
											PrintInfoResult result;
											if(printerResult == PrinterResult.OUTOF_PAPER){
												result = PrintInfoResult.NO_PAPER;
												lcd.clearScreen();
												lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINTER_OUT_OF_PAPER
														.toString(), 3);
											}else{
												result = PrintInfoResult.FAIL;
												lcd.clearScreen();
												lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINT_FAIL
														.toString(), 3);
											}
											onReturnPrintInfoResult(result);
											return;
										}
										printerContent_buffer = new StringBuffer();
									}else{

										printerContent_buffer.append(printerContent);
										logger.debug("缓存长度："+printerContent_buffer.length() +" 缓存数据：\n" + printerContent_buffer.toString());
										printerResult = printer.print(printerContent_buffer.toString(), TIMEOUT, TimeUnit.SECONDS);
										if(printerResult != PrinterResult.NORMAL){
											PrintInfoResult result;
											if(printerResult == PrinterResult.OUTOF_PAPER){
												result = PrintInfoResult.NO_PAPER;
												lcd.clearScreen();
												lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINTER_OUT_OF_PAPER
														.toString(), 3);
											}else{
												result = PrintInfoResult.FAIL;
												lcd.clearScreen();
												lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINT_FAIL
														.toString(), 3);
											}
											onReturnPrintInfoResult(result);
											return;
										}
										// the remaining text has been printed
										printerContent = "";
										printerContent_buffer = new StringBuffer();
									}
								} catch (Exception e) {
									lcd.clearScreen();
									lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINT_FAIL
											.toString(), 3);
									e.printStackTrace();
									onReturnPrintInfoResult(PrintInfoResult.FAIL);
									return;
								}
							}
						}else{
							// After all content, NORMAL shows success on the LCD, sleeps 3 seconds
							// and reports OK; OUTOF_PAPER reports NO_PAPER; any other status
							// reports null.
							printerStatus = printer.getStatus();
							switch (printerStatus) {
							case NORMAL:
								PrintInfoResult result = PrintInfoResult.OK;
								lcd.clearScreen();
								lcd.drawWithinTime(NewlandMe30PosLanguage.PRINT_SUCC
										.toString(), 3);
								Thread.sleep(3000);
								logger.debug("《《《打印结束！");
								onReturnPrintInfoResult(result);
								return;
							case OUTOF_PAPER:
								PrintInfoResult result1 = PrintInfoResult.NO_PAPER;
								lcd.clearScreen();
								lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINTER_OUT_OF_PAPER
										.toString(), 3);
								logger.debug("《《《打印结束！");
								onReturnPrintInfoResult(result1);
								return;
							default:
								logger.debug("《《《打印结束！");
								onReturnPrintInfoResult(null);
								return;
							}
						}
					} 
					
				} catch (Exception e) {
					// Any unexpected failure tries to show the failure message, then reports FAIL.
					try {
						lcd = (LCD) device.getStandardModule(ModuleType.COMMON_LCD);
						lcd.clearScreen();
						lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINT_FAIL
								.toString(), 3);
						
					} catch (Exception e1) {
						e.printStackTrace();
					}
					e.printStackTrace();
					onReturnPrintInfoResult(PrintInfoResult.FAIL);
					return;
				}
			}
		}).start();
	}
	/**
	 * Shows the printing message for the given number of seconds and blocks the print thread for
	 * the same time; non-numeric text uses 3.
	 */
	private void printPause(String modulus){
		int modulusValue ;
		try {
			modulusValue = Integer.valueOf(modulus);
		} catch (Exception e) {
			modulusValue = 3;
			e.printStackTrace();
		}
		LCD lcd = (LCD) device.getStandardModule(ModuleType.COMMON_LCD);
		try {
			lcd.clearScreen();
			lcd.drawWithinTime(NewlandMe30PosLanguage.PRINTING.toString(), modulusValue);
			Thread.sleep(modulusValue*1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void upgradeFirmware(final byte[] firmwareBytes) {
		// Runs on the shared executor and streams firmwareBytes in 1024-byte chunks: START for the
		// first chunk, UPDATING afterwards, then END, whose response code decides FINISHED or
		// FAILED.
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				// The device manager is taken without a connection check, so a null device throws
				// before STARTING is reported.
				final DeviceManager deviceManager = (DeviceManager)device.getStandardModule(ModuleType.COMMON_DEVICEMANAGER);
				byte[] appbuf = new byte[1024];
				ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(firmwareBytes);
				//STARTING固件升级开始
				onReturnUpgradeFirmwareProgress(UMSSwipeBasic.UpgradeFirmwareInfo.STARTING, "0");
				UMSSwipeBasic.UpgradeFirmwareInfo updateFirmwareInfo = UMSSwipeBasic.UpgradeFirmwareInfo.LOADING;
				int firmwareLength = firmwareBytes.length;
				//非0表示尚未发送完整的首包
				int readSize = 1;
				int sumRead = 0;
				try {
					while (true) {
						int size = localByteArrayInputStream.read(appbuf);
						if (size == -1) {
							break;
						}
						UpdateAppState appState;
						if (readSize != 0) {
							appState = UpdateAppState.START;
						} else {
							appState = UpdateAppState.UPDATING;
						}
						// A full chunk is sent as is; a shorter last chunk is copied into an array
						// of its exact length.
						if (size == 1024) {
							deviceManager.UpdateAppOrFirmware(appState, appbuf);
							sumRead += size;
							// readSize becomes 0 only after a full chunk, so later chunks are sent
							// as UPDATING.
							readSize = 0;
						} else {
							byte[] atRead_1 = new byte[size];
							System.arraycopy(appbuf, 0, atRead_1, 0,
									atRead_1.length);
							deviceManager.UpdateAppOrFirmware(appState,
									atRead_1);
							sumRead += size;
						}
						// Progress is the percentage of bytes sent as float text: for 3000 bytes
						// it reports about 34.13, 68.27 and then 100.0.
						float pencet = ((float) sumRead / firmwareLength) * 100;
						//返回一次进度信息
						String progress = String.valueOf(pencet);
						onReturnUpgradeFirmwareProgress(updateFirmwareInfo,
								progress);
					}
					// END carries no data; only its response code is checked.
					UpdateAppRespCode endState = deviceManager
							.UpdateAppOrFirmware(UpdateAppState.END, null)
							.getCode();
					if (endState == UpdateAppRespCode.SUCCESS) {
						//固件升级成功
						onReturnUpgradeFirmwareProgress(
								UMSSwipeBasic.UpgradeFirmwareInfo.FINISHED, "100");
					} else {
						//固件升级失败
						onReturnUpgradeFirmwareProgress(
								UMSSwipeBasic.UpgradeFirmwareInfo.FAILED,
								NewlandMe30PosLanguage.UPDATE_FIRMWARE_FAIL
								.toString());
					}
				} catch (Exception e) {
					e.printStackTrace();
					//固件升级错误（异常）
					onReturnUpgradeFirmwareProgress(
							UMSSwipeBasic.UpgradeFirmwareInfo.FAILED,
							NewlandMe30PosLanguage.UPDATE_FIRMWARE_FAIL
							.toString());
				}
			}
		});
	}
	@Override
	public void confirmOfflineTransaction(String orderId) {
		try {
			// Runs on the caller's thread; failures are only printed and no callback is sent.
			OffLineStorageManager.getInstance(device).comfirmOffline(orderId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void getOfflineTransactionInfo(final String orderId) {
		// Looks up one stored offline record by order ID on the executor; failures are printed and
		// no reply is sent.
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				Hashtable<String, String> data = new Hashtable<String,String>();
				try {
					data = OffLineStorageManager.getInstance(device).getOfflineData(orderId);
					//返回离线数据
					onReturnGetOfflineTransactionInfoResult(data);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	@Override
	public void getOfflineTransactions(final boolean flag) {
		new Thread(new Runnable() {			
			@Override
			public void run() {
				try{
					// The count is always the stored total; flag decides whether the list itself
					// is returned, and a failure reports 0 with an empty list.
					ArrayList<Hashtable<String, String>> offs = OffLineStorageManager.getInstance(device).getOfflineDataCount();
					int count = offs.size();
					if(flag == true){
						//返回离线交易笔数 以及  离线交易列表
						onReturnGetOfflineTransactionsResult(count, offs);
					}else{
						//返回离线交易笔数 以及  空的列表
						onReturnGetOfflineTransactionsResult(count, new ArrayList<Hashtable<String, String>>());
					}
				}catch(Exception e){
					//返回0笔 以及  空的列表
					onReturnGetOfflineTransactionsResult(0, new ArrayList<Hashtable<String, String>>());
					e.printStackTrace();
				}
			}
		}).start();
	}
	@Override
	public void confirmAllOfflineTransactions() {
		try {
			// Reinitialising the offline file is how all stored offline transactions are confirmed
			// at once.
			OffLineStorageManager.getInstance(device).initOfflineFile();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Keys for the check-card result table; each value equals the constant's name, so getValue and
	 * toString give the same text.
	 */
	public static enum CheckCardResultKey
	{
		//用于track2数据的KSN
		trackKsn("trackKsn"),
		//主账号（掩码）
		maskedPAN("maskedPAN"),
		//持卡人姓名
		cardholderName("cardholderName"),
		//卡的有效期
		expiryDate("expiryDate"),
		//卡的服务码
		serviceCode("serviceCode"),
		//加密的track2数据
		encTrack2Ex("encTrack2Ex"),
		//设备串号
		deviceId("deviceId"),
		encTrack2RSA("encTrack2RSA"),
		//授权码
		authData("authData");
		private String value;  
		//自定义构造函数                
		private CheckCardResultKey(String value) {  
			this.value = value;  
		}          
		//返回对应的键值
		public String getValue() {  
			return this.value;              
		}
	}
	/**
	 * Scales each axis independently to exactly wZoom by hZoom; a 200x100 source with a 384x120
	 * target uses factors 1.92 and 1.2.
	 */
	private Bitmap reSizeBitmap(Bitmap bitmap,int wZoom, int hZoom){
		int oriWidth = bitmap.getWidth();
		int oriHeigth = bitmap.getHeight();
		float form = (float)wZoom/oriWidth;
		float to = (float)hZoom/oriHeigth;
		Matrix m = new Matrix();
		m.postScale(form, to);
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
		return bitmap;
	}
	/**
	 * Bit position inside a byte for pixel column x, most significant bit first: x=0 gives 7, x=7
	 * gives 0, x=9 gives 6.
	 */
	private int calXoffset(int x){
		int x_offset = 0;
		x_offset = 7 - x % 8;
		return x_offset;
	}
	/**
	 * Rows per band so that a band holds at most 800 bytes: a 384-pixel width needs 48 bytes per
	 * row, giving 800/48 = 16 rows; a width of 10 needs 2 bytes and gives 400.
	 */
	private int calMaxH(int width){
		int maxH = 0;
		int widthB = width % 8 == 0 ? width / 8 : width / 8 + 1;
		maxH = 800 / widthB;
		return maxH;
	}
	/**
	 * Packs the bitmap into one byte row per pixel row, setting a bit for every pixel whose RGB is
	 * not pure white; a width of 10 gives 2 bytes per row with the last 6 bits of the second byte
	 * clear.
	 */
	private byte[][] bitmap2bytes(Bitmap bmp){
		int b;
		int width = bmp.getWidth();
		int pw = width % 8 ==0 ? width / 8 : width / 8  + 1;
		byte[][] data = new byte[bmp.getHeight()][pw] ;
		for(int i=0; i<bmp.getHeight(); i++)
		{
			for(int j=0; j<width; j++)
			{
				// The mask drops alpha, so transparency does not affect which pixels print.
				b = bmp.getPixel(j, i) & 0x00FFFFFF;
				if(b != 0x00FFFFFF){
					data[i][j/8] |= 1 << calXoffset(j);
				}
			}
		}
		return data;
	}
	/**
	 * null becomes empty text so callers can append the value without a null check.
	 */
	private String bytes2HexString(byte[] data){
		if (null == data) {
			return "";
		}else {
			return ISOUtils.hexString(data);
		}
	}
	/**
	 * null becomes an empty array instead of reaching ISOUtils.
	 */
	private byte[] hexString2Bytes(String hexString){
		if (null == hexString) {
			return new byte[0];
		} else {
			return ISOUtils.hex2byte(hexString);
		}
	}
	/**
	 * 获取刷卡器模块最后一次交易信息
	 * @return
	 */
	public byte[] getLastTransactionInfo(InfoType infoType){
		// Public accessor for the EMV module's stored record of the given type; the reversal
		// checks read the reversal record through it.
		EmvModule emvModule = (EmvModule) device.getStandardModule(ModuleType.COMMON_EMV);
		byte[] data = emvModule.getLastTransactionInfo(infoType);
		return data;
	}
	/**
	 * 获取设备信息 sn， manufacturerId， csn
	 */
	private void initDeviceInfo(){
		// Refreshes the cached deviceInfo used for CSN, SN and manufacturer ID.
		SecurityModule security = (SecurityModule)device.getStandardModule(ModuleType.COMMON_SECURITY); 
		deviceInfo = security.getDeviceInfo();
	}
	/**
	 * 解析并返回密文列表
	 * @param dataBytes
	 * @return
	 */
	private List<byte[]> dealEncriptData(byte[] dataBytes){
		// Splits a run of parts, each a one-byte length followed by that many bytes: 03 AA BB CC
		// 02 DD EE gives [AA BB CC] and [DD EE]. A length running past the end adds null for that
		// part, and null input gives an empty list.
		List<byte[]> encList = new ArrayList<byte[]>();
		int begin = 0;
		int len = 0;
		if(dataBytes == null){
			return encList;
		}
		try {
			while(begin < dataBytes.length){
				len = ISOUtils.bytesToInt(new byte[]{dataBytes[begin]}, 0, 1, true);//密文长度
				encList.add(getSubBytes(dataBytes, begin + 1, len));
				begin += (1 + len);
			}
		} catch (Exception e) {
			e.printStackTrace(); 
		}
		return encList;
	}
	private byte[] getSubBytes(byte[] bytes1, int begin, int len){
		byte[] bytes2 = null;
		if(bytes1 == null){
			return bytes2;
		}
		// A part that would run past the end returns null instead of throwing.
		if(bytes1.length < begin + len){
			return null;
		}
		bytes2 = new byte[len];
		System.arraycopy(bytes1, begin, bytes2, 0, len);
		return bytes2;
	}
	/**
	 * 设置刷卡器参数
	 */
	private void setStringParams(int tag, String commParams){
		// Stores commParams as GBK bytes under tag in a one-entry TLV package and writes it to the
		// device; a negative tag or null value writes nothing.
		TLVPackage commParams_tlvp = ISOUtils.newTlvPackage();
		if(tag >= 0 && commParams != null){
			try {
				commParams_tlvp.append(tag, commParams.getBytes("GBK"));
				device.setDeviceParams(commParams_tlvp);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * 获取刷卡器参数
	 */
	private String getStringParams(int tag){
		// Reads one device parameter tag back as GBK text, giving empty text when the tag has no
		// value.
		logger.debug("getStringParams getDeviceParams 正在获取设备参数 ————>");
		TLVPackage tlvp = device.getDeviceParams(tag);
		logger.debug("getStringParams getDeviceParams 获取设备参数成功 ————>");
		byte[] data = tlvp.getValue(tag);
		try {
			if(data == null){
				logger.debug("getStringParams data=null ————>");
				return "";
			}
			return new String(data, "GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return "";
		}
	}
	/**
	 * Stops a card read started by checkCard0.
	 */
	private void cancelCardRead(){
		CardReader cr = (CardReader) device.getStandardModule(ModuleType.COMMON_CARDREADER);
		cr.cancelCardRead();
	}
	private void cancelPininput(){
		PinInput pinInput = (PinInput)device.getStandardModule(ModuleType.COMMON_PININPUT);
		pinInput.cancelPinInput();
	}
	/**
	 * Three attempts means doReversel or doReversel1 can report this reversal up to three times
	 * before the count reaches 0.
	 */
	private void needReversel(){
		try {
			//设置需要冲正（40706：冲正标志，40708：冲正次数）
			setStringParams(40706, "1");
			setStringParams(40708, "3");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Same two tags as needReversel, set to flag 0 and count 0.
	 */
	private void noNeedReversel(){
		setStringParams(40706, "0");
		setStringParams(40708, "0");
	}
	/**
	 * Reports a pending reversal when the device flag is "1" and attempts remain: it uses up one
	 * attempt, sends PENDING_PROCESS with device identity, then TERMINATED with the saved order
	 * ID, the DF78 reversal data and the first 16 hex characters of DF79 as pbocKsn. Returns
	 * whether it reported.
	 */
	private boolean doReversel(){
		logger.debug("doReversel start ————>");
		//判断是否需要冲正
		String reverselFlag = getStringParams(40706);
		logger.debug("reverselFlag: " + reverselFlag + "————>");
		String reverselCountString = getStringParams(40708);
		logger.debug("reverselCountString: " + reverselCountString + "————>");
		onDisplayText(NewlandMe30PosLanguage.REVERSEL_FLAG_COLON.toString() + reverselFlag + ", " + NewlandMe30PosLanguage.REVERSEL_COUNT_COLON.toString() + reverselCountString);
		// An unset count reads as "0"; a non-numeric count throws to the caller.
		if("".equals(reverselCountString))
		{
			reverselCountString = "0";
		}
		int count = Integer.valueOf(reverselCountString);
		if("1".equals(reverselFlag) && count > 0){
			// A count of "3" is written back as "2"; after three reports it is 0 and the check
			// returns false.
			setStringParams(40708, String.valueOf(count - 1));
			Hashtable<String, String> decodeData = new Hashtable<String,String>();
			initDeviceInfo();
			decodeData.put(CheckCardResultKey.deviceId.toString(), deviceInfo.getCsn());
			String deviceMan = ISOUtils.hexString(deviceInfo.getManufacturerId());
			// The tusn prefix depends on which two-character code first appears in the
			// manufacturer ID hex, tested in the order shown; the search covers the whole string,
			// so "0003" matches "03". With no match, no tusn is added.
			if (deviceMan.indexOf("01") != -1) {
				decodeData.put(OnlineProcessKey.tusn.toString(), "00000303" + deviceInfo.getSn());
			} else if (deviceMan.indexOf("03") != -1) {
				decodeData.put(OnlineProcessKey.tusn.toString(), "00000203" + deviceInfo.getSn());
			} else if (deviceMan.indexOf("02") != -1) {
				decodeData.put(OnlineProcessKey.tusn.toString(), "00000103" + deviceInfo.getSn());
			} else if (deviceMan.indexOf("04") != -1) {
				decodeData.put(OnlineProcessKey.tusn.toString(), "00002103" + deviceInfo.getSn());
			} else if (deviceMan.indexOf("05") != -1) {
				decodeData.put(OnlineProcessKey.tusn.toString(), "00000403" + deviceInfo.getSn());
			} else if (deviceMan.indexOf("06") != -1) {
				decodeData.put(OnlineProcessKey.tusn.toString(), "00003203" + deviceInfo.getSn());
			} else if (deviceMan.indexOf("08") != -1) {
				decodeData.put(OnlineProcessKey.tusn.toString(), "00000603" + deviceInfo.getSn());
			} else if (deviceMan.indexOf("09") != -1) {
				decodeData.put(OnlineProcessKey.tusn.toString(), "00001103" + deviceInfo.getSn());
			}
			decodeData.put(OnlineProcessKey.SN.toString(), deviceInfo.getSn());
			// The check-card report comes first so the delegate sees device identity before the
			// TERMINATED result.
			this.onReturnCheckCardResult(UMSSwipeBasic.CheckCardResult.PENDING_PROCESS, decodeData);
			Hashtable<String, String> mTransactionInfo = new Hashtable<String,String>();
			String orderId = getStringParams(40707);
			mTransactionInfo.put(OnlineProcessKey.orderId.toString(), orderId);
			byte[]data = this.getLastTransactionInfo(InfoType.LastReverselInfo);
			TLVPackage tlvp = ISOUtils.newTlvPackage();
			tlvp.unpack(data);
			// The reversal data and KSN come from tags DF78 and DF79 of the stored reversal
			// record.
			mTransactionInfo.put(OnlineProcessKey.reversalData.toString(), bytes2HexString(tlvp.getValue(0xDF78)));
			mTransactionInfo.put(OnlineProcessKey.pbocKsn.toString(), bytes2HexString(tlvp.getValue(0xDF79)).substring(0, 16));
			this.onReturnTransactionResult(UMSSwipeBasic.TransactionResult.TERMINATED, mTransactionInfo);
			logger.debug("doReversel return true ————>");
			return true;
		}
		logger.debug("doReversel return false ————>");
		return false;
	}
	/**
	 * Same check as doReversel for use inside a running EMV flow: it sends only the TERMINATED
	 * result with reversal data, without the check-card report.
	 */
	private boolean doReversel1(){
		//判断是否需要冲正
		String reverselFlag = getStringParams(40706);
		String reverselCountString = getStringParams(40708);
		onDisplayText(NewlandMe30PosLanguage.REVERSEL_FLAG_COLON.toString() + reverselFlag + ", " + NewlandMe30PosLanguage.REVERSEL_COUNT_COLON.toString() + reverselCountString);
		if("".equals(reverselCountString))
		{
			reverselCountString = "0";
		}
		int count = Integer.valueOf(reverselCountString);
		logger.debug("2308 reverselFlag:"+reverselFlag+"    reverselCountString:"+reverselCountString+"       count:"+count);
		if("1".equals(reverselFlag) && count > 0){
			count--;
			setStringParams(40708, String.valueOf(count));
			Hashtable<String, String> dataInfo = new Hashtable<String,String>();
			dataInfo.put(OnlineProcessKey.orderId.toString(), getStringParams(40707));
			logger.debug("orderId:"+getStringParams(40707));
			byte[]data = this.getLastTransactionInfo(InfoType.LastReverselInfo);
			TLVPackage tlvp = ISOUtils.newTlvPackage();
			tlvp.unpack(data);
			dataInfo.put(OnlineProcessKey.reversalData.toString(), bytes2HexString(tlvp.getValue(0xDF78)));
			logger.debug("reversalData:"+tlvp.getValue(0xDF78));
			dataInfo.put(OnlineProcessKey.pbocKsn.toString(), bytes2HexString(tlvp.getValue(0xDF79)).substring(0, 16));
			logger.debug("pbocKsn:"+bytes2HexString(tlvp.getValue(0xDF79)).substring(0, 16));
			this.onReturnTransactionResult(UMSSwipeBasic.TransactionResult.TERMINATED, dataInfo);
			return true;
		}
		return false;
	}
	/**
	 * Always returns empty text: the switch has only a default case.
	 */
	private String convertTradeType(UMSSwipeBasic.TransactionType type){
		String ret = "";
		switch (type) {
		default:
			break;
		}
		return ret;
	}
	/**
	 * 检查蓝牙是否处于非断开状态
	 * @return
	 */
	private boolean checkBTState(){
		// Any state other than DISCONNECTED passes, which is broader than isDevicePresent.
		logger.debug("checkBTState :"+btstate.toString()+" ————>");
		return !btstate.equals(TagConstent.BTDeviceInnerState.STATE_DISCONNECTED);
	}
	/**
	 * 监测电池电量
	 * @return
	 */
	private boolean checkBatteryLevel(){
		// 15 and up returns true with a null status, 13 or 14 returns true with LOW, below 13
		// returns false with CRITICALLY_LOW; a null level counts as "99", and non-numeric text
		// returns false with the status unchanged.
		if(batteryLevel == null){
			batteryLevel = "99";
		}
		try{
			int level = Integer.valueOf(batteryLevel);
			if(level >= 13){
				if(level < 15){
					batteryStatus = UMSSwipeBasic.BatteryStatus.LOW;
					return true;
				}
				batteryStatus = null;
				return true;
			}else{
				batteryStatus = UMSSwipeBasic.BatteryStatus.CRITICALLY_LOW;
				return false;
			}
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Tests bit (8 - i) of the device state, counting from the least significant bit: i=8 tests
	 * bit 0, i=7 bit 1, i=2 bit 6. A null state throws UnsupportedOperationException, which
	 * getDeviceInfo's outer catch turns into COMM_ERROR.
	 */
	private boolean isSupport(int i,Integer u){
		if(u == null)
			throw new UnsupportedOperationException("hardware not support this method yet!");
		return (u >> (8 - i) & 0x1) == 1;
	}
	
	
	/**
	 * Runs a blocking contactless transaction and maps its execute result: 1, 0, 13 and 17 give
	 * offline replies, 15 leads to PIN entry or a CDCVM approval, and other listed codes give
	 * DECLINED or CANCEL with a message. A timeout reports CANCEL; other exceptions are only
	 * printed.
	 */
	private void startQpboc(UMSSwipeBasic.PbocOption pboc, BigDecimal tradeAmount,
			byte[] flowbcd, String indiv, String identifier) {
		logger.debug("startQpboc");
		try {
			QPBOCModule module = (QPBOCModule)device.getStandardModule(ModuleType.COMMON_QPBOC);

			// 按当前交易类型选择内部处理码和是否联机
			int innerProcessingCode = 0x0B;
			// Payment, cancel, refund and authorization options run online with code 0x01; the two
			// offline inquiries and GET_TRACK2 run offline; anything unlisted keeps 0x0B offline.
			boolean isOnline;
			// The switch uses the pbocOptionNow field, not the pboc argument, so the field must be
			// set before this call.
			switch (pbocOptionNow) {
				case ONLINE_PAY:
				case ONLINE_CANCEL:
				case AUTHORIZATION:
				case AUTHORIZATION_CANCEL:
				case AUTHORIZATION_COMPLETE:
				case AUTHORIZATION_COMPLETE_VOID:
				case ONLINE_PAY_ICCARD_MUST_QPASS:
				case AUTHORIZATION_ICCARD_MUST_QPASS:
				case ONLINE_REFUND:
				case AUTHORIZATION_CANCEL_ICCARD_MUST_QPASS:
				case AUTHORIZATION_COMPLETE_ICCARD_MUST_QPASS:
				case AUTHORIZATION_COMPLETE_VOID_ICCARD_MUST_QPASS:
				case BEA_ONLINE_PAY:
				case BEA_CNY_ONLINE_PAY:
					innerProcessingCode = 0x01;
					isOnline = true;
					break;
				case OFFLINE_INQUIRY_BALANCE:
					innerProcessingCode = 0x25;
					isOnline = false;
					break;
				case OFFLINE_INQUIRY_TRANSACTIONS:
					innerProcessingCode = 0x0a;
					isOnline = false;
					break;
				case ONLINE_OFFLINE_PAY:
					innerProcessingCode = 0x00;
					isOnline = true;
					break;
				case GET_TRACK2:
					innerProcessingCode = 0x01;
					isOnline = false;
					break;
				default:
					isOnline = false;
					break;
			}

			logger.debug("开启QPBOC交易,参数:");
			logger.debug("innerProcessingCode:" + innerProcessingCode + "\ntradeAmount:" + tradeAmount + "\nflowbcd:" + Arrays.toString(flowbcd)
					+ "\norderIdNow:" + orderIdNow + "\nidentifier:" + identifier + "\nisOnline:" + isOnline);
			// Passes the 60-second timeout, orderIdNow, identifier and the online flag; the call
			// returns only when the contactless flow ends.
			EmvTransInfo emvTransInfo = module.startQPBOCByUMS1(innerProcessingCode,
					tradeAmount, flowbcd, TIMEOUT.intValue(), TimeUnit.SECONDS, orderIdNow, identifier, isOnline); 
			int resultCode = emvTransInfo.getExecuteRslt();
			
			logger.debug(NewlandMe30PosLanguage.QPBOC_TRADE_RESULT_COLON.toString()
					+ emvTransInfo.getExecuteRslt());
			logger.debug(NewlandMe30PosLanguage.QPBOC_TRADE_RESULT_COLON
					+ emvTransInfo.toString());
			// GET_TRACK2 with result 15 returns APPROVED with the PAN and characters 20 to 35 of
			// the KSN hex, without PIN entry.
			if(pbocOptionNow.equals(UMSSwipeBasic.PbocOption.GET_TRACK2) 
					&& resultCode == 15){
				Hashtable<String, String> hs = new Hashtable<String, String>();
				hs.put(OnlineProcessKey.PAN.toString(), getString(emvTransInfo.getCardNo()));
				hs.put(OnlineProcessKey.trackKsn.toString(), bytes2HexString(emvTransInfo.getKsn()).substring(20, 36));
				onReturnTransactionResult(UMSSwipeBasic.TransactionResult.APPROVED, hs);
				System.out.println("pan="+maskPan(getString(emvTransInfo.getCardNo())));
				return;
			}
			
			// The offline inquiries get their own replies; other options are reported
			// OFFLINE_ACCEPTED through qpbocResult.
			if (resultCode == 1
					|| resultCode == 0
					|| resultCode == 13
					|| resultCode == 17) {
				if(pbocOptionNow.equals(UMSSwipeBasic.PbocOption.OFFLINE_INQUIRY_BALANCE)){
					String balance = emvTransInfo.getPbocCardFunds();
					Hashtable<String, Object> hs = new Hashtable<String, Object>();
					// Balance is added only when present, while the two limits always go out as
					// hex.
					if(balance != null)
						hs.put(OfflineInquiryKey.Balance.toString(), balance);
					hs.put("CLoadLimit", bytes2HexString(emvTransInfo.getCloadlimit()));
					hs.put("SingleLimit", bytes2HexString(emvTransInfo.getSinglelimit()));
					hs.put(OfflineInquiryKey.PAN.toString(), getString(emvTransInfo.getCardNo()));
					onReturnOfflineInquiry(hs);
					return;
				}else if(pbocOptionNow.equals(UMSSwipeBasic.PbocOption.OFFLINE_INQUIRY_TRANSACTIONS)){
					Hashtable<String, Object> hs = new Hashtable<String, Object>();
					if(TransInfoUtil.getTransInfo(emvTransInfo.getPbocLog()) != null){
						ArrayList<TransInfo> trs = TransInfoUtil.getTransInfo(emvTransInfo.getPbocLog());
						logger.debug(NewlandMe30PosLanguage.TRADE_DETAILS_QUERY_RESULTS_COLON.toString());
						List<HashMap<String, Object>> ts = new ArrayList<HashMap<String, Object>>();
						for (TransInfo transInfo : trs) {
							HashMap<String, Object> r = new HashMap<String, Object>();
							r.put(OfflineInquiryKey.Merchant.toString(), getString(transInfo.getTrmn()));
							r.put(OfflineInquiryKey.Amount.toString(), getString(String.valueOf(transInfo.getAnmout())));
							r.put(OfflineInquiryKey.Type.toString(), getString(transInfo.getType()));
							r.put(OfflineInquiryKey.Time.toString(), getString(transInfo.getTime()));
							logger.debug(transInfo.toString());
							ts.add(r);
						}
						hs.put(OfflineInquiryKey.Transactions.toString(), ts);
					}
						
					onReturnOfflineInquiry(hs);
					return;
				}
				qpbocResult(emvTransInfo, identifier, 
						UMSSwipeBasic.TransactionResult.OFFLINE_ACCEPTED);
			} else if (resultCode == 2 ) {
				// Each listed failure code is sent back as errCode text with a language message in
				// errInfo.
				Hashtable<String, String> hs = new Hashtable<String, String>();
				hs.put("errCode", resultCode + "");
				hs.put("errInfo", NewlandMe30PosLanguage.TRANSACTION_DECLINED.toString());
				onReturnTransactionResult(UMSSwipeBasic.TransactionResult.DECLINED, hs);

			}
			 else if (resultCode == 252) {

				 onReturnTransactionResult(UMSSwipeBasic.TransactionResult.CANCEL, new Hashtable<String, String>());
			} else if(resultCode==255){
				Hashtable<String, String> hs = new Hashtable<String, String>();
				hs.put("errCode", resultCode + "");
				hs.put("errInfo", NewlandMe30PosLanguage.TRANSACTION_ABNORMAL_CARD_INTERACTION.toString());
				onReturnTransactionResult(UMSSwipeBasic.TransactionResult.DECLINED, hs);
			}else if(resultCode==254){
				Hashtable<String, String> hs = new Hashtable<String, String>();
				hs.put("errCode", resultCode + "");
				hs.put("errInfo", NewlandMe30PosLanguage.TRANSACTION_AID_LOSE.toString());
				onReturnTransactionResult(UMSSwipeBasic.TransactionResult.DECLINED, hs);
			}else if(resultCode==250){
				Hashtable<String, String> hs = new Hashtable<String, String>();
				hs.put("errCode", resultCode + "");
				hs.put("errInfo", NewlandMe30PosLanguage.TRANSACTION_NOT_SUPPORT_ELECTRONIC_CASH.toString());
				onReturnTransactionResult(UMSSwipeBasic.TransactionResult.DECLINED, hs);
			}else if (resultCode == 251) {
				Hashtable<String, String> hs = new Hashtable<String, String>();
				hs.put("errCode", resultCode + "");
				hs.put("errInfo", NewlandMe30PosLanguage.TRANSACTION_AMOUNT_GREATER_THAN_LIMITATION.toString());
				onReturnTransactionResult(UMSSwipeBasic.TransactionResult.DECLINED, hs);

			}  else if (resultCode == 252) {
				Hashtable<String, String> hs = new Hashtable<String, String>();
				hs.put("errCode", resultCode + "");
				hs.put("errInfo", NewlandMe30PosLanguage.CANCEL.toString());
				onReturnTransactionResult(UMSSwipeBasic.TransactionResult.DECLINED, hs);
			} else if(resultCode == 248){
				Hashtable<String, String> hs = new Hashtable<String, String>();
				hs.put("errCode", "248");
				hs.put("errInfo", NewlandMe30PosLanguage.TRANSACTION_ONLY_SUPPORT_ELECTRONIC_CASH_LACK_OF_CASH_BALANCES.toString());
				onReturnTransactionResult(UMSSwipeBasic.TransactionResult.DECLINED, hs);
			} else if(resultCode == 249){
				Hashtable<String, String> hs = new Hashtable<String, String>();
				hs.put("errCode", resultCode + "");
				hs.put("errInfo", NewlandMe30PosLanguage.TRANSACTION_PURE_ELECTRONIC_CASH_CARD_NOT_SUFFICIENT_FUNDS.toString());
				onReturnTransactionResult(UMSSwipeBasic.TransactionResult.DECLINED, hs);
			} else if (resultCode == 253) {
				Hashtable<String, String> hs = new Hashtable<String, String>();
				hs.put("errCode", "253");
				hs.put("errInfo", NewlandMe30PosLanguage.TRANSACTION_OFFLINE_DATA_AUTHENTICATION_FAIL.toString());
				onReturnTransactionResult(UMSSwipeBasic.TransactionResult.DECLINED, hs);
			} else if (resultCode == 15) {
				
					logger.error("脱机输入pin------");
					// For OFFLINE_PAY, result 15 is reported as DECLINED with errCode 248 instead
					// of starting PIN entry.
					if(pbocOptionNow.equals(UMSSwipeBasic.PbocOption.OFFLINE_PAY)){
						Hashtable<String, String> hs = new Hashtable<String, String>();
						hs.put("errCode", "248");
						hs.put("errInfo", NewlandMe30PosLanguage.TRANSACTION_ONLY_SUPPORT_ELECTRONIC_CASH_LACK_OF_CASH_BALANCES.toString());
						onReturnTransactionResult(UMSSwipeBasic.TransactionResult.DECLINED, hs);
						return;
					}
					// 撤销、退款及授权类交易不做cdcvm判断，直接输入pin
					if(pbocOptionNow.equals(UMSSwipeBasic.PbocOption.ONLINE_CANCEL)
							|| pbocOptionNow.equals(UMSSwipeBasic.PbocOption.ONLINE_REFUND)
							||UMSSwipeBasic.PbocOption.AUTHORIZATION_CANCEL.equals(pbocOptionNow)
							||UMSSwipeBasic.PbocOption.AUTHORIZATION_COMPLETE_VOID.equals(pbocOptionNow)
							||UMSSwipeBasic.PbocOption.AUTHORIZATION_COMPLETE.equals(pbocOptionNow)
					)
					{
						// Cancel, refund and authorization options go straight to PIN entry
						// without the CDCVM check.
						QPBOCInputPin(emvTransInfo);
					}else{
						// Approval without PIN happens only when isUseCDCVM is on, the card asks
						// for no PIN and CDCVM was performed; in every other case PIN entry
						// starts.
						Cdvcm cdvcm = new Cdvcm(emvTransInfo.getCdcvm());
						logger.debug("emvTransInfo.getCdcvm()=" + ISOUtils.hexString(emvTransInfo.getCdcvm()) + ",isDocdcvm=" + cdvcm.isDocdcvm());
						new ReadExcel();
						logger.debug("pan="+maskPan(emvTransInfo.getCardNo()));
						if (isUseCDCVM) {
							logger.debug("启动cdvcm");
							if (!cdvcm.isNeedPin()
									&& cdvcm.isDocdcvm()) {
								logger.debug("不要求pin且cdcvm已经执行，不需要输入pin");
								qpbocResult(emvTransInfo, identifier,
										UMSSwipeBasic.TransactionResult.APPROVED);
								return;
							}
						}
						QPBOCInputPin(emvTransInfo);
					}
				
			} else {
				Hashtable<String, String> hs = new Hashtable<String, String>();
				hs.put("errCode", resultCode + "");
				hs.put("errInfo", NewlandMe30PosLanguage.UNKNOWN_EXCEPTION.toString());
				onReturnTransactionResult(UMSSwipeBasic.TransactionResult.DECLINED, hs);
			}
	} catch (Exception e) {
		e.printStackTrace();
		
		// Only a timeout sends a result here; other exceptions are printed.
		if(e instanceof ProcessTimeoutException)
		{
			logger.debug("ProcessTimeoutException");
			onReturnTransactionResult(UMSSwipeBasic.TransactionResult.CANCEL, new Hashtable<String, String>());
		}
		
	}
	}

	  /**
	   * Contactless counterpart of startPininputInPboc: builds a fresh shared data table from the
	   * qPBOC result (mark string, PAN, IC data, KSN parts), then starts PIN entry on the card
	   * number; success adds pinKsn and encPIN and requests online processing.
	   */
	  private void QPBOCInputPin(final EmvTransInfo emvTransInfo)
	  {
	    this.data = new Hashtable();
	    try
	    {
	      String cardSeq = emvTransInfo
	        .getCardSequenceNumber();

	      String capp_cardSerialNo = "";
	      // Pads the sequence number on the left to three digits, so "5" gives "005".
	      if ((cardSeq != null) && (cardSeq != ""))
	      {
	        int bsnLen = cardSeq.length();
	        for (int i = bsnLen; i < 3; i++) {
	          capp_cardSerialNo = capp_cardSerialNo + "0";
	        }
	      }
	      capp_cardSerialNo = capp_cardSerialNo + cardSeq;

	      String appLabel = "";
	      if (emvTransInfo.getApp_lab() != null) {
	        appLabel = new String(emvTransInfo.getApp_lab());
	      }
	      StringBuffer mark = new StringBuffer();
	      mark
	        .append("AID:")
	        .append(bytes2HexString(emvTransInfo
	        .getAid_terminal()))
	        .append("|")
	        .append("TC:")
	        .append(bytes2HexString(emvTransInfo
	        .getAppCryptogram()))
	        .append("|")
	        .append("TVR:")
	        .append(bytes2HexString(emvTransInfo
	        .getTerminalVerificationResults()))
	        .append("|")
	        .append("TSI:")
	        .append(bytes2HexString(emvTransInfo
	        .getTSI()))
	        .append("|")
	        .append("UNPR:")
	        .append(
	        bytes2HexString(emvTransInfo.getUnpredictableNumber())).append("|")
	        .append("ATC:")
	        .append(bytes2HexString(emvTransInfo
	        .getAppTransactionCounter()))
	        .append("|")
	        .append("AIP:")
	        .append(bytes2HexString(emvTransInfo
	        .getApplicationInterchangeProfile()))
	        .append("|")
	        .append("CVR:").append(bytes2HexString(emvTransInfo.getCvmRslt()))
	        .append("|").append("Term Capa:")
	        .append(bytes2HexString(emvTransInfo
	        .getTerminal_capabilities()))
	        .append("|").append("IAD:")
	        .append(bytes2HexString(emvTransInfo
	        .getIssuerApplicationData()))
	        .append("|").append("CSN:").append(capp_cardSerialNo).append("|")
	        .append("APPLAB:").append(getString(appLabel));

	      this.data.put("mark", mark.toString());
	      this.data.put(OnlineProcessKey.cardSeqNum.toString(), 
	        getString(emvTransInfo
	        .getCardSequenceNumber()));
	      this.data.put(OnlineProcessKey.PAN.toString(), getString(emvTransInfo
	        .getCardNo()));
	      this.data.put(OnlineProcessKey.icData.toString(), 
	        bytes2HexString(emvTransInfo
	        .getEncript_ic55_data()));
	      // A short KSN throws here; the catch only prints, so data keeps the fields added so far
	      // and PIN entry still starts.
	      this.data.put(OnlineProcessKey.pbocKsn.toString(), (
	        bytes2HexString(emvTransInfo
	        .getKsn())).substring(0, 16));
	      this.data.put(OnlineProcessKey.encTrack2Ex.toString(), 
	        bytes2HexString(emvTransInfo
	        .getTrack_2_eqv_data()));

	      this.data.put(OnlineProcessKey.trackKsn.toString(), (
	        bytes2HexString(emvTransInfo
	        .getKsn())).substring(20, 36));
	    }
	    catch (Exception e)
	    {
	      e.printStackTrace();
	    }

	    // Same length argument as the other PIN starters.
	    byte[] pinLimit = {70, 70, 70, 
	      70, 70, 70, 70, 
	      70, 70, 70 };

	    // Unlike the other PIN starters, no connection check runs before the module is fetched.
	    PinInput ph = (PinInput)this.device.getStandardModule(ModuleType.COMMON_PININPUT);
	    ph.startStandardPinInput(new WorkingKey(1), PinManageType.FIXED, 
	      AccountInputType.USE_ACCOUNT, 
	      emvTransInfo.getCardNo(), pinLimit, 
	      true, NewlandMe30PosLanguage.START_PIN_INPUT_IN_PBOC2.toString(), 
	      TIMEOUT.intValue(), TimeUnit.SECONDS, 
	      new DeviceEventListener<PinInputFinishedEvent>()
	      {
	        public void onEvent(PinInputFinishedEvent pinEvent, Handler handler)
	        {
	          try
	          {
	            if (pinEvent.isUserCanceled())
	            {
	              NewlandMe30Pos.this.onReturnPINResult(UMSSwipeBasic.PINResult.CANCEL, "", "");
	              NewlandMe30Pos.this.onReturnTransactionResult(UMSSwipeBasic.TransactionResult.TERMINATED, new Hashtable());

	              return;
	            }

	            if (pinEvent.isSuccess())
	            {
	              UMSSwipeBasic.PINResult pinResult = UMSSwipeBasic.PINResult.ENTERED;
	              String encPin = ISOUtils.hexString(pinEvent
	                .getEncrypPin()).replaceAll(" ", "");
	              String pinKsn = ISOUtils.hexString(
	                pinEvent.getKsn())
	                .substring(0, 16);
	              // an all-zero PIN block means the PIN was bypassed
	              if (encPin.contains("0000000000000000"))
	              {
	                UMSSwipeBasic.PINResult bypass = UMSSwipeBasic.PINResult.BYPASS;
	                pinKsn = "";
	                encPin = "";
	              }
	              NewlandMe30Pos.this.data.put(NewlandMe30Pos.OnlineProcessKey.pinKsn.toString(), pinKsn);
	              NewlandMe30Pos.this.data.put(NewlandMe30Pos.OnlineProcessKey.encPIN.toString(), encPin);

	              // Only ONLINE_PAY and the two BEA options set a reversal here; needReversel runs
	              // on its own thread and may finish after onRequestOnlineProcess is posted.
	              if ((UMSSwipeBasic.PbocOption.ONLINE_PAY.equals(NewlandMe30Pos.this.pbocOptionNow)) || (UMSSwipeBasic.PbocOption.BEA_ONLINE_PAY
	                .equals(NewlandMe30Pos.this.pbocOptionNow)) || 
	                (UMSSwipeBasic.PbocOption.BEA_CNY_ONLINE_PAY
	                .equals(NewlandMe30Pos.this.pbocOptionNow)))
	              {
	                new Thread(new Runnable()
	                {
	                  public void run()
	                  {
	                    NewlandMe30Pos.this.needReversel();
	                  }
	                }).start();
	              }

	              // The delegate receives the shared table, now holding the PIN fields.
	              NewlandMe30Pos.this.onRequestOnlineProcess(NewlandMe30Pos.this.data);
	            }
	            else if (pinEvent.isFailed())
	            {
	              Exception e = (Exception)pinEvent.getException();
	              if ((e instanceof DeviceInvokeException)
	                && e.getLocalizedMessage().contains("nativeCode:06")) {
	                NewlandMe30Pos.this.onReturnPINResult(UMSSwipeBasic.PINResult.CANCEL, "", "");
	              }
	              else if ((e instanceof ProcessTimeoutException)) {
	                NewlandMe30Pos.this.onReturnTransactionResult(
	                  UMSSwipeBasic.TransactionResult.TERMINATED, new Hashtable());
	              }
	              else {
	                String message = NewlandMe30PosLanguage.ERR_PWD_INPUT.toString();

	                NewlandMe30Pos.this.onError(UMSSwipeBasic.ErrorCode.COMM_ERROR, message);
	              }
	            }
	            else if (pinEvent.getException() != null) {
	              if ((pinEvent.getException() instanceof ProcessTimeoutException)) {
	                String message = NewlandMe30PosLanguage.ERR_PWD_INPUT_TIMEOUT.toString();

	                NewlandMe30Pos.this.onError(UMSSwipeBasic.ErrorCode.TIMEOUT, message);
	              }
	              else {
						String message = NewlandMe30PosLanguage.ERR_PWD_INPUT.toString();
						NewlandMe30Pos.this.onError(UMSSwipeBasic.ErrorCode.COMM_ERROR, message);
	              }
	            }
	          }
	          catch (Exception e) {
	        	  e.printStackTrace();
					String message = NewlandMe30PosLanguage.ERR_PWD_INPUT.toString();
					NewlandMe30Pos.this.onError(UMSSwipeBasic.ErrorCode.COMM_ERROR, message);
	          }

	        }
	        @Deprecated
	        public Handler getUIHandler()
	        {

	          return null;
	        }
	      });
	  }

  /**
   * Builds the result table for a contactless outcome and reports it with the given result; if
   * OffLineStorageManager cannot be obtained for the device, it returns with no callback.
   */
  private void qpbocResult(EmvTransInfo emvTransInfo, String identifier, UMSSwipeBasic.TransactionResult transactionResult)
  {
    String toastStr = "qpbocResult,transactionResult=" + transactionResult;
    logger.debug(toastStr);
    try
    {
      // The instance is only obtained, not used further; a failure here ends the method without a
      // result.
      OffLineStorageManager.getInstance(this.device);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return;
    }
    try
    {
      String capp_cardSerialNo = "";
      try {
        String cardSeq = emvTransInfo
          .getCardSequenceNumber();

        // With a null sequence number nothing is added, so CSN in the mark string is empty.
        if ((cardSeq != null) && (cardSeq != ""))
        {
          int bsnLen = cardSeq.length();
          for (int i = bsnLen; i < 3; i++) {
            capp_cardSerialNo = capp_cardSerialNo + "0";
          }
          capp_cardSerialNo = capp_cardSerialNo + cardSeq;
        }
      }
      catch (Exception e) {
        throw e;
      }

      String appLabel = "";
      if (emvTransInfo.getApp_lab() != null) {
        appLabel = new String(emvTransInfo.getApp_lab());
      }
      this.data = new Hashtable();
      StringBuffer mark = new StringBuffer();
      mark
        .append("AID:")
        .append(bytes2HexString(emvTransInfo
        .getAid_terminal()))
        .append("|")
        .append("TC:")
        .append(bytes2HexString(emvTransInfo
        .getAppCryptogram()))
        .append("|")
        .append("TVR:")
        .append(bytes2HexString(emvTransInfo
        .getTerminalVerificationResults()))
        .append("|")
        .append("TSI:")
        .append(bytes2HexString(emvTransInfo
        .getTSI()))
        .append("|")
        .append("UNPR:")
        .append(
        bytes2HexString(emvTransInfo.getUnpredictableNumber())).append("|")
        .append("ATC:")
        .append(bytes2HexString(emvTransInfo
        .getAppTransactionCounter()))
        .append("|")
        .append("AIP:")
        .append(bytes2HexString(emvTransInfo
        .getApplicationInterchangeProfile()))
        .append("|")
        .append("CVR:").append(bytes2HexString(emvTransInfo.getCvmRslt()))
        .append("|").append("Term Capa:")
        .append(bytes2HexString(emvTransInfo
        .getTerminal_capabilities()))
        .append("|").append("IAD:")
        .append(bytes2HexString(emvTransInfo
        .getIssuerApplicationData()))
        .append("|").append("CSN:").append(capp_cardSerialNo).append("|")
        .append("APPLAB:").append(getString(appLabel));

      this.data.put("mark", mark.toString());
      this.data.put(OnlineProcessKey.cardSeqNum.toString(), getString(emvTransInfo.getCardSequenceNumber()));
      this.data.put(OnlineProcessKey.PAN.toString(), getString(emvTransInfo.getCardNo()));
      this.data.put(OnlineProcessKey.icData
        .toString(), bytes2HexString(emvTransInfo
        .getEncript_ic55_data()));
      
      this.data.put("identifier", getString(identifier));
      // pbocKsn is added only when the KSN is present.
      if(emvTransInfo.getKsn() != null){
      this.data.put(OnlineProcessKey.pbocKsn
        .toString(), bytes2HexString(emvTransInfo
        .getKsn()).substring(0, 16));
      }
      this.data.put("transactionAmount", getString(emvTransInfo
        .getAmountAuthorisedNumeric()));
      // the card only gives a two-digit year, so the century comes from the current year
      String hardDate = String.valueOf(Calendar.getInstance().get(
        1));
      // transactionTime and transactionId are the same 14 characters: first two digits of the
      // current year, the card date padded to six digits, then the card time padded to six digits.
      // Non-numeric date or time text throws into the outer catch, leaving both keys out.
      if (checkString(emvTransInfo
        .getTransaction_time())) {
        String time_str = emvTransInfo.getTransaction_time();

        String dateStr = emvTransInfo.getTransactionDate();
        int dateInt = Integer.parseInt(dateStr);
        int timeInt = Integer.parseInt(time_str);

        this.data.put("transactionTime", hardDate
          .substring(0, 2) + 
          String.format("%06d", new Object[] { Integer.valueOf(dateInt) }) + 
          String.format("%06d", new Object[] { Integer.valueOf(timeInt) }));
        this.data.put("transactionId", hardDate
          .substring(0, 2) + 
          String.format("%06d", new Object[] { Integer.valueOf(dateInt) }) + 
          String.format("%06d", new Object[] { Integer.valueOf(timeInt) }));
      }
      this.data.put("cardBalance", getString(emvTransInfo.getPbocCardFunds()));
      this.data.put(OnlineProcessKey.orderId.toString(), this.orderIdNow);

    }
    catch (Exception e)
    {
      e.printStackTrace();
    }try
    {
      // The result is reported even when building the table stopped partway, with whatever keys
      // were added.
      onReturnTransactionResult(
        transactionResult, this.data);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Sets the device clock from text in yyyyMMddHHmmss form; text that does not parse is only
   * printed and the clock keeps its value.
   */
  private void getDeviceDate(String date)
  {
    DeviceManager deviceManager = (DeviceManager)this.device.getStandardModule(ModuleType.COMMON_DEVICEMANAGER);
    SimpleDateFormat format1 = new SimpleDateFormat("yyyyMMddHHmmss");
    Date formatDate = null;
    try {
      formatDate = format1.parse(date);
      deviceManager.setDeviceDate(formatDate);
    } catch (ParseException e) {
      e.printStackTrace();
    }
  }

  /**
   * Appends the cancel/confirm prompt and waits up to 30 seconds for Cancel or Enter; Cancel
   * cancels the EMV controller when one exists and reports CANCEL. Any other returned key code
   * gives true.
   */
  private boolean confirm(StringBuilder ms)
  {
    ms.append(NewlandMe30PosLanguage.CANCEL_OK.toString());
    ms.append("\r\n");
    KeyBoard keyboard = (KeyBoard)this.device.getStandardModule(ModuleType.COMMON_KEYBOARD);

    Set keyModeSet = new HashSet();
    keyModeSet.add(KeyMode.Cancel);
    keyModeSet.add(KeyMode.Enter);
    // readWithWords shows the text and returns the code of the key pressed.
    int ky = keyboard.readWithWords(keyModeSet, ms.toString(), 30L, TimeUnit.SECONDS);
    // 27 is the key code returned for Cancel
    if (27 == ky)
    {
      if (this.controller != null) {
        this.controller.cancelEmv();
      }
      onReturnTransactionResult(
        UMSSwipeBasic.TransactionResult.CANCEL, new Hashtable());
      return false;
    }
    return true;
  }

  /**
   * Only GET_TRACK2 with a non-zero amount shows amount, card number and expiry for confirmation;
   * every other case returns true without showing anything.
   */
  private boolean confirmCardInfo(String amount, String cardNo, String expiryDate)
  {
    if ((!amount.equals("0.00")) && (UMSSwipeBasic.PbocOption.GET_TRACK2.equals(this.pbocOptionNow)))
    {
      StringBuilder ms = new StringBuilder();
      appendLine(ms, new StringBuilder(String.valueOf(NewlandMe30PosLanguage.SHOW_CONFIRM_DCC_AGREEMENT_AMOUNT.toString())).toString(), amount);

      appendLine(ms, cardNo);

      appendLine(ms, NewlandMe30PosLanguage.EXPIRY_DATE
        .toString(), expiryDate);
      return confirm(ms);
    }
    return true;
  }

  /**
   * Only the BEA options with a non-zero amount ask for confirmation; the amount is compared as
   * text with "0.00", the two-decimal form amountString always has.
   */
  private boolean confirmOnlineTransaction(String amount)
  {
    if ((!amount.equals("0.00")) && 
      ((UMSSwipeBasic.PbocOption.BEA_ONLINE_PAY.equals(this.pbocOptionNow)) || 
      (UMSSwipeBasic.PbocOption.BEA_CNY_ONLINE_PAY
      .equals(this.pbocOptionNow))))
    {
      StringBuilder ms = new StringBuilder();
      String NeedConfirm = NewlandMe30PosLanguage.CONFIRM_TRANSACTION
        .toString();

      appendLine(ms, amount);
      appendLine(ms, NeedConfirm);
      ms.append("\r\n");
      return confirm(ms);
    }
    return true;
  }

	/**
	 * Blocks checkCard0's worker until the card reader reports: onEvent stores the event and sets
	 * isClosed under the lock, so an event arriving before startWait is not missed.
	 */
	private class EventHolder<T extends DeviceEvent> implements DeviceEventListener<T> {
		private T event;
		private final Object syncObj = new Object();
		private boolean isClosed = false;

		@Override
		public void onEvent(T event, Handler handler) {
			// The event is stored before the flag is set and the waiter is woken.
			this.event = event;
			synchronized (syncObj) {
				isClosed = true;
				syncObj.notify();
				return;
			}
		}

		/**
		 * Waits at most once; a wake-up without an event leaves event null, which checkCard0
		 * reports as BAD_SWIPE.
		 */
		void startWait() throws InterruptedException {
			synchronized (syncObj) {
				if (!isClosed) {
					syncObj.wait();
				}
				return;
			}
		}

		@Override
		public Handler getUIHandler() {
			return null;
		}
	}

	/**
	 * Runs one card transaction on the worker: sets the clock, validates order ID and amount,
	 * opens the readers allowed for the option, waits for a card and then branches to contact EMV,
	 * magnetic swipe or contactless qPBOC. Every outcome is reported through the delegate.
	 */
	private void checkCard0(String orderIdNow, String trackRandom,
			String anthRandom, UMSSwipeBasic.PbocOption pbocOption,
			UMSSwipeBasic.TransactionType transactionType, String currency,
			BigDecimal amount, final String DisplayText, String deviceid,
			String identifier) {

		logger.debug("checkCard0 ————> ");

		if (null == currency) {
			currency = "";
		}

		// The deviceid argument carries the terminal time text; it sets the device clock before
		// anything else.
		getDeviceDate(deviceid);

		isICcardTrade = false;
		this.orderIdNow = orderIdNow;
		logger.debug("orderId: " + orderIdNow);

		// The order ID needs at least 12 characters; shorter IDs are rejected with INPUT_INVALID.
		if (orderIdNow.length() < 12) {
			logger.error("orderId.length() < 12 ————> ");
			onError(UMSSwipeBasic.ErrorCode.INPUT_INVALID,
					NewlandMe30PosLanguage.ERR_ORDER_ID_LESS_THAN_12
							.toString());
			return;
		}
		// Only the last 12 characters are used for processData: "987654321012345" uses
		// "654321012345".
		String orderId = orderIdNow.substring(orderIdNow.length() - 12);
		UMSSwipeBasic.CheckCardResult checkCardResult = UMSSwipeBasic.CheckCardResult.NONE;
		// amount is in minor units, so 1050 gives 10.50; a negative amount is rejected just below.
		BigDecimal tradeAmount = amount.divide(new BigDecimal(100)).setScale(2,
				RoundingMode.HALF_DOWN); // 单位转元;
		logger.debug("tradeAmount: " + tradeAmount + " ————> ");

		if (amount.compareTo(new BigDecimal(0)) < 0) {
			logger.error("amount < 0 ————> ");
			String errorString = NewlandMe30PosLanguage.ERR_INPUT_AMOUNT
					.toString();
			onError(UMSSwipeBasic.ErrorCode.INPUT_OUT_OF_RANGE, errorString);
			return;
		}

		final CardReader cardReader = (CardReader) device
				.getStandardModule(ModuleType.COMMON_CARDREADER);

		// A missing card reader module is reported as no device detected.
		if (cardReader == null) {
			logger.error("cardReader = null ————> ");
			String errorString = NewlandMe30PosLanguage.ERR_OPEN_SWIPE_CARD_MACHINE
					.toString();
			onNoDeviceDetected();
			return;
		}
		logger.debug("start WaitingForCard ————> ");
		// The delegate is told to wait for a card before the readers are opened.
		onWaitingForCard();

		ModuleType[] supportedTypes = null;

		// A new holder each call, so an event from a previous read cannot be seen.
		EventHolder<OpenCardReaderEvent> waiter = new EventHolder<OpenCardReaderEvent>();

		logger.debug("pbocOption: " + pbocOption.toString());
		// Which readers open depends on the option: MSC_PAY the swiper; GET_TRACK2,
		// ONLINE_OFFLINE_PAY and the listed online and authorization options all three;
		// OFFLINE_PAY and the offline inquiries swiper and contactless; ONLINE_CREDIT_FOR_LOAD
		// contact only; the *_ICCARD_MUST_QPASS options contact and contactless; BEA options
		// swiper and contact; any other option all three.
		if (UMSSwipeBasic.PbocOption.MSC_PAY.equals(pbocOption)) {
			supportedTypes = new ModuleType[] { ModuleType.COMMON_SWIPER };
		} else if (!UMSSwipeBasic.PbocOption.ONLINE_OFFLINE_PAY.equals(pbocOption)
				&& !UMSSwipeBasic.PbocOption.GET_TRACK2.equals(pbocOption)
				&& !UMSSwipeBasic.PbocOption.ONLINE_PAY.equals(pbocOption)
				&& !UMSSwipeBasic.PbocOption.ONLINE_CANCEL.equals(pbocOption)
				&& !UMSSwipeBasic.PbocOption.AUTHORIZATION.equals(pbocOption)
				&& !UMSSwipeBasic.PbocOption.ONLINE_REFUND.equals(pbocOption)
				&& !UMSSwipeBasic.PbocOption.AUTHORIZATION_CANCEL.equals(pbocOption)
				&& !UMSSwipeBasic.PbocOption.AUTHORIZATION_COMPLETE_VOID.equals(pbocOption)
				&& !UMSSwipeBasic.PbocOption.AUTHORIZATION_COMPLETE.equals(pbocOption)) {
			if (!UMSSwipeBasic.PbocOption.OFFLINE_PAY.equals(pbocOption)
					&& !UMSSwipeBasic.PbocOption.OFFLINE_INQUIRY_BALANCE.equals(pbocOption)
					&& !UMSSwipeBasic.PbocOption.OFFLINE_INQUIRY_TRANSACTIONS
							.equals(pbocOption)) {
				if (UMSSwipeBasic.PbocOption.ONLINE_CREDIT_FOR_LOAD.equals(pbocOption)) {
					supportedTypes = new ModuleType[] { ModuleType.COMMON_ICCARD };
				} else if (!UMSSwipeBasic.PbocOption.ONLINE_PAY_ICCARD_MUST_QPASS
						.equals(pbocOption)
						&& !UMSSwipeBasic.PbocOption.AUTHORIZATION_ICCARD_MUST_QPASS
								.equals(pbocOption)
						&& !UMSSwipeBasic.PbocOption.AUTHORIZATION_COMPLETE_ICCARD_MUST_QPASS
								.equals(pbocOption)
						&& !UMSSwipeBasic.PbocOption.AUTHORIZATION_CANCEL_ICCARD_MUST_QPASS
								.equals(pbocOption)
						&& !UMSSwipeBasic.PbocOption.AUTHORIZATION_COMPLETE_VOID_ICCARD_MUST_QPASS
								.equals(pbocOption)) {
					// pbocOption and pbocOptionNow hold the same value when called from checkCard.
					if (UMSSwipeBasic.PbocOption.BEA_ONLINE_PAY.equals(pbocOption)
							|| UMSSwipeBasic.PbocOption.BEA_CNY_ONLINE_PAY.equals(pbocOptionNow)) {
						supportedTypes = new ModuleType[] {
								ModuleType.COMMON_SWIPER, ModuleType.COMMON_ICCARD };
					} else {
						supportedTypes = new ModuleType[] {
								ModuleType.COMMON_SWIPER, ModuleType.COMMON_ICCARD,
								ModuleType.COMMON_NCCARD };
					}
				} else {
					supportedTypes = new ModuleType[] { ModuleType.COMMON_ICCARD,
							ModuleType.COMMON_NCCARD };
				}
			} else {
				supportedTypes = new ModuleType[] { ModuleType.COMMON_SWIPER,
						ModuleType.COMMON_NCCARD };
			}
		} else {
			supportedTypes = new ModuleType[] { ModuleType.COMMON_SWIPER,
					ModuleType.COMMON_ICCARD, ModuleType.COMMON_NCCARD };
		}

		// Overwritten here with the amount from this request; onRequestOnline later replaces it
		// with the card's amount.
		amountString = tradeAmount.toString();
		logger.debug("amount = " + tradeAmount + "—————>");

		try {
			StringBuilder sb = new StringBuilder();

			// The amount line appears only for a positive amount outside GET_TRACK2 and the BEA
			// options. With currency "SGD" and 12.50 it reads "SGD 12.50"; an empty currency or
			// the yuan sign puts the unit after the number; "$" is prefixed without a space.
			if (amount.compareTo(new BigDecimal(0)) > 0
					&& !UMSSwipeBasic.PbocOption.GET_TRACK2.equals(pbocOption)
					&& !UMSSwipeBasic.PbocOption.BEA_ONLINE_PAY.equals(pbocOption)
					&& !UMSSwipeBasic.PbocOption.BEA_CNY_ONLINE_PAY.equals(pbocOption)) {

				sb.append(NewlandMe30PosLanguage.AMOUNT_COLON.toString());
				// cases follow the declaration order of LanguageType: Chinese, then English
				switch (NewlandMe30PosLanguage.getLanguage().ordinal()) {
				case 0:
					if (TextUtils.isEmpty(currency)
							|| "￥".equals(currency)) {
						sb.append(currency + amountString + "元");
					} else if ("$".equals(currency)) {
						sb.append(currency + amountString);
					} else {
						sb.append(currency + " " + amountString);
					}
					break;
				case 1:

					if (TextUtils.isEmpty(currency)
							|| "￥".equals(currency)) {

						sb.append(currency + amountString + "RMB");
					} else if ("$".equals(currency)) {
						sb.append(currency + amountString);
					} else {
						sb.append(currency + " " + amountString);
					}

					break;

				default:
					break;
				}

			}
			// Two line breaks separate the amount line from the centred hint.
			sb.append("\r\n");
			sb.append("\r\n");
			// Centres the hint on a 20-byte line: a 10-byte GBK text gets 5 leading spaces, and
			// text of 19 bytes or more gets none.
			int space = (20 - DisplayText.getBytes("GBK").length) / 2;
			if (space > 0) {
				for (int i = space; 0 < i; i--) {

					sb.append(" ");

				}
			}
			sb.append(DisplayText);

			logger
					.debug("DisplayText: "
							+ NewlandMe30PosLanguage.OPENING_SWIPE_CARD_MACHINE_COLON
									.toString()
							+ transactionType.toString()
							+ "—————>");
			onDisplayText(NewlandMe30PosLanguage.OPENING_SWIPE_CARD_MACHINE_COLON
					.toString()
					+ transactionType.toString());

			logger.debug("openCardReader ————>");

			// Opens the readers with the composed prompt and a 60-second timeout, then blocks
			// until the reader event arrives.
			cardReader
					.openCardReader(supportedTypes, TIMEOUT.intValue(),
							TimeUnit.SECONDS, sb.toString(), waiter);
			waiter.startWait();

		} catch (Exception e) {
			// A failure to open closes the reader; a timeout gives NO_RESPONSE, any other error
			// BAD_SWIPE with null data.
			e.printStackTrace();
			cardReader.closeCardReader();

			if (e instanceof ProcessTimeoutException) {
				onReturnCheckCardResult(UMSSwipeBasic.CheckCardResult.NO_RESPONSE,
						new Hashtable<String, String>());
			} else {
				onReturnCheckCardResult(UMSSwipeBasic.CheckCardResult.BAD_SWIPE, null);
			}

			return;
		}

		// Read only after startWait returns.
		OpenCardReaderEvent result = waiter.event;

		if (result == null) {
			onReturnCheckCardResult(UMSSwipeBasic.CheckCardResult.BAD_SWIPE,
					new Hashtable<String, String>());
			return;
		}

		// A timeout inside the event gives NO_RESPONSE before any other check.
		if ((result.getException() != null)
				&& ((result.getException() instanceof ProcessTimeoutException))) {
			onReturnCheckCardResult(UMSSwipeBasic.CheckCardResult.NO_RESPONSE,
					new Hashtable<String, String>());
			return;
		}

		ModuleType[] getAllCardTypes = result.getOpenedCardReaders();

		// A user cancel or no opened reader gives NONE.
		if ((result.isUserCanceled())
				|| (getAllCardTypes == null || getAllCardTypes.length <= 0)) {
			onReturnCheckCardResult(UMSSwipeBasic.CheckCardResult.NONE,
					new Hashtable<String, String>());
			return;
		}

		// Any other unsuccessful event gives BAD_SWIPE.
		if (!result.isSuccess()) {
			onReturnCheckCardResult(UMSSwipeBasic.CheckCardResult.BAD_SWIPE,
					new Hashtable<String, String>());
		} else {

			// processData is the BCD of the 12-character order ID followed by the BCD of
			// trackRandom; the EMV, swipe and contactless paths all receive it.
			final byte[] processData = ISOUtils.concat(
					ISOUtils.str2bcd(orderId, true),
					ISOUtils.str2bcd(trackRandom, true));

			logger.debug("orderid:" + orderId + " trackRandom: "
					+ trackRandom + " anthrandom:" + anthRandom);

			logger
					.debug(NewlandMe30PosLanguage.OPEN_CARD_READER_TYPE_COLON
							.toString() + getAllCardTypes[0]);
			// Only the first opened reader is handled.
			switch (getAllCardTypes[0]) {
			case COMMON_ICCARD:
				UMSSwipeBasic.CheckCardResult t = UMSSwipeBasic.CheckCardResult.ICC;

				// A new EMV controller bound to emvControllerListener is stored in controller,
				// which the PIN, confirmation and online-result paths later use.
				controller = ((EmvModule) device
						.getStandardModule(ModuleType.COMMON_EMV))
						.getEmvTransController(emvControllerListener);
				Hashtable<String, String> checkCardMaps0 = new Hashtable<String, String>();

				initDeviceInfo();
				checkCardMaps0.put(CheckCardResultKey.deviceId.getValue(),
						deviceInfo.getCsn());
				String s0 = ISOUtils.hexString(deviceInfo.getManufacturerId());

				// Same manufacturer-code search and tusn prefixes as doReversel.
				if (s0.indexOf("01") != -1) {
					checkCardMaps0.put(OnlineProcessKey.tusn.toString(),
							"00000303" + deviceInfo.getSn());
				} else if (s0.indexOf("03") != -1) {
					checkCardMaps0.put(OnlineProcessKey.tusn.toString(),
							"00000203" + deviceInfo.getSn());
				} else if (s0.indexOf("02") != -1) {
					checkCardMaps0.put(OnlineProcessKey.tusn.toString(),
							"00000103" + deviceInfo.getSn());
				} else if (s0.indexOf("04") != -1) {
					checkCardMaps0.put(OnlineProcessKey.tusn.toString(),
							"00002103" + deviceInfo.getSn());
				} else if (s0.indexOf("05") != -1) {
					checkCardMaps0.put(OnlineProcessKey.tusn.toString(),
							"00000403" + deviceInfo.getSn());
				} else if (s0.indexOf("06") != -1) {
					checkCardMaps0.put(OnlineProcessKey.tusn.toString(),
							"00003203" + deviceInfo.getSn());
				} else if (s0.indexOf("08") != -1) {
					checkCardMaps0.put(OnlineProcessKey.tusn.toString(),
							"00000603" + deviceInfo.getSn());
				} else if (s0.indexOf("09") != -1) {
					checkCardMaps0.put(OnlineProcessKey.tusn.toString(),
							"00001103" + deviceInfo.getSn());
				}

				checkCardMaps0.put(OnlineProcessKey.SN.toString(),
						deviceInfo.getSn());

				SecurityModule securityModule0 = (SecurityModule) device
						.getStandardModule(ModuleType.COMMON_SECURITY);
				// authorizeDevice with the BCD of anthRandom supplies authData for the check-card
				// result.
				AuthorizeDeviceResponse response0 = securityModule0
						.authorizeDevice(ISOUtils
								.str2bcd(anthRandom, true));
				checkCardMaps0.put(CheckCardResultKey.authData.getValue(),
						bytes2HexString(response0.getAuthOutputData()));

				// The ICC result and onStartPboc are sent before the EMV run starts.
				onReturnCheckCardResult(t, checkCardMaps0);

				onStartPboc();
				// processCode, cardTransType and forceOnline are chosen by the option's ordinal;
				// unlisted ordinals use 0, 1 and false.
				int processCode = 0;
				int cardTransType = 1;
				boolean forceOnline = false;

				// cases follow the declaration order of PbocOption
				switch (pbocOption.ordinal()) {
				case 1:
				case 7:
				case 22:
				case 23:
					processCode = 0;
					cardTransType = 1;
					forceOnline = true;
					break;
				case 2:
				case 6:
				case 17:
					processCode = 49;
					cardTransType = 13;
					forceOnline = true;
					break;
				case 3:
					processCode = 96;
					cardTransType = 33;
					forceOnline = true;
					break;
				case 4:
					processCode = 49;
					cardTransType = 37;
					forceOnline = false;
					break;
				case 5:
					processCode = 10;
					cardTransType = 10;
					forceOnline = false;
					break;
				case 8:
				case 9:
				case 10:
				case 12:
					processCode = 3;
					cardTransType = 12;
					forceOnline = true;
					break;
				case 13:
					processCode = 0;
					cardTransType = 11;
					forceOnline = false;
					break;
				default:
					processCode = 0;
					cardTransType = 1;
					forceOnline = false;
					break;
				}

				try {

					// Set before startEmvUMS so an EMV end before onRequestOnline reads as a
					// cancel.
					isCancel = true;
					isICcardTrade = true;

					// A TRANSFER transaction type overrides the ordinal-based codes with 40 and 6.
					if (transactionType.equals(UMSSwipeBasic.TransactionType.TRANSFER)) {
						processCode = 40;
						cardTransType = 6;
					}

					logger
							.debug(NewlandMe30PosLanguage.IC_CARD_TRADE_PARAMETERS_COLON
									.toString());
					logger
							.debug("processedCode:"
									+ processCode
									+ "\ninnercode:"
									+ cardTransType
									+ "\ntradeAmount:"
									+ tradeAmount
									+ "\norderIdNow:"
									+ this.orderIdNow
									+ "\nidentifier:"
									+ identifier
									+ "\nforceOnline:"
									+ forceOnline
									+ "\nflowbcd:" + Arrays.toString(processData));

					// Starts the EMV run; later steps arrive through emvControllerListener.
					controller.startEmvUMS(processCode, cardTransType, tradeAmount,
							this.orderIdNow, identifier, forceOnline, processData);

				} catch (Exception e) {
					e.printStackTrace();
					onError(UMSSwipeBasic.ErrorCode.UNKNOWN,
							NewlandMe30PosLanguage.ERR_TRANSACTION_OF_IC_CARD
									.toString());
					// A start failure is reported as UNKNOWN and the controller is cancelled.
					controller.cancelEmv();
				}
				break;
			case COMMON_SWIPER:

				// Magnetic stripe path: reads the tracks, collects card and device fields, runs
				// the confirmation screens and reports MCR.
				Swiper swiper = (Swiper) device
						.getStandardModule(ModuleType.COMMON_SWIPER);
				try {
					// Reads all three tracks; anthRandom is passed both as hex bytes and as its
					// raw text bytes, with processData as the process data.
					this.readSwiperResult = swiper
							.readSwiperTrack(
									new SwiperReadModel[] {
											SwiperReadModel.READ_FIRST_TRACK,
											SwiperReadModel.READ_SECOND_TRACK,
											SwiperReadModel.READ_THIRD_TRACK },
									TrackSecurityPaddingType.NONE, 1,
									ISOUtils.hex2byte(anthRandom),
									processData,
									"BY_YIHEBAO_MODEL",
									anthRandom.getBytes());

					logger
							.debug(NewlandMe30PosLanguage.SWIPER_RESULT_COLON
									.toString() + readSwiperResult.toString());

				} catch (Exception e) {

					e.printStackTrace();

					// A timeout and any other read error both give BAD_SWIPE.
					if (e instanceof ProcessTimeoutException) {
						onReturnCheckCardResult(UMSSwipeBasic.CheckCardResult.BAD_SWIPE,
								new Hashtable<String, String>());
					} else {
						onReturnCheckCardResult(UMSSwipeBasic.CheckCardResult.BAD_SWIPE,
								new Hashtable<String, String>());
					}

					return;

				}

				// A non-success read code gives BAD_SWIPE with null data.
				if (readSwiperResult.getResultCode() != SwipRespCode.SUCCESS) {
					checkCardResult = UMSSwipeBasic.CheckCardResult.BAD_SWIPE;
					onReturnCheckCardResult(checkCardResult, null);
				} else {

					checkCardResult = UMSSwipeBasic.CheckCardResult.MCR;

					Hashtable<String, String> checkCardMaps = new Hashtable<String, String>();

					String cardNo = null;
					String expiryDate = null;
					try {
						initDeviceInfo();

						byte[] tempContent = this.readSwiperResult
								.getSecondTrackValidAndSeriveCode();

						// A 7-byte field splits into a 4-byte expiry date and a 3-byte service
						// code, both taken as text.
						if (tempContent != null && tempContent.length == 7) {

							byte[] temp = new byte[4];
							System.arraycopy(tempContent, 0, temp, 0,
									temp.length);

							expiryDate = new String(temp);

							temp = new byte[3];
							System.arraycopy(tempContent, 4, temp, 0,
									temp.length);
							String serviceCode = new String(temp);

							serviceCode.substring(0, 1);

							checkCardMaps.put(CheckCardResultKey.serviceCode
									.getValue(), serviceCode);

							checkCardMaps.put(CheckCardResultKey.expiryDate
									.getValue(), expiryDate);

						}
						// deviceId comes from the deviceInfo refreshed just above.
						checkCardMaps.put(CheckCardResultKey.deviceId
								.getValue(), deviceInfo.getCsn());
						checkCardMaps.put(CheckCardResultKey.trackKsn
								.getValue(), this.readSwiperResult.getKsn());

						// maskedPAN carries the account number as the swiper returned it.
						cardNo = this.readSwiperResult.getAccount().getAcctNo();

						checkCardMaps.put(CheckCardResultKey.maskedPAN
								.getValue(), cardNo);

						checkCardMaps.put(CheckCardResultKey.encTrack2Ex
								.getValue(), bytes2HexString(this.readSwiperResult
								.getSecondTrackData()));

						// Additional data holds a two-byte name length, the cardholder name, then
						// 16 more bytes; a length of 5 means bytes 2 to 6 are the name.
						byte[] tempADADData = this.readSwiperResult
								.getAdditionData();

						if (tempADADData != null) {

							byte[] tempData = new byte[2];
							System.arraycopy(tempADADData, 0, tempData, 0,
									tempData.length);
							int nameLength = ISOUtils.bytesToInt(tempData, 0,
									2, true);

							// 持卡人姓名
							byte[] nameData = new byte[nameLength];
							System.arraycopy(tempADADData, 2, nameData, 0,
									nameData.length);

							// 通道状态（16B）、保检持卡人姓名+通道状态（2B + 持卡人姓名 + 16B）

							tempData = new byte[16];
							System.arraycopy(tempADADData, 2 + nameLength,
									tempData, 0, tempData.length);

							checkCardMaps.put(
									CheckCardResultKey.cardholderName.getValue(),
									new String(nameData));

						}

					} catch (Exception e) {
						// Parsing errors are only printed; the result continues with the keys
						// gathered so far.
						e.printStackTrace();
					}

					// confirmCardInfo only prompts for GET_TRACK2; a cancel there ends the flow
					// after CANCEL has been reported.
					if (!confirmCardInfo(amountString, cardNo, expiryDate)) {
						return;
					}

					SecurityModule securityModule = (SecurityModule) device
							.getStandardModule(ModuleType.COMMON_SECURITY);

					// Authorization output goes into authData, as in the contact path.
					AuthorizeDeviceResponse response = securityModule
							.authorizeDevice(ISOUtils
									.str2bcd(anthRandom, true));

					checkCardMaps.put(CheckCardResultKey.authData.getValue(),
							bytes2HexString(response.getAuthOutputData()));

					String s = ISOUtils.hexString(deviceInfo.getManufacturerId());

					if (s.indexOf("01") != -1) {
						checkCardMaps.put(OnlineProcessKey.tusn.toString(),
								"00000303" + deviceInfo.getSn());
					} else if (s.indexOf("03") != -1) {
						checkCardMaps.put(OnlineProcessKey.tusn.toString(),
								"00000203" + deviceInfo.getSn());
					} else if (s.indexOf("02") != -1) {
						checkCardMaps.put(OnlineProcessKey.tusn.toString(),
								"00000103" + deviceInfo.getSn());
					} else if (s.indexOf("04") != -1) {
						checkCardMaps.put(OnlineProcessKey.tusn.toString(),
								"00002103" + deviceInfo.getSn());
					} else if (s.indexOf("05") != -1) {
						checkCardMaps.put(OnlineProcessKey.tusn.toString(),
								"00000403" + deviceInfo.getSn());
					} else if (s.indexOf("06") != -1) {
						checkCardMaps.put(OnlineProcessKey.tusn.toString(),
								"00003203" + deviceInfo.getSn());
					} else if (s.indexOf("08") != -1) {
						checkCardMaps.put(OnlineProcessKey.tusn.toString(),
								"00000603" + deviceInfo.getSn());
					} else if (s.indexOf("09") != -1) {
						checkCardMaps.put(OnlineProcessKey.tusn.toString(),
								"00001103" + deviceInfo.getSn());
					}

					checkCardMaps.put(OnlineProcessKey.SN.toString(),
							deviceInfo.getSn());

					// The BEA confirmation comes last, after all card and device data are
					// gathered.
					if (!confirmOnlineTransaction(amountString)) {
						return;
					}

					// MCR is reported only after both confirmations pass.
					onReturnCheckCardResult(checkCardResult, checkCardMaps);
				}
				break;

			case COMMON_NCCARD:

				UMSSwipeBasic.CheckCardResult t2 = UMSSwipeBasic.CheckCardResult.QPASS;
				final Hashtable<String, String> checkCardMaps3 = new Hashtable<String, String>();

				// Device identity and authData failures are only printed; the QPASS result is
				// still sent.
				try {

					initDeviceInfo();
					checkCardMaps3.put(CheckCardResultKey.deviceId.getValue(),
							deviceInfo.getCsn());
					String s2 = ISOUtils.hexString(deviceInfo.getManufacturerId());
					if (s2.indexOf("01") != -1) {
						checkCardMaps3.put(OnlineProcessKey.tusn.toString(),
								"00000303" + deviceInfo.getSn());
					} else if (s2.indexOf("03") != -1) {
						checkCardMaps3.put(OnlineProcessKey.tusn.toString(),
								"00000203" + deviceInfo.getSn());
					} else if (s2.indexOf("02") != -1) {
						checkCardMaps3.put(OnlineProcessKey.tusn.toString(),
								"00000103" + deviceInfo.getSn());
					} else if (s2.indexOf("04") != -1) {
						checkCardMaps3.put(OnlineProcessKey.tusn.toString(),
								"00002103" + deviceInfo.getSn());
					} else if (s2.indexOf("05") != -1) {
						checkCardMaps3.put(OnlineProcessKey.tusn.toString(),
								"00000403" + deviceInfo.getSn());
					} else if (s2.indexOf("06") != -1) {
						checkCardMaps3.put(OnlineProcessKey.tusn.toString(),
								"00003203" + deviceInfo.getSn());
					} else if (s2.indexOf("08") != -1) {
						checkCardMaps3.put(OnlineProcessKey.tusn.toString(),
								"00000603" + deviceInfo.getSn());
					} else if (s2.indexOf("09") != -1) {
						checkCardMaps3.put(OnlineProcessKey.tusn.toString(),
								"00001103" + deviceInfo.getSn());
					}

					checkCardMaps3.put(OnlineProcessKey.SN.toString(),
							deviceInfo.getSn());

					SecurityModule securityModule3 = (SecurityModule) device
							.getStandardModule(ModuleType.COMMON_SECURITY);

					AuthorizeDeviceResponse response3 = securityModule3
							.authorizeDevice(ISOUtils
									.str2bcd(anthRandom, true));

					checkCardMaps3
							.put(CheckCardResultKey.authData.getValue(),
									bytes2HexString(response3
											.getAuthOutputData()));

				} catch (Exception e0) {
					e0.printStackTrace();
				}

				onReturnCheckCardResult(t2, checkCardMaps3);

				// Marks the trade in progress before the blocking qPBOC call.
				isICcardTrade = true;

				logger
						.debug(NewlandMe30PosLanguage.CONTACTLESS_TRADE_PARAMETERS_COLON
								.toString());
				logger
						.debug("pbocOption:"
								+ pbocOption
								+ "\ntradeAmount:"
								+ tradeAmount
								+ "\norderId:"
								+ orderId
								+ "\nidentifier:"
								+ identifier
								+ "\nflowbcd:" + Arrays.toString(processData));

				// Passes the last 12 order characters as indiv; startQpboc branches on
				// pbocOptionNow.
				startQpboc(pbocOption, tradeAmount, processData, orderId,
						identifier);
				break;
			// A reader type outside the three handled ones is reported as UNKNOWN.
			default:
				String errorInfo = NewlandMe30PosLanguage.ERR_NOT_SUPPORT_CARD_TYPE
						.toString();

				onError(UMSSwipeBasic.ErrorCode.UNKNOWN, errorInfo);
				break;
			}
		}

	}

    /**
     * Turns the UMS logger's debug output on or off for the whole process through a static flag.
     */
    public void logSwitch(boolean flag) {
        RunningModel.isDebugEnabled = flag;
    }

    /*
     * 菜单
     */
    public LoadMenuResult loadMenu(MenuRoot menuRoot, int menuNo, byte[] title,
            byte[] backgroundImage, long timeOut, TimeUnit timeUnit) {
        // Runs on the caller's thread and needs a connected device; no connection check is made.
        LCD lcd = (LCD) device.getStandardModule(ModuleType.COMMON_LCD);
        LoadMenuResult result = lcd.loadMenu(menuRoot, menuNo, title,
                backgroundImage, timeOut, timeUnit);
        return result;
    }

    /**
     * Short form that leaves menu number, title and background to the LCD module.
     */
    public LoadMenuResult loadMenu(MenuRoot menuRoot, long timeOut, TimeUnit timeUnit) {
        LCD lcd = (LCD) device.getStandardModule(ModuleType.COMMON_LCD);
        LoadMenuResult result = lcd.loadMenu(menuRoot, timeOut, timeUnit);
        return result;
    }

    /**
     * Returns the LCD module's text for the chosen menu entry.
     */
    public String launchMenu(long timeout, TimeUnit timeUnit) {
        LCD lcd = (LCD) device.getStandardModule(ModuleType.COMMON_LCD);
        return lcd.launchMenu(timeout, timeUnit);

    }

    /*
     * 测试菜单
     */
    public LoadMenuResult loadTestMenu(LinkedHashMap<String, String> methodNames, int menuNo) {
        // Each map entry becomes a button menu from its key and value, in insertion order, loaded
        // with a 30-second timeout.
        MenuRoot menuRoot = MenuRoot.newInstance();
        for (Map.Entry<String, String> method : methodNames.entrySet()) {
            MenuObj menuObj = MenuObj.createButtonMenu(method.getKey(), method.getValue());
            menuRoot.addSubMenu(menuObj);
        }
        return loadMenu(menuRoot, 30, TimeUnit.SECONDS);
    }

    /**
     * Breaks text into lines of 20 GBK bytes with \r\n: a line reaching exactly 20 bytes breaks
     * after the character, and a two-byte character that would reach 21 starts the next line. 19
     * ASCII characters then a Chinese character give a break before that character, with the new
     * count at 2.
     */
    public String divideStringByPage(String originStr) {
        int splieSize = 20;
        Charset charset = Charset.forName("GBK");
        StringBuilder resultBuilder = new StringBuilder();
        int count = 0;
        for (int index = 0; index < originStr.length(); index++) {
            String subCharacterStr = originStr.substring(index, index + 1);
            int subCharacterStrLength = subCharacterStr.getBytes(charset).length;
            count = count + subCharacterStrLength;
            if (count == splieSize) {
                resultBuilder.append(subCharacterStr);
                resultBuilder.append("\r\n");
                count = 0;
            } else if (count > splieSize) {
                resultBuilder.append("\r\n");
                resultBuilder.append(subCharacterStr);
                count = subCharacterStrLength;
            } else {
                resultBuilder.append(subCharacterStr);
            }
        }
        return resultBuilder.toString();
    }

    /*
     * 在屏幕上显示文本信息
     */
    public byte drawString(String text, int timeout) {
        // Shows the wrapped text, waits for Enter or Cancel, and returns the key code;
        // showConfirmDCCAgreement treats 13 as Enter.
        text = divideStringByPage(text);
        KeyBoard keyboard = (KeyBoard) device.getStandardModule(ModuleType.COMMON_KEYBOARD);
        Set<KeyMode> keyModeSet = new HashSet<KeyMode>();
        keyModeSet.add(KeyMode.Enter);
        keyModeSet.add(KeyMode.Cancel);
        byte confirm = keyboard.readWithWords(keyModeSet, text, timeout, TimeUnit.SECONDS);
        return confirm;
    }

    /**
     * Wraps "key:value" to the 20-byte width without a trailing line break.
     */
    private void append(StringBuilder builder, String key, String value) {
        String str = key + ":" + value;
        str = divideStringByPage(str);
        builder.append(str);
    }

    /**
     * Same as append, then ends the line.
     */
    private void appendLine(StringBuilder builder, String key, String value) {
        this.append(builder, key, value);
        builder.append("\r\n");
    }

    /**
     * Adds value without wrapping and ends the line.
     */
    private void appendLine(StringBuilder builder, String value) {
        builder.append(value);
        builder.append("\r\n");
    }

    /*
     * 解析金额
     */
    private BigDecimal parseDecimal(String money) {
        // Null or empty gives zero; non-numeric text throws NumberFormatException from BigDecimal.
        if (!TextUtils.isEmpty(money)) {
            BigDecimal payMoney = new BigDecimal(money);
            return payMoney;
        }
        return BigDecimal.ZERO;
    }

    /*****************************
     * delegate回调接口
     *
     *****************************/
    private void onError(final UMSSwipeBasic.ErrorCode errorCode, final String msg) {
        // All the on* helpers below follow one pattern: optional logging, then a Runnable posted
        // to mHandler that calls the delegate if set, so the delegate runs on mHandler's thread
        // after this method returns.
        logger.error(NewlandMe30PosLanguage.ERR_OCCURRED_WHEN_TRANSACTION_ERR_CODE_COLON + "" + errorCode + ", "
                + NewlandMe30PosLanguage.ERR_MESSAGE_COLON + msg);
        mHandler.post(new Runnable() {
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onError(errorCode, msg);
                }
            }
        });
    }

    /**
     * Maps four-character codes to fixed labels, empty for any other code.
     */
    private String getManufacturer(String str) {
        return
                str.equals("0001") ? "Newland" :
                        str.equals("0002") ? "Landi" :
                                str.equals("0003") ? "Pax" :
                                        str.equals("0004") ? "Sunyard" :
                                                str.equals("0005") ? "Xinguodu" :
                                                        str.equals("0006") ? "dynamicode" :
                                                                str.equals("0007") ? "Hisense" :
                                                                        str.equals("0008") ? "Newpos" :
                                                                                str.equals("0009") ? "Centerm" : "";
    }

    /**
     * Maps four-character model codes to fixed model labels, empty for any other code.
     */
    private String getDeviceModel(String str) {
        return
                // ME31
                str.equals("0031") ? "ME31" :
                        // ME30
                        str.equals("0030") ? "ME30" :
                                // M35
                                str.equals("0035") ? "M35" :
                                        // M36
                                        str.equals("0036") ? "M36" :
                                                // D180
                                                str.equals("0180") ? "D180" :
                                                        // D200
                                                        str.equals("D200") ? "D200" :
                                                                // D210
                                                                str.equals("0210") ? "D210" :
                                                                        // Vi218
                                                                        str.equals("0218") ? "Vi218" :
                                                                                // K200
                                                                                str.equals("0200") ? "K200" :
                                                                                        // G2
                                                                                        str.equals("4702") ? "G2" :
                                                                                                // HZ-M20
                                                                                                str.equals("0020") ? "HZ-M20" :
                                                                                                        // HZ-M22
                                                                                                        str.equals("0022") ? "HZ-M22" :
                                                                                                                // P8
                                                                                                                str.equals("5008") ? "P8" :
                                                                                                                        // N58
                                                                                                                        str.equals("4E58") ? "N58" :
                                                                                                                                // C821
                                                                                                                                str.equals("0821") ? "C821" :
                                                                                                                                        // C933E
                                                                                                                                        str.equals("0933") ? "C933E" : "";
    }

    /**
     * The delegate receives the encrypted PIN and KSN exactly as passed, including the empty
     * strings used for cancel and bypass.
     */
    private void onReturnPINResult(final UMSSwipeBasic.PINResult pinResult, final String pinKsn, final String PIN) {
        mHandler.post(new Runnable() {
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onReturnPINResult(pinResult, pinKsn, PIN);
                }
            }
        });
    }

    /**
     * The posted Runnable holds the same table object, so changes made to it before the post runs
     * are visible to the delegate.
     */
    private void onRequestOnlineProcess(final Hashtable<String, String> data) {
        logger.debug("onRequestOnlineProcess:");
        mHandler.post(new Runnable() {
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onRequestOnlineProcess(data);
                }
            }
        });

    }

    /**
     * Logs the result kind, then posts the table as given, which may be null for BAD_SWIPE.
     */
    private void onReturnCheckCardResult(final UMSSwipeBasic.CheckCardResult checkCardResult, final Hashtable<String, String> decodeData) {
        logger.debug("onReturnCheckCardResult");
        logger.debug("CheckCardResult:" + checkCardResult);
        mHandler.post(new Runnable() {
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onReturnCheckCardResult(checkCardResult, decodeData);
                }
            }
        });
    }

    /**
     * Every transaction outcome in this class, approved, declined, cancelled or terminated,
     * funnels through this helper.
     */
    private void onReturnTransactionResult(final UMSSwipeBasic.TransactionResult transactionResult,
                                           final Hashtable<String, String> transactionInfo) {
        logger.debug("onReturnTransactionResult");
        logger.debug("TransactionResult:" + transactionResult);
        mHandler.post(new Runnable() {
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onReturnTransactionResult(transactionResult, transactionInfo);
                }
            }
        });
    }

    /**
     * Used for progress hints and the reversal flag/count display.
     */
    private void onDisplayText(final String msg) {
        mHandler.post(new Runnable() {
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onDisplayText(msg);
                }
            }
        });
    }

    private void onWaitingForCard() {
        mHandler.post(new Runnable() {
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onWaitingForCard();
                }
            }
        });

    }

    private void onStartPboc() {
        mHandler.post(new Runnable() {
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onStartPboc();
                }
            }
        });

    }

    private void onReturnUpdateRIDResult(final boolean result) {
        mHandler.post(new Runnable() {
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onReturnUpdateRIDResult(result);
                }
            }
        });

    }

    private void onReturnPowerOnIccResult(final boolean success, final String ksn, final String atr, final int atrLength) {
        mHandler.post(new Runnable() {
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onReturnPowerOnIccResult(success, ksn, atr, atrLength);
                }
            }
        });

    }

    private void onReturnPowerOffIccResult(final boolean success) {
        mHandler.post(new Runnable() {
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onReturnPowerOffIccResult(success);
                }
            }
        });
    }

    private void onReturnApduResult(final boolean success, final String apdu, final int apduLength) {
        mHandler.post(new Runnable() {
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onReturnApduResult(success, apdu, apduLength);
                }
            }
        });

    }

    private void onReturnUpdateAIDResult(final boolean result) {
        mHandler.post(new Runnable() {
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onReturnUpdateAIDResult(result);
                }
            }
        });

    }

    private void onDeviceDisconnected() {
        logger.debug("----------------------->onDeviceDisconnected");
        mHandler.post(new Runnable() {
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onDeviceDisconnected();
                }
            }
        });
    }

    private void onDeviceConnected() {
        logger.debug("---------------------->onDeviceConnected");
        mHandler.post(new Runnable() {
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onDeviceConnected();
                }
            }
        });

    }

    private void onReturnCheckDeviceResult(final boolean correctness) {
        mHandler.post(new Runnable() {
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onReturnCheckDeviceResult(correctness);
                }
            }
        });

    }

    private void onReturnDeviceInfo(final Hashtable<String, String> deviceInfoData) {
        mHandler.post(new Runnable() {
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onReturnDeviceInfo(deviceInfoData);
                }
            }
        });

    }

    private void onReturnAuthenticateDeviceResult(final String data, final String ksn) {
        mHandler.post(new Runnable() {
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onReturnAuthenticateDeviceResult(data,
                            ksn);
                }
            }
        });

    }

    private void onReturnKsn(final Hashtable<String, String> ksnData) {
        logger.debug("onReturnKsn()");
        mHandler.post(new Runnable() {
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onReturnKsn(ksnData);
                }
            }
        });

    }

    /**
     * Sent whenever checkBTState finds the state DISCONNECTED.
     */
    private void onNoDeviceDetected() {
        logger.debug("----------------->onNoDeviceDetected");
        mHandler.post(new Runnable() {
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onNoDeviceDetected();
                }
            }
        });

    }

    /**
     * The only callback that carries Object values, so offline transaction lists can be nested.
     */
    private void onReturnOfflineInquiry(final Hashtable<String, Object> result) {
        mHandler.post(new Runnable() {
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onReturnOfflineInquiry(result);
                }
            }
        });
    }

    /**
     * Logs only a masked PAN while the delegate receives the full PAN.
     */
    private void onReturnPAN(final String pan) {
        // only the first six and last four digits of the card number are logged
        String maskedPan = pan == null ? null
                : pan.length() > 10 ? pan.substring(0, 6) + "****" + pan.substring(pan.length() - 4) : "****";
        logger.error("PAN:" + maskedPan);
        mHandler.post(new Runnable() {
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onReturnPAN(pan);
                }
            }
        });
    }

    private void onBatteryLow(final UMSSwipeBasic.BatteryStatus status) {
        logger.debug("---------------------------->onBatteryLow");
        mHandler.post(new Runnable() {
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onBatteryLow(status);
                }
            }
        });

    }

    /**
     * Maps NORMAL to OK, OUTOF_PAPER to NO_PAPER and any other printer result, including null, to
     * FAIL.
     */
    private UMSSwipeBasic.PrintInfoResult doResult(PrinterResult result) {
        UMSSwipeBasic.PrintInfoResult printResult = null;
        if (result == PrinterResult.NORMAL) {
            printResult = UMSSwipeBasic.PrintInfoResult.OK;
        } else if (result == PrinterResult.OUTOF_PAPER) {
            printResult = UMSSwipeBasic.PrintInfoResult.NO_PAPER;
        } else {
            printResult = UMSSwipeBasic.PrintInfoResult.FAIL;
        }
        return printResult;
    }

    private void onReturnPrintInfoResult(final UMSSwipeBasic.PrintInfoResult result) {
        mHandler.post(new Runnable() {
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onReturnPrintInfoResult(result);
                }
            }
        });

    }

    /**
     * The second argument is progress text for LOADING and the failure message for FAILED.
     */
    private void onReturnUpgradeFirmwareProgress(final UMSSwipeBasic.UpgradeFirmwareInfo info, final String devInfo) {
        mHandler.post(new Runnable() {
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onReturnUpgradeFirmwareProgress(info,
                            devInfo);
                }
            }
        });

    }

    private void onReturnGetOfflineTransactionInfoResult(
            final Hashtable<String, String> data) {
        mHandler.post(new Runnable() {
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate
                            .onReturnGetOfflineTransactionInfoResult(data);
                }
            }
        });
    }

    /**
     * status carries the count of offline transactions.
     */
    private void onReturnGetOfflineTransactionsResult(
            final int status,
            final ArrayList<Hashtable<String, String>> arrData) {
        mHandler.post(new Runnable() {
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onReturnGetOfflineTransactionsResult(
                            status, arrData);
                }
            }
        });

    }

    /**
     * Shows the DCC offer (CNY amount, rate, markup, foreign amount) and reads key 1 or 2; key 1
     * then requires Enter on the disclosure screen. The result code is "00" for accepted
     * disclosure, "02" for CNY, and "01" otherwise.
     */
    @Override
    public void showConfirmDCCAgreement(Hashtable<String, String> info) throws Exception {
        // Missing keys give null text in the display rather than an error.
        String seller = info.get("disclosure");
        String dccAmount = info.get("amountForeignCurrency");
        String dccCurrencyCode = info.get("foreignCurrencyCode");
        BigDecimal dcc = BigDecimal.ZERO;
        if(dccCurrencyCode != null) {
            // Foreign amount arrives in minor units and is converted to two decimals, e.g. "12345"
            // becomes 123.45. It stays zero when no currency code is given.
            dcc = parseDecimal(dccAmount).divide(BigDecimal.valueOf(100)).setScale(2, RoundingMode.HALF_DOWN);
        }

        // amountCny is in minor units: "10000" becomes 100.00, and a missing value gives 0.00.
        String amountCny = parseDecimal(info.get("amountCny"))
                .setScale(2, RoundingMode.HALF_DOWN).divide(BigDecimal.valueOf(100))
                .setScale(2, RoundingMode.HALF_DOWN).toString();
        String rate = info.get("rate");
        String markup = info.get("markup");

        StringBuilder dispalyBuilder = new StringBuilder();
        appendLine(dispalyBuilder, "CNY", amountCny);
        // countCny and countRate measure GBK bytes before and after the rate and markup text; if
        // that text is over 20 bytes, two spaces separate it from the foreign line instead of a
        // line break.
        int countCny = dispalyBuilder.toString().getBytes("GBK").length;
        append(dispalyBuilder, NewlandMe30PosLanguage.SHOW_CONFIRM_DCC_AGREEMENT_EXCHANGE_RATE.toString(), rate);
        dispalyBuilder.append("  ");
        append(dispalyBuilder, NewlandMe30PosLanguage.SHOW_CONFIRM_DCC_AGREEMENT_RAISE_PRICE.toString(), markup);
        int countRate = dispalyBuilder.toString().getBytes("GBK").length;
        if(countRate - countCny > 20){
            dispalyBuilder.append("  ");
        }else{
            dispalyBuilder.append("\r\n");
        }
        appendLine(dispalyBuilder, dccCurrencyCode, dcc.toString());
        // The last line offers 1 for the foreign currency and 2 for CNY.
        dispalyBuilder.append("1."+ dccCurrencyCode + "          2.CNY" + "\r\n");
        String displayTxt = dispalyBuilder.toString();
        System.out.println(displayTxt);
        Set<KeyMode> keys = new HashSet<KeyMode>();
        keys.add(KeyMode.NUM_1);
        keys.add(KeyMode.NUM_2);
        // Waits up to 30 seconds for key 1 or 2.
        byte selectKey = ((KeyBoard)device.getStandardModule(ModuleType.COMMON_KEYBOARD)).readWithWords(keys, displayTxt, 30, TimeUnit.SECONDS);
        logger.debug("showConfirmDCCAgreement selectKey = " + selectKey);
        // Stays "01" when no choice is made or the disclosure is not confirmed.
        String dccAcceptResult = "01";
        switch (selectKey) {
            case 49: // key '1'
                // The disclosure text is wrapped and shown with a 30-second wait.
                byte disclosureKey = drawString(seller, 30);
                logger.debug("showConfirmDCCAgreement disclosureKey = " + disclosureKey);
                // anything other than the enter key (13) cancels the transaction
                if (disclosureKey != 13) {
                    if(controller != null) {
                        controller.cancelEmv();
                    }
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
        // Delivered directly on the calling thread, not through mHandler, and assumes the delegate
        // has been set.
        umsSwipeBasicDelegate.onReturnConfirmDCCAgreementResult(dccAcceptResult);
    }
    
    @Override
    public void notifyLanguageSwitch(String languageCode) {
        // Switching on a String uses equals, so a null languageCode throws NullPointerException;
        // any other unlisted code throws IllegalArgumentException.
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
        // The device LCD follows the new language only when a live device is connected; later text
        // always uses the new setting.
        if (device != null && device.isAlive()) {
            ((LCD)device.getStandardModule(ModuleType.COMMON_LCD)).setLanguage(NewlandMe30PosLanguage.getLanguage());
        }
    }

	/**
	 * Starts the plain PIN prompt for a given account mode and value, for manual testing.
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
     * Overwrites pbocOptionNow with GET_TRACK2 to show the confirmation screen with fixed values,
     * replacing any transaction state held in that field.
     */
    public boolean testConfirm1() {
        pbocOptionNow = UMSSwipeBasic.PbocOption.GET_TRACK2;
        return confirmCardInfo("100.00","623063000100010001","201801");
    }

    /**
     * Overwrites pbocOptionNow and currencySymbolNow so the BEA confirmation screen appears for
     * 100.00.
     */
    public boolean testConfirm2() {
        pbocOptionNow = UMSSwipeBasic.PbocOption.BEA_ONLINE_PAY;
        currencySymbolNow = "SGD";
        return confirmOnlineTransaction("100.00");
    }

    /**
     * True for any non-null text, including empty text.
     */
    private boolean checkString(String text) {
        return text != null;
    }

    /**
     * Hashtable rejects null values, so fields pass through here before being stored.
     */
    private String getString(String text) {
        return text == null ? "" : text;
    }

    /**
     * "12345678901234" gives "123456****1234"; 10 characters or fewer give "****".
     */
    private String maskPan(String pan) {
        return pan == null ? null
                : pan.length() > 10 ? pan.substring(0, 6) + "****" + pan.substring(pan.length() - 4) : "****";
    }

    /**
     * No audio transport; both audio methods are empty.
     */
    @Override
	public void startAudio() {
		
	}

	@Override
	public void stopAudio() {
		
	}

    /**
     * Same text as API_VERSION.
     */
    @Override
    public String getApiVersion() {
        return "NewlandME30_Android_Driver_3.0.0.2";
    }

    /**
     * Both application-selection methods are empty, matching the empty onRequestSelectApplication
     * callback.
     */
    @Override
    public void cancelSelectApplication() {
        
    }

    @Override
    public void selectApplication(int appIndex) {
        
    }

    /**
     * Same wait/notify handshake as EventHolder, with startWait2 as the waiting method.
     */
    private class EventWaiter<T extends DeviceEvent> implements DeviceEventListener<T> {
        private T event;
        private final Object syncObj = new Object();
        private boolean isClosed = false;
    
        void startWait2() throws InterruptedException {
            synchronized(syncObj) {
                if(!this.isClosed) {
                    syncObj.wait();
                }
            }
        }
    
        @Override
        public void onEvent(T t, Handler handler) {
            this.event = t;
            synchronized(syncObj) {
                this.isClosed = true;
                syncObj.notify();
            }
        }
    
        @Override
        public Handler getUIHandler() {
            return null;
        }
    
    }
    
    //offline inquiry key
    public enum OfflineInquiryKey {
        /**
         * Key names for offline inquiry replies: PAN, Balance and Transactions are top-level keys,
         * while Merchant, Amount, Type and Time label each transaction map.
         */
        PAN,
        Balance,
        Transactions,
        Merchant,
        Amount,
        Type,
        Time;
    }
    
    /**
     * KSN reply keys; device_id maps to "deviceId", the others to their own names.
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
    
    /**
     * Key texts for getDeviceInfo's reply, each equal to the constant's name, so getValue and
     * toString agree.
     */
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
     * Same two-logger output as the logger class with a fixed tag; error2 also writes at debug
     * level.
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
}
