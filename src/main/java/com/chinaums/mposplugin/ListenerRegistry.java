/*
 * Stores listeners keyed by toString, so a listener with the same string replaces the earlier one,
 * and dispatch passes each event to every stored listener in HashMap order.
 */
package com.chinaums.mposplugin;

import java.util.HashMap;

public class ListenerRegistry {

	private HashMap<String, Listener> listeners = new HashMap<String, Listener>();
	
	public void addListener(Listener listener) {
		listeners.put(listener.toString(), listener);
	}
	
	public void dispatch(Object event) {
		for (Listener listener : listeners.values()) {
			listener.onEvent(event);
		}
	}
	
	public static interface Listener {
		public void onEvent(Object event);
	}
}
