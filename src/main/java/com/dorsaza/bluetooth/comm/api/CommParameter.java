/*
 * Wraps a single BluetoothCommParam, which may be null, and persists it through a loader created
 * with the name "bluetooth". load replaces the wrapped object and save writes it out.
 */
package com.dorsaza.bluetooth.comm.api;

import com.dorsaza.robert.comm.setting.CommParamLoader;

public class CommParameter implements Cloneable {
	private static final String STR_COMM_BLUETOOTH_NAME = "bluetooth";
	private BluetoothCommParam mBluetoothCommParam = null;
	private CommParamLoader mCommParamLoader;
	
	public CommParameter() {
		super();
		this.mCommParamLoader = new CommParamLoader(STR_COMM_BLUETOOTH_NAME);
		mBluetoothCommParam = new BluetoothCommParam();
	}

	/**
	 * Keeps the given object itself, not a copy, so changes made through its setters show here
	 * too.
	 */
	public CommParameter(BluetoothCommParam param) {
		super();
		this.mCommParamLoader = new CommParamLoader(STR_COMM_BLUETOOTH_NAME);
		if (param != null) {
			this.mBluetoothCommParam = param;
		} else {
			this.mBluetoothCommParam = null;
		}
	}

	/**
	 * Shares the other wrapper's inner object instead of cloning it, unlike clone(); a null
	 * argument throws NullPointerException.
	 */
	public CommParameter(CommParameter commParam) {
		super();
		BluetoothCommParam temp = commParam.mBluetoothCommParam;
		this.mCommParamLoader = new CommParamLoader(STR_COMM_BLUETOOTH_NAME);
		if (temp != null) {
			this.mBluetoothCommParam =temp;
		} else {
			this.mBluetoothCommParam = null;
		}
	}

	@Override
	public synchronized CommParameter clone() {
		try {
			// The shallow copy shares both the inner object and the loader. The inner object is
			// then replaced by its own clone, while the loader stays shared.
			CommParameter commParameter = (CommParameter) super.clone();
			if (mBluetoothCommParam != null)
				commParameter.mBluetoothCommParam = mBluetoothCommParam
						.clone();
			else
				commParameter.mBluetoothCommParam = null;

			return commParameter;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
	}

	public BluetoothCommParam getBluetoothCommParam() {
		return mBluetoothCommParam;
	}

	public synchronized boolean load(String path) {
		// Whatever the loader returns replaces the held object, so the result is true only when
		// that value is non-null.
		mBluetoothCommParam = (BluetoothCommParam) mCommParamLoader.loadFromFile(path);
		if (mBluetoothCommParam != null) {
			return true;
		} else {
			return false;
		}
	}

	public synchronized boolean save(String path) {
		if (mBluetoothCommParam == null) {
			// With no object held, nothing is written and the loader is not called.
			return false;
		}
		return mCommParamLoader.saveToFile(path, mBluetoothCommParam);
	}

	@Override
	public synchronized String toString() {
		String s = "";
		s = (mBluetoothCommParam != null) ? (s += mBluetoothCommParam
				.toString()) : (s += "");
		return s;
	}
}
