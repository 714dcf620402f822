/*
 * Handles control messages on the control thread, keyed by msg.arg1: 0 carries received bytes, 20
 * means a disconnect, and any other value is an error code, with 14 meaning a wait-data timeout.
 * Each message takes manager.stateLock and reads manager.getState(), so this handling is
 * serialised with the state changes made by the exchange thread and the timeout task. Data
 * arriving in state 4 resets the state, cancels waitDataTimer and is forwarded to the callback
 * handler. Errors and disconnects reach the listeners through short-lived notifier threads rather
 * than the control thread.
 */
package com.dorsaza.bluetooth.comm.api;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

class ControlHandler extends Handler {

    final ControlThread thread;

    ControlHandler(ControlThread parent){
        this.thread = parent;
    }

    @Override
    public void handleMessage(Message msg) {
        BluetoothLog.error("BluetoothCommManager_raw","CtrlThread handleMessage result:"
                +msg.arg1);
        // The disconnect path and the state-4 error path release this lock early and return; the
        // other listed cases release it at the end.
        thread.manager.stateLock.lock();
        BluetoothLog.error("BluetoothCommManager_raw","CtrlThread  lock 1");
        if(msg.arg1 == 0) { //success
            byte[] recvCommData = (byte[])msg.obj;
            if(recvCommData == null)
                BluetoothLog.error("BluetoothCommManager_raw","recvCommData==null");
            BluetoothLog.error("BluetoothCommManager_raw","Device state:"
                    +thread.manager.getState());
            // ExchangeThread2 moves state 2 to 4 before posting data, so data that follows a send
            // normally finds state 4; in the other listed states it is dropped after the log.
            switch (thread.manager.getState())	{
                case 0:
                case 1:
                case 2:
                case 3:
                case 5:
                case 6:
                    break;
                case 4:
                    {
                        if(recvCommData == null) {
                            BluetoothLog.warn("BluetoothCommManager_raw","recvCommData==null in ctrl thread");
                            break;
                        }

                        Log.d("BluetoothCommManager_raw","SUCCESS STATE_RECVING");
                        // The copy means the array handed to the callback thread is separate from
                        // the message's obj.
                        byte[] bytes = new byte[recvCommData.length];
                        for(int i = 0;i<recvCommData.length;i++){
                            bytes[i] = recvCommData[i];
                        }

                        // Cancelling waitDataTimer here keeps a pending timeout from posting code
                        // 14 after the data has already arrived.
                        thread.manager.resetState();
                        if(thread.manager.waitDataTimer != null){
                            thread.manager.waitDataTimer.cancel();
                            thread.manager.waitDataTimer = null;
                        }

                        if(thread.manager.callbackHandler != null){
                            // CallbackHandler treats message 1, with the length in arg1, as
                            // received data.
                            thread.manager.callbackHandler.obtainMessage(1, recvCommData.length, -1, bytes).sendToTarget();
                        }
                    }
                    break;
                default:
                    return;
            }
        }
        else if(msg.arg1  == 20) { //disconnect
            Log.e("BluetoothCommManager_raw","ctrl thread--disconnect");
            // The lock is released before notifying and before closeResource, so neither runs
            // while holding stateLock.
            thread.manager.stateLock.unlock();

            //升级过程中断开时通知升级失败。
            if(thread.manager.isDownloading){
                BluetoothLog.error("BluetoothCommManager_raw", "ctrl thread--disconnect,is download");
                (new DownloadErrorNotifier(this)).start();
            }else{
                BluetoothLog.error("BluetoothCommManager_raw","ctrl thread--disconnect,is not download");
                (new DisconnectNotifier2(this)).start();
            }
            // closeResource runs right after the notifier thread starts, so the listener may be
            // called while resources are still being closed.
            thread.manager.closeResource();
            return;
        }
        else { //error
            // The result starts as code 8 with a generic message; setCode and setMessageForCode
            // then overwrite it with msg.arg1 and its message for the listener.
            ResultCode result = new ResultCode(8, "Unknown Error, call closeResource and open device again.");
            result.setCode(msg.arg1);
            result.setMessageForCode(msg.arg1);
            Log.w("BluetoothCommManager_raw","DeviceState="+thread.manager.getState());
            switch (thread.manager.getState())	{
                case 0:
                case 1:
                case 2:
                    break;
                case 3:
                    // In state 3, which the logs call sending, only a timeout is reported, and
                    // only for commMode 0 with an exchange in progress. Clearing isExchanging
                    // first keeps a second timeout from notifying again.
                    if(msg.arg1 == 14) { // wait data timeout
                        Log.d("BluetoothCommManager_raw", "wait data timeout--state=STATE_SENDING");
                        if(thread.manager.commMode == 0){
                            if(thread.manager.isExchanging){
                                thread.manager.isExchanging = false;
                                (new WriteTimeoutNotifier(this)).start();
                            }
                        }
                    }
                    break;
                case 4:
                    // As with received data, state 4 is reset and the timer cancelled before
                    // anything is reported.
                    thread.manager.resetState();
                    if(thread.manager.waitDataTimer != null){
                        thread.manager.waitDataTimer.cancel();
                        thread.manager.waitDataTimer = null;
                    }

                    //先解锁，再回调。
                    thread.manager.stateLock.unlock();

                    if(msg.arg1 == 14) { // wait data timeout
                        Log.d("BluetoothCommManager_raw", "wait data timeout--state=STATE_RECVING");
                        Log.d("BluetoothCommManager_raw",
                                "ctrlThead:timeout,commMode=" + thread.manager.commMode + ",isExchanging="
                                + thread.manager.isExchanging);
                        if(thread.manager.commMode == 0){
                            if(thread.manager.isExchanging){
                                thread.manager.isExchanging = false;
                                (new ReadTimeoutNotifier(this)).start();
                            }
                        }
                        return;
                    }else{
                        // A non-timeout error always clears isExchanging and goes to onError with
                        // the code held in result, whatever commMode is.
                        if(thread.manager.isExchanging){
                            thread.manager.isExchanging = false;
                        }
                        (new ErrorNotifier(this, result)).start();
                    }

                    return;
                case 5:
                    // States 5 and 6 only log, then fall to the shared unlock at the end.
                    Log.e("BluetoothCommManager_raw","cancel failed!");
                    break;
                case 6:
                    Log.e("BluetoothCommManager_raw","shutdown failed!");
                    break;
                default:
                    return;
            }
        }
        thread.manager.stateLock.unlock();
    }
}
