// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): Bluetooth (SPP) connection to a reader.
package com.newland.mtypex.bluetooth;

import com.newland.mtype.DeviceConnParams;

public class BlueToothV100ConnParams implements DeviceConnParams {

    private final String address;
    private boolean usingInsecure;

    public BlueToothV100ConnParams(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public void setUsingInsecure(boolean usingInsecure) {
        this.usingInsecure = usingInsecure;
    }

    public boolean isUsingInsecure() {
        return usingInsecure;
    }
}
