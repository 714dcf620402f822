/*
 * Single no-argument callback; implementers are notified through onTimeSelectChanged.
 */
package com.chinaums.mposplugin;

public interface OnTimeSelectListener2 {
	public void onTimeSelectChanged();
}
