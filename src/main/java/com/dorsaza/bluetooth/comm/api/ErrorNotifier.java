/*
 * Passes a ResultCode built by ControlHandler to commListener.onError on a separate thread; the
 * code and message are read when run() executes.
 */
package com.dorsaza.bluetooth.comm.api;

class ErrorNotifier extends Thread {

    final ControlHandler handler;
    private final ResultCode result;

    ErrorNotifier(ControlHandler parent, ResultCode result){
        this.handler = parent;
        this.result = result;
    }

    @Override
    public void run(){
        if(handler.thread.manager.commListener != null)
            handler.thread.manager.commListener.onError(result.getCode(), result.getMessage());

    }
}
