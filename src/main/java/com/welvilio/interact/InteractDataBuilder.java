/*
 * Chained-setter builder for InteractData; each setter stores one value and returns this. Its
 * fields are package-private because the InteractData constructor reads them directly. The end
 * time has only a private setter, so a built record carries 0 as its end time until the monitor
 * sets it.
 */
package com.welvilio.interact;

public class InteractDataBuilder {
    String className;
    String methodName;
    String threadName;
    String url;
    int threadId;
    long startTimeMs;
    long endTimeMs;
    int methodType;
    int isMain;

    public final InteractDataBuilder setClassName(String str) {
        this.className = str;
        return this;
    }

    public final InteractDataBuilder setMethodName(String str) {
        this.methodName = str;
        return this;
    }

    public final InteractDataBuilder setThreadName(String str) {
        this.threadName = str;
        return this;
    }

    public final InteractDataBuilder setUrl(String str) {
        this.url = str;
        return this;
    }

    public final InteractDataBuilder setThreadId(int i) {
        this.threadId = i;
        return this;
    }

    public final InteractDataBuilder setStartTimeMs(long startTimeMs) {
        this.startTimeMs = startTimeMs;
        return this;
    }

    private InteractDataBuilder setEndTimeMs(long endTimeMs) {
        this.endTimeMs = endTimeMs;
        return this;
    }

    public final InteractDataBuilder setMethodType(int methodType) {
        this.methodType = methodType;
        return this;
    }

    public final InteractDataBuilder setIsMain(int isMain) {
        this.isMain = isMain;
        return this;
    }

    /**
     * Each call creates a new record from the current values, so one builder can produce several
     * records.
     */
    public final InteractData build() {
        return new InteractData(this, (byte)0);
    }
}
