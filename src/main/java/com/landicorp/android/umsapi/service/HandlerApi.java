/*
 * Handler-style operations for creating, sending, posting and removing messages and runnables,
 * plus variants that take an Object token. QueueHandler implements it by forwarding each call to
 * its current state object. Its active and idle states are both HandlerApi instances, so switching
 * state changes what every call does.
 */
package com.landicorp.android.umsapi.service;

import android.os.Looper;
import android.os.Message;
import android.util.Printer;

interface HandlerApi {
	Message obtainMessage();

	Message obtainMessage(int msg);

	Message obtainMessage(int what, int arg1, int arg2);

	Message obtainMessage(int what, int arg1, int arg2, Object obj);

	Message obtainMessage(int what, Object obj);

	void dispatchMessage(Message msg);

	void dump(Printer pw, String prefix);

	/**
	 * Removal by token alone; DeviceServiceManager calls it with null when unbinding.
	 */
	void removeMessages(Object activity);

	void removeCallbacks(Runnable runable, Object activity);

	boolean postAtTime(Runnable r, Object errorConnection, long uptimeMillis);

	boolean postAtTime(Runnable runable, long thisTimeMillis);

	boolean sendMessageAtTime(Message msg, long time);

	boolean post(Runnable runnable);

	boolean sendEmptyMessageAtTime(int idMessage, long time);

	Looper getLooper();

	void removeMessages(int idMessage, Object activity);

	boolean sendEmptyMessage(int idMessage);

	boolean sendEmptyMessageDelayed(int idMessage, long time);

	boolean sendMessage(Message msg);

	boolean sendMessageDelayed(Message msg, long time);

	boolean postAtFrontOfQueue(Runnable m);

	boolean postDelayed(Runnable connectionFailed, long delayMillis);

	void removeMessages(int idMessage);

	void removeCallbacks(Runnable stateTimeout);

	boolean hasMessage(int idMessage, Object activity);

	boolean sendMessageAtFrontOfQueue(Message msg);

	boolean hasMessages(int idMessage);
}
