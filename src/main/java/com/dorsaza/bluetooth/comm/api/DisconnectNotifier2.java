/*
 * Reports a lost channel to commListener.onError with code 20 on its own thread, away from the
 * control thread.
 */
package com.dorsaza.bluetooth.comm.api;

class DisconnectNotifier2 extends Thread {

    final ControlHandler handler;

    DisconnectNotifier2(ControlHandler parent){
        this.handler = parent;
    }

    @Override
    public void run(){
        if(handler.thread.manager.commListener != null)
            handler.thread.manager.commListener.onError(20,
                    "Bluetooth channel disconnected");
    }
}
