/*
 * Base class for magnetic-stripe callbacks. start registers one receiver for the card-read action
 * suffixed with the caller's id. MagCardReceiver routes successful reads to onCardData and
 * failures to onError, and onCardData unpacks the bundle into onTracks.
 */
package com.dorsaza.api.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;

/**
 * 磁卡监听类，要使用磁卡功能时，需要继承此类
 */
public abstract class MagCardListener implements Listenable {

    private Context context;

    private boolean started;

    private BroadcastReceiver receiver = new MagCardReceiver(this);

    public MagCardListener(Context context) {
        this.context = context;
    }

    /**
     *
     * 磁卡操作失败回调接口
     *
     * @param errorType
     *          错误类型
     *
     */
    protected abstract void onError(int errorType);

    /**
     *
     * 接收磁卡数据成功回调接口
     *
     * @param hasTrack
     *          Track1/2/3是否有数据
     * @param tracks
     *          磁道数据
     *
     */
    protected abstract void onTracks(boolean[] hasTrack, String[] tracks);

    /**
     *
     * 接收磁卡数据成功回调接口
     *
     * @param bundle
     *          发送广播时包含的参数
     *
     */
    protected void onCardData(Bundle bundle) {
        // Absent hasTrack or tracks keys reach onTracks as null arrays. The bundle itself is
        // non-null here, because MagCardReceiver calls this only after reading a result extra of
        // 0. Subclasses may override this method to read the raw bundle instead.
        onTracks(bundle.getBooleanArray("hasTrack"),
                bundle.getStringArray("tracks"));
    }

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
        // Ignored while already started. For id "X" the action is MAGCARD.onCardInX.
        if (!started) {
            started = true;
            context.registerReceiver(receiver, new IntentFilter(
                    "MAGCARD.onCardIn" + uniqueId));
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
