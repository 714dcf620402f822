package com.landicorp.android.umsapi.service;

import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Printer;

import java.util.Iterator;

/**
 * The active state of a QueueHandler: every post and send goes to the handler; while the idle state
 * (ParseState) is current they wait in the queue instead, and flushPending hands them on.
 */
class FrameException implements HandlerApi {
	final QueueHandler owner;

	FrameException(QueueHandler owner) {
		this.owner = owner;
	}

	/**
	 * uptimeMillis 0 puts the message at the front of the queue.
	 */
	protected boolean enqueue(Message msg, long uptimeMillis) {
		if (uptimeMillis == 0) {
			return owner.handler.sendMessageAtFrontOfQueue(msg);
		}
		return owner.handler.sendMessageAtTime(msg, uptimeMillis);
	}

	void clearPending() {
		owner.queue.clear();
	}

	void flushPending() {
		Object[] pending = owner.queue.toArray();
		owner.queue.clear();
		for (Object entry : pending) {
			Object[] e = (Object[]) entry;
			enqueue((Message) e[0], (Long) e[1]);
		}
	}

	private Message message(Runnable r, Object token) {
		Message msg = Message.obtain(owner.handler, r);
		msg.obj = token;
		return msg;
	}

	private static long now() {
		return SystemClock.uptimeMillis();
	}

	/**
	 * Drops the queued messages that match: by callback when r is given, by what when what is not
	 * -1, and by token when token is given.
	 */
	private boolean dropPending(Runnable r, int what, Object token, boolean remove) {
		boolean found = false;
		for (Iterator it = owner.queue.iterator(); it.hasNext(); ) {
			Message msg = (Message) ((Object[]) it.next())[0];
			if ((r == null || msg.getCallback() == r) && (what == -1 || (msg.getCallback() == null && msg.what == what))
					&& (token == null || msg.obj == token)) {
				found = true;
				if (remove) {
					it.remove();
				}
			}
		}
		return found;
	}

	@Override
	public Message obtainMessage() {
		return owner.handler.obtainMessage();
	}

	@Override
	public Message obtainMessage(int msg) {
		return owner.handler.obtainMessage(msg);
	}

	@Override
	public Message obtainMessage(int what, int arg1, int arg2) {
		return owner.handler.obtainMessage(what, arg1, arg2);
	}

	@Override
	public Message obtainMessage(int what, int arg1, int arg2, Object obj) {
		return owner.handler.obtainMessage(what, arg1, arg2, obj);
	}

	@Override
	public Message obtainMessage(int what, Object obj) {
		return owner.handler.obtainMessage(what, obj);
	}

	@Override
	public void dispatchMessage(Message msg) {
		owner.handler.dispatchMessage(msg);
	}

	@Override
	public void dump(Printer pw, String prefix) {
		owner.handler.dump(pw, prefix);
	}

	@Override
	public void removeMessages(Object activity) {
		owner.handler.removeCallbacksAndMessages(activity);
		dropPending(null, -1, activity, true);
	}

	@Override
	public void removeCallbacks(Runnable runable, Object activity) {
		owner.handler.removeCallbacks(runable, activity);
		dropPending(runable, -1, activity, true);
	}

	@Override
	public boolean postAtTime(Runnable r, Object errorConnection, long uptimeMillis) {
		return enqueue(message(r, errorConnection), uptimeMillis);
	}

	@Override
	public boolean postAtTime(Runnable runable, long thisTimeMillis) {
		return enqueue(message(runable, null), thisTimeMillis);
	}

	@Override
	public boolean sendMessageAtTime(Message msg, long time) {
		msg.setTarget(owner.handler);
		return enqueue(msg, time);
	}

	@Override
	public boolean post(Runnable runnable) {
		return enqueue(message(runnable, null), now());
	}

	@Override
	public boolean sendEmptyMessageAtTime(int idMessage, long time) {
		return enqueue(Message.obtain(owner.handler, idMessage), time);
	}

	@Override
	public Looper getLooper() {
		return owner.handler.getLooper();
	}

	@Override
	public void removeMessages(int idMessage, Object activity) {
		owner.handler.removeMessages(idMessage, activity);
		dropPending(null, idMessage, activity, true);
	}

	@Override
	public boolean sendEmptyMessage(int idMessage) {
		return sendEmptyMessageAtTime(idMessage, now());
	}

	@Override
	public boolean sendEmptyMessageDelayed(int idMessage, long time) {
		return sendEmptyMessageAtTime(idMessage, now() + Math.max(time, 0));
	}

	@Override
	public boolean sendMessage(Message msg) {
		return sendMessageAtTime(msg, now());
	}

	@Override
	public boolean sendMessageDelayed(Message msg, long time) {
		return sendMessageAtTime(msg, now() + Math.max(time, 0));
	}

	@Override
	public boolean postAtFrontOfQueue(Runnable m) {
		return enqueue(message(m, null), 0);
	}

	@Override
	public boolean postDelayed(Runnable connectionFailed, long delayMillis) {
		return enqueue(message(connectionFailed, null), now() + Math.max(delayMillis, 0));
	}

	@Override
	public void removeMessages(int idMessage) {
		removeMessages(idMessage, null);
	}

	@Override
	public void removeCallbacks(Runnable stateTimeout) {
		removeCallbacks(stateTimeout, null);
	}

	@Override
	public boolean hasMessage(int idMessage, Object activity) {
		return owner.handler.hasMessages(idMessage, activity) || dropPending(null, idMessage, activity, false);
	}

	@Override
	public boolean sendMessageAtFrontOfQueue(Message msg) {
		msg.setTarget(owner.handler);
		return enqueue(msg, 0);
	}

	@Override
	public boolean hasMessages(int idMessage) {
		return hasMessage(idMessage, null);
	}
}
