package com.dorsaza.api.aidl;

import android.content.Intent;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface for the contactless card reader. RFCardReader$Stub implements it in the service
 * and RFCardReader$Stub$Proxy forwards each call across processes.
 */
public interface RFCardReader extends IInterface {
	
	/**
	 * 启动寻卡
	 * paramIntent可以为空。
	 */
	boolean startSearch (Intent paramIntent) throws RemoteException;

	/**
	 * 激活卡片
	 * 结果数据通过paramIntent返回
	 */
	boolean activate(String paramString, Intent paramIntent) throws RemoteException;
	
	
	
	/**
	 * APDU传送
	 * @param length APDU命令的长度
	 * @param cmdAPDU APDU命令
	 * @return 是否成功执行该命令
	 */
	boolean startExchangeAPDU(int length, byte[] cmdAPDU) throws RemoteException;
	
	/**
	 * 获取EMVL2接口
	 * @return EMVL2接口
	 */
	IBinder getEMVL2Handler() throws RemoteException;
	
	/**
	 * 中止操作
	 */
	void abort() throws RemoteException ;
	
	
	/**
	 * 得到最后一次错误号
	 * @return 最后一次错误号
	 */
	int getLastError() throws RemoteException;
	
	/**
	 * ledIndex is passed through unchanged, and no range is checked on either side of the binder.
	 */
	boolean turnOnLed(int ledIndex) throws RemoteException ;
	
	boolean turnOffLed(int ledIndex) throws RemoteException ;
	
	/**
	 * 获取版本号
	 * @return 版本号
	 */
	String getVersion() throws RemoteException;
	
}
