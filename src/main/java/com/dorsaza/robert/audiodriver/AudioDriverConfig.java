/*
 * Declares one compile-time debug switch, set to true.
 */
package com.dorsaza.robert.audiodriver;

public final class AudioDriverConfig {
	///
	/// 调试开关
	/// 
	public static final boolean DEBUG_ENABLED = true;
}
