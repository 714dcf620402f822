/*
 * Contract for pushing collected data to the collector, either for one mode or all at once.
 */
package com.welvilio.agent;

/**
 * Sends the collected data to the collector (the data server). upload returns the number of items
 * sent; the modes are the UploadMode constants.
 */
public interface Uploader {

    int upload(int mode);

    void uploadAll();
}
