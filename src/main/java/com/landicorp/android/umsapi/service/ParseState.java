package com.landicorp.android.umsapi.service;

import android.os.Message;

/**
 * The idle state of a QueueHandler: posts and sends are kept in the queue, with their time, until
 * resume hands them to the handler.
 */
class ParseState extends FrameException {

	ParseState(QueueHandler owner) {
		super(owner);
	}

	@Override
	protected boolean enqueue(Message msg, long uptimeMillis) {
		owner.queue.add(new Object[] {msg, uptimeMillis});
		return true;
	}
}
