/*
 * Prefixes each message with the current sequence number from UmsMposActivity.seq, as "SEQ-[...]
 * ", and passes it to the given SLF4J logger at the matching level. The info, debug, warn and both
 * error methods write only while canPrint is true, while exception and printSafeWord always write.
 */
package com.chinaums.mposplugin.util;

import com.chinaums.mposplugin.activity.UmsMposActivity;

import org.slf4j.Logger;

/**
 * @ClassName: MySlf4jLog
 * @Description: Slf4j日志打印工具类，exception和printSafeWord不受canPrint控制
 */
public class MySlf4jLog {
    /**
     * A static boolean starts false, so the gated methods log nothing until some caller sets this
     * to true.
     */
    public static boolean canPrint;

    public static void info(Logger logger, String msg) {
        if (canPrint) {
            logger.info("SEQ-[" + UmsMposActivity.seq + "] " + msg);
        }
    }

    public static void debug(Logger logger, String msg) {
        if (canPrint) {
            logger.debug("SEQ-[" + UmsMposActivity.seq + "] " + msg);
        }
    }

    public static void error(Logger logger, String msg) {
        if (canPrint) {
            logger.error("SEQ-[" + UmsMposActivity.seq + "] " + msg);
        }
    }

    public static void warn(Logger logger, String msg) {
        if (canPrint) {
            logger.warn("SEQ-[" + UmsMposActivity.seq + "] " + msg);
        }
    }

    /**
     * Passing the Throwable as SLF4J's last argument prints its stack trace; the text itself is
     * only the sequence prefix.
     */
    public static void error(Logger logger, Throwable e) {
        if (canPrint) {
            logger.error("SEQ-[" + UmsMposActivity.seq + "] ", e);
        }
    }

    /**
     * Logs at error level whatever canPrint holds.
     */
    public static void exception(Logger logger, String msg) {
        logger.error("SEQ-[" + UmsMposActivity.seq + "] " + msg);
    }

    /**
     * Ignores canPrint but logs at debug, so whether it shows still depends on the logger's
     * configured level.
     */
    public static void printSafeWord(Logger logger, String msg) {
        logger.debug("SEQ-[" + UmsMposActivity.seq + "] " + msg);
    }
}
