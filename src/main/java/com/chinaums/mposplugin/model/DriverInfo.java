/*
 * Describes one card-reader driver by numeric id, name and identifier string, carrying the driver
 * handle and two optional capability flags.
 */
package com.chinaums.mposplugin.model;

import com.chinaums.umsswipe.api.UMSSwipeICC;

public class DriverInfo {

	public int driverId;
	public String driverName;
	public String driverIdentifier;
    public UMSSwipeICC driver;
    public Boolean isSupportedRFID;
    public Boolean driverSupportPrinter;

	public DriverInfo() {
	}

	/**
	 * Overloads equals for a DriverInfo argument and returns true only when the ids, identifiers
	 * and names all match. The argument and this object's identifier and name must be non-null, or
	 * a NullPointerException is raised.
	 */
	public Boolean equals(DriverInfo driverInfo) {
		if (driverId == driverInfo.driverId
				&& driverIdentifier.equals(driverInfo.driverIdentifier)
				&& driverName.equals(driverInfo.driverName)) {
			return true;
		}
		return false;
	}

}
