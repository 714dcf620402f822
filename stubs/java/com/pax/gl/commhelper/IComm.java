// Stand-in for the PAX GL comm helper library (a USB device link, served by no registry): a link and its state.
package com.pax.gl.commhelper;

public interface IComm {

    enum EConnectStatus {
        DISCONNECTED, CONNECTING, CONNECTED
    }

    EConnectStatus getConnectStatus();
}
