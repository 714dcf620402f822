/*
 * Thread that prepares a Looper, creates a DataHandler on it and stores it in
 * downloader.dataHandler before entering the message loop.
 */
package com.dorsaza.tms_for_noack;

import android.os.Looper;

class LooperThread extends Thread {
    final Downloader downloader;

    LooperThread(Downloader downloader) {
        this.downloader = downloader;
    }

    public void run() {
        // Must come before the Handler is created, because a Handler binds to the current thread's
        // Looper.
        Looper.prepare();
        DataHandler handler = new DataHandler(this);
        // Only set once run reaches this point, so code sending to dataHandler must wait until the
        // thread has started.
        downloader.dataHandler = handler;
        Looper.loop();
    }
}
