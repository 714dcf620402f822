/*
 * Turns instrumented method and UI callback hooks into MethodData records and hands each one
 * synchronously to every listener on the calling thread. The click, item, page and menu hooks pass
 * type 5, with status 0 on entry and 1 on exit. traceTarget derives the class name from the traced
 * object before buildRecord stamps the time, view details and fragment hash. Menu hooks first ask
 * MethodTraceHelper for the view of the menu item in the current target.
 */
package com.welvilio.methodtrace;

import android.os.SystemClock;
import android.view.View;

import com.welvilio.common.util.CommonUtil;
import com.welvilio.engine.EventEngine;
import com.welvilio.interact.InteractiveService;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

public final class MethodTracer extends EventEngine<MethodDataListener> {
    /**
     * Matched by exact name against only the direct superclass of a traced object, so a fragment
     * extending a custom fragment subclass is not treated as a fragment.
     */
    private ArrayList<String> supportedFragmentClasses = new ArrayList<>(Arrays.asList(
            "android.app.Fragment",
            "android.support.v4.app.Fragment",
            "android.support.v4.app.DialogFragment",
            "android.support.v4.app.ListFragment"));

    /**
     * Supplies the menu item views and the extra message text used in records.
     */
    private MethodTraceHelper helper = new MethodTraceHelper();

    @Override
    public final void onEvent(Object event) {
        // Events must be MethodData; they are delivered to listeners without building a new
        // record.
        notifyListeners((MethodData) event);
    }

    MethodTracer(byte flags) {
        this();
    }

    private MethodTracer() {
    }

    public static MethodTracer getInstance() {
        return MethodTracerHolder.instance;
    }

    public final void recordEnter(String methodName, String className, int methodType) {
        // Status 0 marks entry; recordExit passes 1 for the matching exit.
        recordCall(methodName, className, methodType, 0);
    }

    public final void recordEnterWithUri(String methodName, String className, int methodType, URI uri) {
        recordWithLocation(methodName, className, methodType, 0, null, uri);
    }

    public final void recordEnterWithUrl(String methodName, String className, int methodType, URL url) {
        recordWithLocation(methodName, className, methodType, 0, url, null);
    }

    public final void recordExit(String methodName, String className, int methodType) {
        recordCall(methodName, className, methodType, 1);
    }

    public final void traceClickEnter(View recordView, Object obj) {
        traceTarget(obj, "onClick", 5, 0, recordView);
    }

    public final void traceClickExit(View recordView, Object obj) {
        traceTarget(obj, "onClick", 5, 1, recordView);
    }

    public final void traceItemClickEnter(View recordView, Object obj) {
        traceTarget(obj, "onItemClick", 5, 0, recordView);
    }

    public final void traceItemClickExit(View recordView, Object obj) {
        traceTarget(obj, "onItemClick", 5, 1, recordView);
    }

    public final void traceItemSelectedEnter(View recordView, Object obj) {
        traceTarget(obj, "onItemSelected", 5, 0, recordView);
    }

    public final void traceItemSelectedExit(View recordView, Object obj) {
        traceTarget(obj, "onItemSelected", 5, 1, recordView);
    }

    public final void tracePageSelectedEnter(Object obj) {
        traceTarget(obj, "onPageSelected", 5, 0, null);
    }

    public final void tracePageSelectedExit(Object obj) {
        traceTarget(obj, "onPageSelected", 5, 1, null);
    }

    public final void traceMenuItemClickEnter(Object menuItem, Object obj) {
        // The menu item's view is looked up on every call, entry and exit alike, in the target
        // CommonUtil reports as current.
        traceTarget(obj, "onMenuItemClick", 5, 0, helper.findMenuItemView(menuItem, CommonUtil.getCurrentTarget()));
    }

    public final void traceMenuItemClickExit(Object menuItem, Object obj) {
        traceTarget(obj, "onMenuItemClick", 5, 1, helper.findMenuItemView(menuItem, CommonUtil.getCurrentTarget()));
    }

    public final void traceOptionsItemEnter(Object menuItem, Object obj) {
        traceTarget(obj, "onOptionsItemSelected", 5, 0, helper.findMenuItemView(menuItem, CommonUtil.getCurrentTarget()));
    }

    public final void traceOptionsItemExit(Object menuItem, Object obj) {
        traceTarget(obj, "onOptionsItemSelected", 5, 1, helper.findMenuItemView(menuItem, CommonUtil.getCurrentTarget()));
    }

    private void recordCall(String methodName, String className, int methodType, int methodStatus) {
        traceTarget(methodName, className, methodType, methodStatus, null);
    }

    private void traceTarget(Object traceObj, String methodName, int methodType, int methodStatus, View recordView) {
        // Three cases set the class name: a Class object prints as "class com.app.Main", so the
        // text after the first space, "com.app.Main", is used; an instance whose direct superclass
        // is a listed fragment gives its own runtime class and identity hash; anything else falls
        // back to the current activity name.
        String tmpInfo = traceObj.toString();
        int objHashCode = 0;
        String className;
        if (tmpInfo.contains("class ")) {
            className = tmpInfo.substring(tmpInfo.indexOf(" ") + 1);
        } else {
            String superClassName = traceObj.getClass().getSuperclass().getName();
            if (this.supportedFragmentClasses.contains(superClassName)) {
                className = traceObj.getClass().getName();
                objHashCode = System.identityHashCode(traceObj);
            } else {
                className = InteractiveService.getCurrentActivityName();
            }
        }
        // URL and URI are always null on this path.
        buildRecord(className, methodName, methodType, methodStatus, null, null, recordView, objHashCode);
    }

    private void recordWithLocation(String methodName, String className, int methodType, int methodStatus, URL url, URI uri) {
        buildRecord(methodName, className, methodType, 0, url, uri, null, 0);
    }

    private void buildRecord(String className, String methodName, int methodType, int methodStatus, URL url, URI uri, View recordView, int objHashCode) {
        MethodData newRecord = new MethodData();
        newRecord.setClassName(className);
        newRecord.setMethodName(methodName);
        newRecord.setMethodType(methodType);
        newRecord.setMethodStatus(methodStatus);
        // Uptime in milliseconds stops while the device sleeps, so times compare only within one
        // boot.
        newRecord.setMethodTime(SystemClock.uptimeMillis());

        if (url != null) {
            newRecord.setUrl(url);
        }
        if (uri != null) {
            newRecord.setUri(uri);
        }

        if (recordView != null) {
            // An id of 0x7f0a0012 gives "0x7f0a0012", and View.NO_ID (-1) gives "0xffffffff" since
            // toHexString treats the int as unsigned.
            newRecord.setViewId(recordView != null ? "0x" + Integer.toHexString(recordView.getId()) : null);
            newRecord.setTagInfo(recordView != null && recordView.getTag() != null ? recordView.getTag().toString() : null);
            newRecord.setExtraMessage(helper.getExtraMessage(recordView, "onClick"));

        }

        // 如果当前对象的唯一标识大于0，说明处理的是Fragment相关的对象
        if (objHashCode > 0) {
            newRecord.setFragmentHashCode(objHashCode);
        }

        // Listeners run before buildRecord returns, on the thread that called the hook.
        notifyListeners(newRecord);
    }

    private void notifyListeners(MethodData data) {
        // The read lock covers the whole loop and is released in finally even if a listener
        // throws.
        lock.readLock().lock();
        try {
            for (MethodDataListener listener : listeners) {
                listener.onMethodData(data);
            }
        } finally {
            lock.readLock().unlock();
        }
    }
}
