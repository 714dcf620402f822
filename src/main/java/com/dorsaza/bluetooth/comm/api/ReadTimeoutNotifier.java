/*
 * Calls commListener.onTimeout on its own thread after ControlHandler sees a wait-data timeout in
 * state 4.
 */
package com.dorsaza.bluetooth.comm.api;

class ReadTimeoutNotifier extends Thread {

    final ControlHandler handler;

    ReadTimeoutNotifier(ControlHandler parent){
        this.handler = parent;
    }

    @Override
    public void run(){
        if(handler.thread.manager.commListener != null)
            handler.thread.manager.commListener.onTimeout();
    }
}
