// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): keypad keys.
package com.newland.mtype.module.common.keyboard;

public enum KeyMode {
    Cancel, Enter, NUM_1, NUM_2
}
