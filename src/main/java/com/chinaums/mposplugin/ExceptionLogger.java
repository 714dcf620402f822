/*
 * Installs itself as the JVM-wide default uncaught exception handler and keeps the handler it
 * replaced. On a crash, handleException chooses the outcome. A throwable with a message, or a null
 * one, is handled here: it is logged with order, function code, time and merchant ids, then the
 * process exits after a five-second pause. A throwable whose localized message is null is passed
 * to the previous handler when one exists. handleThrowable lets other code log a caught throwable
 * the same way without exiting.
 */
package com.chinaums.mposplugin;

import android.content.Context;
import android.text.format.Time;

import com.chinaums.mposplugin.activity.UmsMposActivity;
import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.util.MySlf4jLog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.Thread.UncaughtExceptionHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExceptionLogger implements UncaughtExceptionHandler {

    private static final Logger logger = LoggerFactory.getLogger(ExceptionLogger.class);
    /**
     * Handler that was installed before init; it receives only the crashes that handleException
     * declines.
     */
    private UncaughtExceptionHandler defaultHandler;
    private Context context;
    private static ExceptionLogger instance;

    private ExceptionLogger() {}

    public static synchronized ExceptionLogger getInstance() {
        if (instance == null) {
            instance = new ExceptionLogger();
        }
        return instance;
    }

    public void init(Context paramContext) {
        context = paramContext;
        // Captured before replacing it, otherwise the earlier handler would be unreachable.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread paramThread, Throwable paramThrowable) {
        LogUtil2.error("uncaughtException", paramThrowable);
        // Delegates only when handleException returns false, which happens just for a null
        // message, and a previous handler exists. With no previous handler, even a declined crash
        // ends in the exit branch.
        if (!handleException(paramThrowable) && defaultHandler != null) {
            MySlf4jLog.debug(logger, "92 catch error");
            defaultHandler.uncaughtException(paramThread, paramThrowable);
        } else {
            MySlf4jLog.debug(logger, "96 catch error");
            try {
                // An interrupted sleep is only logged, and the exit with status 0 still follows.
                Thread.sleep(5 * 1000);
            } catch (InterruptedException e) {
                LogUtil2.debug("Error : ", e);
            }
            MyApplication.exitProcess(0, false);
        }
    }

    public static void handleThrowable(Throwable ex) {
        ExceptionLogger.getInstance().handleException(ex);
    }

    /**
     * Returns false only when the localized message is null. A null throwable, a logged crash and
     * an exception raised while logging all return true.
     */
    private boolean handleException(Throwable ex) {

        try {
            if (ex == null) {
                LogUtil2.debug("handleException --- ex==null");
                MySlf4jLog.debug(logger, "handleException --- ex = null");
                return true;
            }

            // No crash details are written for this case; the previous handler, if any, takes
            // over.
            if (ex.getLocalizedMessage() == null) {
                MySlf4jLog.debug(logger, "handleException --- msg = null");
                return false;
            }

            collectCrashInfo(ex);

            return true;
        } catch (Exception e) {
            LogUtil2.warn(e.getLocalizedMessage());
        }
        return true;
    }

    private String collectCrashInfo(Throwable ex) {

        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        // The main trace is printed first, and each cause is then printed again in full below it.
        ex.printStackTrace(printWriter);

        Throwable cause = ex.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }

        String result = stringWriter.toString();
        printWriter.close();

        String code = "";
        try {
            code = UmsMposActivity.functionCode;
        } catch (Exception e) {
        }
        // These fallback values appear in the log when the Time calls throw.
        int date = 19701231;
        int time = 235959;
        try {

            Time t = new Time("GMT+8");

            t.setToNow();

            // Time.month is zero-based, hence the +1; the date packs into yyyyMMdd form. The time
            // packs as HHmmss, so 9:05:07 gives 9*10000 + 5*100 + 7 = 90507.
            date = t.year * 10000 + (t.month + 1) * 100 + t.monthDay;
            time = t.hour * 10000 + t.minute * 100 + t.second;

        } catch (Exception e) {
        }

        // A null order id is shown as the placeholder text instead of "null".
        String merOrderId = ScreenUtil.getMerOrderId() == null ? "空" : ScreenUtil.getMerOrderId();

        MyApplication.configureCrashLog();

        MySlf4jLog.error(logger, "EXEPTION: " + ex.getLocalizedMessage());
        // Reads SessionStore.getMerchantInfo() twice while building the message. An exception here
        // propagates to handleException's catch.
        MySlf4jLog.error(logger, "STACK_TRACE\n" + result + "  \n"
                        + " merOrderId:" + merOrderId
                        + " code=" + code
                        + " time=" + date + "-" + time
                        + " billsMID=" + SessionStore.getMerchantInfo().merchantId
                        + " billsTID=" + SessionStore.getMerchantInfo().termId
                );

        // Always null; the only caller ignores the result.
        return null;
    }
}
