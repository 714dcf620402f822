// Stand-in for the PAX GL comm helper library (a USB device link, served by no registry): the USB host link to a PAX device.
package com.pax.gl.commhelper;

import android.hardware.usb.UsbDevice;

import com.pax.gl.commhelper.exception.CommException;

public interface ICommUsbHost extends IComm {

    void setUsbDevice(UsbDevice device, Object deviceInfo, int interfaceIndex);

    void setPaxSpecialDevice(boolean special);

    void setRecvTimeout(int timeoutMillis);

    void connect() throws CommException;

    void disconnect() throws CommException;

    void send(byte[] data) throws CommException;

    byte[] recv(int len) throws CommException;

    void cancelRecv();

    void reset();
}
