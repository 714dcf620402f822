/*
 * Turns stack traces from Thread.getAllStackTraces and from the main looper's thread into text,
 * and reads text back line by line. Threads are selected by id or by name. buildThreadStack
 * concatenates the stacks of matching threads, while collectOtherThreads makes an OtherThreadBean
 * for each thread that does not match. Each frame is written as "at " + frame + CRLF, and an empty
 * stack becomes a single native-start line. readFirstLine and readLines read from an in-memory
 * stream; readLines caps how many lines it keeps.
 */
package com.welvilio.stack;

import android.os.Looper;

import com.welvilio.agent.android.business.entity.OtherThreadBean;
import com.welvilio.common.util.StringUtils2;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ThreadDumps {
    /**
     * readLines keeps up to maxLines + 1 lines, because its counter runs from 0 through 100.
     */
    private static int maxLines = 100;

    private static String getThreadStackById(long threadId) {
        return buildThreadStack(threadId, null);
    }

    /**
     * Passes -1 as the id, which disables id matching because buildThreadStack only compares
     * positive ids.
     */
    public static String getThreadStackByName(String threadName) {
        if (threadName == null) {
            return null;
        }
        return buildThreadStack(-1, threadName);
    }

    /**
     * A thread matches on a positive equal id or an equal name. Several threads can share a name,
     * in which case the stacks of all of them are concatenated. No match gives an empty string.
     */
    private static String buildThreadStack(long threadId, String threadName) {
        Set<Map.Entry<Thread, StackTraceElement[]>> entrySet = Thread.getAllStackTraces().entrySet();
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Thread, StackTraceElement[]> entry : entrySet) {
            if ((threadId > 0 && threadId == entry.getKey().getId()) || (threadName != null && threadName.equals(entry.getKey().getName()))) {
                StackTraceElement[] stackTraceElementArr = entry.getValue();
                if (stackTraceElementArr.length == 0) {
                    sb.append("at dalvik.system.NativeStart.run(Native Method)");
                    continue;
                }
                for (StackTraceElement stackTraceElement : stackTraceElementArr) {
                    sb.append("at " + stackTraceElement.toString() + "\r\n");
                }
            }
        }
        return sb.toString();
    }

    public static String getMainThreadStack() {
        // The first three frames are dropped. A trace with three or fewer frames therefore gives
        // an empty string.
        StackTraceElement[] stackTrace = Looper.getMainLooper().getThread().getStackTrace();
        if (stackTrace == null || stackTrace.length < 3) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (int i2 = 3; i2 < stackTrace.length; i2++) {
            sb.append(stackTrace[i2].toString());
            sb.append("\r\n");
            // Counts frames in the agent's package; three or more such frames append the marker
            // after the last frame line.
            if (stackTrace[i2].toString().contains("com.welvilio.")) {
                i++;
            }
        }
        // Marks traces that run mostly through the agent's own code
        if (i >= 3) {
            sb.append("welvilio-exception");
        }
        return sb.toString();
    }

    public static String readFirstLine(String str) {
        // Encodes and decodes as UTF-8 so the round trip keeps the text. An empty input has no
        // line and returns null, and the line ends at \n, \r or \r\n.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(str.getBytes(Charset.forName("utf8"))), Charset.forName("utf8")));
        try {
            return bufferedReader.readLine();
        } catch (IOException e) {
            return "";
        } finally {
            try {
                bufferedReader.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Filters by id only when it is positive; with 0 or less, every thread is returned.
     */
    public static List<OtherThreadBean> getOtherThreadsById(long threadId) {
        return collectOtherThreads(threadId, null);
    }

    public static List<OtherThreadBean> getOtherThreadsByName(String threadName) {
        if (threadName == null) {
            return null;
        }
        return collectOtherThreads(-1, threadName);
    }

    /**
     * A thread is kept only when it fails both criteria. For example, id -1 and name "main" return
     * every thread not named "main", while id 0 and a null name return all threads.
     */
    private static List<OtherThreadBean> collectOtherThreads(long threadId, String threadName) {
        List<OtherThreadBean> arrayList = new ArrayList<>();
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            if ((threadId <= 0 || threadId != thread.getId()) && (threadName == null || !threadName.equals(thread.getName()))) {
                StringBuilder sb = new StringBuilder();
                StackTraceElement[] stackTraceElementArr = entry.getValue();
                if (stackTraceElementArr.length == 0) {
                    sb.append("at dalvik.system.NativeStart.run(Native Method)");
                } else {
                    for (StackTraceElement stackTraceElement : stackTraceElementArr) {
                        sb.append("at " + stackTraceElement.toString() + "\r\n");
                    }
                }
                OtherThreadBean otherThreadBean = new OtherThreadBean();
                otherThreadBean.mThreadId = thread.getId();
                otherThreadBean.mThreadName = thread.getName();
                otherThreadBean.mThreadDump = sb.toString();
                arrayList.add(otherThreadBean);
            }
        }
        return arrayList;
    }

    /**
     * Returns null for input that StringUtils2 treats as empty and on IOException. Encoding and
     * decoding both use the platform default charset. Each kept line is re-terminated with CRLF,
     * whatever its original line ending, and all three streams are closed quietly.
     */
    public static String readLines(String str) {
        if (StringUtils2.isEmpty(str)) {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder();
        ByteArrayInputStream byteArrayInputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        try {
            byteArrayInputStream = new ByteArrayInputStream(str.getBytes());
            inputStreamReader = new InputStreamReader(byteArrayInputStream);
            bufferedReader = new BufferedReader(inputStreamReader);
            int i = 0;
            // The check runs before each read, so up to 101 lines are kept, and shorter input
            // stops at end of stream.
            while (i <= maxLines) {
                String readLine = bufferedReader.readLine();
                if (readLine == null) {
                    break;
                }
                stringBuilder.append(readLine);
                stringBuilder.append("\r\n");
                i++;
            }
            return stringBuilder.toString();
        } catch (IOException e) {
            return null;
        } finally {
            StringUtils2.closeQuietly(bufferedReader, inputStreamReader, byteArrayInputStream);
        }
    }
}
