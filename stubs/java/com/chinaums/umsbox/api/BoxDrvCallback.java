// Stand-in for the audio-jack box driver library (com.chinaums.umsbox, served by no registry): the box's answers.
package com.chinaums.umsbox.api;

public interface BoxDrvCallback {

    void onReceive(byte[] frame);

    void onTimeout();

    void onError(int code, String msg);

    void onWarning(int code, String msg);
}
