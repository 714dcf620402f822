package com.dorsaza.download;

import android.os.ConditionVariable;
import android.os.Looper;

/**
 * Thread that owns the looper on which the downloader's event handler runs.
 */
class LooperThread extends Thread{
    final ChannelFileDownloader downloader;
    /** Opens once the handler is set, so no callback of the first send is dropped. */
    final ConditionVariable ready = new ConditionVariable();

    LooperThread(ChannelFileDownloader channelFileDownloader) {
        this.downloader = channelFileDownloader;
    }

    @Override
    public void run() {
        // The looper must exist on this thread before the Handler is built, or its constructor
        // throws.
        Looper.prepare();
        this.downloader.handler = new NotifyEventHandler(this);
        ready.open();
        // Blocks here handling messages until the looper quits.
        Looper.loop();
    }
}
