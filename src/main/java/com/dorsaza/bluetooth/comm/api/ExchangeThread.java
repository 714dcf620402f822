/*
 * Moves bytes between a connected BluetoothSocket and the manager. run polls while the manager is
 * not closed: each pass takes socketLock, stops if the adapter is off or the socket is gone, reads
 * only when bytes are available, posts them to unpackHandler as message 2, then releases the lock
 * and sleeps 10 ms. cancel closes the socket, and write sends straight to the output stream. A
 * disabled adapter and IOExceptions from reading or writing post event 20 to eventHandler, except
 * on the reading side once the manager is closed.
 */
package com.dorsaza.bluetooth.comm.api;

import android.bluetooth.BluetoothSocket;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

class ExchangeThread extends Thread {
    private BluetoothSocket socket;
    private final InputStream inputStream;
    private final OutputStream outputStream;
    final BluetoothManager manager;

    public ExchangeThread(BluetoothManager manager, BluetoothSocket socket) {
        this.manager = manager;
        BluetoothLog.warn("BluetoothCommManager", "create ExchangeThread");
        OutputStream output = null;
        InputStream input = null;
        this.socket = socket;

        // Streams go into locals first so each final field is assigned once; if getInputStream
        // fails both stay null, and if only getOutputStream fails just the output is null.
        try {
            input = socket.getInputStream();
            output = socket.getOutputStream();
        } catch (IOException e) {
            BluetoothLog.errorWithThrowable("BluetoothCommManager", "temp sockets not created", e);
        } catch (NullPointerException e) {
            BluetoothLog.errorWithThrowable("BluetoothCommManager", "ExchangeThread--socket=null,return now", e);
        }

        this.inputStream = input;
        this.outputStream = output;
    }

    /**
     * Closing the socket and nulling the field makes run's null check end the loop on its next
     * pass.
     */
    public void cancel() {
        try {
            BluetoothLog.warn("BluetoothCommManager", "ExchangeThread--cancel()");
            // A read in progress holds the socket lock, so close the socket directly to unblock it
            if (BluetoothManager.readBlockFlag) {
                BluetoothLog.warn("BluetoothCommManager", "ExchangeThread--cancel()--readBlockFlag=" + BluetoothManager.readBlockFlag);
                if (this.socket != null) {
                    this.socket.close();
                    this.socket = null;
                }
            } else {
                // Otherwise it waits up to one second for socketLock, which run holds only briefly
                // each pass, and closes the socket even if the wait times out or is interrupted.
                boolean locked = false;

                try {
                    locked = this.manager.socketLock.tryLock(1L, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                BluetoothLog.warn("BluetoothCommManager", "ExchangeThread--cancel()--get socketObjectLock");
                try {
                    if (this.socket != null) {
                        this.socket.close();
                        this.socket = null;
                    }
                } finally {
                    // Only a lock actually obtained is released; a timed-out tryLock leaves
                    // nothing to unlock.
                    if (locked) {
                        this.manager.socketLock.unlock();
                    }
                }
            }
        } catch (IOException e) {
            BluetoothLog.errorWithThrowable("BluetoothCommManager", "close() of connect socket failed", e);
        }

    }

    /**
     * Writes without taking socketLock; an IOException is logged and reported as event 20, the
     * same code as a lost read channel, and the bytes are not sent again.
     */
    public void write(byte[] data) {
        try {
            this.outputStream.write(data);
        } catch (IOException e) {
            BluetoothLog.errorWithThrowable("BluetoothCommManager", "Exception during write", e);
            if (BluetoothManager.eventHandler != null) {
                Message message = BluetoothManager.eventHandler.obtainMessage();
                message.arg1 = 20;
                message.obj = null;
                message.sendToTarget();
            }
        }

    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];

        try {
            // closed is checked once per pass, so a close takes effect after the current pass and
            // its 10 ms sleep.
            while(!this.manager.closed) {
                this.manager.socketLock.lock();
                if (!this.manager.adapter.isEnabled()) {
                    BluetoothLog.warn("BluetoothCommManager", "BluetoothAdapter is disabled");
                    if (this.manager.socketLock != null) {
                        try {
                            this.manager.socketLock.unlock();
                        } catch (IllegalMonitorStateException stateException) {
                            BluetoothLog.error("BluetoothCommManager", "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
                        }
                    }

                    // Event 20 is skipped once the manager is closed, so a user close is not
                    // reported as a disconnect.
                    if (!this.manager.closed && BluetoothManager.eventHandler != null) {
                        Message message = BluetoothManager.eventHandler.obtainMessage();
                        message.arg1 = 20;
                        message.obj = null;
                        message.sendToTarget();
                    }
                    return;
                }

                if (this.socket == null) {
                    this.manager.socketLock.unlock();
                    return;
                }

                // Reading only when available reports pending bytes keeps read from blocking while
                // socketLock is held in the usual case.
                if (this.inputStream.available() != 0) {
                    BluetoothLog.warn("BluetoothCommManager", "begin read");
                    // readBlockFlag tells cancel that a read is under way, so it closes the socket
                    // without waiting for socketLock.
                    BluetoothManager.readBlockFlag = true;
                    BluetoothLog.warn("BluetoothCommManager", "begin read------22222");

                    for(int i = 0; i < buffer.length; ++i) {
                        buffer[i] = 0;
                    }

                    int readLen = this.inputStream.read(buffer);
                    BluetoothManager.readBlockFlag = false;
                    // Reads at most 4096 bytes, and the count is copied into a new array because
                    // buffer is reused: 37 bytes become a 37-byte array sent as message 2 with
                    // arg1 37. A return of 0 or -1 posts nothing.
                    if (readLen > 0) {
                        byte[] received = new byte[readLen];
                        System.arraycopy(buffer, 0, received, 0, readLen);
                        BluetoothLog.error("BluetoothCommManager", "read thread readLen=" + readLen);
                        // unpackHandler stays null until UnpackDataThread's run creates it, and
                        // data read before then is dropped.
                        if (this.manager.unpackHandler != null) {
                            this.manager.unpackHandler.obtainMessage(2, readLen, -1, received).sendToTarget();
                        }
                    }
                }

                // The lock is released before sleeping so cancel and other users of socketLock can
                // get in between polls.
                this.manager.socketLock.unlock();
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            BluetoothLog.warn("BluetoothCommManager", "user close device, so exit ExchangeThread");
        } catch (IOException e) {
            BluetoothLog.error("BluetoothCommManager", "IOException in ExchangeThread run()");
            // An IOException from available or read arrives with socketLock held, so it is
            // released here before event 20 is posted, unless the manager is closed.
            if (this.manager.socketLock != null) {
                try {
                    this.manager.socketLock.unlock();
                } catch (IllegalMonitorStateException stateException) {
                    BluetoothLog.error("BluetoothCommManager", "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
                }
            }

            if (!this.manager.closed && BluetoothManager.eventHandler != null) {
                Message message = BluetoothManager.eventHandler.obtainMessage();
                message.arg1 = 20;
                message.obj = null;
                message.sendToTarget();
            }
        } catch (NullPointerException e) {
            // Null or other unexpected failures end the thread after releasing socketLock, without
            // posting any event.
            e.printStackTrace();
            BluetoothLog.error("BluetoothCommManager", "NullPointerException in ExchangeThread run()");
            if (this.manager.socketLock == null) {
                return;
            }

            try {
                this.manager.socketLock.unlock();
            } catch (IllegalMonitorStateException stateException) {
                BluetoothLog.error("BluetoothCommManager", "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
            }
        } catch (Exception e) {
            e.printStackTrace();
            BluetoothLog.error("BluetoothCommManager", "unknown Exception in ExchangeThread run()");
            if (this.manager.socketLock == null) {
                return;
            }

            try {
                this.manager.socketLock.unlock();
            } catch (IllegalMonitorStateException stateException) {
                BluetoothLog.error("BluetoothCommManager", "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
            }
        }

    }
}
