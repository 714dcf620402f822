package com.chinaums.mposplugin;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the payment plugin service. Every method takes a Bundle of parameters and a
 * ResultListener, and each maps to one fixed transaction code in Stub.
 */
public interface UmsMposService extends IInterface {


	//统一调用接口，返回整型结果
	public abstract int invokeWithResult(Bundle param,ResultListener resultlistener)
            throws RemoteException;

	//启动任务
    public abstract void startTask(Bundle param, ResultListener resultlistener)
            throws RemoteException;

    //撤销任务
    public abstract void cancelTask(Bundle param, ResultListener resultlistener)
            throws RemoteException;

    //查询任务
    public abstract void queryTask(Bundle param, ResultListener resultlistener)
            throws RemoteException;

    // 获取插件信息
    public abstract void getInfo(Bundle param, ResultListener resultlistener)
            throws RemoteException;

    //设置属性
    public abstract void setConfig(Bundle param, ResultListener resultlistener)
            throws RemoteException;

    //检查插件状态
    public abstract void checkStatus(Bundle param, ResultListener resultlistener)
            throws RemoteException;

    //打开会话
    public abstract void openSession(Bundle param, ResultListener resultlistener)
            throws RemoteException;

    //关闭会话
    public abstract void closeSession(Bundle param, ResultListener resultlistener)
            throws RemoteException;

    //读卡
    public abstract void readData(Bundle param, ResultListener resultlistener)
            throws RemoteException;

    //写卡
    public abstract void writeData(Bundle param, ResultListener resultlistener)
            throws RemoteException;

    //发起支付请求
    public abstract void pay(Bundle param, ResultListener resultlistener)
            throws RemoteException;

    //发起退货请求
    public abstract void refund(Bundle param, ResultListener resultlistener)
            throws RemoteException;

    //查询订单
    public abstract void query(Bundle param, ResultListener resultlistener)
            throws RemoteException;

    //取消交易
    public abstract void cancel(Bundle param, ResultListener resultlistener)
            throws RemoteException;

    //签到
    public abstract void signIn(Bundle param, ResultListener resultlistener)
            throws RemoteException;

    //退出登录
    public abstract void signOut(Bundle param, ResultListener resultlistener)
            throws RemoteException;

    //同步插件信息
    public abstract void sync(Bundle param, ResultListener resultlistener)
            throws RemoteException;

    //更新
    public abstract void update(Bundle param, ResultListener resultlistener)
            throws RemoteException;

    /**
     * Server-side base class. Subclasses implement the methods, and onTransact unpacks each
     * incoming parcel and dispatches it to them.
     */
    public static abstract class Stub extends Binder implements UmsMposService {

        public Stub() {
            // The descriptor has to match, byte for byte, the one that callers write and that
            // enforceInterface checks below. Changing it on one side only makes every call fail
            // with SecurityException.
            attachInterface(this, "com.chinaums.mposplugin.service.IUmsMposService");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Every case reads the parcel in the same order: interface token, an int flag, the Bundle
         * (only when the flag is nonzero), then the listener binder. Reordering these reads
         * misaligns the rest of the parcel.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Holds only the result of invokeWithResult.
            int i1;
                switch (code){
                    // Answers the framework's descriptor query without calling any method.
                    case INTERFACE_TRANSACTION:
                        reply.writeString("com.chinaums.mposplugin.service.IUmsMposService");
                        return true;

                    case TRANSACTION_startTask:
                        // Rejects a parcel whose interface token differs from this descriptor
                        // before anything else is read.
                        data.enforceInterface("com.chinaums.mposplugin.service.IUmsMposService");
                        Object obj;
                        // A zero flag means the caller sent a null Bundle, so the implementation
                        // receives null and must handle it.
                        if (0 != data.readInt()) {
                            obj = (Bundle) android.os.Bundle.CREATOR.createFromParcel(data);
                        } else {
                            obj = null;
                        }
                        // The listener may be null when the caller passed no binder; asInterface
                        // returns a local object when caller and service share a process.
                        startTask(((Bundle) (obj)), ResultListener.Stub.asInterface(data.readStrongBinder()));
                        // Written after the method returns. An exception thrown by startTask
                        // propagates out of onTransact instead of being marshalled as a remote
                        // exception.
                        reply.writeNoException();
                        return true;

                    case TRANSACTION_cancelTask:
                        data.enforceInterface("com.chinaums.mposplugin.service.IUmsMposService");
                        Object obj1;
                        if (0 != data.readInt()) {
                            obj1 = (Bundle) android.os.Bundle.CREATOR.createFromParcel(data);
                        } else {
                            obj1 = null;
                        }
                        cancelTask(((Bundle) (obj1)), ResultListener.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;

                    case TRANSACTION_queryTask:
                        data.enforceInterface("com.chinaums.mposplugin.service.IUmsMposService");
                        Object obj01;
                        if (0 != data.readInt()) {
                            obj01 = (Bundle) android.os.Bundle.CREATOR.createFromParcel(data);
                        } else {
                            obj01 = null;
                        }
                        queryTask(((Bundle) (obj01)),
                                ResultListener.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;

                    case TRANSACTION_getInfo:
                        data.enforceInterface("com.chinaums.mposplugin.service.IUmsMposService");
                        Object obj2;
                        if (0 != data.readInt()) {
                            obj2 = (Bundle) android.os.Bundle.CREATOR.createFromParcel(data);
                        } else {
                            obj2 = null;
                        }
                        getInfo(((Bundle) (obj2)), ResultListener.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;

                    case TRANSACTION_setConfig:
                        data.enforceInterface("com.chinaums.mposplugin.service.IUmsMposService");
                        Object obj3;
                        if (0 != data.readInt()) {
                            obj3 = (Bundle) android.os.Bundle.CREATOR.createFromParcel(data);
                        } else {
                            obj3 = null;
                        }
                        setConfig(((Bundle) (obj3)), ResultListener.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;

                    case TRANSACTION_checkStatus:
                        data.enforceInterface("com.chinaums.mposplugin.service.IUmsMposService");
                        Object obj30;
                        if (0 != data.readInt()) {
                            obj30 = (Bundle) android.os.Bundle.CREATOR.createFromParcel(data);
                        } else {
                            obj30 = null;
                        }
                        checkStatus(((Bundle) (obj30)),
                                ResultListener.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;

                    case TRANSACTION_openSession:
                        data.enforceInterface("com.chinaums.mposplugin.service.IUmsMposService");
                        Object obj4;
                        if (0 != data.readInt()) {
                            obj4 = (Bundle) android.os.Bundle.CREATOR.createFromParcel(data);
                        } else {
                            obj4 = null;
                        }
                        openSession(((Bundle) (obj4)), ResultListener.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;

                    case TRANSACTION_closeSession:
                        data.enforceInterface("com.chinaums.mposplugin.service.IUmsMposService");
                        Object obj5;
                        if (0 != data.readInt()) {
                            obj5 = (Bundle) android.os.Bundle.CREATOR.createFromParcel(data);
                        } else {
                            obj5 = null;
                        }
                        closeSession(((Bundle) (obj5)), ResultListener.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;

                    case TRANSACTION_readData:
                        data.enforceInterface("com.chinaums.mposplugin.service.IUmsMposService");
                        Object obj6;
                        if (0 != data.readInt()) {
                            obj6 = (Bundle) android.os.Bundle.CREATOR.createFromParcel(data);
                        } else {
                            obj6 = null;
                        }
                        readData(((Bundle) (obj6)), ResultListener.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;

                    case TRANSACTION_writeData:
                        data.enforceInterface("com.chinaums.mposplugin.service.IUmsMposService");
                        Object obj7;
                        if (0 != data.readInt()) {
                            obj7 = (Bundle) android.os.Bundle.CREATOR.createFromParcel(data);
                        } else {
                            obj7 = null;
                        }
                        writeData(((Bundle) (obj7)), ResultListener.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;

                    case TRANSACTION_pay:
                        data.enforceInterface("com.chinaums.mposplugin.service.IUmsMposService");
                        Object obj8;
                        if (0 != data.readInt()) {
                            obj8 = (Bundle) android.os.Bundle.CREATOR.createFromParcel(data);
                        } else {
                            obj8 = null;
                        }
                        pay(((Bundle) (obj8)), ResultListener.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;

                    case TRANSACTION_refund:
                        data.enforceInterface("com.chinaums.mposplugin.service.IUmsMposService");
                        Object obj9;
                        if (0 != data.readInt()) {
                            obj9 = (Bundle) android.os.Bundle.CREATOR.createFromParcel(data);
                        } else {
                            obj9 = null;
                        }
                        refund(((Bundle) (obj9)), ResultListener.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;

                    case TRANSACTION_query:
                        data.enforceInterface("com.chinaums.mposplugin.service.IUmsMposService");
                        Object obj10;
                        if (0 != data.readInt()) {
                            obj10 = (Bundle) android.os.Bundle.CREATOR.createFromParcel(data);
                        } else {
                            obj10 = null;
                        }
                        query(((Bundle) (obj10)), ResultListener.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;

                    case TRANSACTION_cancel:
                        data.enforceInterface("com.chinaums.mposplugin.service.IUmsMposService");
                        Object obj11;
                        if (0 != data.readInt()) {
                            obj11 = (Bundle) android.os.Bundle.CREATOR.createFromParcel(data);
                        } else {
                            obj11 = null;
                        }
                        cancel(((Bundle) (obj11)), ResultListener.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;

                    case TRANSACTION_signIn:
                        data.enforceInterface("com.chinaums.mposplugin.service.IUmsMposService");
                        Object obj12;
                        if (0 != data.readInt()) {
                            obj12 = (Bundle) android.os.Bundle.CREATOR.createFromParcel(data);
                        } else {
                            obj12 = null;
                        }
                        signIn(((Bundle) (obj12)), ResultListener.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;

                    case TRANSACTION_signOut:
                        data.enforceInterface("com.chinaums.mposplugin.service.IUmsMposService");
                        Object obj13;
                        if (0 != data.readInt()) {
                            obj13 = (Bundle) android.os.Bundle.CREATOR.createFromParcel(data);
                        } else {
                            obj13 = null;
                        }
                        signOut(((Bundle) (obj13)), ResultListener.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;

                    case TRANSACTION_sync:
                        data.enforceInterface("com.chinaums.mposplugin.service.IUmsMposService");
                        Object obj14;
                        if (0 != data.readInt()) {
                            obj14 = (Bundle) android.os.Bundle.CREATOR.createFromParcel(data);
                        } else {
                            obj14 = null;
                        }
                        sync(((Bundle) (obj14)), ResultListener.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;

                    case TRANSACTION_update:
                        data.enforceInterface("com.chinaums.mposplugin.service.IUmsMposService");
                        Object obj15;
                        if (0 != data.readInt()) {
                            obj15 = (Bundle) android.os.Bundle.CREATOR.createFromParcel(data);
                        } else {
                            obj15 = null;
                        }
                        update(((Bundle) (obj15)), ResultListener.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;

                    // Same read order as the other cases, but the reply carries the int result
                    // after the no-exception marker, and callers read it in that order.
                    case TRANSACTION_invokeWithResult:
                        data.enforceInterface("com.chinaums.mposplugin.service.IUmsMposService");
                        {
                            Object obj16;
                            if (0 != data.readInt()) {
                                obj16 = (Bundle) android.os.Bundle.CREATOR.createFromParcel(data);
                            } else {
                                obj16 = null;
                            }
                            i1 = invokeWithResult(((Bundle) (obj16)),
                                    ResultListener.Stub.asInterface(data.readStrongBinder()));
                            reply.writeNoException();
                            // The reply layout is the no-exception marker, then the int result.
                            // Callers must read it in that order.
                            reply.writeInt(i1);
                            return true;
                        }


                }

            // Unknown codes fall through to Binder, which handles the framework codes and returns
            // false for anything else.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Transaction codes are part of the wire contract with callers. Renumbering or reusing one
         * sends calls to the wrong method. New methods need fresh values that are not used yet.
         */
        static final int TRANSACTION_startTask = 1;
        static final int TRANSACTION_cancelTask = 2;
        static final int TRANSACTION_queryTask = 3;
        static final int TRANSACTION_getInfo = 4;
        static final int TRANSACTION_setConfig = 5;
        static final int TRANSACTION_checkStatus = 6;
        static final int TRANSACTION_openSession = 7;
        static final int TRANSACTION_closeSession = 8;
        static final int TRANSACTION_readData = 9;
        static final int TRANSACTION_writeData = 10;
        static final int TRANSACTION_pay = 11;
        static final int TRANSACTION_refund = 12;
        static final int TRANSACTION_query = 13;
        static final int TRANSACTION_cancel = 14;
        static final int TRANSACTION_signIn = 15;
        static final int TRANSACTION_signOut = 16;
        static final int TRANSACTION_sync = 17;
        static final int TRANSACTION_update = 18;
        static final int TRANSACTION_invokeWithResult = 19;

    }
}
