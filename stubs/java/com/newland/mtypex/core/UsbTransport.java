// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): the USB transport a connection is made on.
package com.newland.mtypex.core;

public interface UsbTransport {
}
