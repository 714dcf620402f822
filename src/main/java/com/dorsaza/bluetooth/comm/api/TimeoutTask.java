/*
 * Runs on a Timer thread and, when commHandler exists, posts message arg1 14 to it, holding both
 * syncLock and dataLock meanwhile.
 */
package com.dorsaza.bluetooth.comm.api;

import android.os.Message;

import java.util.TimerTask;

class TimeoutTask extends TimerTask
{
	final BluetoothCommManager timeoutOwner;


  TimeoutTask(BluetoothCommManager owner)
  {
    this.timeoutOwner = owner;
  }

  public void run()
  {
    synchronized (this.timeoutOwner.syncLock)
    {
      // dataLock is taken inside syncLock, so other code that takes both must use the same order.
      this.timeoutOwner.dataLock.lock();
      if (BluetoothCommManager.commHandler != null)
      {
        Message message = BluetoothCommManager.commHandler.obtainMessage();
        message.arg1 = 14;
        message.obj = null;
        message.sendToTarget();
      }
      this.timeoutOwner.dataLock.unlock();
    }
  }
}
