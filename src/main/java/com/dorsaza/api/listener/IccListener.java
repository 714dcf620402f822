/*
 * Base class for IC card callbacks. start registers one receiver for APDU exchange results and one
 * for card insertion, both on actions suffixed with the caller's id. Those receivers call
 * onApduResponse, onCardIn or onError. The ERROR_ constants tell onError which of the two
 * receivers reported a failure.
 */
package com.dorsaza.api.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import java.util.Hashtable;

/**
 * IC卡监听类，要使用IC卡功能时，需要继承此类
 */
public abstract class IccListener implements Listenable {

    /**
     * IccApduReceiver passes this as errorType and IccCardInReceiver passes ERROR_CARD_IN. Both
     * pass the raw result extra as errorCode.
     */
    public static final int ERROR_APDU = 1;

    public static final int ERROR_CARD_IN = 2;

    private Context context;

    private boolean started;

    private BroadcastReceiver apduReceiver = new IccApduReceiver(this);

    private BroadcastReceiver cardInReceiver = new IccCardInReceiver(this);

    public IccListener(Context context) {
        this.context = context;
    }

    /**
     *
     * IC卡操作错误回调接口
     *
     * @param errorCode
     *          ErrorCode 错误号
     * @param errorType
     *          ERROR_APDU：apdu交互出错，ERROR_CARD_IN ：插卡进行操作出错
     *
     */
    protected abstract void onError(int errorCode, int errorType);

    /**
     *
     * IC卡操作成功回调接口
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
     * IC卡插卡成功回调接口
     *
     * @param bundle
     *          发送广播时包含的参数
     *
     */
    protected abstract void onCardIn(Hashtable bundle);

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
        // Repeated start calls are ignored until stop. With id "A" the actions are
        // ICC.onApduExchangeA and ICC.onCardInA.
        if (!started) {
            started = true;
            context.registerReceiver(apduReceiver, new IntentFilter(
                    "ICC.onApduExchange" + uniqueId));
            context.registerReceiver(cardInReceiver, new IntentFilter(
                    "ICC.onCardIn" + uniqueId));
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
