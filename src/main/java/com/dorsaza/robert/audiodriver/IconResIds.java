/*
 * Holds two non-final static int resource IDs, one default and one alternate.
 */
package com.dorsaza.robert.audiodriver;

public final class IconResIds {
	// 资源ID
	public static int ICON_RES_ID = 2130968576;
	public static int ICON_ALT_RES_ID = 2130968577;
}
