package com.newland.umsswipe.impl;

import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.chinaums.umsswipe.api.UMSSwipeICC;
import com.newland.mtype.Device;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.common.NewlandMe30PosLanguage;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.module.common.emv.CAPublicKey;
import com.newland.mtype.module.common.emv.EmvModule;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;
import com.newland.mtype.module.common.iccard.ICCardModule;
import com.newland.mtype.module.common.iccard.ICCardSlot;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.umsswipe.log.DeviceLoggerFactory;
import com.newland.umsswipe.log.MyDeviceLogger;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class NewlandMe30Pos implements UMSSwipeICC {
	/**
	 * Every message is sent to both the UMS and the Newland loggers; error also logs at debug
	 * level.
	 */
	static class logger {
		private static MyDeviceLogger umsLogger = DeviceLoggerFactory
				.getLogger("NewlandMe30Pos");
		private static DeviceLogger newlandLogger = com.newland.mtype.log.DeviceLoggerFactory
				.getLogger("NewlandMe30Pos");

		public static void debug(String log) {
			umsLogger.debug(log);
			newlandLogger.debug(log);
		}

		public static void error(String log) {
			umsLogger.debug(log);
			newlandLogger.debug(log);
		}
	}

	// 通信超时时间
	public static final Integer TIMEOUT = 60;
	// 设备来源
	private Device device;
	// IC卡类型
	private com.newland.mtype.module.common.iccard.ICCardType icCardType;
	// EMV交易流程控制器
	private EmvTransController controller;
	private boolean isReversel = false;

	// 获取刷卡，插卡等请求时，用户选择的指令

	private UMSSwipeBasic.PbocOption pbocOptionNow;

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
	};

	@Override
	public void updateAID(UMSSwipeBasic.Operation mode, final String AID) {
		// Runs on its own thread, so the result arrives only through the onReturnUpdateAIDResult
		// callback, never as a return value.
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
					// Every mode except REMOVE_ALL needs a non-empty hex AID; REMOVE_ALL ignores
					// the argument.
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
						bs_aid = ISOUtils.hex2byte(AID);
						module.addAID(bs_aid);
						break;
					case REMOVE:
						bs_aid = ISOUtils.hex2byte(AID);
						module.deleteAID(bs_aid);
						break;

					}
				} catch (Exception e) {
					onError(UMSSwipeBasic.ErrorCode.INPUT_INVALID,
							NewlandMe30PosLanguage.ERR_AID_UPDATE.toString());
					onReturnUpdateAIDResult(false);
					return;
				}
				onReturnUpdateAIDResult(true);
			}
		}).start();
	}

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
						// Passing null clears CA public keys for all RIDs.
						module.clearAllCAPublicKey(null);
						break;
					// ADD expects the RID argument as hex-encoded TLV holding tags 9F06, 9F22,
					// DF02 to DF07; a missing tag makes getValue fail and the whole update reports
					// false.
					case ADD:
						TLVPackage tlvp = ISOUtils.newTlvPackage();
						tlvp.unpack(ISOUtils.hex2byte(RID));
						{
							rid = tlvp.getValue(0x9F06);
							index = ISOUtils.bytesToInt(tlvp.getValue(0x9F22),
									0, tlvp.getValue(0x9F22).length, true);
							modul = tlvp.getValue(0xDF02);

							// DF06 and DF07 are read as the decimal value of their hex text, so a
							// byte 0x01 becomes 1.
							encryptMethod = Integer.valueOf(ISOUtils
									.hexString(tlvp.getValue(0xDF06)));
							hashAlgorithm = Integer.valueOf(ISOUtils
									.hexString(tlvp.getValue(0xDF07)));
							exponent = tlvp.getValue(0xDF04);
							secretHashValue = tlvp.getValue(0xDF03);
							// DF05 bytes are taken as characters directly for the expiry date, not
							// hex-decoded.
							expDate = new String(tlvp.getValue(0xDF05));
						}
						module.addCAPublicKey(rid, new CAPublicKey(index,
								encryptMethod, hashAlgorithm, modul, exponent,
								secretHashValue, expDate));
						break;
					case REMOVE:
						rid = ISOUtils.hex2byte(RID);
						module.delRid(rid);
						break;
					}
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

					String respCode = msgData.get(OnlineProcessKey.respCode
							.toString());
					// Any explicit response code other than "00" clears the reversal need here; an
					// empty or missing code leaves the reversal state untouched.
					if (!(respCode == null || "".equals(respCode))
							&& !"00".equals(respCode))
						noNeedReversel();
					// For cancel, refund, authorization cancel, completion and completion void,
					// the second issuance is skipped and the EMV flow is only finished, so no card
					// data from msgData is read.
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

					// A failure while building the request is reported, but execution still falls
					// through and second issuance is sent with whatever fields were set before the
					// failure.
					try {
						String icData = getString(msgData.get(OnlineProcessKey.icData
								.toString()));
						String authCode = getString(msgData.get(OnlineProcessKey.authCode
								.toString()));
						request.setAuthorisationResponseCode(respCode);
						request.setEnIC55(ISOUtils.hex2byte(icData));
						// The authorization code is passed on only when it is exactly 6 characters
						// and not the literal text "null"; otherwise the request carries none.
						if (!(authCode == null || "".equals(authCode)
								|| "null".equals(authCode) || authCode
									.length() != 6))
							request.setAuthorisationCode(authCode.getBytes());
						String pbocKsn = getString(msgData
								.get(OnlineProcessKey.pbocKsn.toString()));
						byte[] bytes = new byte[10];
						// A non-empty pbocKsn must decode to at least 8 bytes or the copy throws;
						// only 8 bytes are copied into the 10-byte buffer, so the last two always
						// stay zero.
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
					controller.secondIssuance(request);
				} catch (Exception e) {
					e.printStackTrace();
					onError(UMSSwipeBasic.ErrorCode.TIMEOUT,
							NewlandMe30PosLanguage.RE_AUTHORIZATION_ERROR.toString()
							+ "!(" + e.getLocalizedMessage() + ")");
					// When second issuance fails, a reversal is attempted once per instance
					// (isReversel stays true after success) before the EMV flow is cancelled.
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
		// Each tag is written as the bytes returned by intToBytes, so output length is a fixed
		// multiple of the tag count; an empty set yields an empty array.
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
		// The card type is remembered for later powerOffIcc and sendApdu calls, so power on must
		// come first; unmapped types leave it null.
		icCardType = getSDKICCardType(mode);
		try {
			if (!checkBTState()) {
				onNoDeviceDetected();
				return;
			}

			ICCardModule ic = (ICCardModule) device
					.getStandardModule(ModuleType.COMMON_ICCARD);
			// The enum ordinal of mode is passed to the device, so UMSSwipeBasic.ICCardType order
			// must match what the reader expects.
			byte[] atr = ic.powerOn(ICCardSlot.IC1, mode.ordinal());
			String result = bytes2HexString(atr);

			// The length reported is the hex string length, twice the ATR byte count, e.g. 5 ATR
			// bytes give 10.
			onReturnPowerOnIccResult(true, "FF", result, result.length());
		} catch (Exception e) {
			e.printStackTrace();
			onReturnPowerOnIccResult(false, "", "", 0);
		}

	}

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
			// Each APDU exchange waits at most TIMEOUT seconds, 60 by default.
			byte[] bytes = ic.call(ICCardSlot.IC1,
					icCardType, ISOUtils.hex2byte(apdu), TIMEOUT,
					TimeUnit.SECONDS);

			String new_apdu = bytes2HexString(bytes);
			// As with the ATR, the length given is in hex characters, not bytes.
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

			// Both parameters are set to "0" to confirm; failures are only printed, and no
			// callback follows.
			setStringParams(40706, "0");
			setStringParams(40708, "0");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
