/*
 * Implements the card-reader interface with methods that do nothing. Every command returns at once
 * and no state is kept. No callback is ever delivered, so a caller that waits for a delegate event
 * after a call such as checkCard will never get one.
 */
package com.chinaums.umsswipe.drivers;

import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.chinaums.umsswipe.api.UMSSwipeBasicDelegate;
import com.chinaums.umsswipe.api.UMSSwipeICC;

import java.util.Hashtable;

public class DummyDriver implements UMSSwipeICC 
{

	/**
	 * The delegate is discarded, which is why no event from the methods below ever reaches the
	 * caller.
	 */
	@Override
	public void setUMSSwipeDelegate(UMSSwipeBasicDelegate delegate) {}

	/**
	 * Always reports no device, so a caller that checks presence first stops before sending any
	 * command.
	 */
	@Override
	public boolean isDevicePresent() {return false;}

	@Override
	public void startAudio() {}

	@Override
	public void stopAudio() {}

	@Override
	public void checkDevice() {}

	@Override
	public void getDeviceInfo() {}

	@Override
	public void authenticateDevice(String authRandom) {}

	/**
	 * The transaction table is never read, so any value, null included, is accepted without error.
	 */
	@Override
	public void checkCard(UMSSwipeBasic.PbocOption pbocOption, UMSSwipeBasic.TransactionType transactionType,
			Hashtable<String, String> transactionInfo) {}

	@Override
	public void requestPIN() {}

	@Override
	public void getKsn() {}

	/**
	 * Returns null rather than a version string, so a caller that prints or compares it must
	 * handle null.
	 */
	@Override
	public String getApiVersion() {return null;}

	@Override
	public void notifyLanguageSwitch(String language) {}

	@Override
	public void printInfo(int type, String printInfo) {}

	@Override
	public void resetUMSSwipe() {}

	@Override
	public void confirmTransaction() {}

	@Override
	public void confirmAllOfflineTransactions() {}

	@Override
	public void upgradeFirmware(byte[] data) {}

	@Override
	public void startBluetooth(String macAddress, String deviceName) {}

	@Override
	public void stopBluetooth() {}

	@Override
	public void getOfflineTransactions(boolean flag) {}

	@Override
	public void getOfflineTransactionInfo(String transactionId) {}

	@Override
	public void confirmOfflineTransaction(String transactionId) {}

	@Override
	public void selectApplication(int index) {}

	@Override
	public void cancelSelectApplication() {}

	@Override
	public void powerOnIcc(UMSSwipeBasic.ICCardType cardType) {}

	@Override
	public void powerOffIcc() {}

	@Override
	public void sendApdu(String apdu, int apduLength) {}

	@Override
	public void sendOnlineProcessResult(Hashtable<String, String> result) {}

	@Override
	public void updateRID(UMSSwipeBasic.Operation operation, String data) {}

	@Override
	public void updateAID(UMSSwipeBasic.Operation operation, String data) {}

	@Override
	public void showConfirmDCCAgreement(Hashtable<String, String> agreementInfo) {}

}
