/*
 * Declares three states; ordinal() and compareTo() follow the declared order.
 */
package com.dorsaza.bluetooth.comm.api;

/**
 * 
 * StartStatus标识启动的进行状态 <br>
 * 
 */
enum StartStatus {
	NOTSTART, START, FINISHED;
}
