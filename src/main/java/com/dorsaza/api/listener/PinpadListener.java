/*
 * Base class for PIN pad callbacks. start registers one receiver for the input-progress action
 * suffixed with the caller's id. PinpadReceiver then maps each broadcast's state extra onto
 * onInputting, onError or onStateDone, using the STATE_ constants declared here.
 */
package com.dorsaza.api.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;

/**
 * PIN键盘监听类，要使用PIN键盘加密功能时，需要继承此类
 */
public abstract class PinpadListener implements Listenable {

    public static final int STATE_SUCCESS = 0;

    /**
     * Derived from STATE_SUCCESS, giving 2, 3 and 101 for error, cancel and timeout.
     * PinpadReceiver switches on these values, so changing them changes routing.
     */
    public static final int STATE_ERROR = STATE_SUCCESS + 2;

    public static final int STATE_CANCEL = STATE_SUCCESS + 3;

    /**
     * These key codes equal ASCII escape (27) and carriage return (13).
     */
    public static final int KEY_ESC = 27;

    public static final int KEY_ENTER = 13;

    public static final int STATE_TIMEOUT = STATE_SUCCESS + 101;

    private Context context;

    private boolean started;

    private BroadcastReceiver receiver = new PinpadReceiver(this);

    public PinpadListener(Context context) {
        this.context = context;
    }

    /**
     * PIN输入正确结束回调接口
     */
    protected abstract void onStateDone();

    /**
     *
     *  键盘工作出错回调接口
     *
     * @param errorType
     *          类型
     *
     */
    protected abstract void onError(int errorType);

    /**
     *
     * PIN输入实时状态回调接口
     *
     * @param data
     *          返回的状态bundle
     *
     */
    protected abstract void onInputting(Bundle data);

    /**
     *
     * 设备监听开始监听
     *
     * @param uniqueId
     *          监听Id
     *
     */
    @Override
    public void start(String uniqueId) {
        // The action is spelled PINPAD.onInputing, and the sender must use exactly the same text.
        if (!started) {
            started = true;
            context.registerReceiver(receiver, new IntentFilter(
                    "PINPAD.onInputing" + uniqueId));
        }
    }

    /**
     *
     * 设备监听结束监听
     *
     *
     */
    @Override
    public void stop() {
        if (started) {
            started = false;
            context.unregisterReceiver(receiver);
        }
    }

}
