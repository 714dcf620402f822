// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): the reader keypad.
package com.newland.mtype.module.common.keyboard;

import com.newland.mtype.Module;

import java.util.Set;
import java.util.concurrent.TimeUnit;

public interface KeyBoard extends Module {

    byte readWithWords(Set<KeyMode> keys, String words, long timeout, TimeUnit unit);
}
