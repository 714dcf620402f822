/*
 * Callback that receives each device state change as an integer code.
 */
package com.dorsaza.bluetooth.comm.api;

public interface DeviceStateListener {
    void onStateChanged(int state);
}
