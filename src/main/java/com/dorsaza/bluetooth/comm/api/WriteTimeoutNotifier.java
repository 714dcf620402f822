/*
 * Calls commListener.onTimeout on a separate thread when ControlHandler sees a wait-data timeout
 * in state 3.
 */
package com.dorsaza.bluetooth.comm.api;

class WriteTimeoutNotifier extends Thread {

    final ControlHandler handler;

    WriteTimeoutNotifier(ControlHandler parent){
        this.handler = parent;
    }

    @Override
    public void run(){
        if(handler.thread.manager.commListener != null)
            handler.thread.manager.commListener.onTimeout();
    }
}
