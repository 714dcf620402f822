/*
 * Holds one audio and one Bluetooth parameter object plus a type tag. The copy constructor shares
 * the source's objects, while clone copies both. load and save touch only the audio part, through
 * a CommParamLoader built with the "audio" tag, and toString prints only that part.
 */
package com.dorsaza.robert.comm.adapter;

import com.dorsaza.bluetooth.comm.api.BluetoothCommParam;
import com.dorsaza.robert.comm.setting.AudioCommParam;
import com.dorsaza.robert.comm.setting.CommParamLoader;

public class CommParameter implements Cloneable {
	//
	// 可用通讯类型
	public static enum CommParamType {
		TYPE_AUDIOJACK,		// 音频线通讯
		TYPE_BLUETOOTH,		// 蓝牙通讯
	}
	// 音频通讯参数对象
	private AudioCommParam	audioParam		= new AudioCommParam();
	// 蓝牙通讯参数对象
	private BluetoothCommParam	bluetoothParam	= new BluetoothCommParam();
	// 通讯参数类型标识
	private CommParamType	paramType;
	// 通讯参数存取对象
	private CommParamLoader settingStore	= new CommParamLoader(
													AUDIO_TAG);
	// 通讯参数存取关键字
	private static final String	AUDIO_TAG	= "audio";

	public CommParameter() {
	}

	public CommParameter(CommParameter param) {
		// References are shared, not copied, so changes through either object show in both; this
		// object gets its own settingStore.
		this.audioParam = param.audioParam;
		this.bluetoothParam = param.bluetoothParam;
		this.paramType = param.paramType;
	}

	public CommParameter(Object param,CommParamType type) {
		// Only the part matching type is copied and the other keeps its fresh default; param must
		// be of that type's class, or the cast throws ClassCastException.
		this.paramType = type;
		switch(paramType){
			case TYPE_AUDIOJACK:
				this.audioParam = ((AudioCommParam)param).copy();
				break;
			case TYPE_BLUETOOTH:
				this.bluetoothParam = ((BluetoothCommParam)param).clone();
				break;
		}
	}

	@Override
	public synchronized CommParameter clone() {
		try {
			// super.clone shares settingStore and the type tag, then each non-null parameter
			// object gets its own copy.
			CommParameter copy = (CommParameter) super.clone();
			if (audioParam != null) {
				copy.audioParam = this.audioParam.copy();
			} else {
				copy.audioParam = null;
			}
			if (bluetoothParam != null) {
				copy.bluetoothParam = this.bluetoothParam.clone();
			} else {
				copy.bluetoothParam = null;
			}
			return copy;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return null;
	}

	public AudioCommParam getAudioCommParam() {
		return audioParam;
	}

	public BluetoothCommParam getBluetoothCommParam() {
		return bluetoothParam;
	}

	public Object getCommParam(CommParamType type){
		switch(type){
			case TYPE_AUDIOJACK:
				return audioParam;
			case TYPE_BLUETOOTH:
				return bluetoothParam;
		}
		return null;
	}

	public synchronized boolean load(String fname) {
		// The loaded object replaces audioParam even when it is null, leaving paramType unchanged;
		// save then returns false until a load succeeds.
		audioParam = (AudioCommParam) settingStore.loadFromFile(fname);
		if (audioParam != null) {
			paramType = CommParamType.TYPE_AUDIOJACK;
			return true;
		}
		return false;
	}

	public synchronized boolean save(String fname) {
		if (audioParam == null) {
			return false;
		}
		return settingStore.saveToFile(fname, audioParam);
	}

	@Override
	public synchronized String toString() {
		// Yields an empty string when audioParam is null; the Bluetooth part is never included.
		String msg = "";
		if (audioParam != null) {
			msg += audioParam.toString();
		}
		return msg;
	}

}
