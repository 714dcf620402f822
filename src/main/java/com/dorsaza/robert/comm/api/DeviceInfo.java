/*
 * Plain holder for one search result, filled through its setters; nothing checks that the fields
 * agree with each other.
 */
package com.dorsaza.robert.comm.api;

import com.dorsaza.robert.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;

/**
 * A device found by a search: its channel, name, identifier (the Bluetooth address) and whether
 * it is paired.
 */
public class DeviceInfo {

	private DeviceCommunicationChannel devChannel;
	private String name;
	/**
	 * For a Bluetooth device this is the address that openDevice takes as its identifier.
	 */
	private String identifier;
	private boolean btPairedStatus;

	public DeviceCommunicationChannel getDevChannel() {
		return devChannel;
	}

	public void setDevChannel(DeviceCommunicationChannel devChannel) {
		this.devChannel = devChannel;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public boolean getBtPairedStatus() {
		return btPairedStatus;
	}

	public void setBtPairedStatus(boolean btPairedStatus) {
		this.btPairedStatus = btPairedStatus;
	}
}
