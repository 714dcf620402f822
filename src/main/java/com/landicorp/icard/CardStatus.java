package com.landicorp.icard;

/**
 * Each value maps to a status byte in CardFrame.toCardStatusByte.
 */
public enum CardStatus {
	/**
	 * 卡槽上没有卡片。
	 */
	NO_CARD,

	/**
	 * 卡槽内有卡。
	 */
	CARD_IN,

	/**
	 * 卡槽内有卡，且卡片已上电为激活状态
	 */
	POWER_ON;
}
