// Stand-in for the audio-jack box driver library (com.chinaums.umsbox, served by no registry): the driver that UmsBoxDrvWrapper is handed.
package com.chinaums.umsbox.api;

import android.content.Context;

public interface BoxDrvInterface {

    void initDriver(Context context);

    boolean checkAndOpenDevice() throws Exception;

    void closeDevice();

    void register(BoxDrvCallback callback);

    void send(byte[] frame);
}
