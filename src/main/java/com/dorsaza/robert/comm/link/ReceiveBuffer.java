/*
 * Single FIFO shared by producer and consumer threads, carrying either byte arrays or CommMessage
 * objects. Callers tell them apart by type, and take blocks until an item arrives.
 */
package com.dorsaza.robert.comm.link;

import com.dorsaza.robert.comm.control.CommMessage;

import java.util.LinkedList;

/**
 * Blocking queue between the threads of the audio engine: decoded packets for the receive thread,
 * and frame events for the send thread.
 */
public class ReceiveBuffer {

	private final LinkedList<Object> items = new LinkedList<Object>();

	public synchronized void put(byte[] data) {
		items.add(data);
		notifyAll();
	}

	public synchronized void put(CommMessage message) {
		items.add(message);
		notifyAll();
	}

	/**
	 * Same as put; kept under this name for callers of the engine.
	 */
	public void increase(CommMessage message) {
		put(message);
	}

	/** Waits for the next item; null when the waiting thread is interrupted. */
	public Object take() {
		return take(0);
	}

	/**
	 * Waits at most timeout ms (0 waits until an item comes) for the next item; null on timeout or
	 * interrupt.
	 */
	public synchronized Object take(long timeout) {
		// The deadline is fixed once, so spurious or unrelated wakeups shorten the remaining wait
		// instead of restarting it. With timeout 0 the wait value stays 0, and wait(0) blocks
		// until a put notifies.
		long end = System.currentTimeMillis() + timeout;
		while (items.isEmpty()) {
			long wait = 0;
			if (timeout > 0) {
				wait = end - System.currentTimeMillis();
				if (wait <= 0) {
					return null;
				}
			}
			try {
				wait(wait);
			} catch (InterruptedException e) {
				return null;
			}
		}
		return items.removeFirst();
	}

	public Object decrease(int timeout) {
		return take(timeout);
	}

	public synchronized void clear() {
		items.clear();
	}
}
