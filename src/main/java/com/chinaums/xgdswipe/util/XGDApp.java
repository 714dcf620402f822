/*
 * Holds one static instance returned by getInstance, along with a settable PosCallback field and a
 * process-wide static tag string.
 */
package com.chinaums.xgdswipe.util;

import android.app.Application;

public class XGDApp extends Application {

    private PosCallback posCallback;
    private static XGDApp instance = new XGDApp();
    public static String appTag = null;

    public static XGDApp getInstance() {
        return instance;
    }
    
    public void setPosCallback(PosCallback posCallback) {
    	this.posCallback = posCallback;
    }
}
