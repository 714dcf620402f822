/*
 * Base class for contactless card callbacks. start registers one receiver for APDU results and one
 * for card detection, on actions suffixed with the caller's id, and those receivers call
 * onApduResponse, onCardIn or onError. Both receivers report failures through the same onError,
 * and the ERROR_ constants say which one did.
 */
package com.dorsaza.api.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import java.util.Hashtable;

/**
 * 射频卡监听类，要使用射频卡功能时，需要继承此类
 */
public abstract class RfCardListener implements Listenable {

    /**
     * PRIMARY_TYPE and SECONDARY_TYPE are plain ints. onCardIn's apduType comes straight from the
     * broadcast's cardType extra and is -1 when that extra is absent.
     */
    public static final int PRIMARY_TYPE = 1;

    public static final int SECONDARY_TYPE = 2;

    /**
     * Passed as onError's second argument; the first argument is the raw result code from the
     * broadcast.
     */
    public static final int ERROR_APDU = 1;

    public static final int ERROR_CARD_IN = 2;

    private Context context;

    private boolean started;

    private BroadcastReceiver apduReceiver = new RfApduReceiver(this);

    private BroadcastReceiver cardInReceiver = new RfCardInReceiver(this);

    public RfCardListener(Context context) {
        this.context = context;
    }

    /**
     *
     * 射频卡操作错误回调接口
     *
     * @param errorType
     *          ERROR_APDU：apdu交互出错，ERROR_CARD_IN ：插卡进行操作出错
     * @param code
     *          错误码
     *
     */
    protected abstract void onError(int code, int errorType);

    /**
     *
     * 射频卡操作成功回调接口
     *
     * @param cardInfo
     *          发送广播时包含的参数
     * @param apduType
     *          卡类型
     *
     */
    protected abstract void onCardIn(int apduType, Hashtable cardInfo);

    /**
     *
     * 射频卡操作成功时获取APDU回应回调接口
     *
     * @param requestCode
     *          请求代码
     * @param respDatas
     *          APDU回应数据
     *
     */
    protected abstract void onApduResponse(int requestCode, byte[] respDatas);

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
        // Ignored while started. For id "R1" the actions are RF.onApduExchangeR1 and
        // RF.onCardInR1.
        if (!started) {
            started = true;
            context.registerReceiver(apduReceiver, new IntentFilter(
                    "RF.onApduExchange" + uniqueId));
            context.registerReceiver(cardInReceiver, new IntentFilter(
                    "RF.onCardIn" + uniqueId));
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
            context.unregisterReceiver(apduReceiver);
            context.unregisterReceiver(cardInReceiver);
        }
    }

}
