/*
 * Adapts a plug-in card box driver to the swipe interface. It tracks presence from headset plug
 * broadcasts, opens the box on a background task, then runs a short command exchange and turns the
 * box's replies into delegate callbacks. checkDevice, authenticateDevice and checkCard each set
 * the shared state field, and that field decides what happens once the device opens. CHECK reports
 * the open result. AUTH and SWIPE both send the authentication command first; on its reply AUTH
 * reports the auth data, while SWIPE goes on to read the track. Events from driver replies and
 * broadcasts are posted to the main looper, while input errors and fixed answers are delivered
 * directly on the calling thread.
 */
package com.chinaums.umsswipe.drivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Handler;

import com.chinaums.umsbox.api.BoxDrvCallback;
import com.chinaums.umsbox.api.BoxDrvInterface;
import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.chinaums.umsswipe.api.UMSSwipeBasicDelegate;
import com.chinaums.umsswipe.utils.ByteUtils;
import com.chinaums.umsswipe.utils.Log;

import java.util.Hashtable;

public class UmsBoxDrvWrapper implements UMSSwipeBasic
{
	static final String versionInfo = "UmsBoxDrvWrapper 1.0.0";
	
	/**
	 * These are the values of the state field, which records the request in progress; the initial
	 * 0 matches none of them.
	 */
	static final int AUTH = 1;
	static final int SWIPE = 2;
	static final int CHECK = 3;
	
	private BoxDrvInterface driver;
	private Context context;
	private Handler handler;
	
	/**
	 * Set only by BoxReceiver while it is registered, between startAudio and stopAudio.
	 */
	private boolean isBoxPlugged = false;
	private boolean isDeviceOpen = false;
	private int state = 0;
	/**
	 * True from sending a track read until its reply arrives; while it is true, timeouts and the
	 * retryable read errors resend the read instead of reporting.
	 */
	private boolean isSwiping = false;
	
	private String deviceId;
	private String authData;
	
	/**
	 * Request inputs whose length is checked by authenticateDevice and checkCard and that are
	 * spliced into the command strings.
	 */
	private String orderId;
	private String authRandom;
	private String trackRandom;
		
	private UMSSwipeBasicDelegate delegate;
	
	private BoxReceiver boxReceiver;
	
	private DriverCallback callback = new DriverCallback();

	public UmsBoxDrvWrapper(BoxDrvInterface driver, Context context)
	{
		this.driver = driver;
		this.context = context;
		
		this.driver.initDriver(this.context);
		// The handler is bound to the main looper, so posted delegate calls run on the UI thread
		// whatever thread delivers the driver replies.
		this.handler = new Handler(this.context.getMainLooper());
	}
	
	/*
	 * UMSSwipeBasic implementation
	 */
	
	@Override
	public void setUMSSwipeDelegate(UMSSwipeBasicDelegate delegate) 
	{
		this.delegate = delegate;
	}

	@Override
	public boolean isDevicePresent() 
	{
		return this.isBoxPlugged;
	}

	@Override
	public void stopAudio() 
	{
		Log.d("Stop audio.");
		// Presence is cleared along with unregistering, so after a later startAudio only a new
		// plug broadcast sets it again; the reset afterwards also closes the device if it was
		// open.
		if (this.boxReceiver != null){
			this.isBoxPlugged = false;
			this.context.unregisterReceiver(this.boxReceiver);
			this.boxReceiver = null;
		}
		this.resetUMSSwipe();
	}

	@Override
	public void startAudio() 
	{
		Log.d("Start audio");
		if (this.boxReceiver == null){
			this.boxReceiver = new BoxReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
			intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
			intentFilter.setPriority(Integer.MAX_VALUE);
			this.context.registerReceiver(this.boxReceiver, intentFilter);
		}
	}
	
	@Override
	public void checkDevice() 
	{
		this.state = CHECK;
		// Closing first forces a real reopen, so the reported result comes from a fresh open
		// attempt, not from a cached flag.
		this.resetUMSSwipe();
		this._openDevice();
	}
	
	
	private void _openDevice() 
	{
		this.isSwiping = false;
		if (!this.isDeviceOpen){
			// Opening runs off the UI thread; its result comes back through onPostExecute into
			// _afterDeviceOpen.
			new OpenDeviceTask().execute();
		}else{
			this._afterDeviceOpen(true);
		}
	}
	
	private void _afterDeviceOpen(boolean isOpen) 
	{
		// resetUMSSwipe and the receiver close the driver only while this flag is true, so it must
		// match the open result.
		this.isDeviceOpen = isOpen;
		
		switch (this.state)
		{
		case CHECK:
			this.runOnUIThread(new Runnable(){
				@Override
				public void run() 
				{
					delegate.onReturnCheckDeviceResult(isDeviceOpen);
				}
			});
			break;
			
		case AUTH:
		case SWIPE:
			if (isOpen)
			{
				// The callback is registered before the first command is sent, so the
				// authentication reply can reach it.
				this.driver.register(this.callback);
				this._authenticateDevice();
			}
			else
			{
				// Called directly, not posted: this branch is reached only from onPostExecute,
				// which already runs on the UI thread.
				this.delegate.onNoDeviceDetected();
			}
			break;
		}
	}

	@Override
	public void getDeviceInfo() 
	{
		Hashtable<String, String> deviceInfo = new Hashtable<String, String>();
		deviceInfo.put("isOldDevice", "true");
		this.delegate.onReturnDeviceInfo(deviceInfo);
	}

	@Override
	public void getKsn() 
	{
		this.delegate.onReturnKsn(new Hashtable<String, String>());
	}

	@Override
	public void authenticateDevice(String authRandom) 
	{
		// For example, a 16-character value passes, while null or any other length is rejected
		// with INPUT_INVALID and leaves the state unchanged.
		if (authRandom == null || authRandom.length() != 16)
		{
			this.delegate.onError(ErrorCode.INPUT_INVALID, "认证随机数错误");
			return;
		}
		this.state = AUTH;
		this.authRandom = authRandom;
		this._openDevice();
	}

	@Override
	public void checkCard(PbocOption pbocOption, TransactionType transactionType, Hashtable<String, String> transactionInfo)
	{
		// orderId and trackRandom come with the transaction info; authRandom too, or from authenticateDevice.
		this.orderId = transactionInfo.get("orderId");
		this.trackRandom = transactionInfo.get("trackRandom");
		if (transactionInfo.containsKey("authRandom")) this.authRandom = transactionInfo.get("authRandom");
		// The checks run in the order orderId, trackRandom, authRandom and stop at the first
		// failure. The fields copied above stay overwritten even when a check fails.
		if (this.orderId == null || this.orderId.length() != 12)
		{
			this.delegate.onError(ErrorCode.INPUT_INVALID, "流水号错误");
			return;
		}
		
		if (this.trackRandom == null || this.trackRandom.length() != 12)
		{
			this.delegate.onError(ErrorCode.INPUT_INVALID, "磁道随机数错误");
			return;
		}
		
		if (this.authRandom == null || this.authRandom.length() != 16)
		{
			this.delegate.onError(ErrorCode.INPUT_INVALID, "认证随机数错误");
			return;
		}
		
		this.state = SWIPE;
		this.orderId = this.orderId;
		this.trackRandom = this.trackRandom;
		this.authRandom = this.authRandom;
		this._openDevice();
	}

	@Override
	public void requestPIN() 
	{
		this.delegate.onReturnPINResult(PINResult.UNSUPPORTED, null, null);
	}

	@Override
	public String getApiVersion() 
	{
		return UmsBoxDrvWrapper.versionInfo;
	}

	@Override
	public void notifyLanguageSwitch(String language) {	}

	@Override
	public void printInfo(int type, String printInfo) {}

	@Override
	public void resetUMSSwipe() 
	{
		// A device that is already closed is skipped, and swiping is cleared only when a close
		// actually happens.
		if (this.isDeviceOpen){
			Log.d("Close device.");
			this.driver.closeDevice();
			this.isDeviceOpen = false;
			this.isSwiping = false;
		}
	}
	
	@Override
	public void upgradeFirmware(byte[] data) {}

	
	@Override
	public void startBluetooth(String macAddress, String deviceName) {}

	@Override
	public void stopBluetooth() {}
	
	/*
	 * Private methods
	 */
	
	private void _authenticateDevice() 
	{
		// Does nothing if the device was closed between opening and this call, for example by an
		// unplug.
		if (!this.isDeviceOpen) return;
		String command = "e1 04 00 09 01 " + this.authRandom;
		Log.d("Sending authenticate command: " + command);
		this.driver.send(ByteUtils.hexString2ByteArray(command));
	}
	
	private void _readTrack2()
	{
		if (this.isDeviceOpen)
		{
			this.isSwiping = true;
			// orderId is sent as the hex of its bytes, while trackRandom is appended as given; a
			// 12-character ASCII order number adds 24 hex digits.
			String command = "e1 02 00 13 02 " + this.trackRandom + ByteUtils.byteArray2HexString(orderId.getBytes());
			Log.d("Sending read track command: " + command);
			this.driver.send(ByteUtils.hexString2ByteArray(command));
			this.runOnUIThread(new Runnable(){
				@Override
				public void run() 
				{
					delegate.onWaitingForCard();
				}
			});
		}
	}
	
	private void runOnUIThread(Runnable runnable){
		this.handler.post(runnable);
	}
	
	private void postError(final UMSSwipeBasic.ErrorCode errcode, final String errmsg){
		this.runOnUIThread(new Runnable(){
			@Override
			public void run() 
			{
				delegate.onError(errcode, errmsg);
			}
		});
	}
	
	/*
	 * BoxReceiver
	 */
	
	private class BoxReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) 
		{	
			// A headset plug event carries a state extra where 0 means unplugged and any other
			// value means plugged; an event without the extra is ignored.
			if (intent.getAction().equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG))
			{
				if (intent.hasExtra("state"))
		        {
		            if (intent.getIntExtra("state", 0) == 0) 
		            {
		            	this.unplug();
		            }
		            else
		            {
		            	this.plug();
		            }
		        }
				return;
			}
			if (intent.getAction().equalsIgnoreCase(AudioManager.ACTION_AUDIO_BECOMING_NOISY)){
				this.unplug();
			}
		}
		
		private void unplug(){
			// Both plug and unplug return early when the flag already matches, so repeated
			// broadcasts give one delegate event per change.
			if (!UmsBoxDrvWrapper.this.isBoxPlugged) return;
			Log.d("Device unplugged");
			UmsBoxDrvWrapper.this.isBoxPlugged = false;
			if (UmsBoxDrvWrapper.this.isDeviceOpen){
				UmsBoxDrvWrapper.this.driver.closeDevice();
				UmsBoxDrvWrapper.this.isDeviceOpen = false;
			}
			UmsBoxDrvWrapper.this.runOnUIThread(new Runnable(){
				@Override
				public void run() {
					UmsBoxDrvWrapper.this.delegate.onDeviceUnplugged();
				}});
		}
		
		private void plug(){
			if (UmsBoxDrvWrapper.this.isBoxPlugged) return;
			Log.d("Device plugged");
			UmsBoxDrvWrapper.this.isBoxPlugged = true;
			UmsBoxDrvWrapper.this.runOnUIThread(new Runnable(){
				@Override
				public void run() {
					UmsBoxDrvWrapper.this.delegate.onDevicePlugged();
				}});
		}
	}
	
	/*
	 * OpenDeviceTask
	 */
	private class OpenDeviceTask extends AsyncTask<Void, Void, Boolean>
	{

		@Override
		protected Boolean doInBackground(Void... params) 
		{
			Log.d("Opening device.");
			try {
				// Any exception is logged and reported as a failed open, so it does not escape the
				// background thread.
				return UmsBoxDrvWrapper.this.driver.checkAndOpenDevice();
			} catch (Exception e) {
				Log.d("Cannot open device", e);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean isOpen) 
		{
			Log.d("Open device result: " + isOpen);
			_afterDeviceOpen(isOpen);
		}
	}	
	
	/*
	 * Driver Callback
	 */
	private class DriverCallback implements BoxDrvCallback 
	{

		@Override
		public void onReceive(byte[] apdu) 
		{
			String apduHexString = ByteUtils.byteArray2HexString(apdu);
			Log.d("Received apdu: " + apduHexString);
			byte state = getState(apdu);
			// A nonzero status during a swipe with 0x65, 0x92 or 0x93 prompts the user and resends
			// the track read. Any other nonzero status, and these three outside a swipe, is
			// reported as COMM_ERROR with the translated text.
			if (state != 0x00)
			{
				if (UmsBoxDrvWrapper.this.isSwiping && (state == 0x65 || state == (byte)0x92 || state == (byte)0x93))
				{
					UmsBoxDrvWrapper.this.runOnUIThread(new Runnable(){
						@Override
						public void run() 
						{
							delegate.onDisplayText("请再刷一次！");
							_readTrack2();
						}
					});
					return;
				}
				
				UmsBoxDrvWrapper.this.postError(UMSSwipeBasic.ErrorCode.COMM_ERROR, this.translateError(state));
				return;
			}
			
			// For example, length bytes 00 13 parse as hex 0013, giving 19, so the data bounds
			// passed are 5 and 23.
			int len = getLen(apdu);
			byte[] data = ByteUtils.getData(apdu, 5, 5 + len - 1);

			// Replies are matched by the same two leading bytes as the command that caused them.
			if (apduHexString.startsWith("e104"))
			{
				UmsBoxDrvWrapper.this.authData = ByteUtils.getHexString(data, 0, 15);
				UmsBoxDrvWrapper.this.deviceId = ByteUtils.getBCDString(data, 16, 21);
				
				if (UmsBoxDrvWrapper.this.state == UmsBoxDrvWrapper.SWIPE){
					// In SWIPE the authentication is only a step: the track read follows at once
					// and the auth result is not reported.
					UmsBoxDrvWrapper.this._readTrack2();
				}else{
					UmsBoxDrvWrapper.this.runOnUIThread(new Runnable(){
						@Override
						public void run() 
						{
							delegate.onReturnAuthenticateDeviceResult(UmsBoxDrvWrapper.this.authData, UmsBoxDrvWrapper.this.deviceId);
						}
					});
				}
				
			}
			else if (apduHexString.startsWith("e102"))
			{
				// Swiping ends before the result is built, so a late timeout no longer triggers a
				// resend.
				UmsBoxDrvWrapper.this.isSwiping = false;
				// Only the leading and trailing digits are decoded and the middle becomes six
				// asterisks; the encrypted track is passed on as hex.
				final String maskedPAN = ByteUtils.getBCDString(data, 0, 2) + "******" + ByteUtils.getBCDString(data, 3, 4);
				final String encTrack2RSA = ByteUtils.getHexString(data, 5, 132);
				final Hashtable<String, String> result = new Hashtable<String, String>();
				result.put("encTrack2RSA", encTrack2RSA);
				result.put("deviceId", UmsBoxDrvWrapper.this.deviceId);
				result.put("maskedPAN", maskedPAN);
				result.put("authData", UmsBoxDrvWrapper.this.authData);
				UmsBoxDrvWrapper.this.runOnUIThread(new Runnable(){
					@Override
					public void run() 
					{
						delegate.onReturnCheckCardResult(CheckCardResult.OLD_DEVICE, result);
					}
				});
				
			}else{
				UmsBoxDrvWrapper.this.postError(UMSSwipeBasic.ErrorCode.CMD_NOT_AVAILABLE, "无此指令");
			}
		}
		
		private byte getState(byte[] apdu){
			return apdu[2];
		}
		
		private int getLen(byte[] apdu){
			int len;
			byte[] lenb = ByteUtils.getData(apdu, 3, 4);
			len = Integer.parseInt(ByteUtils.byteArray2HexString(lenb), 16);
			return len;
		}
		@Override
		public void onTimeout() 
		{
			// A timeout during a swipe silently restarts the read, so waiting goes on until a
			// card, an error or a reset arrives; outside a swipe it is reported as TIMEOUT.
			if (UmsBoxDrvWrapper.this.isSwiping){
				UmsBoxDrvWrapper.this.runOnUIThread(new Runnable(){
					@Override
					public void run() 
					{
						_readTrack2();
					}
				});
			}else{
				UmsBoxDrvWrapper.this.postError(UMSSwipeBasic.ErrorCode.TIMEOUT, "超时");
			}
		}

		@Override
		public void onError(int errCode, String errMsg) 
		{
			// Driver errors and warnings both become UNKNOWN errors that carry only the driver's
			// message; the numeric codes are dropped.
			UmsBoxDrvWrapper.this.postError(UMSSwipeBasic.ErrorCode.UNKNOWN, errMsg);
		}

		@Override
		public void onWarning(int warnCode, String warnMsg) 
		{
			UmsBoxDrvWrapper.this.postError(UMSSwipeBasic.ErrorCode.UNKNOWN, warnMsg);
		}
		
		private String translateError(byte data){
			String error;
			switch (data)
			{
				case (byte)0x00: error = "处理成功"; break;
				case (byte)0x91: error = "读取设备信息失败"; break;
				case (byte)0x92: error = "读取磁条卡数据超时"; break;
				case (byte)0x93: error = "读取磁条卡刷卡失败"; break;
				case (byte)0x94: error = "设备认证失败"; break;
				case (byte)0x95: error = "外部认证失败"; break;
				case (byte)0x96: error = "写条件不满足"; break;
				case (byte)0x97: error = "公钥灌装失败"; break;
				case (byte)0x98: error = "生成密钥对失败"; break;
				case (byte)0x61: error = "参数错误"; break;
				case (byte)0x62: error = "数据域长度错误"; break;
				case (byte)0x63: error = "LEN长度错误"; break;
				case (byte)0x64: error = "TYPE错误"; break;
				case (byte)0x65: error = "读取磁条卡数据格式错误"; break;
				// An unlisted code is shown as a signed decimal byte, so 0xA0 appears as -96.
				default: error = "未知错误(" + data + ")"; break;
			}
			return error;
		}
	}
}
