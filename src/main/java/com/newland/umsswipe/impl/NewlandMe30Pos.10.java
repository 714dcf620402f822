package com.newland.umsswipe.impl;
import android.os.Handler;

import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.chinaums.umsswipe.api.UMSSwipeICC;
import com.newland.mtype.Device;
import com.newland.mtype.DeviceInvokeException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtype.common.NewlandMe30PosLanguage;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.keyboard.KeyBoard;
import com.newland.mtype.module.common.keyboard.KeyMode;
import com.newland.mtype.module.common.manage.DeviceManager;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.PinInput;
import com.newland.mtype.module.common.pin.PinInputFinishedEvent;
import com.newland.mtype.module.common.pin.PinManageType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.util.ISOUtils;
import com.newland.umsswipe.log.DeviceLoggerFactory;
import com.newland.umsswipe.log.MyDeviceLogger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class NewlandMe30Pos implements UMSSwipeICC {
    static class logger
    {
        private static MyDeviceLogger umsLogger = DeviceLoggerFactory
                .getLogger("NewlandMe30Pos");

        private static DeviceLogger newlandLogger = com.newland.mtype.log.DeviceLoggerFactory
                .getLogger("NewlandMe30Pos");

        public static void debug(String msg)
        {
            umsLogger.debug(msg);
            newlandLogger.debug(msg);
        }

        public static void error(String msg)
        {
            umsLogger.debug(msg);
            newlandLogger.debug(msg);
        }
    }
	public static final Integer TIMEOUT = 60;
	
	public static enum OnlineProcessKey {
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
	private Device device;

	private UMSSwipeBasic.PbocOption pbocOptionNow;
	private String orderIdNow;
	private EmvTransController controller;

	Hashtable<String, String> data;

	  /**
	   * Builds the online-request data from the EMV result, then asks for an encrypted PIN for the
	   * card number. The result arrives asynchronously in the listener, which either reports
	   * CANCEL or TERMINATED, raises an error, or hands the data on for online processing.
	   */
	  private void QPBOCInputPin(final EmvTransInfo emvTransInfo)
	  {
	    // A fresh map per transaction, so keys from an earlier card never reach
	    // onRequestOnlineProcess. The PIN callback later adds pinKsn and encPIN to this same map.
	    this.data = new Hashtable();
	    try
	    {
	      String cardSeq = emvTransInfo
	        .getCardSequenceNumber();

	      String capp_cardSerialNo = "";
	      if ((cardSeq != null) && (cardSeq != ""))
	      {
	        int bsnLen = cardSeq.length();
	        // Left-pads the card sequence number to three digits, so "1" becomes "001". Values of
	        // three or more digits are kept as they are.
	        for (int i = bsnLen; i < 3; i++) {
	          capp_cardSerialNo = capp_cardSerialNo + "0";
	        }
	      }
	      // This append happens even when the sequence number is null, unlike in qpbocResult,
	      // where it only happens inside the check.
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
	      // The first 16 hex characters of the KSN, its first 8 bytes, become the PBOC KSN. A KSN
	      // shorter than 8 bytes throws here, and the catch below leaves the map only partly
	      // filled before PIN entry still starts.
	      this.data.put(OnlineProcessKey.pbocKsn.toString(), (
	        bytes2HexString(emvTransInfo
	        .getKsn())).substring(0, 16));
	      this.data.put(OnlineProcessKey.encTrack2Ex.toString(), 
	        bytes2HexString(emvTransInfo
	        .getTrack_2_eqv_data()));

	      // The track KSN is hex characters 20 to 35, bytes 10 to 17, of the same KSN, so the KSN
	      // must be at least 18 bytes for this key to be set.
	      this.data.put(OnlineProcessKey.trackKsn.toString(), (
	        bytes2HexString(emvTransInfo
	        .getKsn())).substring(20, 36));
	    }
	    catch (Exception e)
	    {
	      e.printStackTrace();
	    }

	    byte[] pinLimit = {70, 70, 70, 
	      70, 70, 70, 70, 
	      70, 70, 70 };

	    PinInput ph = (PinInput)this.device.getStandardModule(ModuleType.COMMON_PININPUT);
	    // The PIN prompt times out after TIMEOUT seconds (60). A timeout reported as a failure
	    // ends the transaction, while a timeout reported through getException alone raises a
	    // TIMEOUT error.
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
	            // A user cancel reports both the PIN result and a terminated transaction, and
	            // returns before any data is sent online.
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

	              // Only the three online-pay options start the reversal check, and it runs on its
	              // own thread so the online request below is not held up by it.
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

	              // Called for every successful PIN entry, whether or not a PIN was actually
	              // entered.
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
   * Fills a new data map from an offline (qPBOC) result and reports it with the given transaction
   * result. If the offline storage manager cannot be obtained, nothing is reported at all. A
   * failure while building the map still reports whatever was added before it.
   */
  private void qpbocResult(EmvTransInfo emvTransInfo, String identifier, UMSSwipeBasic.TransactionResult transactionResult)
  {
    String toastStr = "qpbocResult,transactionResult=" + transactionResult;
    logger.debug(toastStr);
    try
    {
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
      
      this.data.put("identifier", identifier);
      // The KSN is optional here, unlike in QPBOCInputPin, and the track KSN is never set on this
      // path.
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
      // Both keys are skipped when the card reports no transaction time. A non-numeric date or
      // time throws, and the remaining keys such as cardBalance and orderId are then not added.
      if (checkString(emvTransInfo
        .getTransaction_time())) {
        String time_str = emvTransInfo.getTransaction_time();

        String dateStr = emvTransInfo.getTransactionDate();
        // parseInt drops leading zeros, and %06d puts them back, so "050102" becomes 50102 and
        // then "050102" again. The result is the century, a six-digit date and a six-digit time,
        // 14 digits in all.
        int dateInt = Integer.parseInt(dateStr);
        int timeInt = Integer.parseInt(time_str);

        this.data.put("transactionTime", hardDate
          .substring(0, 2) + 
          String.format("%06d", new Object[] { Integer.valueOf(dateInt) }) + 
          String.format("%06d", new Object[] { Integer.valueOf(timeInt) }));
        // The transaction id is set to the same 14-digit value as the transaction time.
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
      onReturnTransactionResult(
        transactionResult, this.data);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Sets the device clock from a 14-character yyyyMMddHHmmss string. A string that does not parse
   * leaves the clock unchanged.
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
   * Shows the message with the cancel/OK hint and waits up to 30 seconds for Cancel or Enter. Only
   * Cancel returns false. In that case the EMV flow is cancelled if a controller exists, and
   * CANCEL is reported before returning. Any other key code, such as a timeout result, counts as
   * confirmed.
   */
  private boolean confirm(StringBuilder ms)
  {
    ms.append(NewlandMe30PosLanguage.CANCEL_OK.toString());
    ms.append("\r\n");
    KeyBoard keyboard = (KeyBoard)this.device.getStandardModule(ModuleType.COMMON_KEYBOARD);

    Set keyModeSet = new HashSet();
    keyModeSet.add(KeyMode.Cancel);
    keyModeSet.add(KeyMode.Enter);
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
   * Asks for confirmation only for GET_TRACK2 with a non-zero amount. The check is an exact string
   * match on "0.00", so "0" or "0.0" would still prompt.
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
   * Asks for confirmation only for the two BEA online-pay options with an amount other than
   * "0.00". All other cases count as confirmed without any prompt.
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
}
