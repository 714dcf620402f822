// Stand-in for the banknote-serial (guanzi) recognition engine, which no registry serves (a camera SDK). The notes laid
// under the camera are a stack of stubs/guanzi/notes.json, named by the system property guanzi.notes (default: the
// first stack). A scan reads the next notes of the stack and recognises the serial printed on each (two crown letters
// and eight digits); a note whose serial cannot be read is passed over. It stops after the number of serials the caller
// allows (setMaxTimes) or at the end of the stack, and reports the serials, separated by "\n ", on the main thread.
package com.wms.guanzi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class EngineGuanzi {
    public static final String FILE = "stubs/guanzi/notes.json";

    private static Context context;
    private static String appId;
    private static int maxTimes;
    private static String stackName;
    private static int position;

    private static class Stack {
        String name;
        List<String> notes;
    }

    private static class NoteFile {
        List<Stack> stacks;
    }

    public static void init(Context context, String appId) {
        EngineGuanzi.context = context.getApplicationContext();
        EngineGuanzi.appId = appId;
        stackName = null;
    }

    public static void setMaxTimes(int times) {
        maxTimes = times;
    }

    public static void start(Context caller, final IMPRMBDetectFinishListener listener) {
        final StringBuilder serials = new StringBuilder();
        synchronized (EngineGuanzi.class) {
            Stack stack = stack();
            int found = 0;
            while (found < maxTimes && position < stack.notes.size()) {
                String serial = stack.notes.get(position++);
                if (serial.matches("[A-Z]{2}[0-9]{8}")) {
                    serials.append(found == 0 ? "" : "\n ").append(serial);
                    found++;
                }
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onRMBDetectFinish(serials.toString());
            }
        });
    }

    /** The stack under the camera; a newly named stack is read from its first note. */
    private static Stack stack() {
        String name = System.getProperty("guanzi.notes", "");
        try {
            NoteFile file = new Gson().fromJson(new String(Files.readAllBytes(new File(FILE).toPath()), StandardCharsets.UTF_8),
                    NoteFile.class);
            for (Stack stack : file.stacks) {
                if (name.length() == 0 || stack.name.equals(name)) {
                    if (!stack.name.equals(stackName)) {
                        stackName = stack.name;
                        position = 0;
                    }
                    return stack;
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the banknotes " + FILE + ": " + e, e);
        }
        throw new IllegalArgumentException("guanzi.notes: no stack named " + name + " in " + FILE);
    }
}
