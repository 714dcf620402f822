/*
 * Process-wide static active and paused flags with plain getters and setters. Both start false and
 * are shared by every user of the class in the process.
 */
package com.dorsaza.tms_for_noack;

/**
 * 标志
 */
public final class  Flags {

	private static boolean active = false;
	private static boolean paused = false;
	
	public static void setActive(boolean flag){
		active = flag;
	}
	
	public static boolean isActive(){
		return active;
	}
	
	public static void setPaused(boolean flag){
		paused = flag;
	}
	
	public static boolean isPaused(){
		return paused;
	}
}
