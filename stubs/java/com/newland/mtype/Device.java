// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): a connected reader.
package com.newland.mtype;

import com.newland.mtype.module.common.manage.BatteryEntity;
import com.newland.mtype.tlv.TLVPackage;

public interface Device {

    boolean isAlive();

    void cancelCurrentExecute();

    void destroy();

    Module getStandardModule(ModuleType type);

    BatteryEntity getBatteryEntity();

    String getBatteryLevel();

    void setDeviceParams(TLVPackage params);

    TLVPackage getDeviceParams(int... tags);
}
