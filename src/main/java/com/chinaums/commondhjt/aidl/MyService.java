package com.chinaums.commondhjt.aidl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.chinaums.commondhjt.service.DHJTManager;
import com.chinaums.commondhjt.utils.MyLog;
import com.chinaums.mposplugin.ResultListener;

/**
 * 支付插件服务(IUmsMposService)的客户端：每次调用绑定服务，结果在主线程回调后解绑
 */
public class MyService {

    public interface MyListener {
        void umsServiceResult(Bundle bundle);
    }

    private static final String DESCRIPTOR = "com.chinaums.mposplugin.service.IUmsMposService";
    private static final String SERVICE = "com.chinaums.mposplugin.service.MposService";

    private static final int TRANSACTION_startTask = 1;
    private static final int TRANSACTION_getInfo = 4;
    private static final int TRANSACTION_setConfig = 5;
    private static final int TRANSACTION_checkStatus = 6;
    private static final int TRANSACTION_closeSession = 8;
    private static final int TRANSACTION_readData = 9;
    private static final int TRANSACTION_writeData = 10;
    private static final int TRANSACTION_pay = 11;
    private static final int TRANSACTION_refund = 12;
    private static final int TRANSACTION_query = 13;
    private static final int TRANSACTION_cancel = 14;
    private static final int TRANSACTION_signIn = 15;
    private static final int TRANSACTION_update = 18;
    private static final int TRANSACTION_invokeWithResult = 19;

    public void setDevice(Bundle bundle, MyListener listener) {
        call(TRANSACTION_startTask, bundle, listener);
    }

    public void showTransactionInfoAndSign(Bundle bundle, MyListener listener) {
        call(TRANSACTION_getInfo, bundle, listener);
    }

    public void queryOrderInfo(Bundle bundle, MyListener listener) {
        call(TRANSACTION_setConfig, bundle, listener);
    }

    public void cancelTransaction(Bundle bundle, MyListener listener) {
        call(TRANSACTION_checkStatus, bundle, listener);
    }

    public void printBill(Bundle bundle, MyListener listener) {
        call(TRANSACTION_closeSession, bundle, listener);
    }

    public void getVersion(Bundle bundle, MyListener listener) {
        call(TRANSACTION_readData, bundle, listener);
    }

    public void getDeviceId(Bundle bundle, MyListener listener) {
        call(TRANSACTION_writeData, bundle, listener);
    }

    public void pay(Bundle bundle, MyListener listener) {
        call(TRANSACTION_pay, bundle, listener);
    }

    public void licens(Bundle bundle, MyListener listener) {
        call(TRANSACTION_refund, bundle, listener);
    }

    public void licensComp(Bundle bundle, MyListener listener) {
        call(TRANSACTION_query, bundle, listener);
    }

    public void licensCancel(Bundle bundle, MyListener listener) {
        call(TRANSACTION_cancel, bundle, listener);
    }

    public void licensCancelComp(Bundle bundle, MyListener listener) {
        call(TRANSACTION_signIn, bundle, listener);
    }

    public void refund(Bundle bundle, MyListener listener) {
        call(TRANSACTION_update, bundle, listener);
    }

    public void balanceQuery(Bundle bundle, MyListener listener) {
        bundle.putString("functionType", "ums.trade.query.balance.ow3rvadd3");
        call(TRANSACTION_invokeWithResult, bundle, listener);
    }

    public void printUms(Bundle bundle, MyListener listener) {
        bundle.putString("functionType", "ums.device.query.print.cpuhqbfa");
        call(TRANSACTION_invokeWithResult, bundle, listener);
    }

    private void call(final int code, final Bundle bundle, final MyListener listener) {
        final Context ctx = DHJTManager.getInstance().getContext();
        final Handler handler = new Handler(Looper.getMainLooper());
        ServiceConnection connection = new ServiceConnection() {
            private boolean finished;

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                final ServiceConnection self = this;
                ResultListener.Stub callback = new ResultListener.Stub() {
                    @Override
                    public IBinder asBinder() {
                        return this;
                    }

                    @Override
                    public void onResult(final Bundle result) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (finished) {
                                    return;
                                }
                                finished = true;
                                ctx.unbindService(self);
                                listener.umsServiceResult(result);
                            }
                        });
                    }
                };
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(1);
                    bundle.writeToParcel(data, 0);
                    data.writeStrongBinder(callback);
                    service.transact(code, data, reply, 0);
                    reply.readException();
                } catch (Exception e) {
                    MyLog.log(e);
                    Bundle result = new Bundle();
                    result.putString("resultStatus", "fail");
                    result.putString("resultInfo", e.getMessage());
                    ctx.unbindService(this);
                    listener.umsServiceResult(result);
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                if (finished) {
                    return;
                }
                finished = true;
                ctx.unbindService(this);
                Bundle result = new Bundle();
                result.putString("resultStatus", "fail");
                result.putString("resultInfo", "service disconnected");
                listener.umsServiceResult(result);
            }
        };
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(ctx.getPackageName(), SERVICE));
        ctx.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }
}
