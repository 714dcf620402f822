/*
 * Handler facade that forwards every HandlerApi call to a swappable current state: an active state
 * built around this object, or an idle state. pause removes all callbacks and messages from the
 * underlying Handler and switches to idle. resume asks the active state to flush what it holds and
 * switches back. The mode decides when the active state's pending work is cleared, and messages
 * the Handler delivers reach onMessage through DispatchCallback.
 */
package com.landicorp.android.umsapi.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Printer;

import java.util.LinkedList;
import java.util.List;

public class QueueHandler implements HandlerApi {
	/**
	 * Mode controls when pending work is cleared: DEFAULT clears it on pause, MULTI clears it on
	 * resume before flushing, and SINGLE clears it at neither point.
	 */
	public static final int MODE_DEFAULT = 0;
	public static final int MODE_SINGLE = 0x00000001;
	public static final int MODE_MULTI = 0x00000002;
	private int mode = MODE_DEFAULT;
	private Handler.Callback callback = new DispatchCallback(this);
	List queue;
	private FrameException activeState;
	Handler handler;
	private HandlerApi currentState;
	private ParseState idleState;


	public QueueHandler(){
		this(Looper.getMainLooper(), MODE_DEFAULT);
	}
	public QueueHandler(int mode) {
		this(Looper.getMainLooper(), mode);
	}

	public QueueHandler(Looper looper, int mode) {
		super();
		this.mode = mode;
		// The Handler is built with DispatchCallback, so delivered messages go to onMessage. The
		// object starts in the active state, so isIdle is false until the first pause.
		handler = new Handler(looper, callback);
		queue = new LinkedList();
		activeState = new FrameException(this);
		currentState = activeState;
		idleState = new ParseState(this);
	}

	@Override
	public Message obtainMessage() {
		// Like every HandlerApi method here, the result depends on which state is current at the
		// time of the call.
		return currentState.obtainMessage();
	}

	@Override
	public Message obtainMessage(int msg) {
		return currentState.obtainMessage(msg);
	}

	@Override
	public Message obtainMessage(int what, int arg1, int arg2) {
		return currentState.obtainMessage(what, arg1, arg2);
	}

	@Override
	public Message obtainMessage(int what, int arg1, int arg2, Object obj) {
		return currentState.obtainMessage(what, arg1, arg2, obj);
	}

	@Override
	public Message obtainMessage(int what, Object obj) {
		return currentState.obtainMessage(what, obj);
	}

	@Override
	public void dispatchMessage(Message msg) {
		currentState.dispatchMessage(msg);

	}

	@Override
	public void dump(Printer pw, String prefix) {
		currentState.dump(pw, prefix);
	}

	@Override
	public void removeMessages(Object activity) {
		currentState.removeMessages(activity);

	}

	@Override
	public void removeCallbacks(Runnable runable, Object activity) {
		currentState.removeCallbacks(runable, activity);
	}

	@Override
	public boolean postAtTime(Runnable r, Object errorConnection,
			long uptimeMillis) {
		return currentState.postAtTime(r, errorConnection, uptimeMillis);
	}

	@Override
	public boolean postAtTime(Runnable runable, long thisTimeMillis) {
		return currentState.postAtTime(runable, thisTimeMillis);
	}

	@Override
	public boolean sendEmptyMessageAtTime(int idMessage, long time) {
		return currentState.sendEmptyMessageAtTime(idMessage, time);
	}

	@Override
	public boolean sendMessageAtTime(Message msg, long time) {
		return currentState.sendMessageAtTime(msg, time);
	}

	@Override
	public boolean post(Runnable runnable) {
		return currentState.post(runnable);
	}

	@Override
	public boolean postDelayed(Runnable connectionFailed, long delay) {
		return currentState.postDelayed(connectionFailed, delay);
	}

	@Override
	public Looper getLooper() {
		return currentState.getLooper();
	}

	@Override
	public void removeMessages(int idMessage, Object activity) {
		currentState.removeMessages(idMessage, activity);
	}

	@Override
	public boolean sendEmptyMessage(int idMessage) {
		return currentState.sendEmptyMessage(idMessage);
	}

	@Override
	public boolean sendEmptyMessageDelayed(int idMessage, long time) {
		return currentState.sendEmptyMessageDelayed(idMessage, time);
	}

	@Override
	public boolean sendMessage(Message msg) {
		return currentState.sendMessage(msg);
	}

	@Override
	public boolean sendMessageDelayed(Message msg, long time) {
		return currentState.sendMessageDelayed(msg, time);
	}

	@Override
	public boolean postAtFrontOfQueue(Runnable m) {
		return currentState.postAtFrontOfQueue(m);
	}

	public boolean isIdle() {
		return currentState == idleState;
	}

	@Override
	public boolean hasMessage(int idMessage, Object activity) {
		return currentState.hasMessage(idMessage, activity);
	}

	@Override
	public boolean sendMessageAtFrontOfQueue(Message msg) {
		return currentState.sendMessageAtFrontOfQueue(msg);
	}

	// drops everything pending on the handler and switches to the idle state
	public synchronized void pause() {
		// A repeated pause is a no-op, so clearing happens only on the switch from active to idle.
		if (currentState == idleState)
			return;
		// A null token removes every callback and message on this Handler, whoever posted it.
		handler.removeCallbacksAndMessages(null);
		if (mode == MODE_DEFAULT) {
			activeState.clearPending();
		}
		currentState = idleState;
	}

	/**
	 * Empty receiver for delivered messages; subclasses override it to handle them.
	 */
	public void onMessage(Message msg) {

	}

	@Override
	public boolean hasMessages(int idMessage) {
		return currentState.hasMessages(idMessage);
	}

	public synchronized void resume() {
		// Resuming while already active does nothing. Otherwise pending work is flushed before
		// currentState switches back.
		if (currentState == activeState)
			return;
		// Example: in MODE_MULTI, pause keeps the active state's pending work, and resume clears
		// it before flushing. In MODE_DEFAULT it was already cleared at pause, and in MODE_SINGLE
		// whatever remains is flushed.
		if (mode == MODE_MULTI) {
			activeState.clearPending();
		}

		activeState.flushPending();
		currentState = activeState;
	}

	@Override
	public void removeCallbacks(Runnable stateTimeout) {
		currentState.removeCallbacks(stateTimeout);
	}

	@Override
	public void removeMessages(int idMessage) {
		currentState.removeMessages(idMessage);
	}

}
