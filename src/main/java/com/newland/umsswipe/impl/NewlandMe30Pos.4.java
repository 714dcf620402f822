package com.newland.umsswipe.impl;
import android.util.Log;

import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.chinaums.umsswipe.api.UMSSwipeICC;
import com.newland.me.module.quickpass.RFCard;
import com.newland.mtype.Device;
import com.newland.mtype.ModuleType;
import com.newland.mtype.common.NewlandMe30PosLanguage;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.module.common.emv.EmvModule;
import com.newland.mtype.module.common.manage.BatteryEntity;
import com.newland.mtype.module.common.quickpass.QPCardType;
import com.newland.mtype.module.common.quickpass.QPKeyMode;
import com.newland.mtype.module.common.quickpass.QPResult;
import com.newland.mtype.module.common.security.AuthorizeDeviceResponse;
import com.newland.mtype.module.common.security.GetDeviceInfo;
import com.newland.mtype.module.common.security.SecurityModule;
import com.newland.mtype.util.ISOUtils;
import com.newland.umsswipe.log.DeviceLoggerFactory;
import com.newland.umsswipe.log.MyDeviceLogger;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class NewlandMe30Pos implements UMSSwipeICC {

	private GetDeviceInfo deviceInfo;

	private String batteryLevel;
	
	@Override
	public void getKsn() {
		logger.debug("getksn()");

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					// Without a connected device nothing is queried; the callback reports no
					// device and the thread ends.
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

					// An exception anywhere above is only printed, so getKsn sends no error
					// callback and the caller gets no result at all.
					onReturnKsn(ksnData);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	public void authenticateDevice(String authRandom) {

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

                    // The random number is checked only after the device state, so an empty input
                    // with no device reports no device instead of invalid input.
                    if (authRandom == null
                            || "".equals(authRandom)) {

                        onError(UMSSwipeBasic.ErrorCode.INPUT_INVALID,
                                NewlandMe30PosLanguage.ERR_DEVICE_AUTHENTICATION_RANDOM_NUMBER_EMPTY.toString());
                        return;
                    }

					AuthorizeDeviceResponse deviceResponse = secModule
							.authorizeDevice(ISOUtils.str2bcd(authRandom, true));
					byte[] masterkey = deviceResponse.getAdditionData();

					String masterKeyData = ISOUtils.hexString(masterkey);

					// Fills deviceInfo, whose CSN goes into the result callback below.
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

	private String getBatteryLevel() {

		logger.debug("device.getBatteryEntity().getChargeState():"
				+ device.getBatteryEntity().getChargeState());

		// While the battery is charging, this always reports "99" instead of the device reading,
		// so callers see it as almost full.
		if (device.getBatteryEntity().getChargeState() != 0) {
			return "99";
		} else {
			return device.getBatteryLevel();
		}
	}

	@Override
	public void getDeviceInfo() {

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

					try {
						logger.debug("正在获取电池电量...");
						NewlandMe30Pos.this.batteryLevel = getBatteryLevel();
						logger.debug("获取电池电量成功!");

						BatteryEntity batteryEntity = device
								.getBatteryEntity();

						// Throws NumberFormatException if the level string is not a decimal
						// integer; the catch below then keeps the fallback level.
						batteryLevel = Integer.valueOf(NewlandMe30Pos.this.batteryLevel);

						if (batteryLevel == 0) {
							batteryLevel = 1;
						} else {
							// Maps the 0–100 reading to a level from 1 to 5 in steps of 25, e.g. 0
							// gives 1 (from the branch above), 24 gives 1, 50 gives 3, 99 gives 4
							// and 100 gives 5.
							batteryLevel = (batteryLevel / 25) + 1;
						}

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
						// Runs on success and on failure, so the batteryLevel key is always
						// present, holding either the computed level or the fallback 2.
						deviceInfoData.put(DeviceInfoKey.batteryLevel
								.getValue(), String.valueOf(batteryLevel));
					}

					// AID/RID lookup is kept in its own try so that a device without EMV support
					// still returns the rest of the info; on failure the two keys are left out of
					// the map.
					try {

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
					onReturnDeviceInfo(deviceInfoData);
				} catch (Exception e1) {
					logger.error("获取设备信息失败! " + e1.getMessage());
					e1.printStackTrace();
					onError(UMSSwipeBasic.ErrorCode.COMM_ERROR, NewlandMe30PosLanguage.ERR_GET_DEVICE_INFO.toString());
				}
			}

		}).start();
	}

	static class logger {
		private static MyDeviceLogger umsLogger = DeviceLoggerFactory
				.getLogger(NewlandMe30Pos.class.getSimpleName());
		private static DeviceLogger newlandLogger = com.newland.mtype.log.DeviceLoggerFactory
				.getLogger(NewlandMe30Pos.class.getSimpleName());

		public static void debug(String msg) {
			umsLogger.debug(msg);
			newlandLogger.debug(msg);
		}

		/**
		 * Error messages go out at debug level on both loggers, so they show up in the same stream
		 * as debug output.
		 */
		public static void error(String msg) {
			umsLogger.debug(msg);
			newlandLogger.debug(msg);
		}
	}

	public static enum KSN_KEY {
		device_id("deviceId"), trackKsn("trackKsn"), pbocKsn("pbocKsn"), pinKsn(
				"pinKsn");
		private String value;

		private KSN_KEY(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	public static enum OnlineProcessKey {
		cardSeqNum,// 芯片卡序列号
		PAN, pbocKsn, icData, trackKsn, encTrack2Ex, pinKsn, encPIN, respCode, authCode, orderId, scriptData, tcData, reversalData, tusn, SN
	}

	private Device device;

	/**
	 * Reads one block of an M1 contactless card. cardOption must be a JSON string with "keya" as a
	 * hex key and "areanum" as a decimal block number starting at 0; a missing key or a non-string
	 * value throws JSONException to the caller.
	 */
	private void getCardInfo(Hashtable<String, String> extraInfo)
			throws JSONException {
		// 接收传递进来的数据（keya，area）,从0开始
		String str = extraInfo.get("cardOption");
		JSONObject jsonObject = new JSONObject(str);
		String keyA = (String) jsonObject.get("keya");
		String areaIndex = (String) jsonObject.get("areanum");

		System.out.println("areanum = " + areaIndex);

		RFCard rfCard = (RFCard) device.getStandardModule(ModuleType.COMMON_RFCARD);

		QPResult result;
		// 上电
		try {
			// 下电
			rfCard.powerOff(60);

			// 上电
			result = rfCard.powerOn(QPCardType.M1CARD, 60);
			Log.d("getCardInfo","上电后");
			// A null result counts as a failed power-on; the card is powered off before the error
			// is reported.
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
		// The parsed key and block index are checked before authentication so that bad input is
		// reported as INPUT_INVALID and not as a communication error.
		int areanum;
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
			// Authenticates with key A against the card serial returned by power-on; the block
			// read below needs this to succeed.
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
		try {
			// 读取数据块
			readDataBlock = rfCard
					.readDataBlock(Integer.parseInt(areaIndex, 10));
				
			Hashtable<String, String> data = new Hashtable<String, String>();
			// The whole block is returned in hex under the PAN key.
			String PAN = ISOUtils.hexString(readDataBlock, 0, readDataBlock.length);
			data.put(OnlineProcessKey.PAN.toString(), PAN);
			// The card is powered off before the result callback, and also on every error path, so
			// no path leaves it powered on.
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

}
