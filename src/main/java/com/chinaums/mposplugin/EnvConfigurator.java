package com.chinaums.mposplugin;

import android.content.Context;

import com.chinaums.mposplugin.app.MyApplication;

/**
 * 环境设定：保存页面表，并标记插件已就绪
 */
public class EnvConfigurator {
    private static EnvConfigurator instance;

    private String[][] pageTable;

    private EnvConfigurator() {
    }

    public static synchronized EnvConfigurator getInstance() {
        if (instance == null) {
            instance = new EnvConfigurator();
        }
        return instance;
    }

    public void configure(Context context, String[][] pageTable) {
        this.pageTable = pageTable;
        MyApplication.setSdkReady(true);
    }
}
