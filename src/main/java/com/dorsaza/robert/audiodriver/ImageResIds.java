/*
 * Holds one non-final static int ID for the default image resource.
 */
package com.dorsaza.robert.audiodriver;

public final class ImageResIds {
	// 默认的Image资源
	public static int IMAGE_RES_ID = 2130837504;
	
}
