/*
 * Keeps a duplicate-free listener list guarded by a read-write lock. Subclasses implement onEvent
 * and use the protected lock and list to notify listeners. Many deliveries can run at once, while
 * registration waits for them to finish.
 */
package com.welvilio.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Listener registry of the agent's event sources. Subclasses deliver to the listeners under the
 * read lock; adding and removing take the write lock.
 */
public abstract class EventEngine<L> {

    protected final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    protected final List<L> listeners = new ArrayList<L>();

    /**
     * A listener is added once, however often it is passed.
     */
    public final void addListener(L listener) {
        lock.writeLock().lock();
        try {
            // Null is ignored, and contains uses equals, so an equal listener is never added
            // twice.
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    public final void removeListener(L listener) {
        lock.writeLock().lock();
        try {
            // Removing an absent or null listener changes nothing.
            listeners.remove(listener);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public final boolean hasListeners() {
        lock.readLock().lock();
        try {
            return !listeners.isEmpty();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Delivers one event to every listener.
     */
    public abstract void onEvent(Object event);
}
