// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): the link to the reader was closed.
package com.newland.mtype;

import com.newland.mtype.event.DeviceEvent;

public class ConnectionCloseEvent implements DeviceEvent {
}
