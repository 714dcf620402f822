// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): firmware update and clock.
package com.newland.mtype.module.common.manage;

import com.newland.mtype.Module;

import java.util.Date;

public interface DeviceManager extends Module {

    UpdateAppRespCode UpdateAppOrFirmware(UpdateAppState state, byte[] data);

    void setDeviceDate(Date date);
}
