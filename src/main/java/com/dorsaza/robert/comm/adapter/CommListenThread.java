/*
 * Runs the adapter's synchronous parameter search on a named background thread, then hands the
 * outcome to the adapter's handler.
 */
package com.dorsaza.robert.comm.adapter;

/**
 * Runs the adapter's parameter search, reports its result and then stops the adapter.
 */
public class CommListenThread extends Thread {

	final AudioCommAdapter adapter;

	public CommListenThread(AudioCommAdapter adapter) {
		super("Robert.AudioCommAdapter.CommListenThread");
		this.adapter = adapter;
	}

	@Override
	public void run() {
		int result = adapter.searchParams();
		// The handler is read once into a local, so the null check and both calls use one
		// reference. With no handler, the result is dropped and no stop is sent.
		CommAdaptListenHandler handler = adapter.handler;
		if (handler != null) {
			handler.sendComplete(result, result == 0 ? adapter.commParam.copy() : null);
			handler.sendStop();
		}
	}
}
