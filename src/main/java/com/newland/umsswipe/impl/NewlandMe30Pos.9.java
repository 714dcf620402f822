package com.newland.umsswipe.impl;

import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.chinaums.umsswipe.api.UMSSwipeICC;
import com.newland.mtype.Device;
import com.newland.mtype.ModuleType;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtype.common.NewlandMe30PosLanguage;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.QPBOCModule;
import com.newland.mtype.util.ISOUtils;
import com.newland.umsswipe.cardbin.Cdvcm;
import com.newland.umsswipe.cardbin.ReadExcel;
import com.newland.umsswipe.log.DeviceLoggerFactory;
import com.newland.umsswipe.log.MyDeviceLogger;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class NewlandMe30Pos implements UMSSwipeICC{
	
	private static int[] $SWITCH_TABLE$com$chinaums$umsswipe$api$UMSSwipeBasic$PbocOption;

	/**超时时间，单位秒*/
	public static final Integer	TIMEOUT							= 60;

	/**
	 * The callers use the toString of each constant as the key in the result map, so renaming a
	 * constant changes the key.
	 */
	public enum OnlineProcessKey{
		cardSeqNum, PAN,pbocKsn, icData,trackKsn, encTrack2Ex,pinKsn, encPIN, respCode, authCode, orderId, scriptData,tcData,reversalData, tusn,SN
	}
	
	public enum OfflineInquiryKey{
		PAN, Balance, Transactions, Merchant, Amount, Type, Time
	}
	private UMSSwipeBasic.PbocOption pbocOptionNow;
	
	private boolean isSupport(int i,Integer u){
		if(u == null)
			throw new UnsupportedOperationException("hardware not support this method yet!");
		// Bit i is counted from the high end of the low byte: i=1 tests 0x80 and i=8 tests 0x01. A
		// null capability value throws instead of reporting false.
		return (u >> (8 - i) & 0x1) == 1;
	}
	
	static class logger {
		private static MyDeviceLogger umsLogger = DeviceLoggerFactory.getLogger("NewlandMe30Pos");
		private static DeviceLogger newlandLogger = com.newland.mtype.log.DeviceLoggerFactory.getLogger("NewlandMe30Pos");
		public static void debug(String s){
			umsLogger.debug(s);
			newlandLogger.debug(s);
		}
		public static void error(String s){
			umsLogger.debug(s);
			newlandLogger.debug(s);
		}
	}
	private Device device;
	private String orderIdNow;
	private boolean isUseCDCVM;
	
	
	private void startQpboc(UMSSwipeBasic.PbocOption pboc, BigDecimal tradeAmount,
			byte[] flowbcd, String indiv, String identifier) {
		logger.debug("startQpboc");
		try {
			QPBOCModule module = (QPBOCModule)device.getStandardModule(ModuleType.COMMON_QPBOC);

			// 按当前交易类型选择内部处理码和是否联机
			int innerProcessingCode = 0x0B;
			boolean isOnline;
			// The switch uses the ordinal of the pbocOptionNow field, not the pboc argument, so
			// the field must be set before this call. The case labels are positions in the lookup
			// table, not raw ordinals.
			switch ($SWITCH_TABLE$com$chinaums$umsswipe$api$UMSSwipeBasic$PbocOption()[pbocOptionNow.ordinal()]) {
				case 2:
				case 7:
				case 9:
				case 10:
				case 11:
				case 13:
				case 16:
				case 17:
				case 18:
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
					innerProcessingCode = 0x01;
					isOnline = true;
					break;
				case 5:
					innerProcessingCode = 0x25;
					isOnline = false;
					break;
				case 6:
					innerProcessingCode = 0x0a;
					isOnline = false;
					break;
				case 8:
					innerProcessingCode = 0x00;
					isOnline = true;
					break;
				case 15:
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
			EmvTransInfo emvTransInfo = module.startQPBOCByUMS1(innerProcessingCode,
					tradeAmount, flowbcd, TIMEOUT.intValue(), TimeUnit.SECONDS, orderIdNow, identifier, isOnline); 
			int resultCode = emvTransInfo.getExecuteRslt();
			
			logger.debug(NewlandMe30PosLanguage.QPBOC_TRADE_RESULT_COLON
					+ emvTransInfo.getExecuteRslt());
			logger.debug(NewlandMe30PosLanguage.QPBOC_TRADE_RESULT_COLON
					+ emvTransInfo.toString());
			// GET_TRACK2 with code 15 must be handled here, before the general code 15 branch,
			// which would otherwise start PIN entry.
			if(pbocOptionNow.equals(UMSSwipeBasic.PbocOption.GET_TRACK2) 
					&& resultCode == 15){
				Hashtable<String, String> hs = new Hashtable<String, String>();
				hs.put(OnlineProcessKey.PAN.toString(), getString(emvTransInfo.getCardNo()));
				// This takes hex characters 20 to 35, which are KSN bytes 10 to 17. A KSN shorter
				// than 18 bytes throws. That exception lands in the catch below, which sends no
				// result unless it is a timeout.
				hs.put(OnlineProcessKey.trackKsn.toString(), bytes2HexString(emvTransInfo.getKsn()).substring(20, 36));
				onReturnTransactionResult(UMSSwipeBasic.TransactionResult.APPROVED, hs);
				System.out.println("pan="+getString(emvTransInfo.getCardNo()));
				return;
			}
			
			// These codes count as success. The two offline inquiry options return inquiry data
			// here instead of a transaction result.
			if (resultCode == 1
					|| resultCode == 0
					|| resultCode == 13
					|| resultCode == 17) {
				if(pbocOptionNow.equals(UMSSwipeBasic.PbocOption.OFFLINE_INQUIRY_BALANCE)){
					String balance = emvTransInfo.getPbocCardFunds();
					Hashtable<String, Object> hs = new Hashtable<String, Object>();
					// Hashtable rejects null values, so Balance is left out when the card reports
					// none.
					if(balance != null)
						hs.put(OfflineInquiryKey.Balance.toString(), balance);
					// These hex conversions and getCardNo are stored without a null check. A null
					// result would throw into the catch.
					hs.put("CLoadLimit", bytes2HexString(emvTransInfo.getCloadlimit()));
					hs.put("SingleLimit", bytes2HexString(emvTransInfo.getSinglelimit()));
					hs.put(OfflineInquiryKey.PAN.toString(), getString(emvTransInfo.getCardNo()));
					onReturnOfflineInquiry(hs);
					return;
				}else if(pbocOptionNow.equals(UMSSwipeBasic.PbocOption.OFFLINE_INQUIRY_TRANSACTIONS)){
					Hashtable<String, Object> hs = new Hashtable<String, Object>();
					// When the log parses to null, the Transactions key is absent and the caller
					// gets a map without it.
					if(TransInfoUtil.getTransInfo(emvTransInfo.getPbocLog()) != null){
						ArrayList<TransInfo> trs = TransInfoUtil.getTransInfo(emvTransInfo.getPbocLog());
						logger.debug(NewlandMe30PosLanguage.TRADE_DETAILS_QUERY_RESULTS_COLON.toString());
						List<HashMap<String, Object>> ts = new ArrayList<HashMap<String, Object>>();
						for (TransInfo transInfo : trs) {
							// Every value goes through getString, so the map keys always match the
							// OfflineInquiryKey names.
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
					// For OFFLINE_PAY, a PIN request is reported as the same 248 error as an
					// electronic cash balance shortfall.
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
						QPBOCInputPin(emvTransInfo);
					}else{
						// The CDCVM data is read even when isUseCDCVM is false, but then it only
						// feeds the log line.
						Cdvcm cdvcm = new Cdvcm(emvTransInfo.getCdcvm());
						logger.debug("emvTransInfo.getCdcvm()=" + ISOUtils.hexString(emvTransInfo.getCdcvm()) + ",isDocdcvm=" + cdvcm.isDocdcvm());
						new ReadExcel();
						logger.debug("pan="+emvTransInfo.getCardNo());
						// PIN entry is skipped only when CDCVM use is on, the card does not
						// require a PIN, and CDCVM has already been performed. In every other case
						// QPBOCInputPin runs.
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
		
		if(e instanceof ProcessTimeoutException)
		{
			logger.debug("ProcessTimeoutException");
			onReturnTransactionResult(UMSSwipeBasic.TransactionResult.CANCEL, new Hashtable<String, String>());
		}
		
	}
	}
}
