/*
 * Declares what each adapter must supply: attaching a listener, plus start and stop. Both
 * setCallback and start return a boolean.
 */
package com.dorsaza.robert.comm.adapter;

/**
 * An adapter searches the communication parameters that work with the device and reports them to
 * its listener.
 */
public abstract class CommAdapterBase {

	public abstract boolean setCallback(AdapterListener listener);

	public abstract boolean start();

	public abstract void stop();
}
