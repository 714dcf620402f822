/*
 * Static helpers with no shared state. The device-id, toast and logcat helpers fetch the app
 * context from ContextProvider and give "" or do nothing when it is missing. The string helpers
 * return null, false or the input on null or unparsable arguments.
 */
package com.welvilio.common.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

/**
 * String, stream and device-id helpers of the agent.
 */
public final class StringUtils2 {

    private StringUtils2() {
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static void closeAll(Closeable... closeables) {
        // Behaves exactly like closeQuietly.
        closeQuietly(closeables);
    }

    public static void closeQuietly(Closeable... closeables) {
        // Every closeable is tried even after an earlier one fails; null entries are skipped and
        // IOExceptions are dropped.
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Reads the stream to its end on its own thread, so a process writing into it never blocks.
     */
    public static void drainStream(InputStream stream) {
        // Fire-and-forget: the caller gets no handle to the thread, which is named "BR_drain" in
        // thread dumps.
        new Thread(new StreamDrainer(stream), "BR_drain").start();
    }

    @SuppressLint("HardwareIds")
    public static String getDeviceId(Context context) {
        if (context == null) {
            return "";
        }
        // Reads ANDROID_ID; a null id becomes "" so callers never get null.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getDeviceId() {
        return getDeviceId(ContextProvider.getContext());
    }

    public static boolean isNumeric(String text) {
        if (isEmpty(text)) {
            return false;
        }
        // Character.isDigit also accepts non-ASCII digits, while signs and points fail, so "12" is
        // true and "-1" or "1.5" false.
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Two hosts are the same domain when their last parts that are not in the ignored list are
     * equal: www.example.com and img.example.cn with ignored {"www","com","cn"} are.
     */
    public static boolean isSameDomain(String[] hostParts, String[] otherParts, String[] ignoredParts) {
        String host = lastSignificantPart(hostParts, ignoredParts);
        // If the first host's parts are all ignored or empty, the null result makes the answer
        // false, even when the other host is null too.
        return host != null && host.equalsIgnoreCase(lastSignificantPart(otherParts, ignoredParts));
    }

    private static String lastSignificantPart(String[] parts, String[] ignoredParts) {
        // Scans from the end, so the top-level part is tested first.
        for (int i = parts.length - 1; i >= 0; i--) {
            boolean ignored = false;
            for (String ignoredPart : ignoredParts) {
                ignored = ignored || ignoredPart.equalsIgnoreCase(parts[i]);
            }
            if (!ignored) {
                return parts[i];
            }
        }
        // Reached when every part is ignored or there are no parts.
        return null;
    }

    /**
     * Shows the message as a toast on the main thread.
     */
    public static void printMessage(final String message) {
        // The context is read now, on the caller's thread, and captured for the posted task.
        final Context context = ContextProvider.getContext();
        if (context == null) {
            return;
        }
        // Posting to the main looper lets this be called from any thread; the toast appears later.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The buffered logcat text, waiting at most the given milliseconds; "" when none came.
     */
    public static String readLogcat(int timeoutMillis) {
        TimedTask task = new TimedTask(timeoutMillis, new LogcatCapture());
        task.startAndWait();
        Object result = task.getResult();
        // A null result becomes "" and any other is cast to String.
        return result == null ? "" : (String) result;
    }

    public static String resolveRelativeUrl(String baseUrl, String relativeUrl) {
        try {
            return URI.create(baseUrl).resolve(relativeUrl).toString();
        } catch (RuntimeException e) {
            // Malformed or null arguments leave the relative URL returned unchanged.
            return relativeUrl;
        }
    }

    /**
     * The text between the first open mark and the next close mark, or null when either is absent.
     */
    public static String substringBetween(String text, String open, String close) {
        if (text == null || open == null || close == null) {
            return null;
        }
        int start = text.indexOf(open);
        if (start < 0) {
            return null;
        }
        // The close mark is searched only after the open mark ends, so "a]b[c]d" with "[" and "]"
        // gives "c".
        int end = text.indexOf(close, start + open.length());
        return end < 0 ? null : text.substring(start + open.length(), end);
    }
}
