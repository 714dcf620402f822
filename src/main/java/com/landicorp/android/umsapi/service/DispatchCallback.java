/*
 * Passes every message delivered by QueueHandler's Handler to QueueHandler.onMessage, returning
 * true so Handler.handleMessage is skipped.
 */
package com.landicorp.android.umsapi.service;

import android.os.Handler;
import android.os.Message;

class DispatchCallback implements Handler.Callback {
	DispatchCallback(QueueHandler dispatcher) {
		this.dispatcher = dispatcher;
	}

	private final QueueHandler dispatcher;

	@Override
	public boolean handleMessage(Message msg) {
		dispatcher.onMessage(msg);
		return true;
	}
}
