/*
 * Calls BluetoothManager's downloadListener.onDownloadError with -3 on a separate thread; it does
 * nothing when no listener is set.
 */
package com.dorsaza.bluetooth.comm.api;

class DownloadErrorThread3 extends Thread {

    final BluetoothManager manager;

    DownloadErrorThread3(BluetoothManager parent){
        this.manager = parent;
    }

    @Override
    public void run(){
        if(manager.downloadListener != null)
            manager.downloadListener.onDownloadError(-3);
    }
}
