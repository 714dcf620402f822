/*
 * Card slot kinds that select which reader getEmvHandler uses, with CARD_NONE for no slot.
 */
package com.landicorp.android.umsapi.service;

public enum CardType {
	CARD_INSERT, CARD_RF, CARD_MAG, CARD_NONE;
}
