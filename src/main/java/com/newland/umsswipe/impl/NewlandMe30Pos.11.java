package com.newland.umsswipe.impl;
import android.os.Handler;
import android.text.TextUtils;

import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.chinaums.umsswipe.api.UMSSwipeICC;
import com.newland.mtype.Device;
import com.newland.mtype.ModuleType;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtype.common.NewlandMe30PosLanguage;
import com.newland.mtype.event.DeviceEvent;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.module.common.cardreader.CardReader;
import com.newland.mtype.module.common.cardreader.OpenCardReaderEvent;
import com.newland.mtype.module.common.emv.EmvModule;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.security.AuthorizeDeviceResponse;
import com.newland.mtype.module.common.security.GetDeviceInfo;
import com.newland.mtype.module.common.security.SecurityModule;
import com.newland.mtype.module.common.swiper.ReadUmsSwiperResult;
import com.newland.mtype.module.common.swiper.SwipRespCode;
import com.newland.mtype.module.common.swiper.Swiper;
import com.newland.mtype.module.common.swiper.SwiperReadModel;
import com.newland.mtype.module.common.swiper.TrackSecurityPaddingType;
import com.newland.mtype.util.ISOUtils;
import com.newland.umsswipe.log.DeviceLoggerFactory;
import com.newland.umsswipe.log.MyDeviceLogger;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

/*
 * This implementation adapts the NewLand CardReader SDK callbacks to the
 * Chinaums UMSSwipeICC interface.
 */
public class NewlandMe30Pos implements UMSSwipeICC {

	public static final Integer TIMEOUT = 60;

	private String amountString;

	private EmvTransController controller;

	private Device device;

	private GetDeviceInfo deviceInfo;

	private String orderIdNow;

	private UMSSwipeBasic.PbocOption pbocOptionNow;

	ReadUmsSwiperResult readSwiperResult;

	private Boolean isICcardTrade = false;

	private boolean isCancel = false;

	public enum CheckCardResultKey {
		trackKsn("trackKsn"),
		maskedPAN("maskedPAN"),
		cardholderName("cardholderName"),
		expiryDate("expiryDate"),
		serviceCode("serviceCode"),
		encTrack2Ex("encTrack2Ex"),
		deviceId("deviceId"),
		encTrack2RSA("encTrack2RSA"),
		authData("authData");

		private String value;

		CheckCardResultKey(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * Turns the asynchronous openCardReader callback into a blocking wait. One holder serves one
	 * open call.
	 */
	private class EventHolder<T extends DeviceEvent> implements DeviceEventListener<T> {
		private T event;
		private final Object syncObj = new Object();
		private boolean isClosed = false;

		@Override
		public void onEvent(T event, Handler handler) {
			// The event is stored before taking the lock, and startWait reads it only after the
			// lock is released, so the caller sees the event once it is woken.
			this.event = event;
			synchronized (syncObj) {
				isClosed = true;
				syncObj.notify();
				return;
			}
		}

		void startWait() throws InterruptedException {
			synchronized (syncObj) {
				// Checks the flag so that an event arriving before startWait is not missed;
				// without it the wait would never be notified. Only a single wait per holder is
				// supported, because the flag is never reset.
				if (!isClosed) {
					syncObj.wait();
				}
				return;
			}
		}

		@Override
		public Handler getUIHandler() {
			// Returns no UI handler; onEvent ignores the handler it is passed.
			return null;
		}
	}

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
		SN
	}

	/**
	 * Sends each message to both the UMS logger and the Newland logger under the same tag.
	 */
	static class logger {
		private static MyDeviceLogger umsLogger = DeviceLoggerFactory
				.getLogger("NewlandMe30Pos");
		private static DeviceLogger newlandLogger = com.newland.mtype.log.DeviceLoggerFactory
				.getLogger("NewlandMe30Pos");

		public static void debug(String message) {
			umsLogger.debug(message);
			newlandLogger.debug(message);
		}

		/**
		 * Errors are logged at debug level to both loggers.
		 */
		public static void error(String message) {
			umsLogger.debug(message);
			newlandLogger.debug(message);
		}
	}

	private void checkCard0(String orderIdNow, String trackRandom,
			String anthRandom, UMSSwipeBasic.PbocOption pbocOption,
			UMSSwipeBasic.TransactionType transactionType, String currency,
			BigDecimal amount, final String DisplayText, String deviceid,
			String identifier) {

		logger.debug("checkCard0 ————> ");

		if (null == currency) {
			currency = "";
		}

		getDeviceDate(deviceid);

		isICcardTrade = false;
		this.orderIdNow = orderIdNow;
		logger.debug("orderId: " + orderIdNow);

		// Guard for the substring below, which needs at least 12 characters; a shorter id ends the
		// call with INPUT_INVALID before any device work.
		if (orderIdNow.length() < 12) {
			logger.error("orderId.length() < 12 ————> ");
			onError(UMSSwipeBasic.ErrorCode.INPUT_INVALID,
					NewlandMe30PosLanguage.ERR_ORDER_ID_LESS_THAN_12
							.toString());
			return;
		}
		// Only the last 12 characters are used; they are packed into 6 BCD bytes and sent to the
		// reader as the start of processData. For example, "20240000123456789" yields
		// "000123456789".
		String orderId = orderIdNow.substring(orderIdNow.length() - 12);
		UMSSwipeBasic.CheckCardResult checkCardResult = UMSSwipeBasic.CheckCardResult.NONE;
		// The amount arrives in fen and is converted to yuan with two decimals, e.g. 1234 gives
		// 12.34. This conversion runs before the negative check below, so a negative amount is
		// still logged before being rejected.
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

		if (cardReader == null) {
			logger.error("cardReader = null ————> ");
			String errorString = NewlandMe30PosLanguage.ERR_OPEN_SWIPE_CARD_MACHINE
					.toString();
			onNoDeviceDetected();
			return;
		}
		logger.debug("start WaitingForCard ————> ");
		onWaitingForCard();

		ModuleType[] supportedTypes = null;

		EventHolder<OpenCardReaderEvent> waiter = new EventHolder<OpenCardReaderEvent>();

		logger.debug("pbocOption: " + pbocOption.toString());
		// Chooses which readers to open from the option: MSC_PAY opens only the swiper,
		// ONLINE_CREDIT_FOR_LOAD opens only the IC slot, the MUST_QPASS options open IC and
		// contactless, the offline options open the swiper and contactless, and the online options
		// plus any option not listed open all three.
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
					// The second comparison checks the field pbocOptionNow rather than the
					// parameter, so its result depends on the option stored by an earlier call.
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

		amountString = tradeAmount.toString();
		logger.debug("amount = " + tradeAmount + "—————>");

		try {
			StringBuilder sb = new StringBuilder();

			// The amount line is shown only for a positive amount and is never shown for
			// GET_TRACK2 or the BEA options; a zero amount shows just the centred text.
			if (amount.compareTo(new BigDecimal(0)) > 0
					&& !UMSSwipeBasic.PbocOption.GET_TRACK2.equals(pbocOption)
					&& !UMSSwipeBasic.PbocOption.BEA_ONLINE_PAY.equals(pbocOption)
					&& !UMSSwipeBasic.PbocOption.BEA_CNY_ONLINE_PAY.equals(pbocOption)) {

				sb.append(NewlandMe30PosLanguage.AMOUNT_COLON.toString());
				// cases follow the declaration order of LanguageType: Chinese, then English
				switch (NewlandMe30PosLanguage.getLanguage().ordinal()) {
				// When the currency is empty or the yuan sign, a unit suffix follows the amount.
				// The dollar sign is prefixed directly, and any other currency is followed by a
				// space.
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
			sb.append("\r\n");
			sb.append("\r\n");
			// Centres DisplayText on a 20-byte line measured in GBK, where a Chinese character
			// takes 2 bytes; e.g. a 6-character Chinese text is 12 bytes, giving (20-12)/2 = 4
			// leading spaces. Text of 20 bytes or more gets no padding.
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

			cardReader
					.openCardReader(supportedTypes, TIMEOUT.intValue(),
							TimeUnit.SECONDS, sb.toString(), waiter);
			// Blocks this thread until the reader reports an event. A timeout can surface either
			// here as an exception or on the event itself.
			waiter.startWait();

		} catch (Exception e) {
			e.printStackTrace();
			cardReader.closeCardReader();

			// Timeouts map to NO_RESPONSE and every other failure maps to BAD_SWIPE. In this path
			// the BAD_SWIPE result carries a null map, not an empty one.
			if (e instanceof ProcessTimeoutException) {
				onReturnCheckCardResult(UMSSwipeBasic.CheckCardResult.NO_RESPONSE,
						new Hashtable<String, String>());
			} else {
				onReturnCheckCardResult(UMSSwipeBasic.CheckCardResult.BAD_SWIPE, null);
			}

			return;
		}

		OpenCardReaderEvent result = waiter.event;

		if (result == null) {
			onReturnCheckCardResult(UMSSwipeBasic.CheckCardResult.BAD_SWIPE,
					new Hashtable<String, String>());
			return;
		}

		if ((result.getException() != null)
				&& ((result.getException() instanceof ProcessTimeoutException))) {
			onReturnCheckCardResult(UMSSwipeBasic.CheckCardResult.NO_RESPONSE,
					new Hashtable<String, String>());
			return;
		}

		ModuleType[] getAllCardTypes = result.getOpenedCardReaders();

		// A user cancel, or an empty list of opened readers, reports NONE instead of an error.
		if ((result.isUserCanceled())
				|| (getAllCardTypes == null || getAllCardTypes.length <= 0)) {
			onReturnCheckCardResult(UMSSwipeBasic.CheckCardResult.NONE,
					new Hashtable<String, String>());
			return;
		}

		if (!result.isSuccess()) {
			onReturnCheckCardResult(UMSSwipeBasic.CheckCardResult.BAD_SWIPE,
					new Hashtable<String, String>());
		} else {

			// Holds the 6 BCD bytes of the 12-digit orderId followed by trackRandom in BCD, and is
			// passed to both the EMV and the swiper paths.
			final byte[] processData = ISOUtils.concat(
					ISOUtils.str2bcd(orderId, true),
					ISOUtils.str2bcd(trackRandom, true));

			logger.debug("orderid:" + orderId + " trackRandom: "
					+ trackRandom + " anthrandom:" + anthRandom);

			logger
					.debug(NewlandMe30PosLanguage.OPEN_CARD_READER_TYPE_COLON
							.toString() + getAllCardTypes[0]);
			// Only the first reader that was opened decides the flow.
			switch (getAllCardTypes[0]) {
			case COMMON_ICCARD:
				UMSSwipeBasic.CheckCardResult t = UMSSwipeBasic.CheckCardResult.ICC;

				controller = ((EmvModule) device
						.getStandardModule(ModuleType.COMMON_EMV))
						.getEmvTransController(emvControllerListener);
				Hashtable<String, String> checkCardMaps0 = new Hashtable<String, String>();

				initDeviceInfo();
				checkCardMaps0.put(CheckCardResultKey.deviceId.getValue(),
						deviceInfo.getCsn());
				String s0 = ISOUtils.hexString(deviceInfo.getManufacturerId());

				// Builds the tusn value from a prefix chosen by the first matching substring of
				// the manufacturer id in hex, followed by the SN. The order of the checks matters
				// because the hex string can contain more than one pattern. If nothing matches, no
				// tusn entry is added. The same table appears in the swiper and contactless
				// branches and must be kept in step with this one.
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
				AuthorizeDeviceResponse response0 = securityModule0
						.authorizeDevice(ISOUtils
								.str2bcd(anthRandom, true));
				checkCardMaps0.put(CheckCardResultKey.authData.getValue(),
						bytes2HexString(response0.getAuthOutputData()));

				// The ICC result is reported before EMV starts, so the caller receives the device
				// and auth data first.
				onReturnCheckCardResult(t, checkCardMaps0);

				onStartPboc();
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

					isCancel = true;
					isICcardTrade = true;

					// A TRANSFER overrides whatever the option mapping chose.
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

					controller.startEmvUMS(processCode, cardTransType, tradeAmount,
							this.orderIdNow, identifier, forceOnline, processData);

				} catch (Exception e) {
					e.printStackTrace();
					onError(UMSSwipeBasic.ErrorCode.UNKNOWN,
							NewlandMe30PosLanguage.ERR_TRANSACTION_OF_IC_CARD
									.toString());
					// Cancels EMV after a failed start. If the failure happened before
					// startEmvUMS, cancelEmv is still called on this controller.
					controller.cancelEmv();
				}
				break;
			case COMMON_SWIPER:

				Swiper swiper = (Swiper) device
						.getStandardModule(ModuleType.COMMON_SWIPER);
				try {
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

					if (e instanceof ProcessTimeoutException) {
						onReturnCheckCardResult(UMSSwipeBasic.CheckCardResult.BAD_SWIPE,
								new Hashtable<String, String>());
					} else {
						onReturnCheckCardResult(UMSSwipeBasic.CheckCardResult.BAD_SWIPE,
								new Hashtable<String, String>());
					}

					return;

				}

				// On a failed read the map passed on is null, while the other failure paths in
				// this method pass an empty map.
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

						// The 7 bytes are 4 for the expiry date followed by 3 for the service
						// code; any other length leaves both unset and expiryDate stays null.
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
						checkCardMaps.put(CheckCardResultKey.deviceId
								.getValue(), deviceInfo.getCsn());
						checkCardMaps.put(CheckCardResultKey.trackKsn
								.getValue(), this.readSwiperResult.getKsn());

						cardNo = this.readSwiperResult.getAccount().getAcctNo();

						checkCardMaps.put(CheckCardResultKey.maskedPAN
								.getValue(), cardNo);

						checkCardMaps.put(CheckCardResultKey.encTrack2Ex
								.getValue(), bytes2HexString(this.readSwiperResult
								.getSecondTrackData()));

						// The additional data is laid out as a 2-byte big-endian name length, then
						// the name, then 16 bytes of channel status. Only the name is kept. A
						// short buffer throws, and that exception is swallowed by the catch below.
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
						e.printStackTrace();
					}

					// If the user declines either confirmation, the method returns without
					// reporting any result.
					if (!confirmCardInfo(amountString, cardNo, expiryDate)) {
						return;
					}

					SecurityModule securityModule = (SecurityModule) device
							.getStandardModule(ModuleType.COMMON_SECURITY);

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

					if (!confirmOnlineTransaction(amountString)) {
						return;
					}

					onReturnCheckCardResult(checkCardResult, checkCardMaps);
				}
				break;

			case COMMON_NCCARD:

				UMSSwipeBasic.CheckCardResult t2 = UMSSwipeBasic.CheckCardResult.QPASS;
				final Hashtable<String, String> checkCardMaps3 = new Hashtable<String, String>();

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

				// Set only after the result is reported and before the contactless flow starts.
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

				startQpboc(pbocOption, tradeAmount, processData, orderId,
						identifier);
				break;
			default:
				String errorInfo = NewlandMe30PosLanguage.ERR_NOT_SUPPORT_CARD_TYPE
						.toString();

				onError(UMSSwipeBasic.ErrorCode.UNKNOWN, errorInfo);
				break;
			}
		}

	}

}
