/*
 * Base class for an EMV level-2 session. start registers four receivers, each bound to its own
 * action with the caller's id appended. Each receiver translates its broadcasts into the abstract
 * callbacks a subclass implements, so PIN requests, card confirmation, application selection and
 * the finish result arrive separately on the same listener object. stop releases all four through
 * the same context.
 */
package com.dorsaza.api.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * EMV监听类，要使用EMV功能时，需要继承此类
 */
public abstract class EmvL2Listener implements Listenable {

    private Context context;

    /**
     * True between start and stop. It makes start idempotent and keeps stop from unregistering
     * receivers that were never registered.
     */
    private boolean started;

    /**
     * The four receivers are created once per listener and hold a back-reference to it. The same
     * instances are therefore registered by start and unregistered by stop, and the listener can
     * be started again after stopping.
     */
    private BroadcastReceiver pinRequestReceiver = new PinRequestReceiver(this);

    private BroadcastReceiver confirmCardInfoReceiver = new ConfirmCardInfoReceiver(this);

    private BroadcastReceiver selectApplicationReceiver = new SelectApplicationReceiver(this);

    private BroadcastReceiver finishReceiver = new EmvFinishReceiver(this);


    public EmvL2Listener(Context context) {
        this.context = context;
    }

    /**
     *
     * pin键盘输入pin回调接口
     *
     * @param isOnlinePin
     *          pin是否为联机pin
     * @param retryTimes
     *          如果当前输入不正确，剩余的可重试次数
     *
     */
    protected abstract void onPinRequest(boolean isOnlinePin, int retryTimes);

    /**
     *
     * 确认卡信息回调接口
     *
     * @param bundle
     *          发送广播时包含的参数
     *
     */
    protected abstract void onConfirmCardInfo(Bundle bundle);

    /**
     *
     * 选择应用回调接口
     *
     * @param candidateApps
     *          可以选择的应用列表
     * @param isFirstSelect
     *          是否为第一次选择
     *
     */
    protected abstract void onCandidateApps(ArrayList candidateApps, boolean isFirstSelect);

    /**
     *
     * EMV非正常结束回调接口
     *
     *@param intent
     *          发送广播时包含的参数
     */
    protected abstract void onFinish(Intent intent);

    /**
     *
     * 交易类型为余额或明细查询时的结果返回回调接口
     *
     * @param hashtable
     *             余额查询包含PAN、SingleLimit、CLoadLimit、Balance，明细查询包含Transactions
     */
    protected abstract void onTransactionResult(Hashtable hashtable);

    /**
     *
     * 取消选择应用回调接口
     *
     */
    protected abstract void onSelectionCancelled();

    /**
     *
     * 数据准备好之回调接口
     *
     *@param data
     *          发送广播时包含的参数
     */
    protected abstract void onDataReady(Intent data);

    /**
     *
     * 返回码不为非正常模块回调接口
     *
     *@param event
     *          事件ID
     *@param data
     *          其他参数
     */
    protected abstract void onOtherEvent(int event, Intent data);

    /**
     *
     * 没有插卡或者IC卡操作超时
     *
     */
    protected abstract void onNoCard();

    /**
     *
     *设备监听开始监听
     *
     *@param uniqueId
     *          监听id
     *
     */
    @Override
    public void start(String uniqueId) {
        // A second start while running is ignored even with a different id, so switching ids
        // requires stop first. For id "7" the actions become EMVL2.onRequestInputPin7 and so on; a
        // null id appends the text null.
        if (!started) {
            started = true;
            context.registerReceiver(pinRequestReceiver, new IntentFilter(
                    "EMVL2.onRequestInputPin" + uniqueId));
            context.registerReceiver(confirmCardInfoReceiver, new IntentFilter(
                    "EMVL2.onRequestConfirmCardInfo" + uniqueId));
            context.registerReceiver(selectApplicationReceiver, new IntentFilter(
                    "EMVL2.onSelectApplication" + uniqueId));
            context.registerReceiver(finishReceiver, new IntentFilter(
                    "EMVL2.onFinish" + uniqueId));
        }
    }

    /**
     *
     *设备监听结束监听
     *
     *
     */
    @Override
    public void stop() {
        if (started) {
            started = false;
            // Removes exactly the set that start added, so no receiver stays registered after
            // stop.
            context.unregisterReceiver(pinRequestReceiver);
            context.unregisterReceiver(confirmCardInfoReceiver);
            context.unregisterReceiver(selectApplicationReceiver);
            context.unregisterReceiver(finishReceiver);
        }
    }

}
