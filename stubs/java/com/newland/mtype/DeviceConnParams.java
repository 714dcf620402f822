// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): connection parameters for DeviceDriver.connect.
package com.newland.mtype;

public interface DeviceConnParams {
}
