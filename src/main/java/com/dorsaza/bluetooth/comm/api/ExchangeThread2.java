/*
 * Owns a connected BluetoothSocket. The run loop polls the input stream, reads whatever is
 * available, and sends each chunk either to the download task's handler or, under stateLock, to
 * the control handler as arg1 0. write() sends bytes from the caller's thread, and cancel3()
 * closes the socket from another thread. socketLock covers each poll-and-read pass so cancel3()
 * can wait for a read to finish, while the static readBlockFlag lets cancel3() skip that wait
 * during a read. IO failure or a disabled adapter is reported as arg1 20 unless the user closed
 * the device.
 */
package com.dorsaza.bluetooth.comm.api;

import android.bluetooth.BluetoothSocket;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

class ExchangeThread2 extends Thread {

    final BluetoothCommManager2 manager;
    /**
     * Not final because cancel3() clears it after closing; the run loop treats a null socket as
     * its signal to exit.
     */
    private BluetoothSocket socket;
    private final InputStream inputStream;
    private final OutputStream outputStream;

    public ExchangeThread2(BluetoothCommManager2 parent, BluetoothSocket socket) {
        this.manager = parent;
        BluetoothLog.warn("BluetoothCommManager_raw", "create ExchangeThread");
        this.socket = socket;

        //Get the BluetoothSocket input and output streams
        InputStream tmpIn = null;
        OutputStream tmpOut = null;

        // If either stream cannot be obtained it stays null; run() then throws a
        // NullPointerException on available() and leaves through that catch.
        try {
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
        } catch (IOException e) {
            BluetoothLog.errorWithThrowable("BluetoothCommManager_raw", "temp sockets not created", e);
        }

        inputStream = tmpIn;
        outputStream = tmpOut;
    }

    /**
     * Can be called from any thread; closing the socket makes a read in progress in run() fail
     * with IOException, or lets the next pass see socket == null and exit.
     */
    public void cancel3() {

        try {
            BluetoothLog.warn("BluetoothCommManager_raw", "ExchangeThread--cancel()");

            //if socket operation is being blocked, then cancel Exchange thread by close the socket object directly.
            if(BluetoothCommManager2.readBlockFlag){
                BluetoothLog.warn("BluetoothCommManager_raw", "ExchangeThread--cancel()--readBlockFlag=" + BluetoothCommManager2.readBlockFlag);
                if(socket != null) {
                    socket.close();
                    socket = null;
                }
            } else {
                //用tryLock而不是lock，拿不到锁时也能关闭socket。
                boolean socketObjectLock = false;
                try {
                    // Waits at most one second. The socket is closed whether or not the lock was
                    // obtained, and the finally releases it only when socketObjectLock shows it
                    // was.
                    socketObjectLock = manager.socketLock.tryLock(1, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                BluetoothLog.warn("BluetoothCommManager_raw", "ExchangeThread--cancel()--get socketObjectLock");
                try {
                    if(socket != null) {
                        socket.close();
                        socket = null;
                    }
                } finally {
                    if(socketObjectLock)
                        manager.socketLock.unlock();
                }
            }
        } catch (IOException e) {
            BluetoothLog.errorWithThrowable("BluetoothCommManager_raw", "close() of connect socket failed", e);
        }
    }

    /**
     * Runs on the caller's thread without socketLock; a failed write is reported to the control
     * thread as a disconnect and is not passed back to the caller.
     */
    public void write(byte[] buffer) {
        try {
            outputStream.write(buffer);
        } catch (IOException e) {
            BluetoothLog.errorWithThrowable("BluetoothCommManager_raw", "Exception during write", e);
            if(BluetoothCommManager2.ctrlHandler != null){
                Message msg = BluetoothCommManager2.ctrlHandler.obtainMessage();
                msg.arg1 = 20;
                msg.obj = null;
                msg.sendToTarget();
            }
        }
    }

    @Override
    public void run() {

        // Each read takes at most 4096 bytes, so 5000 available bytes arrive as one chunk of up to
        // 4096 and a later chunk with the rest, each posted separately.
        byte[] buffer = new byte[4096];
        byte[] bytes = null;
        int bytesRead = 0;
        while(true) {
            try {
                // Checked once per pass before locking, so a user close ends the loop without
                // reporting a disconnect.
                if(manager.isUserClosed) {
                    BluetoothLog.warn("BluetoothCommManager_raw", "user close device, so exit ExchangeThread");
                    break;
                }

                // Taken once per pass and released on every way out of it: before continue or
                // break, at the end of the pass, or in the catch blocks.
                manager.socketLock.lock();

                // A disabled adapter is treated like a lost link: the lock is dropped and arg1 20
                // goes to the control thread unless the user closed the device.
                if(!manager.bluetoothAdapter.isEnabled()){
                    BluetoothLog.warn("BluetoothCommManager_raw", "BluetoothAdapter is disabled");

                    if(manager.socketLock != null){
                        try{
                            manager.socketLock.unlock();
                        }catch (IllegalMonitorStateException e){
                            BluetoothLog.error("BluetoothCommManager_raw", "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
                        }
                    }

                    if(!manager.isUserClosed) {
                        if (BluetoothCommManager2.ctrlHandler != null) {
                            Message msg = BluetoothCommManager2.ctrlHandler.obtainMessage();
                            msg.arg1 = 20;
                            msg.obj = null;
                            msg.sendToTarget();
                        }
                    }
                    break;
                }

                if(socket == null){
                    manager.socketLock.unlock();
                    break;
                }

                // available() keeps read() from being entered when nothing is waiting, so the lock
                // is released at once and cancel3() can take it between passes; the loop then
                // polls again without sleeping.
                if(inputStream.available() == 0){
                    manager.socketLock.unlock();
                    continue;
                }else{
                    BluetoothLog.warn("BluetoothCommManager_raw", "begin read");
                }

                //真正读之前改标记
                BluetoothCommManager2.readBlockFlag = true;
                BluetoothLog.warn("BluetoothCommManager_raw", "begin read------22222");

                for(int i = 0; i < buffer.length; i ++)
                    buffer[i] = 0;

                // A return of -1 at end of stream skips the delivery branch, and the loop keeps
                // polling.
                bytesRead = inputStream.read(buffer);

                //some bluetooth devices block socket.read(); while the flag is set, cancel3() closes the socket directly.
                BluetoothCommManager2.readBlockFlag = false;

                if(bytesRead > 0){
                    bytes = new byte[bytesRead];
                    System.arraycopy(buffer, 0, bytes, 0, bytesRead);
                    BluetoothLog.error("BluetoothCommManager_raw", "read thread readLen="+bytesRead);
                    // During a download the chunk goes to downloadTask.handler as message 2,
                    // bypassing stateLock and the control thread; it is dropped if the task or its
                    // handler is null.
                    if(manager.isDownloading){
                        if(this.manager.downloadTask != null && this.manager.downloadTask.handler != null){
                            this.manager.downloadTask.handler.obtainMessage(2, bytesRead, -1, bytes).sendToTarget();
                        }
                    }else{
                        //lock --send data to control thread
                        manager.stateLock.lock();
                        // stateLock makes this state change atomic with ControlHandler's read of
                        // it; moving state 2 to 4 is what makes ControlHandler accept the data.
                        if(BluetoothCommManager2.ctrlHandler != null) {
                            if(manager.getState() == 2){
                                manager.setState(4);
                            }
                            Message msg = BluetoothCommManager2.ctrlHandler.obtainMessage();
                            msg.arg1 = 0;
                            msg.obj = bytes;
                            msg.sendToTarget();
                        }
                        manager.stateLock.unlock();
                    }
                }

                manager.socketLock.unlock();
            }catch (IOException e) {
                // A failure of available() or read(), including one caused by cancel3() closing
                // the socket, ends the loop. A failed unlock is caught so the disconnect report
                // still goes out.
                BluetoothLog.error("BluetoothCommManager_raw", "IOException in ExchangeThread run()");
                if(manager.socketLock != null){
                    try{
                        manager.socketLock.unlock();
                    }catch (IllegalMonitorStateException in){
                        BluetoothLog.error("BluetoothCommManager_raw", "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
                    }
                }

                // A disconnect is reported only when the user did not close the device, so a
                // deliberate close produces no report.
                if(!manager.isUserClosed){
                    if(BluetoothCommManager2.ctrlHandler != null){
                        Message msg = BluetoothCommManager2.ctrlHandler.obtainMessage();
                        msg.arg1 = 20;
                        msg.obj = null;
                        msg.sendToTarget();
                    }
                }
                break;
            }catch (NullPointerException e){
                e.printStackTrace();
                BluetoothLog.error("BluetoothCommManager_raw", "NullPointerException in ExchangeThread run()");

                if(manager.socketLock == null)
                    break;
                try{
                    manager.socketLock.unlock();
                }catch (IllegalMonitorStateException e1){
                    BluetoothLog.error("BluetoothCommManager_raw", "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
                }
                break;
            }catch (Exception e){
                e.printStackTrace();
                BluetoothLog.error("BluetoothCommManager_raw", "unknown Exception in ExchangeThread run()");

                if(manager.socketLock == null)
                    break;
                try{
                    manager.socketLock.unlock();
                }catch (IllegalMonitorStateException e1){
                    BluetoothLog.error("BluetoothCommManager_raw", "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
                }
                break;
            }
        }
    }
}
