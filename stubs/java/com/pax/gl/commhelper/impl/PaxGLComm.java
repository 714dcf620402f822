// Stand-in for the PAX GL comm helper library (a USB device link, served by no registry): makes USB host links. No PAX device is
// attached here, so a host never connects: connect and every transfer fail with CommException.
package com.pax.gl.commhelper.impl;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.exception.CommException;

public class PaxGLComm {

    private static PaxGLComm instance;

    public static synchronized PaxGLComm getInstance(Context context) {
        if (instance == null) {
            instance = new PaxGLComm();
        }
        return instance;
    }

    public ICommUsbHost createUsbHost() {
        return new ICommUsbHost() {
            private UsbDevice device;

            // Always DISCONNECTED here, since connect never succeeds; the library reports the
            // link's actual state.
            public EConnectStatus getConnectStatus() {
                return EConnectStatus.DISCONNECTED;
            }

            public void setUsbDevice(UsbDevice usbDevice, Object deviceInfo, int interfaceIndex) {
                device = usbDevice;
            }

            public void setPaxSpecialDevice(boolean special) {
            }

            public void setRecvTimeout(int timeoutMillis) {
            }

            public void connect() throws CommException {
                throw new CommException("no PAX device on USB: " + device);
            }

            public void disconnect() {
            }

            public void send(byte[] data) throws CommException {
                throw new CommException("not connected");
            }

            public byte[] recv(int len) throws CommException {
                throw new CommException("not connected");
            }

            public void cancelRecv() {
            }

            public void reset() {
            }
        };
    }
}
