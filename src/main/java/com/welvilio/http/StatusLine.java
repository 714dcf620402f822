/*
 * Parses one status line into its code, giving 0 whenever no code can be read.
 */
package com.welvilio.http;

/**
 * Reads the status code of an HTTP/1 status line.
 */
public final class StatusLine {

    private StatusLine() {
    }

    /**
     * "HTTP/1.1 404 Not Found" gives 404; a line without a numeric code gives 0.
     */
    public static int parse(String line) {
        // Splitting on runs of whitespace makes the code the second token; "HTTP/1.1 OK" yields
        // "OK" and so 0, and a null line throws.
        String[] parts = line.trim().split("\\s+");
        if (parts.length < 2) {
            return 0;
        }
        try {
            return Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
