/*
 * Values returned by getState(): commands queued, open with nothing queued, or closed.
 */
package com.dorsaza.robert.comm.control;

public enum CommState {
	STATE_SENDING,
	STATE_IDLE,
	STATE_CLOSE
}
