/*
 * Implements every delegate callback as a no-op, so an instance can stand wherever a delegate is
 * required and silently absorbs all events. A subclass need only override the callbacks it uses.
 * The factory in this package installs one on each new driver, so events fired before the caller
 * sets its own delegate go nowhere.
 */
package com.chinaums.umsswipe.drivers;

import android.content.Context;

import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.chinaums.umsswipe.api.UMSSwipeICCDelegate;

import java.util.ArrayList;
import java.util.Hashtable;

public class UMSSwipeDelegateAdaptor implements UMSSwipeICCDelegate{

	public UMSSwipeDelegateAdaptor() {}

	/**
	 * The context is ignored: this constructor behaves exactly like the no-argument one and stores
	 * nothing.
	 */
	public UMSSwipeDelegateAdaptor(Context context) {}

	@Override
	public void onDeviceConnected() {}

	@Override
	public void onDeviceDisconnected() {}

	@Override
	public void onDevicePlugged() {}

	@Override
	public void onDeviceUnplugged() {}

	@Override
	public void onReturnCheckDeviceResult(boolean result) {}

	@Override
	public void onReturnDeviceInfo(Hashtable<String, String> deviceInfo) {}

	@Override
	public void onReturnPrintInfoResult(UMSSwipeBasic.PrintInfoResult printInfoResult) {}

	@Override
	public void onReturnKsn(Hashtable<String, String> ksn) {}

	@Override
	public void onReturnAuthenticateDeviceResult(String authData,
			String deviceId) {}

	@Override
	public void onReturnCheckCardResult(UMSSwipeBasic.CheckCardResult checkCardResult,
			Hashtable<String, String> cardData) {}

	@Override
	public void onReturnPINResult(UMSSwipeBasic.PINResult pinResult, String pinBlock,
			String extra) {}

	@Override
	public void onReturnPAN(String pan) {}

	@Override
	public void onWaitingForCard() {}

	@Override
	public void onBatteryLow(UMSSwipeBasic.BatteryStatus batteryStatus) {}

	@Override
	public void onDisplayText(String text) {}

	@Override
	public void onReturnGetOfflineTransactionsResult(int count,
			ArrayList<Hashtable<String, String>> transactions) {}

	@Override
	public void onReturnUpgradeFirmwareProgress(UMSSwipeBasic.UpgradeFirmwareInfo upgradeFirmwareInfo,
			String message) {}

	@Override
	public void onReturnGetOfflineTransactionInfoResult(Hashtable<String, String> transactionInfo) {}

	@Override
	public void onNoDeviceDetected() {}

	/**
	 * Errors are swallowed as well, so with only this adaptor installed a failed command gives no
	 * visible signal.
	 */
	@Override
	public void onError(UMSSwipeBasic.ErrorCode errorCode, String message) {}

	@Override
	public void onReturnTransactionResult(UMSSwipeBasic.TransactionResult transactionResult,
			Hashtable<String, String> transactionData) {}

	@Override
	public void onReturnConfirmDCCAgreementResult(String result) {}

	/**
	 * Unlike the other table-based callbacks, this one takes Object values, so an override must
	 * cast entries itself.
	 */
	@Override
	public void onReturnOfflineInquiry(Hashtable<String, Object> inquiryData) {}

	@Override
	public void onRequestSelectApplication(ArrayList<String> applications) {}

	/**
	 * Overrides receive atrLength last, after ksn, not beside atr.
	 */
	@Override
	public void onReturnPowerOnIccResult(boolean success,
			String atr, String ksn, int atrLength) {}

	@Override
	public void onRequestOnlineProcess(Hashtable<String, String> transactionData) {}

	@Override
	public void onStartPboc() {}

	@Override
	public void onReturnPowerOffIccResult(boolean success) {}

	@Override
	public void onReturnApduResult(boolean success, String apdu,
			int apduLength) {}

	@Override
	public void onReturnUpdateRIDResult(boolean success) {}

	@Override
	public void onReturnUpdateAIDResult(boolean success) {}

	@Override
	public void onPowerDown() {}

	/**
	 * Returns null and never throws, despite the declared exception, so a caller must treat null
	 * as no context.
	 */
	@Override
	public Context getDriverContext() throws Exception {return null;}

	

}
