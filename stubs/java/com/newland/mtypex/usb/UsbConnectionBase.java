// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): base of the USB reader links.
package com.newland.mtypex.usb;

import android.content.Context;

import com.newland.mtypex.connection.AbstractDuplexDeviceConnection;
import com.newland.mtypex.core.UsbTransport;

public abstract class UsbConnectionBase extends AbstractDuplexDeviceConnection {

    protected final Context context;

    public UsbConnectionBase(UsbTransport transport, Context context) {
        super(transport);
        this.context = context;
    }
}
