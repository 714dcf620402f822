package com.newland.umsswipe.impl;
import android.os.Handler;
import android.text.TextUtils;

import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.chinaums.umsswipe.api.UMSSwipeICC;
import com.chinaums.umsswipe.api.UMSSwipeICCDelegate;
import com.newland.mtype.Device;
import com.newland.mtype.DeviceInvokeException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtype.common.NewlandMe30PosLanguage;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.lcd.LCD;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.PinInput;
import com.newland.mtype.module.common.pin.PinInputFinishedEvent;
import com.newland.mtype.module.common.pin.PinManageType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.swiper.ReadUmsSwiperResult;
import com.newland.mtype.util.ISOUtils;
import com.newland.umsswipe.log.DeviceLoggerFactory;
import com.newland.umsswipe.log.MyDeviceLogger;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class NewlandMe30Pos implements UMSSwipeICC {
	private Device device;
	private UMSSwipeICCDelegate umsSwipeBasicDelegate;
	ReadUmsSwiperResult readSwiperResult;

	private UMSSwipeBasic.PbocOption pbocOptionNow;
	private UMSSwipeBasic.TransactionType transactionTypeNow;
	private String currencySymbolNow;
	private String mIdentifier;
	private EmvTransController controller;
	Hashtable<String, String> data;
	private Boolean isICcardTrade = false;

	private boolean isUseCDCVM;
	private boolean isUseBINA;
	private boolean isUseBINB;
	private boolean isNeedPIN;
	private String qpsLimit;
	private boolean isLimit;
	private String binTables;
	private boolean isReversel = false;

	/**
	 * Every message goes to both loggers; error() also logs at debug level.
	 */
	static class logger {
		private static DeviceLogger newlandLogger = com.newland.mtype.log.DeviceLoggerFactory
				.getLogger("NewlandMe30Pos");
		private static MyDeviceLogger umsLogger = DeviceLoggerFactory
				.getLogger("NewlandMe30Pos");

		public static void debug(String format) {
			umsLogger.debug(format);
			newlandLogger.debug(format);
		}

		public static void error(String format) {
			umsLogger.debug(format);
			newlandLogger.debug(format);
		}
	}

	public static final Integer TIMEOUT = 60;

	public enum OnlineProcessKey {
		cardSeqNum, PAN, pbocKsn, icData, trackKsn, encTrack2Ex, pinKsn, encPIN, respCode, authCode, orderId, scriptData, tcData, reversalData, tusn, SN
	}

	@Override
	public void checkCard(
			UMSSwipeBasic.PbocOption option,
			UMSSwipeBasic.TransactionType transactionType,
			final Hashtable<String, String> transactionParams) {

		if (UMSSwipeBasic.PbocOption.GET_CARD_INFO
				.equals(option)) {
			// Card info is read on its own thread; JSON errors go to the delegate as
			// INPUT_INVALID, while any other exception is only logged and the caller gets no
			// callback.
			new Thread(new Runnable() {
				@Override
				public void run() {
					logger.debug("getcard:");
					try {
						getCardInfo(transactionParams);
					} catch (JSONException e) {
						logger.debug("getcard JSONException:" + e.toString());
						e.printStackTrace();
						umsSwipeBasicDelegate.onError(
								UMSSwipeBasic.ErrorCode.INPUT_INVALID,
								e.getMessage());
					} catch (Exception e) {
						logger.debug("getcard Exception:" + e.toString());
					}
				}
			}).start();
		} else {
			// isICcardTrade is cleared at the start of every checkCard call, before the card type
			// is known.
			isICcardTrade = false;
			final String orderId = transactionParams.get("orderId");
			final String trackRandom = transactionParams.get("trackRandom");
			final String authRandom = transactionParams.get("authRandom");
			final String currencySymbol = transactionParams
					.get("currencySymbol");
			final BigDecimal amount = parseDecimal(transactionParams.get("amount"));
			final String terminalTime = transactionParams
					.get("terminalTime");
			final String identifier = transactionParams.get("identifier");
			pbocOptionNow = option;
			transactionTypeNow = transactionType;
			currencySymbolNow = currencySymbol;
			mIdentifier = identifier;
			// These flags are reset on every non-card-info call so that values from an earlier
			// transaction never carry over; a missing key keeps the default set here.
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
			if (transactionParams.get("isUseCDCVM") != null) {
				// Any value other than the exact lowercase string "true" turns the flag off,
				// including "TRUE" and "1".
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
			if (transactionParams.get("qpsLimit") != null) {
				// A qpsLimit that is not a number throws NumberFormatException here, before the
				// worker thread starts.
				qpsLimit = transactionParams.get("qpsLimit");
	            // qpsLimit and amount are both divided by 100 and set to two decimal places before
	            // comparing; for example qpsLimit "30000" gives 300.00, and amount 25000 gives
	            // 250.00.
	            BigDecimal m = (new BigDecimal(qpsLimit)).divide(new BigDecimal(100)).setScale(2, RoundingMode.HALF_DOWN);
	            // amount is turned back into a string and reparsed; if parseDecimal returned null
	            // this builds a BigDecimal from "null" and throws on the caller's thread.
	            BigDecimal n = ((new BigDecimal(amount + "")).divide(new BigDecimal(100))).setScale(2, RoundingMode.HALF_DOWN);
	            // compareTo returns only -1, 0 or 1, so "!= 1" means the amount is at or below the
	            // limit; an amount equal to the limit still sets isLimit.
	            if (n.compareTo(m) != 1) {
	            	isLimit = true;
	            }
			}
			// binTables is not reset above, so when the key is absent the table from the previous
			// call stays in effect.
			if (transactionParams.get("binTables") != null) {
				binTables = transactionParams.get("binTables");
			}
			logger.debug("isUseCDCVM:" + isUseCDCVM);
			logger.debug("isUseBINA:" + isUseBINA);
			logger.debug("isUseBINB:" + isUseBINB);
			logger.debug("isNeedPIN:" + isNeedPIN);
			logger.debug("qpsLimit:" + qpsLimit + ",isLimit=" + isLimit);
			logger.debug("binTables:" + getString(binTables));
			new Thread(new Runnable() {
				@Override
				public void run() {
					logger.debug("checkCard startThread ——>");
					try {
						// Bluetooth is checked on the worker thread because the device calls
						// block; when there is no link, only onNoDeviceDetected is reported.
						if (!checkBTState()) {
							logger.error("checkBTState ——> NoDeviceDetected return ——>");
							onNoDeviceDetected();
							return;
						}
						// A pending reversal is handled first, and the card read is skipped
						// entirely for this call; the caller has to call checkCard again
						// afterwards.
						if (doReversel()) {
						    logger.debug("doReversel ——>");
						    return;
						}
						// The order id is sent to the device before isReversel is cleared and
						// before the card is read, so the device already holds it when checkCard0
						// runs.
						setStringParams(40707, orderId);
						isReversel = false;
						final String hintOnScreen = transactionParams
								.get("hintOnScreen");
						String displayMessage = TextUtils.isEmpty(hintOnScreen) ? NewlandMe30PosLanguage.CHECK_CARD
								.toString() : hintOnScreen;
						logger.debug("invoke checkCard0 ——>");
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

	@Override
	public void requestPIN() {
		// For the two BEA online options, requestPIN does nothing and no callback is made.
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
						// readSwiperResult must hold the result of an earlier swipe; if it is null
						// the resulting exception is caught below and only the screen is cleared,
						// with no callback.
						startPininput(
								AccountInputType.USE_ACCT_HASH,
								readSwiperResult.getAccount()
										.getAcctHashId());
					} catch (Exception e) {
						e.printStackTrace();
						// This clears the device screen after a failure so the PIN prompt does not
						// stay on it.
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
			// Working key 1 with fixed key management; the 60-second TIMEOUT covers the whole PIN
			// entry.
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
											.println("cancel----------------------------------------------------");
									// 用户取消

									onReturnPINResult(
											UMSSwipeBasic.PINResult.CANCEL, "",
											"");

								} else if (e.isSuccess()) {
									UMSSwipeBasic.PINResult result = UMSSwipeBasic.PINResult.ENTERED;
									// Only the first 16 hex characters (8 bytes) of the KSN are
									// passed on as the random factor.
									String randomFactor = ISOUtils.hexString(e
											.getKsn()).substring(0, 16);
									String pin = ISOUtils.hexString(
											e.getEncrypPin()).replaceAll(" ", "");

									// An encrypted block containing sixteen zero hex digits is
									// treated as "no PIN entered", and is reported as BYPASS with
									// empty values.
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
									// A DeviceInvokeException whose message contains
									// "nativeCode:06" is reported as a user cancel, not as an
									// error.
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
									// When the event is neither canceled, successful nor failed, a
									// callback is made only if it carries an exception; otherwise
									// the caller hears nothing.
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
	 * This is the PIN step inside an EMV flow: on success it writes pinKsn and encPIN into data
	 * and always ends with onRequestOnlineProcess, so data must already be filled by the EMV path.
	 */
	private void startPininputInPboc(AccountInputType accountInputType,
			String acctHashId) {
		logger.debug("----------------->startPininputInPboc");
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
									// A cancel here also ends the transaction as TERMINATED,
									// unlike startPininput, which reports only the PIN result.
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
									data.put(OnlineProcessKey.pinKsn.toString(),
											psamksn);
									data.put(OnlineProcessKey.encPIN.toString(), pin);
									// For cancel, refund, inquiry and the pre-authorization types,
									// finishEmv is called before the online request is made.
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
									// For payment and load types, a reversal is marked as needed
									// before going online, so that an interrupted online step can
									// be reversed on the next checkCard.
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
										// A PIN timeout inside the EMV flow ends the transaction
										// as TERMINATED instead of returning a PIN result.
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
}
