/*
 * Holds the single ViewDataManager, created when this holder class is first initialized.
 */
package com.welvilio.activity;

final class SingletonHolder {
    static final ViewDataManager INSTANCE = new ViewDataManager();

    private SingletonHolder() {
    }

}
