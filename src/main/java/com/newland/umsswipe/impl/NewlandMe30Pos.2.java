package com.newland.umsswipe.impl;

import com.chinaums.umsswipe.api.UMSSwipeBasic.ErrorCode;
import com.chinaums.umsswipe.api.UMSSwipeBasic.PbocOption;
import com.chinaums.umsswipe.api.UMSSwipeBasic.TransactionResult;
import com.chinaums.umsswipe.api.UMSSwipeICC;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtype.common.NewlandMe30PosLanguage;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.module.common.emv.EmvControllerListener;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.umsswipe.log.DeviceLoggerFactory;
import com.newland.umsswipe.log.MyDeviceLogger;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * ME30刷卡终端实现
 */
public class NewlandMe30Pos implements UMSSwipeICC {

	public static final Integer TIMEOUT = 60;

	static class logger {
		private static MyDeviceLogger umsLogger = DeviceLoggerFactory.getLogger(NewlandMe30Pos.class.getSimpleName());
		private static DeviceLogger newlandLogger = com.newland.mtype.log.DeviceLoggerFactory
				.getLogger(NewlandMe30Pos.class.getSimpleName());

		public static void debug(String msg) {
			umsLogger.debug(msg);
			newlandLogger.debug(msg);
		}

		public static void error(String msg) {
			// Errors are written at debug level to both loggers.
			umsLogger.debug(msg);
			newlandLogger.debug(msg);
		}
	}

	private String mIdentifier;
	Hashtable<String, String> data;
	private String amountString;
	private Boolean isICcardTrade = false;
	private PbocOption pbocOptionNow;
	private String orderIdNow;
	private EmvTransController controller;
	private boolean isReversel = false;
	private boolean isCancel = false;

	EmvControllerListener emvControllerListener = new EmvControllerListener() {

		@Override
		public void onRequestSelectApplication(EmvTransController emvTransController, EmvTransInfo emvTransInfo)
				throws Exception {
		}

		@Override
		public void onRequestTransferConfirm(EmvTransController emvTransController, EmvTransInfo emvTransInfo)
				throws Exception {
			onDisplayText(NewlandMe30PosLanguage.TRANSACTION_CONFIRM.toString());
		}

		@Override
		public void onRequestPinEntry(EmvTransController emvTransController, EmvTransInfo emvTransInfo)
				throws Exception {
			onDisplayText(NewlandMe30PosLanguage.PIN_ENTRY.toString());
		}

		@Override
		public void onRequestOnline(EmvTransController emvTransController, EmvTransInfo emvTransInfo) throws Exception {
			logger.debug("------------------>onRequestOnline");
			logger.debug("context:\n" + emvTransInfo.toString());
			try {
				// A new online request clears any earlier cancel flag, so a stale cancel cannot
				// turn this transaction's finish into CANCEL.
				isCancel = false;
				// The field is replaced, not reused, so data from an earlier transaction never
				// leaks into this request.
				data = new Hashtable<String, String>();
				data.put(OnlineProcessKey.cardSeqNum.toString(), getString(emvTransInfo.getCardSequenceNumber()));
				data.put(OnlineProcessKey.PAN.toString(), getString(emvTransInfo.getCardNo()));
				// 以下交易不上送IC卡数据
				if (!pbocOptionNow.equals(PbocOption.ONLINE_CANCEL) && !PbocOption.GET_TRACK2.equals(pbocOptionNow)
						&& !pbocOptionNow.equals(PbocOption.ONLINE_REFUND)
						&& !PbocOption.AUTHORIZATION_CANCEL.equals(pbocOptionNow)
						&& !PbocOption.AUTHORIZATION_COMPLETE_VOID.equals(pbocOptionNow)
						&& !PbocOption.AUTHORIZATION_COMPLETE.equals(pbocOptionNow)) {
					data.put(OnlineProcessKey.icData.toString(),
							bytes2HexString(emvTransInfo.getEncript_ic55_data()));
					data.put(OnlineProcessKey.pbocKsn.toString(),
							bytes2HexString(emvTransInfo.getKsn()).substring(0, 16));
				}
				data.put(OnlineProcessKey.encTrack2Ex.toString(),
						bytes2HexString(emvTransInfo.getTrack_2_eqv_data()));
				// Runs for every option, including those that skip IC data above, so a KSN shorter
				// than 18 bytes fails every online request.
				data.put(OnlineProcessKey.trackKsn.toString(),
						bytes2HexString(emvTransInfo.getKsn()).substring(20, 36));

				// The reader gives the amount in minor units; dividing by 100 turns it into yuan
				// with two decimals, e.g. "000000012345" -> 123.45. The division is exact, so
				// HALF_DOWN never actually rounds.
				amountString = parseDecimal(emvTransInfo.getAmountAuthorisedNumeric())
						.divide(new BigDecimal(100))
						.setScale(2, RoundingMode.HALF_DOWN)
						.toString();
				// 确认卡信息
				if (!confirmCardInfo(amountString, emvTransInfo.getCardNo(), emvTransInfo.getCardExpirationDate())) {
					// Rejection here returns without finishing or cancelling the EMV flow and
					// without reporting a result to the caller.
					return;
				}

				// GET_TRACK2 only needs the card data collected so far. It reports APPROVED with
				// that data and ends the EMV flow before the PAN callback, online confirmation and
				// PIN entry.
				if (PbocOption.GET_TRACK2.equals(pbocOptionNow)) {
					onReturnTransactionResult(TransactionResult.APPROVED, data);
					emvTransController.finishEmv();
					return;
				}

				onReturnPAN(emvTransInfo.getCardNo());

				// 确认联机交易
				if (!confirmOnlineTransaction(amountString)) {
					return;
				}

				// 非BEA交易，进行密码键盘输入
				if (PbocOption.BEA_ONLINE_PAY.equals(pbocOptionNow)
						|| PbocOption.BEA_CNY_ONLINE_PAY.equals(pbocOptionNow))
					;
				else {
					// BEA payments skip PIN entry; every other option that reaches this point asks
					// for a PIN tied to the card number.
					startPininputInPboc(AccountInputType.USE_ACCOUNT, emvTransInfo.getCardNo());
				}
			} catch (Exception e) {
				// Any failure while building the request, such as a null field or a short KSN, is
				// reported as an invalid-input IC card error. Nothing is sent online in that case.
				e.printStackTrace();
				NewlandMe30Pos.this.onError(ErrorCode.INPUT_INVALID,
						NewlandMe30PosLanguage.ERR_TRANSACTION_OF_IC_CARD.toString());
			}
		}

		@Override
		public void onFallback(EmvTransInfo emvTransInfo) throws Exception {
			NewlandMe30Pos.this.onError(ErrorCode.UNKNOWN, NewlandMe30PosLanguage.ERR_TRANSACTION_OF_IC_CARD.toString());
		}

		private void getLoadData(EmvTransInfo emvTransInfo) {
			String cardSeqNumStr = getString(emvTransInfo.getCardSequenceNumber());
			String cardSeqNumTmp = "";
			// 卡序号左补零至3位
			if (cardSeqNumStr != null && cardSeqNumStr != "") {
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
			Hashtable<String, String> data = new Hashtable<String, String>();
			data.put("mark", getString(mark.toString()));
			data.put("cardBalance", getString(emvTransInfo.getPbocCardFunds()));
			// 回传订单号
			data.put(OnlineProcessKey.orderId.toString(), getString(orderIdNow));

			try {
				// Index 0 of the split IC data is the TC and index 1 is the issuer script. If the
				// split fails, the fields are left out and the result is still reported as
				// APPROVED.
				List<byte[]> tcAndscript = dealEncriptData(emvTransInfo.getEncript_ic55_data());
				data.put(NewlandMe30Pos.OnlineProcessKey.pbocKsn.toString(),
						bytes2HexString(emvTransInfo.getKsn()).substring(0, 16));
				data.put(NewlandMe30Pos.OnlineProcessKey.scriptData.toString(),
						bytes2HexString(tcAndscript.get(1)));
				// A balance inquiry returns no TC, only the script and the KSN.
				if (!pbocOptionNow.equals(PbocOption.ONLINE_INQUIRY)) {
					data.put(NewlandMe30Pos.OnlineProcessKey.tcData.toString(),
							bytes2HexString(tcAndscript.get(0)));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			onReturnTransactionResult(result, data);
		}

		@Override
		public void onEmvFinished(boolean arg0, EmvTransInfo emvTransInfo, boolean arg2) throws Exception {
			logger.debug("onEmvFinished()");
			logger.debug("pboc result：" + emvTransInfo.toString());
			// 非接及接触自动冲正
			if (!arg0 || isReversel) {
				Hashtable<String, String> transResult = new Hashtable<String, String>();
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
				} else if (emvTransInfo.getExecuteRslt() == 246) {
					transResult.put("errCode", "246");
					transResult.put("errInfo",
							NewlandMe30PosLanguage.OFFLINE_WATER_HAS_FULL_PLEASE_UPLOAD.toString());
					onReturnTransactionResult(TransactionResult.DECLINED, transResult);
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
				// A user cancel is reported as CANCEL before any reversal is attempted.
				if (isCancel) {
					onReturnTransactionResult(TransactionResult.CANCEL, new Hashtable<String, String>());
					return;
				}
				// A reversal is attempted at most once per flag state. Only when doReversel1
				// reports false does a DECLINED result, with TC and script data where available,
				// go back for online options.
				if (!isReversel) {
					isReversel = doReversel1();
				}
				if (!isReversel) {
					try {
						switch (pbocOptionNow) {
						case ONLINE_PAY:
						case ONLINE_INQUIRY:
						case ONLINE_CREDIT_FOR_LOAD:
						case ONLINE_CANCEL:
						case ONLINE_REFUND:
						case AUTHORIZATION_COMPLETE:
						case AUTHORIZATION_CANCEL:
						case AUTHORIZATION_COMPLETE_VOID:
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
				// The online receipt path clears any pending reversal first, so a later error on
				// this transaction does not reverse an accepted one.
				noNeedReversel();
				try {
					// The third argument false means the card decided offline. Only these
					// execute-result codes are treated as offline success; any other code returns
					// no result from this branch.
					if (!arg2) {
						int rs = emvTransInfo.getExecuteRslt();
						if (rs == 1 || rs == 0 || rs == 13 || rs == 17) {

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
								// An empty or unparsable card log returns an inquiry with no
								// Transactions entry rather than an empty list.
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
								qpbocResult(emvTransInfo, mIdentifier, TransactionResult.OFFLINE_ACCEPTED);
							}
						}
					} else {// 联机交易结束，返回交易数据
						switch (pbocOptionNow) {
						case ONLINE_PAY:
						case ONLINE_INQUIRY:
						case ONLINE_CREDIT_FOR_LOAD:
						case ONLINE_CANCEL:
						case AUTHORIZATION_COMPLETE_VOID:
						case ONLINE_OFFLINE_PAY:
						case ONLINE_REFUND:
						case BEA_ONLINE_PAY:
						case BEA_CNY_ONLINE_PAY:
						case AUTHORIZATION:
						case AUTHORIZATION_COMPLETE:
						case AUTHORIZATION_CANCEL:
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
			// This flag is reset on every path that reaches the end of the method. The early
			// returns above leave it set.
			isICcardTrade = false;
		}

		@Override
		public void onError(EmvTransController emvTransController, Exception e) {
			try {
				logger.debug("EmvControllerListener.onError()");
				logger.debug("e:" + e.getMessage());
				// On a timeout, TERMINATED is reported here and may be reported a second time
				// below if no reversal happens.
				if (e instanceof ProcessTimeoutException) {
					logger.debug("ProcessTimeoutException 3157");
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
				// The EMV flow is always cancelled after an error. Exceptions from reporting or
				// cancelling are only printed, so the listener never throws.
				emvTransController.cancelEmv();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	};

	public enum OnlineProcessKey {
		cardSeqNum, PAN, pbocKsn, icData, trackKsn, encTrack2Ex, pinKsn, encPIN, respCode, authCode, orderId, scriptData, tcData, reversalData, tusn, SN
	}

	/**
	 * 查询脱机结果标识
	 */
	public static enum OfflineInquiryKey {
		PAN,
		Balance,
		Transactions,
		Merchant,
		Amount,
		Type,
		Time
	}
}
