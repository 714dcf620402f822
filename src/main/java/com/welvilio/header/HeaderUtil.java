/*
 * Works on raw header text with plain string scans. Every lookup goes through getHeader, which
 * returns "" rather than null, so the derived helpers never return null either.
 */
package com.welvilio.header;

/**
 * Reads fields from the text of an HTTP/1 header block ("Name: value" lines).
 */
public final class HeaderUtil {

    private static final String GUID_HEADER = "X-Request-Id";

    private HeaderUtil() {
    }

    /**
     * The value of the first field with this name, compared without case, or "" when there is
     * none.
     */
    public static String getHeader(String name, String headers) {
        if (name == null || headers == null) {
            return "";
        }
        // Splits on LF with an optional CR, so both CRLF and bare-LF blocks work.
        for (String line : headers.split("\r?\n")) {
            int colon = line.indexOf(':');
            // colon > 0 skips lines without a colon, such as the start line, and lines that begin
            // with one.
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return "";
    }

    /**
     * The start line of the header block.
     */
    public static String summarize(String headers) {
        if (headers == null) {
            return "";
        }
        int end = headers.indexOf('\n');
        // trim drops the CR left before the LF.
        return (end < 0 ? headers : headers.substring(0, end)).trim();
    }

    /**
     * The Content-Type without its parameters, e.g. "text/html" for "text/html; charset=utf-8".
     */
    public static String getMimeType(String headers) {
        String type = getHeader("Content-Type", headers);
        int semicolon = type.indexOf(';');
        return (semicolon < 0 ? type : type.substring(0, semicolon)).trim();
    }

    public static String getRequestGuid(String headers) {
        // Request and response both read the same X-Request-Id field.
        return getHeader(GUID_HEADER, headers);
    }

    public static String getResponseGuid(String headers) {
        return getHeader(GUID_HEADER, headers);
    }
}
