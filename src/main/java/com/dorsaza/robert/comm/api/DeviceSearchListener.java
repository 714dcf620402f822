/*
 * Receives the results of a device search, one device at a time.
 */
package com.dorsaza.robert.comm.api;

/**
 * Told of each device a search finds, then once that the search is over.
 */
public interface DeviceSearchListener {

	void discoverOneDevice(DeviceInfo device);

	void discoverComplete();
}
