/*
 * Start and stop contract shared by the device listeners, which suffix their broadcast actions
 * with the id passed to start.
 */
package com.dorsaza.api.listener;

public interface Listenable {

    /**
     *
     * 开始设备监听
     *
     * @param broadcastId
     *          监听Id
     *
     */
    public void start(String broadcastId);

    /**
     *
     * 结束设备监听
     *
     *
     */
    public void stop();

}
