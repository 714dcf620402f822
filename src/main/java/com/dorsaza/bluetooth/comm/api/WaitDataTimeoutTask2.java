/*
 * Runs on a Timer thread and posts arg1 14 to the control handler, which reads it as a wait-data
 * timeout. It holds timerLock and then stateLock while posting, the same stateLock ControlHandler
 * holds while handling the message.
 */
package com.dorsaza.bluetooth.comm.api;

import android.os.Message;

import java.util.TimerTask;

class WaitDataTimeoutTask2 extends TimerTask{

    final BluetoothCommManager2 manager;

    WaitDataTimeoutTask2(BluetoothCommManager2 parent){this.manager = parent;}

    @Override
    public void run(){

        //通知控制线程等待数据超时。
        synchronized(manager.timerLock){
            manager.stateLock.lock();
            if(BluetoothCommManager2.ctrlHandler != null){
                Message msg = BluetoothCommManager2.ctrlHandler.obtainMessage();
                msg.arg1 = 14;// set timeout
                msg.obj = null;
                msg.sendToTarget();
            }
            manager.stateLock.unlock();
        }
    }
}
