package com.newland.umsswipe.log;

/**
 * 驱动日志接口
 */
public interface MyDeviceLogger {

    void debug(String msg);

    void debug(String msg, Throwable throwable);

    void error(String msg);

    void error(String msg, Throwable throwable);

    void info(String msg);

    void info(String msg, Throwable throwable);

    void warn(String msg);

    void warn(String msg, Throwable throwable);
}
