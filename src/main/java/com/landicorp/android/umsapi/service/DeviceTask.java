/*
 * Base for one unit of work that needs the remote device service. A subclass implements execute,
 * and start runs it once the manager holds a service interface. While the service is not
 * connected, run reposts itself on the manager's dispatcher every slot milliseconds and reports
 * each retry through onAttempt. The protected getters wrap service calls, turning a
 * RemoteException into a log entry, an onRemoteError call and null. started is set just before
 * execute; after that, start and cancel return false.
 */
package com.landicorp.android.umsapi.service;

import android.content.Context;
import android.os.RemoteException;

import com.dorsaza.api.aidl.DeviceService;
import com.dorsaza.api.aidl.ICCardReader;
import com.dorsaza.api.aidl.M1CardHandler;
import com.dorsaza.api.aidl.MagCardReader;
import com.dorsaza.api.aidl.Pinpad;
import com.dorsaza.api.aidl.Printer;
import com.dorsaza.api.aidl.RFCardReader;

public abstract class DeviceTask implements Runnable {
	/**
	 * Retry count, reset by start. It is passed to onAttempt before being incremented, so the
	 * first retry reports 0.
	 */
	private int attempts;


	final DeviceServiceManager manager;

	public DeviceTask(DeviceServiceManager manager) {
		super();
		this.manager = manager;
	}

	/**
	 * Like the other protected getters, this dereferences manager.deviceService without a null
	 * check, so it needs the service to be connected, as it is while execute runs.
	 */
	protected M1CardHandler getM1CardHandler(String msec) {
		try {
			return M1CardHandler.Stub.asInterface(manager.deviceService
					.getM1CardReader(msec));
		} catch (RemoteException e) {
			e.printStackTrace();
			manager.onRemoteError();

			return null;
		}
	}

	/**
	 * Hook called on each retry while the service is still missing; empty by default.
	 */
	protected void onAttempt(int times) {

	}

	protected abstract void execute(DeviceService deviceService)
			throws RemoteException;

	protected Printer getPrinter() {
		try {
			return Printer.Stub.asInterface(manager.deviceService.getPrinter());
		} catch (RemoteException e) {
			e.printStackTrace();
			manager.onRemoteError();
			return null;
		}
	}

	protected RFCardReader getRFCardReader(String typeStr) {
		try {
			return RFCardReader.Stub.asInterface(manager.deviceService
					.getRFCardReader(typeStr));
		} catch (RemoteException e) {
			e.printStackTrace();
			manager.onRemoteError();
			return null;
		}
	}

	/**
	 * The first attempt runs synchronously on the caller's thread, and slot becomes the retry
	 * delay in ms. Example: start(50) with the service connecting after 120 ms gives retries at
	 * about 0, 50 and 100 ms (onAttempt with 0, 1, 2), and execute runs at about 150 ms.
	 */
	public final boolean start(int slot) {
		if (started) {
			return false;
		}
		this.slot = slot;
		this.attempts = 0;
		run();
		return true;
	}

	protected ICCardReader getICCardReader(String typeStr) {
		try {
			return ICCardReader.Stub.asInterface(manager.deviceService
					.getICCardReader(typeStr));
		} catch (RemoteException e) {
			e.printStackTrace();
			manager.onRemoteError();
			return null;
		}
	}

	protected MagCardReader getMagCardReader() {
		try {
			return MagCardReader.Stub.asInterface(manager.deviceService
					.getMagCardReader());
		} catch (RemoteException e) {
			e.printStackTrace();
			manager.onRemoteError();
			return null;
		}

	}

	protected Context getContext() {
		return manager.context;
	}

	protected Pinpad getPinpad(String secs) {
		try {
			return Pinpad.Stub.asInterface(manager.deviceService.getPinpad(secs));
		} catch (RemoteException e) {
			e.printStackTrace();
			manager.onRemoteError();
			return null;
		}
	}

	private boolean started;
	private int slot;

	public final boolean start() {
		return startWithDefaultSlot();
	}

	public final boolean startWithDefaultSlot() {
		return start(50);
	}

	/**
	 * Once execute has been reached this returns false; before that it removes the pending retry
	 * from the dispatcher.
	 */
	public final boolean cancel() {
		if (started) {
			return false;
		}
		manager.dispatcher.removeCallbacks(this);
		return true;
	}

	@Override
	public final void run() {
		try {
			// service not bound yet: retry later
			if (manager.deviceService == null) {
				manager.dispatcher.postDelayed(this, slot);
				onAttempt(attempts++);
				return;
			}
			// started is set before execute, so the task counts as started even if execute throws
			// RemoteException.
			started = true;
			execute(manager.deviceService);
		} catch (RemoteException e) {
			e.printStackTrace();
			manager.onRemoteError();
		}
	}

}
