/*
 * Declares the callback that receives each MethodData record MethodTracer produces.
 */
package com.welvilio.methodtrace;

public interface MethodDataListener {
    void onMethodData(MethodData data);
}
