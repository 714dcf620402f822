// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): serial numbers that wrap after a maximum.
package com.newland.mtype.util;

public class SimIdGenerator {

    private final int max;
    private int id;

    public SimIdGenerator(int max) {
        this.max = max;
    }

    public Integer getId(Object lock, int step) {
        synchronized (lock) {
            id = id + step > max ? step : id + step;
            return id;
        }
    }
}
