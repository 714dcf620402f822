/*
 * Marks a change, then notifies observers, passing the int boxed as an Integer.
 */
package com.chinaums.dhjt.model;

import java.util.Observable;

/**
 * 撤销流程结束的通知
 */
public class SimObservable extends Observable {

    public void setData(int data) {
        setChanged();
        notifyObservers(data);
    }
}
