/*
 * Holds fixed driver settings: the log tag and switch, connection and card-read timeouts with
 * their retry counts, the 60-second default wait for ordinary commands, and a short delay.
 */
package com.dorsaza.umsicc.driver;

/**
 * 驱动程序配置
 */
public class DriverConfig {

    // Log
    public static final String TAG_NAME = "LandiUMSICCDriver";
    public static final boolean LOG_ENABLED = true;

    // 终端尝试再次连接次数
    public static final int CONNECT_TIMEOUT_MS = 30 * 1000;
    public static final int RETRY_COUNT = 30;

    // 读卡
    public static final boolean AUTO_RETRY_ENABLED = true;
    public static final int READ_TIMEOUT_MS = 30 * 1000;
    public static final int READ_RETRY_COUNT = 30;

    // 普通指令读卡器发送指令等待的时间
    public static final int COMMAND_TIMEOUT_MS = 60 * 1000;

    // 短暂延迟
    public static final int SHORT_DELAY_MS = 2000;

}
