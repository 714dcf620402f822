/*
 * Holds one non-final static int ID for the default layout resource.
 */
package com.dorsaza.robert.audiodriver;

public final class LayoutResIds {
	// 默认的Layout资源
	public static int LAYOUT_RES_ID = 2130903040;
}
