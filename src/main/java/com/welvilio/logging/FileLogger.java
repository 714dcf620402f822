/*
 * Each log call opens the file in append mode, writes one line and closes it, so no file handle
 * stays open between calls.
 */
package com.welvilio.logging;

import java.io.FileWriter;
import java.io.IOException;

/**
 * Appends formatted lines to a file (the net replay harness's result log).
 */
public final class FileLogger {

    private final String path;
    private int level;

    public FileLogger(String path) {
        this.path = path;
    }

    public final void setLevel(int level) {
        this.level = level;
    }

    public final void log(String format, Object... args) {
        FileWriter writer = null;
        try {
            writer = new FileWriter(path, true);
            // Arguments are formatted only when present, so a lone '%' in plain text is written as
            // is.
            writer.write((args == null || args.length == 0 ? format : String.format(format, args)) + "\n");
        } catch (IOException e) {
            // Write failures go to the agent logger rather than the caller.
            AgentLogger.getLogger().error("write log file " + path, e);
        } finally {
            // Closing in finally releases the file even when the write fails.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
