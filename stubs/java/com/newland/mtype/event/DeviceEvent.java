// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): an event reported by the reader.
package com.newland.mtype.event;

public interface DeviceEvent {
}
