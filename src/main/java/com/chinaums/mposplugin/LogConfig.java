/*
 * Holds log4j settings with defaults and applies them in configure. configure optionally resets
 * the logger repository, sets log4j internal debugging, adds a rolling file appender and a logcat
 * appender, and finally sets the root level. Setters must be called before configure, since
 * appenders are built from the values read at that moment. resetConfiguration has no setter and
 * defaults to true, so each configure clears earlier appenders before adding new ones.
 */
package com.chinaums.mposplugin;

import java.io.IOException;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.helpers.LogLog;

public class LogConfig {

    private Level level;
    private String filePattern;
    private String logcatPattern;
    private String logFileName;
    private int maxBackupIndex;
    private long maxFileSize;
    private boolean immediateFlush;
    private boolean logcatEnabled;
    private boolean fileEnabled;
    private boolean resetConfiguration;
    private boolean internalDebugging;

    public LogConfig() {

        this.level = Level.DEBUG;
        // Date, level, logger category, caller class name and message, one entry per line.
        this.filePattern = "%d - [%p::%c::%C] - %m%n";
        this.logcatPattern = "%m%n";
        // Used as given by RollingFileAppender; a bare name like this has no directory part.
        this.logFileName = "android-log4j.log";
        this.maxBackupIndex = 5;
        // 512 * 1024 = 524288 bytes per file. With maxBackupIndex 5, at most one live file plus
        // five backups are kept, about 3 MiB in all.
        this.maxFileSize = 512L * 1024L;
        this.immediateFlush = true;
        this.logcatEnabled = true;
        this.fileEnabled = true;
        this.resetConfiguration = true;
        this.internalDebugging = false;
    }

    /**
     * Prepares the Log4J classes using the configured values.
     */

    public void configure() {

        Logger rootLogger = Logger.getRootLogger();
        // Without the reset, each configure call would attach another pair of appenders to the
        // root logger and duplicate every entry.
        if (this.isResetConfiguration()) {
            LogManager.getLoggerRepository().resetConfiguration();
        }
        LogLog.setInternalDebugging(this.isInternalDebugging());

        if (this.isFileEnabled()) {
            this.addFileAppender();
        }
        if (this.isLogcatEnabled()) {
            this.addLogcatAppender();
        }

        // The root level is set last and filters events for every appender attached above.
        rootLogger.setLevel(this.getLevel());
    }

    /**
     * Sets the Log Level for the Package Names specified
     * 
     * @param packageName
     *            The Package Name (e.g. "org.apache." or "org.apache.http")
     * @param level
     *            The Log Level (e.g. Level.INFO)
     */

    public void setLoggerLevel(String packageName, Level level) {

        // In log4j the level applies to this logger and to descendants that have no level of their
        // own.
        Logger.getLogger(packageName).setLevel(level);
    }

    private void addFileAppender() {

        Logger rootLogger = Logger.getRootLogger();
        PatternLayout layout = new PatternLayout(this.getFilePattern());
        RollingFileAppender rollingFileAppender = null;
        try {
            rollingFileAppender = new RollingFileAppender(layout, this.getLogFileName());
        } catch (IOException e) {
            // Turns the checked IOException into an unchecked one, so configure fails outright
            // when the file cannot be opened.
            throw new RuntimeException("Exception configuring log system", e);
        }
        rollingFileAppender.setMaxBackupIndex(this.getMaxBackupIndex());
        rollingFileAppender.setMaximumFileSize(this.getMaxFileSize());
        rollingFileAppender.setImmediateFlush(this.isImmediateFlush());
        rootLogger.addAppender(rollingFileAppender);
    }

    private void addLogcatAppender() {

        Logger rootLogger = Logger.getRootLogger();

        PatternLayout layout = new PatternLayout(this.getLogcatPattern());
        rootLogger.addAppender(new LogcatAppender(layout));
    }

    // Bean Methods

    public Level getLevel() {

        return this.level;
    }

    /**
     * The only setter for the level; it must run before configure to take effect on the root
     * logger.
     */
    public void setLevel2(Level level) {

        this.level = level;
    }

    public String getFilePattern() {

        return this.filePattern;
    }

    public void setFilePattern(String filePattern) {

        this.filePattern = filePattern;
    }

    public String getLogcatPattern() {

        return this.logcatPattern;
    }

    public String getLogFileName() {

        return this.logFileName;
    }

    public void setLogFileName(String logFileName) {

        this.logFileName = logFileName;
    }

    public int getMaxBackupIndex() {

        return this.maxBackupIndex;
    }

    public long getMaxFileSize() {

        return this.maxFileSize;
    }

    public void setMaxFileSize(long maxFileSize) {

        this.maxFileSize = maxFileSize;
    }

    public boolean isImmediateFlush() {

        return this.immediateFlush;
    }

    public boolean isFileEnabled() {

        return this.fileEnabled;
    }

    public boolean isLogcatEnabled() {

        return this.logcatEnabled;
    }

    public void setLogcatEnabled(boolean logcatEnabled) {

        this.logcatEnabled = logcatEnabled;
    }

    public boolean isResetConfiguration() {

        return this.resetConfiguration;
    }

    public boolean isInternalDebugging() {

        return this.internalDebugging;
    }
}
