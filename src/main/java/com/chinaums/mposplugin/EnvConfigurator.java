/*
 * Singleton holding the page table given to configure; findPage needs configure to have run, since
 * it scans that table.
 */
package com.chinaums.mposplugin;

import android.content.Context;

import com.chinaums.mposplugin.app.MyApplication;

/**
 * 环境设定：登记页面表，并标记插件已就绪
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

    /**
     * 按页面 id 找页面表中的一行 {页面 id, Fragment 类名, 方向, 是否显示标题栏}
     */
    public String[] findPage(String pageId) {
        // Rows are scanned in order and the first matching id wins; unknown ids give null.
        for (String[] page : pageTable) {
            if (page[0].equals(pageId)) {
                return page;
            }
        }
        return null;
    }
}
