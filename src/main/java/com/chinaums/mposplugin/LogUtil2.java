/*
 * Sends all plugin logging through one slf4j logger named "mposplugin", so its level and output
 * are set in one place. log() is the same as debug(). The format overloads pass arguments to
 * slf4j's {} placeholders, which are filled only when that level is enabled, and the Throwable
 * overloads log the stack trace with the message.
 */
package com.chinaums.mposplugin;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 插件日志工具（slf4j，输出由MyApplication.configureLog配置）
 */
public class LogUtil2 {
    private static final Logger logger = LoggerFactory.getLogger("mposplugin");

    public static void log(String msg) {
        logger.debug(msg);
    }

    public static void debug(String msg) {
        logger.debug(msg);
    }

    public static void debug(String msg, Throwable t) {
        logger.debug(msg, t);
    }

    public static void debug(String format, Object... args) {
        logger.debug(format, args);
    }

    public static void info(String msg) {
        logger.info(msg);
    }

    public static void info(String format, Object... args) {
        logger.info(format, args);
    }

    public static void warn(String msg) {
        logger.warn(msg);
    }

    public static void error(String msg) {
        logger.error(msg);
    }

    public static void error(String msg, Throwable t) {
        logger.error(msg, t);
    }

    public static void error(String format, Object... args) {
        logger.error(format, args);
    }
}
