/*
 * Owns the binding to the remote device service and hands out reader, pinpad and printer
 * interfaces obtained from it. bindDeviceService starts and binds the service, and the connection
 * callback later fills deviceService; until then every getter returns null. A remote failure in
 * any getter is logged, passed to the onRemoteError hook and turned into null. The dispatcher is
 * shared with DeviceTask, which posts its retries on it. stopTasks and resumeTasks pause and
 * resume the dispatcher, and unbinding calls its removeMessages with a null token.
 */
package com.landicorp.android.umsapi.service;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.RemoteException;

import com.dorsaza.api.aidl.DeviceService;
import com.dorsaza.api.aidl.EMVL2Handler;
import com.dorsaza.api.aidl.ICCardReader;
import com.dorsaza.api.aidl.MagCardReader;
import com.dorsaza.api.aidl.Pinpad;
import com.dorsaza.api.aidl.Printer;
import com.dorsaza.api.aidl.RFCardReader;

public class DeviceServiceManager {
	/**
	 * One connection object is reused for every bind. boundConnection points at it only after a
	 * bind was accepted and before any disconnect or unbind.
	 */
	private ServiceConnection connection = new DeviceServiceConnection(this);
	ServiceConnection boundConnection;
	Context context;
	DeviceService deviceService;
	private Intent serviceIntent;
	/**
	 * Set by the first startDeviceService call, so the service is started at most once per
	 * manager.
	 */
	private boolean bound;
	/**
	 * Default-mode queue on the main looper, through which DeviceTask retries are posted.
	 */
	QueueHandler dispatcher = new QueueHandler(QueueHandler.MODE_DEFAULT);

	public DeviceServiceManager(final Context context, Intent serviceIntent) {
		super();
		this.context = context;
		this.serviceIntent = serviceIntent;
	}

	/**
	 * Returns an EMV handler only for CARD_INSERT and CARD_RF; CARD_MAG and CARD_NONE give null.
	 * Like the other getters it returns null while deviceService is null.
	 */
	public EMVL2Handler getEmvHandler(CardType cardType,
			String timeoutInSeconds) {
		EMVL2Handler emvHandler = null;
		if (deviceService == null) {
			return null;
		}
		try {
			switch (cardType) {
			case CARD_INSERT:
				ICCardReader ic = ICCardReader.Stub.asInterface(deviceService
						.getICCardReader(timeoutInSeconds));
				emvHandler = EMVL2Handler.Stub.asInterface(ic
						.getEMVL2Handler());
				break;
			case CARD_RF:
				RFCardReader rf = RFCardReader.Stub.asInterface(deviceService
						.getRFCardReader(timeoutInSeconds));
				emvHandler = EMVL2Handler.Stub.asInterface(rf.getEMVL2Handler());
				break;
			case CARD_MAG:
				break;
			case CARD_NONE:
				break;
			}
		} catch (RemoteException e) {
			// After a remote failure the handler is dropped and null is returned, the same result
			// as when no service is connected.
			e.printStackTrace();
			onRemoteError();
			return null;
		}
		return emvHandler;
	}

	public RFCardReader getRFCardReader(String timeoutInSeconds) {
		try {
			return deviceService == null ? null : RFCardReader.Stub
					.asInterface(deviceService
							.getRFCardReader(timeoutInSeconds));
		} catch (RemoteException e) {
			e.printStackTrace();
			onRemoteError();
			return null;
		}
	}

	/**
	 * Empty hook called after each caught RemoteException here and in DeviceTask; subclasses can
	 * override it to react.
	 */
	protected void onRemoteError() {

	}

	public ICCardReader getICCardReader(String timeoutInSeconds) {
		try {
			return deviceService == null ? null : ICCardReader.Stub
					.asInterface(deviceService
							.getICCardReader(timeoutInSeconds));
		} catch (RemoteException e) {
			e.printStackTrace();
			onRemoteError();

		}
		return null;
	}

	public void stopTasks() {
		// Switches the dispatcher to its idle state; QueueHandler.pause decides what is discarded.
		dispatcher.pause();
	}

	public Pinpad getPinpad(String timeoutInSeconds) {
		try {
			return deviceService == null ? null : Pinpad.Stub
					.asInterface(deviceService.getPinpad(timeoutInSeconds));
		} catch (RemoteException e) {
			e.printStackTrace();
			onRemoteError();
			return null;
		}
	}

	public void resumeTasks() {
		dispatcher.resume();
	}

	public void startDeviceService() {
		if (bound) {
			return;
		}
		bound = true;
		context.startService(serviceIntent);

	}

	public void bindDeviceService() {
		startDeviceService();
		// bindService returning true only means the request was accepted. deviceService stays null
		// until onServiceConnected runs.
		boolean bindStatus = context.bindService(serviceIntent, connection,
				// 设置绑定的时候自动开启服务不设置不运行onCreate方法
				Context.BIND_AUTO_CREATE);

		if (bindStatus) {
			boundConnection = connection;
		}
	}

	public DeviceService getDeviceService() {
		return deviceService;
	}

	public Printer getPrinter() {
		try {
			return deviceService == null ? null : Printer.Stub
					.asInterface(deviceService.getPrinter());
		} catch (RemoteException e) {
			e.printStackTrace();
			onRemoteError();
			return null;
		}
	}

	public MagCardReader getMagCardReader() {
		try {
			return deviceService == null ? null : MagCardReader.Stub
					.asInterface(deviceService.getMagCardReader());
		} catch (RemoteException e) {
			e.printStackTrace();
			onRemoteError();
			return null;
		}
	}

	/**
	 * boundConnection is cleared here, so a second call does not unbind the same connection again.
	 */
	public void unbindDeviceService() {
		if (boundConnection != null) {
			context.unbindService(boundConnection);
			boundConnection = null;
			// The dispatcher's removeMessages is called with a null token, which forwards to its
			// current state.
			dispatcher.removeMessages(null);

		}
	}

}
