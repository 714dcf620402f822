/*
 * A Binder contract for a payment plugin in which each call takes an optional Bundle of parameters
 * and a ResultListener for callbacks; Stub is the service-side base that unpacks incoming
 * transactions and calls these methods. The transaction code picks the method. For each call the
 * service checks the interface token, reads a presence flag and the Bundle, then the listener
 * binder, calls the method and writes a no-exception header, adding an int only for
 * invokeWithResult. A client must use the same descriptor, codes and field order, otherwise the
 * token check throws or the later reads are misaligned.
 */
package com.chinaums.mposplugin;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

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
     * Subclasses implement the interface methods; the constructor registers this object under the
     * descriptor, so queryLocalInterface with that descriptor returns it.
     */
    public static abstract class Stub extends Binder implements UmsMposService {

        public Stub() {
            // This descriptor must equal the one checked in every case below and returned for
            // INTERFACE_TRANSACTION.
            attachInterface(this, "com.chinaums.mposplugin.service.IUmsMposService");
        }

        @Override
        public IBinder asBinder() {
            // The Stub is its own binder, so asBinder hands out this object.
            return this;
        }

        /**
         * Handles one incoming call by code; returning true marks it handled, and any code not
         * listed goes to Binder.onTransact, which handles the framework's built-in codes and
         * otherwise returns false.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Declared outside the switch, although only the invokeWithResult case uses it.
            int invokeResult;
                switch (code){
                    // Answers the framework's descriptor query without a token check, so a client
                    // can confirm which interface this binder serves.
                    case INTERFACE_TRANSACTION:
                        reply.writeString("com.chinaums.mposplugin.service.IUmsMposService");
                        return true;

                    // Code 1, like every case after it, first checks that the caller wrote this
                    // descriptor as the interface token; a mismatch throws SecurityException
                    // before any argument is read.
                    case TRANSACTION_startTask:
                        data.enforceInterface("com.chinaums.mposplugin.service.IUmsMposService");
                        Bundle startTaskArgs;
                        // The caller writes an int before the Bundle: zero means it sent null and
                        // anything else means a parcelled Bundle follows, so the flag must be read
                        // first to keep the later reads aligned.
                        if (0 != data.readInt()) {
                            startTaskArgs = android.os.Bundle.CREATOR.createFromParcel(data);
                        } else {
                            // Null is passed on as is; no empty Bundle is put in its place.
                            startTaskArgs = null;
                        }
                        // The listener binder is read only after the Bundle, in the same order the
                        // client wrote the arguments.
                        startTask(startTaskArgs, ResultListener.Stub.asInterface(data.readStrongBinder()));
                        // startTask returns nothing, so the reply carries only the no-exception
                        // header.
                        reply.writeNoException();
                        return true;

                    // Code 2 uses the same token, flag, Bundle and listener order as startTask and
                    // passes both arguments to cancelTask.
                    case TRANSACTION_cancelTask:
                        data.enforceInterface("com.chinaums.mposplugin.service.IUmsMposService");
                        Bundle cancelTaskArgs;
                        if (0 != data.readInt()) {
                            cancelTaskArgs = android.os.Bundle.CREATOR.createFromParcel(data);
                        } else {
                            cancelTaskArgs = null;
                        }
                        cancelTask(cancelTaskArgs, ResultListener.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;

                    // Code 3 unpacks in the same way and passes the arguments to queryTask; the
                    // reply itself carries no result apart from its header.
                    case TRANSACTION_queryTask:
                        data.enforceInterface("com.chinaums.mposplugin.service.IUmsMposService");
                        Bundle queryTaskArgs;
                        if (0 != data.readInt()) {
                            queryTaskArgs = android.os.Bundle.CREATOR.createFromParcel(data);
                        } else {
                            queryTaskArgs = null;
                        }
                        queryTask(queryTaskArgs,
                                ResultListener.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;

                    // Code 4 goes to getInfo; when the client wrote a zero flag, the
                    // implementation receives a null param here.
                    case TRANSACTION_getInfo:
                        data.enforceInterface("com.chinaums.mposplugin.service.IUmsMposService");
                        Bundle getInfoArgs;
                        if (0 != data.readInt()) {
                            getInfoArgs = android.os.Bundle.CREATOR.createFromParcel(data);
                        } else {
                            getInfoArgs = null;
                        }
                        getInfo(getInfoArgs, ResultListener.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;

                    // Code 5 goes to setConfig with the same unpacking.
                    case TRANSACTION_setConfig:
                        data.enforceInterface("com.chinaums.mposplugin.service.IUmsMposService");
                        Bundle setConfigArgs;
                        if (0 != data.readInt()) {
                            setConfigArgs = android.os.Bundle.CREATOR.createFromParcel(data);
                        } else {
                            setConfigArgs = null;
                        }
                        setConfig(setConfigArgs, ResultListener.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;

                    // Code 6 goes to checkStatus; as in each void case, nothing is written after
                    // the header.
                    case TRANSACTION_checkStatus:
                        data.enforceInterface("com.chinaums.mposplugin.service.IUmsMposService");
                        Bundle checkStatusArgs;
                        if (0 != data.readInt()) {
                            checkStatusArgs = android.os.Bundle.CREATOR.createFromParcel(data);
                        } else {
                            checkStatusArgs = null;
                        }
                        checkStatus(checkStatusArgs,
                                ResultListener.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;

                    // Code 7 goes to openSession; Bundle.CREATOR rebuilds the Bundle from the
                    // parcel bytes that follow the flag.
                    case TRANSACTION_openSession:
                        data.enforceInterface("com.chinaums.mposplugin.service.IUmsMposService");
                        Bundle openSessionArgs;
                        if (0 != data.readInt()) {
                            openSessionArgs = android.os.Bundle.CREATOR.createFromParcel(data);
                        } else {
                            openSessionArgs = null;
                        }
                        openSession(openSessionArgs, ResultListener.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;

                    // Code 8 mirrors code 7 for closeSession; the Stub holds no state, so how open
                    // and close pair up is left to the implementation.
                    case TRANSACTION_closeSession:
                        data.enforceInterface("com.chinaums.mposplugin.service.IUmsMposService");
                        Bundle closeSessionArgs;
                        if (0 != data.readInt()) {
                            closeSessionArgs = android.os.Bundle.CREATOR.createFromParcel(data);
                        } else {
                            closeSessionArgs = null;
                        }
                        closeSession(closeSessionArgs, ResultListener.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;

                    // Code 9 goes to readData; the ResultListener wrapper is built from whatever
                    // binder the client wrote after the Bundle.
                    case TRANSACTION_readData:
                        data.enforceInterface("com.chinaums.mposplugin.service.IUmsMposService");
                        Bundle readDataArgs;
                        if (0 != data.readInt()) {
                            readDataArgs = android.os.Bundle.CREATOR.createFromParcel(data);
                        } else {
                            readDataArgs = null;
                        }
                        readData(readDataArgs, ResultListener.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;

                    // Code 10 goes to writeData, unpacked the same way as code 9.
                    case TRANSACTION_writeData:
                        data.enforceInterface("com.chinaums.mposplugin.service.IUmsMposService");
                        Bundle writeDataArgs;
                        if (0 != data.readInt()) {
                            writeDataArgs = android.os.Bundle.CREATOR.createFromParcel(data);
                        } else {
                            writeDataArgs = null;
                        }
                        writeData(writeDataArgs, ResultListener.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;

                    // Code 11 goes to pay: a client that sends flag 1, a parcelled Bundle and its
                    // listener binder arrives as pay(bundle, listener), while flag 0 gives
                    // pay(null, listener).
                    case TRANSACTION_pay:
                        data.enforceInterface("com.chinaums.mposplugin.service.IUmsMposService");
                        Bundle payArgs;
                        if (0 != data.readInt()) {
                            payArgs = android.os.Bundle.CREATOR.createFromParcel(data);
                        } else {
                            payArgs = null;
                        }
                        pay(payArgs, ResultListener.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;

                    // Code 12 goes to refund with the same argument layout as pay.
                    case TRANSACTION_refund:
                        data.enforceInterface("com.chinaums.mposplugin.service.IUmsMposService");
                        Bundle refundArgs;
                        if (0 != data.readInt()) {
                            refundArgs = android.os.Bundle.CREATOR.createFromParcel(data);
                        } else {
                            refundArgs = null;
                        }
                        refund(refundArgs, ResultListener.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;

                    // Code 13 goes to query, which is separate from queryTask at code 3 even
                    // though both take the same arguments.
                    case TRANSACTION_query:
                        data.enforceInterface("com.chinaums.mposplugin.service.IUmsMposService");
                        Bundle queryArgs;
                        if (0 != data.readInt()) {
                            queryArgs = android.os.Bundle.CREATOR.createFromParcel(data);
                        } else {
                            queryArgs = null;
                        }
                        query(queryArgs, ResultListener.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;

                    // Code 14 goes to cancel, which is distinct from cancelTask at code 2.
                    case TRANSACTION_cancel:
                        data.enforceInterface("com.chinaums.mposplugin.service.IUmsMposService");
                        Bundle cancelArgs;
                        if (0 != data.readInt()) {
                            cancelArgs = android.os.Bundle.CREATOR.createFromParcel(data);
                        } else {
                            cancelArgs = null;
                        }
                        cancel(cancelArgs, ResultListener.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;

                    // Code 15 goes to signIn and unpacks exactly as startTask does.
                    case TRANSACTION_signIn:
                        data.enforceInterface("com.chinaums.mposplugin.service.IUmsMposService");
                        Bundle signInArgs;
                        if (0 != data.readInt()) {
                            signInArgs = android.os.Bundle.CREATOR.createFromParcel(data);
                        } else {
                            signInArgs = null;
                        }
                        signIn(signInArgs, ResultListener.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;

                    // Code 16 goes to signOut; in a two-way call the client waits until signOut
                    // returns and the header is written.
                    case TRANSACTION_signOut:
                        data.enforceInterface("com.chinaums.mposplugin.service.IUmsMposService");
                        Bundle signOutArgs;
                        if (0 != data.readInt()) {
                            signOutArgs = android.os.Bundle.CREATOR.createFromParcel(data);
                        } else {
                            signOutArgs = null;
                        }
                        signOut(signOutArgs, ResultListener.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;

                    // Code 17 goes to sync with the same unpacking as the cases above.
                    case TRANSACTION_sync:
                        data.enforceInterface("com.chinaums.mposplugin.service.IUmsMposService");
                        Bundle syncArgs;
                        if (0 != data.readInt()) {
                            syncArgs = android.os.Bundle.CREATOR.createFromParcel(data);
                        } else {
                            syncArgs = null;
                        }
                        sync(syncArgs, ResultListener.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;

                    // Code 18 goes to update, the last of the void calls.
                    case TRANSACTION_update:
                        data.enforceInterface("com.chinaums.mposplugin.service.IUmsMposService");
                        Bundle updateArgs;
                        if (0 != data.readInt()) {
                            updateArgs = android.os.Bundle.CREATOR.createFromParcel(data);
                        } else {
                            updateArgs = null;
                        }
                        update(updateArgs, ResultListener.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;

                    // Code 19 is the only case whose method returns a value: once invokeWithResult
                    // returns, the header is written first and the int second, so the client reads
                    // the exception header before the int.
                    case TRANSACTION_invokeWithResult:
                        data.enforceInterface("com.chinaums.mposplugin.service.IUmsMposService");
                        {
                            // The inner block scopes this Bundle to the case; the other cases
                            // avoid clashes in the shared switch scope by using different variable
                            // names.
                            Bundle invokeWithResultArgs;
                            if (0 != data.readInt()) {
                                invokeWithResultArgs = android.os.Bundle.CREATOR.createFromParcel(data);
                            } else {
                                invokeWithResultArgs = null;
                            }
                            invokeResult = invokeWithResult(invokeWithResultArgs,
                                    ResultListener.Stub.asInterface(data.readStrongBinder()));
                            reply.writeNoException();
                            reply.writeInt(invokeResult);
                            return true;
                        }


                }

            // Reached for any code other than 1 to 19 and INTERFACE_TRANSACTION; a client that
            // sends 20, for example, gets the base Binder handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * The codes run from 1, which equals IBinder.FIRST_CALL_TRANSACTION, and follow the order
         * of the cases rather than the interface declarations, so invokeWithResult, declared
         * first, has code 19; a client must send these exact values.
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
        /**
         * The highest code in use; a new method needs a new value above it plus a matching case in
         * onTransact and on the client side.
         */
        static final int TRANSACTION_invokeWithResult = 19;

    }
}
