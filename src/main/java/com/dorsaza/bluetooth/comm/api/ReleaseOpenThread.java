/*
 * Calls deviceHelper.open() on a worker thread; the following openCondition.open() lets a blocked
 * caller continue once opening has finished.
 */
package com.dorsaza.bluetooth.comm.api;

/**
 * 在子线程中打开设备，最后释放锁
 */
class ReleaseOpenThread extends Thread {

    final BluetoothCommManagerNoAck manager;

    ReleaseOpenThread(BluetoothCommManagerNoAck manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.deviceHelper.open();
        manager.openCondition.open();
    }

}
