package com.newland.umsswipe.impl;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.chinaums.umsswipe.api.UMSSwipeICC;
import com.newland.mtype.Device;
import com.newland.mtype.ModuleType;
import com.newland.mtype.common.NewlandMe30PosLanguage;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.module.common.cardreader.CardReader;
import com.newland.mtype.module.common.emv.EmvModule;
import com.newland.mtype.module.common.emv.InfoType;
import com.newland.mtype.module.common.lcd.LCD;
import com.newland.mtype.module.common.manage.DeviceManager;
import com.newland.mtype.module.common.manage.UpdateAppRespCode;
import com.newland.mtype.module.common.manage.UpdateAppState;
import com.newland.mtype.module.common.pin.PinInput;
import com.newland.mtype.module.common.security.GetDeviceInfo;
import com.newland.mtype.module.common.security.SecurityModule;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.umsswipe.log.DeviceLoggerFactory;
import com.newland.umsswipe.log.MyDeviceLogger;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NewlandMe30Pos implements UMSSwipeICC{
	private Device device;	
	private TagConstent.BTDeviceInnerState btstate = TagConstent.BTDeviceInnerState.STATE_DISCONNECTED;
	private GetDeviceInfo deviceInfo;
	private String batteryLevel;//当前电量百分比
	private UMSSwipeBasic.BatteryStatus batteryStatus;//电量状态
    /**
     * 此线程池用于打印or升级等耗时操作
     */
	private ExecutorService executorService = Executors.newFixedThreadPool(10);
	/**
	 * Takes the pause length in whole seconds; a value that is not a number falls back to 3
	 * seconds.
	 */
	private void printPause(String modulus){
		int modulusValue ;
		try {
			modulusValue = Integer.valueOf(modulus);
		} catch (Exception e) {
			modulusValue = 3;
			e.printStackTrace();
		}
		LCD lcd = (LCD) device.getStandardModule(ModuleType.COMMON_LCD);
		try {
			lcd.clearScreen();
			lcd.drawWithinTime(NewlandMe30PosLanguage.PRINTING.toString(), modulusValue);
			// Blocks the calling thread for as long as the screen shows the printing text, e.g.
			// "2" waits 2000 ms.
			Thread.sleep(modulusValue*1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void upgradeFirmware(final byte[] firmwareBytes) {
		// Runs on the pool so the caller is not blocked; all progress is reported through
		// callbacks from this worker thread.
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				final DeviceManager deviceManager = (DeviceManager)device.getStandardModule(ModuleType.COMMON_DEVICEMANAGER);
				byte[] appbuf = new byte[1024];
				ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(firmwareBytes);
				//STARTING固件升级开始
				onReturnUpgradeFirmwareProgress(UMSSwipeBasic.UpgradeFirmwareInfo.STARTING, "0");
				UMSSwipeBasic.UpgradeFirmwareInfo updateFirmwareInfo = UMSSwipeBasic.UpgradeFirmwareInfo.LOADING;
				int firmwareLength = firmwareBytes.length;
				//非0表示尚未发送完整的首包
				int readSize = 1;
				int sumRead = 0;
				try {
					while (true) {
						int size = localByteArrayInputStream.read(appbuf);
						if (size == -1) {
							break;
						}
						UpdateAppState appState;
						if (readSize != 0) {
							appState = UpdateAppState.START;
						} else {
							appState = UpdateAppState.UPDATING;
						}
						// Only a full buffer is sent as is; a shorter last chunk is copied so the
						// device gets exactly the bytes read.
						if (size == 1024) {
							deviceManager.UpdateAppOrFirmware(appState, appbuf);
							sumRead += size;
							readSize = 0;
						} else {
							byte[] atRead_1 = new byte[size];
							System.arraycopy(appbuf, 0, atRead_1, 0,
									atRead_1.length);
							deviceManager.UpdateAppOrFirmware(appState,
									atRead_1);
							sumRead += size;
						}
						// Percent of bytes sent so far, e.g. a 2500-byte image reports 40.96,
						// 81.92 and then 100.0. An empty image skips the loop, so there is no
						// division by zero and it goes straight to END.
						float pencet = ((float) sumRead / firmwareLength) * 100;
						//返回一次进度信息
						String progress = String.valueOf(pencet);
						onReturnUpgradeFirmwareProgress(updateFirmwareInfo,
								progress);
					}
					// END carries no data and must follow the last chunk; only its response code
					// decides FINISHED or FAILED.
					UpdateAppRespCode endState = deviceManager
							.UpdateAppOrFirmware(UpdateAppState.END, null)
							.getCode();
					if (endState == UpdateAppRespCode.SUCCESS) {
						//固件升级成功
						onReturnUpgradeFirmwareProgress(
								UMSSwipeBasic.UpgradeFirmwareInfo.FINISHED, "100");
					} else {
						//固件升级失败
						onReturnUpgradeFirmwareProgress(
								UMSSwipeBasic.UpgradeFirmwareInfo.FAILED,
								NewlandMe30PosLanguage.UPDATE_FIRMWARE_FAIL
								.toString());
					}
				} catch (Exception e) {
					e.printStackTrace();
					//固件升级错误（异常）
					onReturnUpgradeFirmwareProgress(
							UMSSwipeBasic.UpgradeFirmwareInfo.FAILED,
							NewlandMe30PosLanguage.UPDATE_FIRMWARE_FAIL
							.toString());
				}
			}
		});
	}
	@Override
	public void confirmOfflineTransaction(String orderId) {
		try {
			OffLineStorageManager.getInstance(device).comfirmOffline(orderId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void getOfflineTransactionInfo(final String orderId) {
		// A failure here is only logged, and no result callback is made.
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				Hashtable<String, String> data = new Hashtable<String,String>();
				try {
					data = OffLineStorageManager.getInstance(device).getOfflineData(orderId);
					//返回离线数据
					onReturnGetOfflineTransactionInfoResult(data);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	@Override
	public void getOfflineTransactions(final boolean flag) {
		new Thread(new Runnable() {			
			@Override
			public void run() {
				try{
					ArrayList<Hashtable<String, String>> offs = OffLineStorageManager.getInstance(device).getOfflineDataCount();
					int count = offs.size();
					// When flag is false, only the count is reported and the list is left empty.
					if(flag == true){
						//返回离线交易笔数 以及  离线交易列表
						onReturnGetOfflineTransactionsResult(count, offs);
					}else{
						//返回离线交易笔数 以及  空的列表
						onReturnGetOfflineTransactionsResult(count, new ArrayList<Hashtable<String, String>>());
					}
				}catch(Exception e){
					//返回0笔 以及  空的列表
					onReturnGetOfflineTransactionsResult(0, new ArrayList<Hashtable<String, String>>());
					e.printStackTrace();
				}
			}
		}).start();
	}
	@Override
	public void confirmAllOfflineTransactions() {
		try {
			OffLineStorageManager.getInstance(device).initOfflineFile();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	static class logger{
		/**
		 * Each message goes to both loggers under the same tag.
		 */
		private static MyDeviceLogger umsLogger = DeviceLoggerFactory.getLogger("NewlandMe30Pos");
		private static DeviceLogger newlandLogger = com.newland.mtype.log.DeviceLoggerFactory.getLogger("NewlandMe30Pos");
		public static void debug(String info){
			umsLogger.debug(info);
			newlandLogger.debug(info);
		}
		public static void error(String info){
			umsLogger.debug(info);
			newlandLogger.debug(info);
		}
	}
	/**
	 * Each key's value is the same as its constant name.
	 */
	public static enum CheckCardResultKey
	{
		//用于track2数据的KSN
		trackKsn("trackKsn"),
		//主账号（掩码）
		maskedPAN("maskedPAN"),
		//持卡人姓名
		cardholderName("cardholderName"),
		//卡的有效期
		expiryDate("expiryDate"),
		//卡的服务码
		serviceCode("serviceCode"),
		//加密的track2数据
		encTrack2Ex("encTrack2Ex"),
		//设备串号
		deviceId("deviceId"),
		encTrack2RSA("encTrack2RSA"),
		//授权码
		authData("authData");
		private String value;  
		//自定义构造函数                
		private CheckCardResultKey(String value) {  
			this.value = value;  
		}          
		//返回对应的键值
		public String getValue() {  
			return this.value;              
		}
	}
	public static enum OnlineProcessKey
	{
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
	 * Scales to exactly wZoom by hZoom, so the aspect ratio is not kept unless the caller keeps
	 * it.
	 */
	private Bitmap reSizeBitmap(Bitmap bitmap,int wZoom, int hZoom){
		int oriWidth = bitmap.getWidth();
		int oriHeigth = bitmap.getHeight();
		float form = (float)wZoom/oriWidth;
		float to = (float)hZoom/oriHeigth;
		Matrix m = new Matrix();
		m.postScale(form, to);
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
		return bitmap;
	}
	/**
	 * Bit position of column x within its byte, most significant bit first: x=0 gives 7, x=9 gives
	 * 6.
	 */
	private int calXoffset(int x){
		int x_offset = 0;
		x_offset = 7 - x % 8;
		return x_offset;
	}
	/**
	 * Rows that fit in 800 bytes at the packed row width, e.g. width 384 means 48 bytes per row,
	 * so 16 rows.
	 */
	private int calMaxH(int width){
		int maxH = 0;
		int widthB = width % 8 == 0 ? width / 8 : width / 8 + 1;
		maxH = 800 / widthB;
		return maxH;
	}
	/**
	 * Packs the bitmap one bit per pixel, rows padded up to whole bytes; width 10 gives 2 bytes
	 * per row.
	 */
	private byte[][] bitmap2bytes(Bitmap bmp){
		int b;
		int width = bmp.getWidth();
		int pw = width % 8 ==0 ? width / 8 : width / 8  + 1;
		byte[][] data = new byte[bmp.getHeight()][pw] ;
		for(int i=0; i<bmp.getHeight(); i++)
		{
			for(int j=0; j<width; j++)
			{
				// Alpha is masked off; any pixel that is not pure white sets its bit.
				b = bmp.getPixel(j, i) & 0x00FFFFFF;
				if(b != 0x00FFFFFF){
					data[i][j/8] |= 1 << calXoffset(j);
				}
			}
		}
		return data;
	}
	private String bytes2HexString(byte[] data){
		if (null == data) {
			return "";
		}else {
			return ISOUtils.hexString(data);
		}
	}
	private byte[] hexString2Bytes(String hexString){
		if (null == hexString) {
			return new byte[0];
		} else {
			return ISOUtils.hex2byte(hexString);
		}
	}
	/**
	 * 获取刷卡器模块最后一次交易信息
	 * @return
	 */
	public byte[] getLastTransactionInfo(InfoType infoType){
		EmvModule emvModule = (EmvModule) device.getStandardModule(ModuleType.COMMON_EMV);
		byte[] data = emvModule.getLastTransactionInfo(infoType);
		return data;
	}
	/**
	 * 获取设备信息 sn， manufacturerId， csn
	 */
	private void initDeviceInfo(){
		SecurityModule security = (SecurityModule)device.getStandardModule(ModuleType.COMMON_SECURITY); 
		deviceInfo = security.getDeviceInfo();
	}
	/**
	 * 解析并返回密文列表
	 * @param dataBytes
	 * @return
	 */
	private List<byte[]> dealEncriptData(byte[] dataBytes){
		List<byte[]> encList = new ArrayList<byte[]>();
		int begin = 0;
		int len = 0;
		if(dataBytes == null){
			return encList;
		}
		try {
			while(begin < dataBytes.length){
				len = ISOUtils.bytesToInt(new byte[]{dataBytes[begin]}, 0, 1, true);//密文长度
				// If a length runs past the end, getSubBytes yields null, that null is added, and
				// the loop then ends.
				encList.add(getSubBytes(dataBytes, begin + 1, len));
				begin += (1 + len);
			}
		} catch (Exception e) {
			e.printStackTrace(); 
		}
		return encList;
	}
	private byte[] getSubBytes(byte[] bytes1, int begin, int len){
		byte[] bytes2 = null;
		if(bytes1 == null){
			return bytes2;
		}
		// A range past the end of the array gives null, not a shorter copy.
		if(bytes1.length < begin + len){
			return null;
		}
		bytes2 = new byte[len];
		System.arraycopy(bytes1, begin, bytes2, 0, len);
		return bytes2;
	}
	/**
	 * 设置刷卡器参数
	 */
	private void setStringParams(int tag, String commParams){
		TLVPackage commParams_tlvp = ISOUtils.newTlvPackage();
		// A negative tag or null value is skipped silently, with nothing written.
		if(tag >= 0 && commParams != null){
			try {
				commParams_tlvp.append(tag, commParams.getBytes("GBK"));
				device.setDeviceParams(commParams_tlvp);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * 获取刷卡器参数
	 */
	private String getStringParams(int tag){
		logger.debug("getStringParams getDeviceParams 正在获取设备参数 ————>");
		TLVPackage tlvp = device.getDeviceParams(tag);
		logger.debug("getStringParams getDeviceParams 获取设备参数成功 ————>");
		byte[] data = tlvp.getValue(tag);
		try {
			if(data == null){
				logger.debug("getStringParams data=null ————>");
				return "";
			}
			// Values are stored and read as GBK; a missing value reads back as an empty string.
			return new String(data, "GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return "";
		}
	}
	private void cancelCardRead(){
		CardReader cr = (CardReader) device.getStandardModule(ModuleType.COMMON_CARDREADER);
		cr.cancelCardRead();
	}
	private void cancelPininput(){
		PinInput pinInput = (PinInput)device.getStandardModule(ModuleType.COMMON_PININPUT);
		pinInput.cancelPinInput();
	}
	private void needReversel(){
		try {
			//设置需要冲正（40706：冲正标志，40708：冲正次数）
			setStringParams(40706, "1");
			setStringParams(40708, "3");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void noNeedReversel(){
		setStringParams(40706, "0");
		setStringParams(40708, "0");
	}
	/**
	 * Reports a pending reversal and returns true, or returns false when no reversal is due.
	 */
	private boolean doReversel(){
		logger.debug("doReversel start ————>");
		//判断是否需要冲正
		String reverselFlag = getStringParams(40706);
		logger.debug("reverselFlag: " + reverselFlag + "————>");
		String reverselCountString = getStringParams(40708);
		logger.debug("reverselCountString: " + reverselCountString + "————>");
		onDisplayText(NewlandMe30PosLanguage.REVERSEL_FLAG_COLON.toString() + reverselFlag + ", " + NewlandMe30PosLanguage.REVERSEL_COUNT_COLON.toString() + reverselCountString);
		// An unset count counts as 0, so no reversal is made.
		if("".equals(reverselCountString))
		{
			reverselCountString = "0";
		}
		int count = Integer.valueOf(reverselCountString);
		if("1".equals(reverselFlag) && count > 0){
			// The count is lowered before the reversal is reported, so after needReversel a
			// reversal is offered at most 3 times.
			setStringParams(40708, String.valueOf(count - 1));
			Hashtable<String, String> decodeData = new Hashtable<String,String>();
			initDeviceInfo();
			decodeData.put(CheckCardResultKey.deviceId.toString(), deviceInfo.getCsn());
			String deviceMan = ISOUtils.hexString(deviceInfo.getManufacturerId());
			// The manufacturer id is matched as hex text in this order and the first match wins;
			// if none match, no tusn entry is added.
			if (deviceMan.indexOf("01") != -1) {
				decodeData.put(OnlineProcessKey.tusn.toString(), "00000303" + deviceInfo.getSn());
			} else if (deviceMan.indexOf("03") != -1) {
				decodeData.put(OnlineProcessKey.tusn.toString(), "00000203" + deviceInfo.getSn());
			} else if (deviceMan.indexOf("02") != -1) {
				decodeData.put(OnlineProcessKey.tusn.toString(), "00000103" + deviceInfo.getSn());
			} else if (deviceMan.indexOf("04") != -1) {
				decodeData.put(OnlineProcessKey.tusn.toString(), "00002103" + deviceInfo.getSn());
			} else if (deviceMan.indexOf("05") != -1) {
				decodeData.put(OnlineProcessKey.tusn.toString(), "00000403" + deviceInfo.getSn());
			} else if (deviceMan.indexOf("06") != -1) {
				decodeData.put(OnlineProcessKey.tusn.toString(), "00003203" + deviceInfo.getSn());
			} else if (deviceMan.indexOf("08") != -1) {
				decodeData.put(OnlineProcessKey.tusn.toString(), "00000603" + deviceInfo.getSn());
			} else if (deviceMan.indexOf("09") != -1) {
				decodeData.put(OnlineProcessKey.tusn.toString(), "00001103" + deviceInfo.getSn());
			}
			decodeData.put(OnlineProcessKey.SN.toString(), deviceInfo.getSn());
			// The card result goes out before the transaction result, so the listener has the
			// device ids before the reversal data.
			this.onReturnCheckCardResult(UMSSwipeBasic.CheckCardResult.PENDING_PROCESS, decodeData);
			Hashtable<String, String> mTransactionInfo = new Hashtable<String,String>();
			String orderId = getStringParams(40707);
			mTransactionInfo.put(OnlineProcessKey.orderId.toString(), orderId);
			byte[]data = this.getLastTransactionInfo(InfoType.LastReverselInfo);
			TLVPackage tlvp = ISOUtils.newTlvPackage();
			tlvp.unpack(data);
			mTransactionInfo.put(OnlineProcessKey.reversalData.toString(), bytes2HexString(tlvp.getValue(0xDF78)));
			// Assumes DF79 holds at least 8 bytes, since 16 hex characters are taken; a shorter
			// value throws.
			mTransactionInfo.put(OnlineProcessKey.pbocKsn.toString(), bytes2HexString(tlvp.getValue(0xDF79)).substring(0, 16));
			this.onReturnTransactionResult(UMSSwipeBasic.TransactionResult.TERMINATED, mTransactionInfo);
			logger.debug("doReversel return true ————>");
			return true;
		}
		logger.debug("doReversel return false ————>");
		return false;
	}
	/**
	 * Same reversal check and count handling as doReversel, but without the card result callback.
	 */
	private boolean doReversel1(){
		//判断是否需要冲正
		String reverselFlag = getStringParams(40706);
		String reverselCountString = getStringParams(40708);
		onDisplayText(NewlandMe30PosLanguage.REVERSEL_FLAG_COLON.toString() + reverselFlag + ", " + NewlandMe30PosLanguage.REVERSEL_COUNT_COLON.toString() + reverselCountString);
		if("".equals(reverselCountString))
		{
			reverselCountString = "0";
		}
		int count = Integer.valueOf(reverselCountString);
		logger.debug("2308 reverselFlag:"+reverselFlag+"    reverselCountString:"+reverselCountString+"       count:"+count);
		if("1".equals(reverselFlag) && count > 0){
			count--;
			setStringParams(40708, String.valueOf(count));
			Hashtable<String, String> dataInfo = new Hashtable<String,String>();
			dataInfo.put(OnlineProcessKey.orderId.toString(), getStringParams(40707));
			logger.debug("orderId:"+getStringParams(40707));
			byte[]data = this.getLastTransactionInfo(InfoType.LastReverselInfo);
			TLVPackage tlvp = ISOUtils.newTlvPackage();
			tlvp.unpack(data);
			dataInfo.put(OnlineProcessKey.reversalData.toString(), bytes2HexString(tlvp.getValue(0xDF78)));
			logger.debug("reversalData:"+tlvp.getValue(0xDF78));
			dataInfo.put(OnlineProcessKey.pbocKsn.toString(), bytes2HexString(tlvp.getValue(0xDF79)).substring(0, 16));
			logger.debug("pbocKsn:"+bytes2HexString(tlvp.getValue(0xDF79)).substring(0, 16));
			this.onReturnTransactionResult(UMSSwipeBasic.TransactionResult.TERMINATED, dataInfo);
			return true;
		}
		return false;
	}
	private String convertTradeType(UMSSwipeBasic.TransactionType type){
		String ret = "";
		switch (type) {
		default:
			break;
		}
		return ret;
	}
	/**
	 * 检查蓝牙是否处于非断开状态
	 * @return
	 */
	private boolean checkBTState(){
		logger.debug("checkBTState :"+btstate.toString()+" ————>");
		// Any state other than disconnected counts as usable.
		return !btstate.equals(TagConstent.BTDeviceInnerState.STATE_DISCONNECTED);
	}
	/**
	 * 监测电池电量
	 * @return
	 */
	private boolean checkBatteryLevel(){
		// An unknown level is treated as 99, so the check passes.
		if(batteryLevel == null){
			batteryLevel = "99";
		}
		try{
			int level = Integer.valueOf(batteryLevel);
			// 15 and above clears the status, 13 to 14 passes as LOW, and below 13 is refused as
			// CRITICALLY_LOW.
			if(level >= 13){
				if(level < 15){
					batteryStatus = UMSSwipeBasic.BatteryStatus.LOW;
					return true;
				}
				batteryStatus = null;
				return true;
			}else{
				batteryStatus = UMSSwipeBasic.BatteryStatus.CRITICALLY_LOW;
				return false;
			}
		}catch(Exception e){
			// A level that is not a number is refused, and the last status stays as it was.
			e.printStackTrace();
			return false;
		}
	}
}
