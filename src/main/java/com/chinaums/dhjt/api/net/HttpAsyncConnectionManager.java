/*
 * Runs submitted runnables on new threads, keeping at most five running at once and starting the
 * rest in arrival order. push and didComplete share the active and queue lists under the instance
 * lock.
 */
package com.chinaums.dhjt.api.net;

import java.util.ArrayList;

/**
 * 请求排队，最多同时执行MAX_CONNECTIONS个
 */
public class HttpAsyncConnectionManager {

    private static final int MAX_CONNECTIONS = 5;

    private static HttpAsyncConnectionManager instance = new HttpAsyncConnectionManager();

    private ArrayList<Runnable> active = new ArrayList<Runnable>();
    private ArrayList<Runnable> queue = new ArrayList<Runnable>();

    public static HttpAsyncConnectionManager getInstance() {
        return instance;
    }

    public synchronized void push(Runnable runnable) {
        queue.add(runnable);
        if (active.size() < MAX_CONNECTIONS) {
            startNext();
        }
    }

    /**
     * A slot is freed only through this call; once five runnables are active, queued ones start
     * only as active ones report back here.
     */
    public synchronized void didComplete(Runnable runnable) {
        active.remove(runnable);
        startNext();
    }

    private void startNext() {
        if (!queue.isEmpty()) {
            Runnable next = queue.remove(0);
            active.add(next);
            new Thread(next).start();
        }
    }
}
