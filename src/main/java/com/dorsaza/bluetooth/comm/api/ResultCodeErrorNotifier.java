/*
 * Reports a ResultCode to the listener from a separate thread, passing its code and message to
 * onError; it is skipped when no listener is registered.
 */
package com.dorsaza.bluetooth.comm.api;

class ResultCodeErrorNotifier extends Thread {
    final CommHandler commHandler;
    private final ResultCode resultCode;

    ResultCodeErrorNotifier(CommHandler commHandler, ResultCode resultCode) {
        this.commHandler = commHandler;
        this.resultCode = resultCode;
    }

    @Override
    public void run() {
        if (this.commHandler.commManager.manager.listener != null) {
            this.commHandler.commManager.manager.listener.onError(this.resultCode.getCode(), this.resultCode.getMessage());
        }

    }
}
