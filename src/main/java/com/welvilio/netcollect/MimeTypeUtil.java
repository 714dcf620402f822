/*
 * Header lookups are delegated to HeaderUtil; URL lookups ask Android's MimeTypeMap and cache the
 * answer for each extension in a ConcurrentHashMap.
 */
package com.welvilio.netcollect;

import android.webkit.MimeTypeMap;

import com.welvilio.common.util.StringUtils2;
import com.welvilio.header.HeaderUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * MIME types of results: from the response's Content-Type, else from the URL's file extension
 * (remembered per extension until clear()).
 */
final class MimeTypeUtil {

    /**
     * Keys are the extension as extracted, before lower-casing, so "PNG" and "png" are cached
     * separately with the same value.
     */
    private static final Map<String, String> byExtension = new ConcurrentHashMap<String, String>();

    private MimeTypeUtil() {
    }

    static void clear() {
        byExtension.clear();
    }

    static String getMimeTypeFromUrl(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (StringUtils2.isEmpty(extension)) {
            // A URL without an extension gives "" and is never cached.
            return "";
        }
        String type = byExtension.get(extension);
        if (type == null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            // An unknown extension is cached as "" so that MimeTypeMap is not asked about it
            // again.
            type = type == null ? "" : type;
            byExtension.put(extension, type);
        }
        return type;
    }

    /**
     * The Content-Type of the header text, or the given default when it has none.
     */
    static String getMimeTypeFromHeader(String headers, String defaultType) {
        String type = HeaderUtil.getMimeType(headers);
        return StringUtils2.isEmpty(type) ? defaultType : type;
    }
}
