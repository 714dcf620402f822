/*
 * A one-item list whose only entry, at any index, is a full-width colon.
 */
package com.chinaums.mposplugin;

public class SingleColonList implements ListSource<String> {

	@Override
	public String get(int index) {
		return "：";
	}

	@Override
	public int size() {
		return 1;
	}
}
