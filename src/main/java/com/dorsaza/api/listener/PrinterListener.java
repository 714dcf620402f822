/*
 * Base class for printer completion callbacks. start registers one receiver on PRT.onFinish plus
 * the caller's id, and PrinterReceiver passes each broadcast's result code to onFinish until stop
 * unregisters it.
 */
package com.dorsaza.api.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * 打印结束监听类，要使用打印功能时，需要继承此类
 *
 */
public abstract class PrinterListener implements Listenable {

    private Context context;

    /**
     * Guards both register and unregister, so repeated start or stop calls, or stop before start,
     * do nothing.
     */
    private boolean started;

    private BroadcastReceiver receiver = new PrinterReceiver(this);

    public PrinterListener(Context context) {
        this.context = context;
    }

    /**
     *
     * 打印结束回调接口
     *
     * @param result
     *           结果码
     *
     */
    protected abstract void onFinish(int result);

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
        if (!started) {
            started = true;
            context.registerReceiver(receiver, new IntentFilter(
                    "PRT.onFinish" + uniqueId));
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
