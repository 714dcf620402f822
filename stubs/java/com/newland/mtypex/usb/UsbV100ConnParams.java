// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): USB connection to a reader.
package com.newland.mtypex.usb;

import com.newland.mtype.DeviceConnParams;

public class UsbV100ConnParams implements DeviceConnParams {
}
