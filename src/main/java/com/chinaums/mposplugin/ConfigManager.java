/*
 * Loads plugin settings from an assets properties file into one static Properties shared by every
 * caller and exposes getters over it. initialize must run before the getters return anything; a
 * failed load is only logged, leaving keys absent so getters return null.
 */
package com.chinaums.mposplugin;

import android.content.Context;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * 插件配置：assets/mposplugin.properties（前置地址、端口、协议版本、前置公钥、版本号）
 */
public class ConfigManager implements Initializable {
    public static final String CONFIG_FILE = "mposplugin.properties";

    private static ConfigManager instance;
    /**
     * Static, so a second initialize loads over existing keys and replaces the matching ones.
     */
    private static final Properties config = new Properties();

    private ConfigManager() {
    }

    public static synchronized ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    @Override
    public void initialize(Context context) {
        try {
            InputStream in = context.getAssets().open(CONFIG_FILE);
            try {
                // A UTF-8 reader lets the file hold non-Latin text directly instead of escape
                // sequences.
                config.load(new InputStreamReader(in, "UTF-8"));
            } finally {
                in.close();
            }
        } catch (Exception e) {
            LogUtil2.error("读取插件配置失败", e);
        }
    }

    @Override
    public void initialize(Context context, String tag) {
        initialize(context);
    }

    @Override
    public void release() {
    }

    public static String getConfig(String key) {
        return config.getProperty(key);
    }

    public static void setFrontHost(String host) {
        // Changes only the in-memory value; the asset file is untouched and a later initialize
        // restores the file's host.
        config.setProperty("front.host", host);
    }

    /**
     * 生产（联机）环境
     */
    public static boolean isOnlineEnv() {
        // True for any of four production environment constants; any other value returns false.
        return Const.Environment2.prod.equals(AppConfig.environment) || Const.Environment2.ljfdProd.equals(AppConfig.environment)
                || Const.Environment2.aarProd.equals(AppConfig.environment) || Const.Environment2.gxProd.equals(AppConfig.environment);
    }

    public static String getVersionName() {
        return getConfig("version.name");
    }

    public static String getDeviceType() {
        return getConfig("device.type");
    }

    public static String getChannelId() {
        return getConfig("channel.id");
    }

    public static String getMode() {
        return getConfig("update.mode");
    }
}
