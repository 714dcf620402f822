/*
 * Outcomes of frame handling; CardFrame maps each to a two-digit result code.
 */
package com.landicorp.icard;

public enum ResultCode {
	SUCCESS, TYPE_ERROR, PARA_ERROR, DATA_ERROR, FORMAT_ERROR, LRC_ERROR, ERROR, OVER_TIME, NOW_STATUS, NONE
}
