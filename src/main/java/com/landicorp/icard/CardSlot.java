/*
 * Card slots; CardFrame maps each, in order, to index 0 to 6.
 */
package com.landicorp.icard;

public enum CardSlot {
	IC1, IC2, IC3, SAM1, SAM2, SAM3, RF
}
