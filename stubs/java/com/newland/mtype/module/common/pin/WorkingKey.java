// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): a PIN working key slot.
package com.newland.mtype.module.common.pin;

public class WorkingKey {

    private final int index;

    public WorkingKey(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
