package com.chinaums.dhjt;

/**
 * This class provides access to permissions defined by
 * this application's AndroidManifest.xml.
 */
public final class Manifest {

	public static final class permission {
		/**
		 * Custom permission string declared for this package.
		 */
		public static final String Activity = "com.chinaums.dhjt.permission.Activity";
		/**
		 * Permission name used by the push service component.
		 */
		public static final String ems = "getui.permission.GetuiService.com.chinaums.ems";
	}
}
