/*
 * Base class for device-state callbacks. startListen registers one receiver for the fixed action
 * DEVSTATE.onUpdate on the supplied context, and every matching broadcast reaches onUpdate through
 * DeviceStateReceiver. Unlike the Listenable classes, the action carries no id suffix.
 */
package com.dorsaza.api.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;

/**
 * 设备状态监听类，要使用那个设备的功能时，需要继承此类
 */
public abstract class DeviceStateListener {

    private Context context;

    /**
     * Guards both registration calls, so repeated startListen or stopListen calls do nothing. This
     * matters because Android throws if a receiver that is not registered is unregistered.
     */
    private boolean hasRegistered;

    private BroadcastReceiver finishReceiver = new DeviceStateReceiver(this);

    public DeviceStateListener(Context context) {
        this.context = context;
    }

    /**
     *
     * 设备更新回调接口
     *
     * @param bundle
     *            发送广播时包含的参数
     *
     */
    protected abstract void onUpdate(Bundle bundle);

    /**
     *
     * 设备监听设备状态开始监听
     *
     */
    public void startListen() {
        if (!hasRegistered) {
            hasRegistered = true;
            context.registerReceiver(finishReceiver,
                    new IntentFilter("DEVSTATE.onUpdate"));
        }
    }

    /**
     *
     * 设备监听设备状态结束监听
     *
     */
    public void stopListen() {
        if (hasRegistered) {
            hasRegistered = false;
            context.unregisterReceiver(finishReceiver);
        }
    }

}
