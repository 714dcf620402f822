/*
 * Runs as a bound Android service whose AIDL stub lets merchant apps request payments, refunds,
 * pre-authorisations, printing, device and version operations. Each stub method first checks
 * StateMachineManager for a request already in progress. If none is running, it tags the Bundle
 * with a functionType string and hands it to dispatchFunction, which maps that string to a numeric
 * functioncode, binds the state machine and opens UmsMposActivity in a new task; the activity
 * answers through the ResultListener stored on MyApplication. Order queries flagged to run in the
 * background skip the activity and the busy state, call the network layer directly and answer the
 * listener from its callbacks. Refusals and parameter errors are answered at once through
 * sendResult, which also resets the state machine; onCreate builds the shared components once and
 * onDestroy releases them.
 */
package com.chinaums.mposplugin.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

import com.chinaums.mposplugin.Const;
import com.chinaums.mposplugin.AppConfig;
import com.chinaums.mposplugin.ConfigManager;
import com.chinaums.mposplugin.DefaultNetworkCallback;
import com.chinaums.mposplugin.DriverInfoHolder;
import com.chinaums.mposplugin.EnvConfigurator;
import com.chinaums.mposplugin.LocationHolder;
import com.chinaums.mposplugin.ExceptionLogger;
import com.chinaums.mposplugin.Initializable;
import com.chinaums.mposplugin.KeyHolder;
import com.chinaums.mposplugin.LogUtil2;
import com.chinaums.mposplugin.UmsMposService;
import com.chinaums.mposplugin.PageTable;
import com.chinaums.mposplugin.PhoneRule;
import com.chinaums.mposplugin.PluginUtils;
import com.chinaums.mposplugin.PreferenceUtil;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.ResultListener;
import com.chinaums.mposplugin.ScreenUtil;
import com.chinaums.mposplugin.SessionStore;
import com.chinaums.mposplugin.StateMachineManager;
import com.chinaums.mposplugin.TradeRequestChecker;
import com.chinaums.mposplugin.TransactionResultBundles;
import com.chinaums.mposplugin.EnvironmentDetector;
import com.chinaums.mposplugin.activity.UmsMposActivity;
import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.app.NetManager;
import com.chinaums.mposplugin.model.TransactionDetailResultInfo;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.net.action.ThirdPartyGetOrderInfoAction;
import com.chinaums.mposplugin.net.base.BaseResponse;
import com.chinaums.mposplugin.util.MySlf4jLog;
import com.chinaums.umsswipe.drivers.UmsSwipeDriverFactory;
import com.wms.guanzi.EngineGuanzi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 插件远程服务类
 */
public class MposService extends Service {

    /**
     * Static, so the array built by initComponents is shared by every instance of the service;
     * destroyComponents walks the same array and releases the entries in the order they were
     * initialised.
     */
    private static Initializable[] components;

    protected static final Logger logger = LoggerFactory.getLogger(MposService.class);
    private final int defaultCode = -1;
    private final int defaultMode = 0;
    /**
     * Per-instance guard, set once initComponents returns in onCreate and cleared by
     * destroyComponents, so components are released only by an instance that initialised them and
     * never twice.
     */
    private boolean initialized = false;

    /**
     * MyApplication.setAppContext has to run first because initComponents, the preference write in
     * onDestroy and most helpers read the context back through MyApplication.getAppContext()
     * rather than using this service directly.
     */
    @Override
    public void onCreate() {
        //1、初始化最顶级的全局类。注：不要移动顺序
        MyApplication.setAppContext(this);
        //2、初始化 工具日志
        LogUtil2.info("MposService onCreate");
        MySlf4jLog.debug(logger, "-->远程服务onCreate");
        //3、调用父类
        super.onCreate();
        //4、初始化一系列
        if (!initialized) {
            MySlf4jLog.debug(logger, "初始化一系列");
            // Runs before StateMachineManager.initialize at the end of onCreate, so config,
            // screen, driver, network, key, session and location holders are initialised before
            // the state machine is.
            initComponents();
            initialized = true;
        }
        //5、最后初始化交易状态机
        StateMachineManager.getInstance().initialize();
    }

    /**
     * Every client receives the same binder instance. Binding resets the state machine to idle and
     * marks the app ready, so a busy state left over from an earlier client does not refuse the
     * first call of a new one.
     */
    @Override
    public IBinder onBind(Intent intent) {
        MySlf4jLog.debug(logger, "##服务->onBind");
        LogUtil2.info("MposService onBind is null = " + (binder == null));
        StateMachineManager.getInstance().reset();

        //接口可调用：设置状态
        MyApplication.setAppReady(true);

        return binder;
    }

    /**
     * Tells the state machine the client has gone, then returns whatever Service's own onUnbind
     * returns, so whether onRebind is later called follows that default.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        MySlf4jLog.debug(logger, "##服务->onUnbind");
        LogUtil2.info("MposService onUnbind");
        StateMachineManager.getInstance().unbind();
        return super.onUnbind(intent);
    }

    /**
     * The "hasEnterSignMsg" preference is written as the string "false" before the components are
     * released, so the next start of the service sees that flag cleared.
     */
    @Override
    public void onDestroy() {
        MySlf4jLog.debug(logger, "##服务->onDestroy");
        LogUtil2.info("MposService onDestroy");
        PreferenceUtil.put(MyApplication.getAppContext(), "hasEnterSignMsg", "false");
        destroyComponents();
        super.onDestroy();
    }

    /**
     * From here down to dump, the overrides only log the lifecycle event and then defer to
     * Service, so they change no behaviour.
     */
    @Override
    public int onStartCommand(Intent intent, int i, int i1) {
        MySlf4jLog.debug(logger, "##服务->onStartCommand");
        return super.onStartCommand(intent, i, i1);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        MySlf4jLog.debug(logger, "##服务->onConfigurationChanged newConfig=" + newConfig.orientation);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        MySlf4jLog.debug(logger, "##服务->onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        MySlf4jLog.debug(logger, "##服务->onTrimMemory level=" + level + " levelStr=" + MyApplication.getTrimLevelName(level));
        super.onTrimMemory(level);
    }

    @Override
    public void onRebind(Intent intent) {
        MySlf4jLog.debug(logger, "##服务->onRebind");
        super.onRebind(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        MySlf4jLog.debug(logger, "##服务->onTaskRemoved");
        super.onTaskRemoved(rootIntent);
    }

    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        MySlf4jLog.debug(logger, "##服务->dump");
        super.dump(fd, writer, args);
    }

    /**
     * One Stub instance serves all clients; calls from other processes arrive on binder threads.
     * Most methods follow one pattern: refuse with an error bundle while busy, otherwise put a
     * fixed functionType string and call dispatchFunction. The error code in each busy reply
     * equals the functioncode that dispatchFunction assigns to that method's functionType.
     */
    private final UmsMposService.Stub binder = new UmsMposService.Stub() {

        // Before every incoming transaction is dispatched, this rereads the manifest meta-data
        // flag "com.chinaums.mpos.DEL_GPS" into AppConfig.delGps, defaulting to false. When the
        // application has no meta-data block, metaData is null and the resulting exception is only
        // logged; delGps then keeps its earlier value and the call still proceeds.
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            try {
                ApplicationInfo pi = MyApplication.getAppContext().getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                Bundle metaData = pi.metaData;
                boolean delGps = metaData.getBoolean("com.chinaums.mpos.DEL_GPS", false);
                AppConfig.delGps = delGps;
            } catch (Exception e) {
                MySlf4jLog.debug(logger, "onTransact loc=" + e.getLocalizedMessage());
            }
            // The generated Stub dispatcher unmarshals the Parcel and calls the matching method
            // below; returning without it would drop every call.
            return super.onTransact(code, data, reply, flags);
        }

        // Sends "ums.device.connect.iertsl9s", which dispatchFunction maps to functioncode 1007,
        // the same code used in the busy reply. When EnvironmentDetector.isUposInstalled(…, true)
        // holds, the request is refused with the invalid-api string before dispatch;
        // dispatchFunction makes the same check again for calls that arrive through
        // invokeWithResult.
        @Override
        public void startTask(Bundle bundle, ResultListener callback) throws RemoteException {
            MySlf4jLog.debug(logger, "##服务->商户调用了易POS绑定接口。");
            // While StateMachineManager reports work in progress, the callback receives a bundle
            // built by fillErrorStatusWithInfo with code 1007 and the
            // umsmpospi_illegal_request_in_shrot_time string, and nothing is dispatched.
            if (StateMachineManager.getInstance().isWorking()) {
                MySlf4jLog.info(logger, "setDevice函数调用状态异常 ");
                bundle = TransactionResultBundles.fillErrorStatusWithInfo(new Bundle(), 1007
                        , getResources().getString(R.string.umsmpospi_illegal_request_in_shrot_time));
                callback.onResult(bundle);
                return;
            }
            if (EnvironmentDetector.isUposInstalled(getApplicationContext(), true)) {
                Bundle bundle1 = new Bundle();
                bundle1.putString("resultStatus", "fail");
                bundle1.putString("resultInfo", getResources().getString(R.string.umsmpospi_invalid_api));
                callback.onResult(bundle1);
            } else {
                bundle.putString("functionType", "ums.device.connect.iertsl9s");
                dispatchFunction(bundle, callback);
            }
        }

        // Always answers fail with the forbidden-api string; neither the bundle nor the state
        // machine is touched and nothing reaches dispatchFunction.
        @Override
        public void cancelTask(Bundle bundle, ResultListener callback) throws RemoteException {
            Bundle bundle1 = new Bundle();
            bundle1.putString("resultStatus", "fail");
            bundle1.putString("resultInfo", getResources().getString(R.string.umsmpospi_forbidden_api));
            callback.onResult(bundle1);
        }

        // Also always refuses, but its reply carries printStatus, payStatus and signatureStatus,
        // all "fail", instead of a resultStatus key.
        @Override
        public void queryTask(Bundle bundle, final ResultListener callback) throws RemoteException {
            Bundle bundle1 = new Bundle();
            bundle1.putString("printStatus", "fail");
            bundle1.putString("payStatus", "fail");
            bundle1.putString("signatureStatus", "fail");
            bundle1.putString("resultInfo", getResources().getString(R.string.umsmpospi_forbidden_api));
            callback.onResult(bundle1);
        }

        // Sends "ums.trade.resupply.voucher.57pxfv4r", which dispatchFunction maps to functioncode
        // 1003, the same code used in the busy reply.
        @Override
        public void getInfo(Bundle bundle, final ResultListener callback) throws RemoteException {
            MySlf4jLog.debug(logger, "##服务->商户调用了补发签购单接口。");
            if (StateMachineManager.getInstance().isWorking()) {
                MySlf4jLog.info(logger, "showTransactionInfoAndSign函数调用状态异常 ");
                bundle = TransactionResultBundles.fillErrorStatusWithInfo(new Bundle(), 1003
                        , getResources().getString(R.string.umsmpospi_illegal_request_in_shrot_time));
                callback.onResult(bundle);
            } else {
                bundle.putString("functionType", "ums.trade.resupply.voucher.57pxfv4r");
                dispatchFunction(bundle, callback);
            }
        }

        // With isRequestOnBackground equal to the string "1", the request is validated as code
        // 1002 and sent straight to queryOrderInBackground. This branch comes before the busy
        // check, so a background query is served even while a foreground transaction holds the
        // state machine. Any other value, for example "0" or a missing key, sends
        // "ums.trade.query.order.x4o1jmkb" (functioncode 1002), which opens the activity.
        @Override
        public void setConfig(Bundle bundle, ResultListener callback) throws RemoteException {
            MySlf4jLog.debug(logger, "##服务->商户调用了订单查询接口。");
            if ((bundle != null)
                    && ("1".equals(bundle.getString("isRequestOnBackground")))) {
                if (!checkParams(1002, bundle, callback)) {
                    return;
                }
                queryOrderInBackground(bundle, callback);
            } else if (StateMachineManager.getInstance().isWorking()) {
                LogUtil2.warn("queryOrderInfo函数调用状态异常");
                MySlf4jLog.info(logger, "queryOrderInfo函数调用状态异常 ");
                bundle = TransactionResultBundles.fillErrorStatusWithInfo(new Bundle(), 1002
                        , getResources().getString(R.string.umsmpospi_illegal_request_in_shrot_time));
                callback.onResult(bundle);
            } else {
                bundle.putString("functionType", "ums.trade.query.order.x4o1jmkb");
                dispatchFunction(bundle, callback);
            }
        }

        // Sends "ums.trade.pay.cancel.3swpkouq", which dispatchFunction maps to functioncode 1004,
        // matching the busy code here.
        @Override
        public void checkStatus(Bundle bundle, final ResultListener callback) throws RemoteException {
            MySlf4jLog.debug(logger, "##服务->商户调用了交易撤销接口。");
            if (StateMachineManager.getInstance().isWorking()) {
                MySlf4jLog.info(logger, "cancelTransaction函数调用状态异常 ");
                bundle = TransactionResultBundles.fillErrorStatusWithInfo(new Bundle(), 1004
                        , getResources().getString(R.string.umsmpospi_illegal_request_in_shrot_time));
                callback.onResult(bundle);
            } else {
                bundle.putString("functionType", "ums.trade.pay.cancel.3swpkouq");
                dispatchFunction(bundle, callback);
            }
        }

        // Unlike its neighbours, a busy state makes this return without calling the callback. This
        // method also binds the state machine and launches the activity itself with functioncode
        // 1008, rather than going through dispatchFunction; dispatchFunction assigns the same code
        // to "return_goods_nrvzo7em".
        @Override
        public void openSession(Bundle bundle, final ResultListener callback) throws RemoteException {
            if (StateMachineManager.getInstance().isWorking()) {
                MySlf4jLog.info(logger, "returnGoods函数调用状态异常 ");
                return;
            }
            StateMachineManager.getInstance().bind();
            logCallingApp();
            MySlf4jLog.info(logger, "▼▼▼▼▼▼▼▼▼▼g");

            MySlf4jLog.info(logger, "请求数据->参数：\n{ " + PluginUtils.bundleToString(bundle) + " }");
            //将回调放入全局变量中,只能回调一次
            MyApplication.setResultListener(callback);
            if (bundle != null) {
                bundle.putInt("functioncode", 1008);
                // launchActivity validates the bundle with checkParams under code 1008 and stores
                // the same listener again before starting UmsMposActivity.
                launchActivity(bundle, callback);
            }
        }

        // Sends "ums.device.print.cpuhqbfa", which dispatchFunction maps to functioncode 1005,
        // matching the busy code here.
        @Override
        public void closeSession(Bundle bundle, final ResultListener callback) throws RemoteException {
            MySlf4jLog.debug(logger, "##服务->商户调用了小票打印接口。");
            if (StateMachineManager.getInstance().isWorking()) {
                MySlf4jLog.info(logger, "printBill函数调用状态异常 ");
                bundle = TransactionResultBundles.fillErrorStatusWithInfo(new Bundle(), 1005
                        , getResources().getString(R.string.umsmpospi_illegal_request_in_shrot_time));
                callback.onResult(bundle);
            } else {
                bundle.putString("functionType", "ums.device.print.cpuhqbfa");
                dispatchFunction(bundle, callback);
            }
        }

        // A busy state returns silently without an error bundle; otherwise it sends
        // "ums.util.current.ver.check.lfgnek01", which dispatchFunction maps to functioncode 1006.
        @Override
        public void readData(Bundle bundle, final ResultListener callback) throws RemoteException {
            if (StateMachineManager.getInstance().isWorking()) {
                MySlf4jLog.info(logger, "checkVersionUpdate函数调用状态异常 ");
                return;
            }
            bundle.putString("functionType", "ums.util.current.ver.check.lfgnek01");
            dispatchFunction(bundle, callback);
        }

        // Sends "ums.device.get.id.ounr0y6g", which dispatchFunction maps to functioncode 1009,
        // matching the busy code here.
        @Override
        public void writeData(Bundle bundle, final ResultListener callback) throws RemoteException {
            MySlf4jLog.debug(logger, "##服务->商户调用了获取设备号接口。");
            if (StateMachineManager.getInstance().isWorking()) {
                MySlf4jLog.info(logger, "getDeviceId函数调用状态异常 ");
                bundle = TransactionResultBundles.fillErrorStatusWithInfo(new Bundle(), 1009
                        , getResources().getString(R.string.umsmpospi_illegal_request_in_shrot_time));
                callback.onResult(bundle);
            } else {
                bundle.putString("functionType", "ums.device.get.id.ounr0y6g");
                dispatchFunction(bundle, callback);
            }
        }

        // Sends "ums.trade.pay.wo8y2lsu", which dispatchFunction maps to functioncode 1012. This
        // is one of the branches whose logged request has any phone number masked.
        @Override
        public void pay(Bundle bundle, final ResultListener callback) throws RemoteException {
            MySlf4jLog.debug(logger, "##服务->商户调用了消费接口。");
            if (StateMachineManager.getInstance().isWorking()) {
                MySlf4jLog.info(logger, "pay函数调用状态异常 ");
                bundle = TransactionResultBundles.fillErrorStatusWithInfo(new Bundle(), 1012
                        , getResources().getString(R.string.umsmpospi_illegal_request_in_shrot_time));
                callback.onResult(bundle);
            } else {
                bundle.putString("functionType", "ums.trade.pay.wo8y2lsu");
                dispatchFunction(bundle, callback);
            }
        }

        // Sends "ums.trade.preauth.z1r1inf1", which dispatchFunction maps to functioncode 1010,
        // matching the busy code here.
        @Override
        public void refund(Bundle bundle, final ResultListener callback) throws RemoteException {
            MySlf4jLog.debug(logger, "##服务->商户调用了预授权接口。");
            if (StateMachineManager.getInstance().isWorking()) {
                MySlf4jLog.info(logger, "preAuth函数调用状态异常 ");
                bundle = TransactionResultBundles.fillErrorStatusWithInfo(new Bundle(), 1010
                        , getResources().getString(R.string.umsmpospi_illegal_request_in_shrot_time));
                callback.onResult(bundle);
            } else {
                bundle.putString("functionType", "ums.trade.preauth.z1r1inf1");
                dispatchFunction(bundle, callback);
            }
        }

        // Sends "ums.trade.preauth.complete.ogkg8cf2", which dispatchFunction maps to functioncode
        // 1011, matching the busy code here.
        @Override
        public void query(Bundle bundle, final ResultListener callback) throws RemoteException {
            MySlf4jLog.debug(logger, "##服务->商户调用了预授权完成接口。");

            if (StateMachineManager.getInstance().isWorking()) {
                MySlf4jLog.info(logger, "preAuthFin函数调用状态异常 ");
                bundle = TransactionResultBundles.fillErrorStatusWithInfo(new Bundle(), 1011
                        , getResources().getString(R.string.umsmpospi_illegal_request_in_shrot_time));
                callback.onResult(bundle);
            } else {
                bundle.putString("functionType", "ums.trade.preauth.complete.ogkg8cf2");
                dispatchFunction(bundle, callback);
            }
        }

        // Sends "ums.trade.preauth.cancel.q4nro9ty", which dispatchFunction maps to functioncode
        // 1013, matching the busy code here.
        @Override
        public void cancel(Bundle bundle, final ResultListener callback) throws RemoteException {
            MySlf4jLog.debug(logger, "##服务->商户调用了预授权撤销接口。");
            if (StateMachineManager.getInstance().isWorking()) {
                MySlf4jLog.info(logger, "preAuthCancel函数调用状态异常 ");
                bundle = TransactionResultBundles.fillErrorStatusWithInfo(new Bundle(), 1013
                        , getResources().getString(R.string.umsmpospi_illegal_request_in_shrot_time));
                callback.onResult(bundle);
            } else {
                bundle.putString("functionType", "ums.trade.preauth.cancel.q4nro9ty");
                dispatchFunction(bundle, callback);
            }
        }

        // Sends "ums.trade.preauth.complete.cancel.z2nhgt43", which dispatchFunction maps to
        // functioncode 1014, matching the busy code here.
        @Override
        public void signIn(Bundle bundle, final ResultListener callback) throws RemoteException {
            MySlf4jLog.debug(logger, "##服务->商户调用了预授权完成撤销接口。");
            if (StateMachineManager.getInstance().isWorking()) {
                MySlf4jLog.info(logger, "preAuthFinCancel函数调用状态异常 ");
                bundle = TransactionResultBundles.fillErrorStatusWithInfo(new Bundle(), 1014
                        , getResources().getString(R.string.umsmpospi_illegal_request_in_shrot_time));
                callback.onResult(bundle);
            } else {
                bundle.putString("functionType", "ums.trade.preauth.complete.cancel.z2nhgt43");
                dispatchFunction(bundle, callback);
            }
        }

        // The presence of the "testnetwork" key selects the mode. With the key, a network probe
        // runs on a new thread so the binder call returns at once, and the busy check is skipped.
        // Without it, the environment parameters are answered synchronously after binding the
        // state machine, and no activity is started.
        @Override
        @Deprecated
        public void signOut(Bundle bundle, ResultListener callback) throws RemoteException {
            MySlf4jLog.debug(logger, "##服务->商户调用了环境检测接口。");
            if ((bundle != null)
                    && bundle.containsKey("testnetwork")) {
                MySlf4jLog.debug(logger, "请求数据->##测试网络状态##参数：\n{ " + PluginUtils.bundleToString(bundle) + " }");
                MyApplication.setResultListener(callback);
                // The key is known to be present, so getInt falls back to 100 only when the stored
                // value is not an int. For example, testnetwork=3 makes runNetworkTest(0, 3) open
                // four connections, logged as 1/3 through 4/3.
                final int count = bundle.getInt("testnetwork", 100);
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        // This local bundle shadows the outer parameter. Only the probe count goes
                        // back to the merchant, as a string; the timing of each probe appears only
                        // in the log.
                        Bundle bundle = new Bundle();
                        bundle.putString("count", "" + count);
                        runNetworkTest(0, count);
                        MyApplication.returnResult(bundle, null);
                    }
                }.start();
            } else {
                if (StateMachineManager.getInstance().isWorking()) {
                    MySlf4jLog.info(logger, "checkCurrentEnv函数调用状态异常 ");
                    return;
                }
                StateMachineManager.getInstance().bind();
                logCallingApp();
                MySlf4jLog.info(logger, "▼▼▼▼▼▼▼▼▼▼p");

                MySlf4jLog.info(logger, "请求数据->参数：\n{ " + PluginUtils.bundleToString(bundle) + " }");
                MySlf4jLog.info(logger, "接口调用->检测环境参数接口");
                //记录基本参数
                MyApplication.setResultListener(callback);
                // bundle2 and param carry the same values. bundle2 holds flat keys, while param
                // feeds the JSON stored under "ums_response", so a change to one must be mirrored
                // in the other.
                Bundle bundle2 = new Bundle();
                ResponseParam param = new ResponseParam();
                param.sub_code_platform = Const.SUB_CODE_PLATFORM.APP.getCode();
                if (AppConfig.isPad) {
                    bundle2.putString("pluginType", "1");
                    param.data.pluginType = "1";
                } else {
                    bundle2.putString("pluginType", "0");
                    param.data.pluginType = "0";
                }
                // Both prod and ljfdProd report "1", uat reports "2", aarGreen reports "3" and
                // every other value reports "0". For example, Environment2.aarProd, the value
                // initComponents assigns, matches none of these branches and yields "0".
                if (Const.Environment2.prod.equals(AppConfig.environment)
                        || Const.Environment2.ljfdProd.equals(AppConfig.environment)) {
                    bundle2.putString("environment", "1");
                    param.data.environment = "1";
                } else if (Const.Environment2.uat.equals(AppConfig.environment)) {
                    bundle2.putString("environment", "2");
                    param.data.environment = "2";
                } else if (Const.Environment2.aarGreen.equals(AppConfig.environment)) {
                    bundle2.putString("environment", "3");
                    param.data.environment = "3";
                } else {
                    bundle2.putString("environment", "0");
                    param.data.environment = "0";
                }
                bundle2.putString("version", ConfigManager.getVersionName());
                param.data.version = ConfigManager.getVersionName();
                bundle2.putString("ums_response", TransactionResultBundles.buildResponseJson(Const.Transaction.UMS_UTIL_CURRENT_ENV_CHECK, param, null,
                        Const.MAIN.SUCCESS.getCode(), Const.MAIN.SUCCESS.getMsg(),
                        Const.SUB.SUCCESS.getCode(), Const.SUB.SUCCESS.getMsg()));

                // Delivered through MyApplication.returnResult, which receives the listener stored
                // just above rather than the callback argument.
                MyApplication.returnResult(bundle2, null);
            }
        }

        // A null bundle is replaced by an empty one so dispatch can still proceed; it sends
        // "ums.trade.card.num.get.o5ha1e8n", which dispatchFunction maps to functioncode 1016.
        @Override
        public void sync(Bundle bundle, final ResultListener callback) throws RemoteException {
            MySlf4jLog.debug(logger, "##服务->商户调用了获取卡号接口。");
            if (StateMachineManager.getInstance().isWorking()) {
                MySlf4jLog.info(logger, "getCardNum函数调用状态异常 ");
                bundle = TransactionResultBundles.fillErrorStatusWithInfo(new Bundle(), 1016
                        , getResources().getString(R.string.umsmpospi_illegal_request_in_shrot_time));
                callback.onResult(bundle);
            } else {
                if (bundle == null) {
                    bundle = new Bundle();
                }
                bundle.putString("functionType", "ums.trade.card.num.get.o5ha1e8n");
                dispatchFunction(bundle, callback);
            }
        }

        // Sends "ums.trade.refund.9sgcd6zo", which dispatchFunction maps to functioncode 1017,
        // matching the busy code here.
        @Override
        public void update(Bundle bundle, final ResultListener callback) throws RemoteException {
            MySlf4jLog.debug(logger, "##服务->商户调用了联机退货接口。");
            if (StateMachineManager.getInstance().isWorking()) {
                MySlf4jLog.info(logger, "refund函数调用状态异常 ");
                bundle = TransactionResultBundles.fillErrorStatusWithInfo(new Bundle(), 1017
                        , getResources().getString(R.string.umsmpospi_illegal_request_in_shrot_time));
                callback.onResult(bundle);
            } else {
                bundle.putString("functionType", "ums.trade.refund.9sgcd6zo");
                dispatchFunction(bundle, callback);
            }
        }

        // Generic entry where the caller supplies functionType itself, so any type
        // dispatchFunction knows can be reached, including balance query, printer query, withdraw
        // and order detail. The return value is dispatchFunction's: 0 when accepted (activity
        // launched or background query started) and -1 when refused. Result data still arrives
        // through the callback.
        @Override
        public int invokeWithResult(Bundle bundle, final ResultListener callback) throws RemoteException {
            // 记录请求数据
            String functionType = "未知";
            // Any exception from reading the type or from PluginUtils.fillBundleFromRequest is
            // swallowed, so dispatch goes ahead with the bundle as it stands, and "未知" is logged
            // only when reading the type itself threw.
            try {
                functionType = bundle.getString("functionType");
                PluginUtils.fillBundleFromRequest(bundle);
            } catch (Exception e) {
            }
            MySlf4jLog.debug(logger, "##服务->商户调用了umspay接口。functionType=" + functionType);
            return dispatchFunction(bundle, callback);
        }
    };

    /**
     * 启动一个Activity.会在单独一个任务中去启动它
     */
    private void launchActivity(Bundle bundle, ResultListener callback) {
        // functioncode falls back to 1000 when absent, though every caller in this class puts one
        // first. A bundle that fails checkParams is answered with an error there and no activity
        // starts.
        int fCode = bundle.getInt("functioncode", 1000);
        if (!checkParams(fCode, bundle, callback)) {
            return;
        }
        //记录基本参数
        MyApplication.setResultListener(callback);
        // The full request bundle, including functioncode, travels to the activity under
        // "extra_args". FLAG_ACTIVITY_NEW_TASK is required because startActivity is called from a
        // Service context rather than an Activity, and Android rejects such a start without it.
        Intent intent = new Intent(MposService.this, UmsMposActivity.class);
        intent.putExtra("extra_args", bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * 运行网络测试接口
     */
    private int runNetworkTest(int startInt, int endInt) {
        // Each call makes one connection: it writes a 4-byte int 0, reads a 4-byte int back, logs
        // the value and duration, then closes. It then recurses with startInt+1 until startInt
        // reaches endInt, so endInt+1 probes run in all and the recursion depth grows with the
        // count (101 levels for the default 100). A failed probe is logged and does not stop the
        // sequence.
        long beginTime = System.currentTimeMillis();
        try {
            Socket s = null;
            // The prod environment selects the production host and port; every other environment,
            // test and aar values included, uses the test server.
            if (Const.Environment2.prod.equals(AppConfig.environment)) {
                s = new Socket("netcheck.example", 9128);
            } else {// 测试服务器
                s = new Socket("203.0.113.25", 19128);
            }
            OutputStream out = s.getOutputStream();
            DataOutputStream oos = new DataOutputStream(out);

            // 记录开始时间
            beginTime = System.currentTimeMillis();
            // 发送网络测试包
            oos.writeInt(0);
            // 发送
            oos.flush();

            int byteRead = 0;

            // 接收状态信息
            InputStream in = s.getInputStream();
            DataInputStream iis = new DataInputStream(in);
            byteRead = iis.readInt();

            long endTime = System.currentTimeMillis();
            MySlf4jLog.debug(logger, "-->测试网络状态： Thread." + Thread.currentThread().getId() + "," + (startInt + 1) + "/" + endInt + " Return: " + byteRead + " duration: " + (endTime - beginTime));

            oos.close();
            iis.close();
            s.close();

        } catch (Exception e) {
            long endTime = System.currentTimeMillis();
            MySlf4jLog.debug(logger, "-->测试网络状态： Thread." + Thread.currentThread().getId() + "," + (startInt + 1) + "/" + endInt + " Return: " + e.getLocalizedMessage() + " duration: " + (endTime - beginTime));
        }

        // The recursive call's return value is discarded. With endInt=0 a single probe runs and 0
        // is returned; with endInt=3 the outermost call returns 1.
        if (startInt < endInt) {
            startInt++;
            runNetworkTest(startInt, endInt);
        } else {
            MySlf4jLog.debug(logger, "-->测试网络状态：测试全部结束。");
        }
        return startInt;
    }

    /**
     * 记录是谁调用本接口的
     */
    private void logCallingApp() {
        // Binder.getCallingUid identifies the caller only while an incoming binder call is being
        // handled on the current thread, which is why this runs inside the stub methods and
        // dispatchFunction. The current millis timestamp is written to the static
        // UmsMposActivity.seq, so every bound request overwrites the previous value.
        int callingUid = Binder.getCallingUid();
        String callingAPP = getPackageManager().getNameForUid(callingUid);
        String timepoint = "" + System.currentTimeMillis();
        UmsMposActivity.seq = timepoint;
        MySlf4jLog.debug(logger, "callingAPP=" + callingAPP);
    }

    /**
     * 后台查询订单信息
     */
    private void queryOrderInBackground(final Bundle bundle, final ResultListener callback) {
        MySlf4jLog.info(logger, "接口调用->订单信息接口。后台查询");

        // The request is filled from four identifiers in the caller's bundle; missing keys leave
        // the matching fields null, and noDetailInfo is always set to an empty string.
        ThirdPartyGetOrderInfoAction.Request request = new ThirdPartyGetOrderInfoAction.Request();
        request.orderId = bundle.getString("orderId");
        request.merOrderId = bundle.getString("merOrderId");
        request.billsMID = bundle.getString("billsMID");
        request.billsTID = bundle.getString("billsTID");
        request.noDetailInfo = "";

        // Captured once, then reported by each callback through PluginUtils.elapsedTimeMessage as
        // the request's elapsed time.
        final long startTime = System.currentTimeMillis();

        NetManager.TIMEOUT timeout = NetManager.TIMEOUT.NORMAL;
        // Exactly one of the three callbacks answers the merchant, calling callback.onResult
        // directly instead of sendResult. No state-machine reset is done, which fits this path
        // never having bound it. An exception thrown by onResult is logged and dropped.
        DefaultNetworkCallback callback1 = new DefaultNetworkCallback() {
            @Override
            public void onSuccess(Context context, BaseResponse response) {
                MySlf4jLog.debug(logger, "插件远程服务类->后台查询订单信息：成功。" + PluginUtils.elapsedTimeMessage(startTime));
                ThirdPartyGetOrderInfoAction.Response response2 = (ThirdPartyGetOrderInfoAction.Response) response;
                Bundle bundle2 = new Bundle();
                bundle2.putString("resultStatus", "success");
                bundle2.putString("resultInfo", MyApplication.getAppString(R.string.umsmpospi_result_for_success));
                // resultSet is flattened into a key/value map. If a key appears twice the later
                // entry wins, and a key that is absent puts null into the reply bundle.
                Map<String, String> map = new HashMap<String, String>();
                for (TransactionDetailResultInfo item : response2.resultSet) {
                    map.put(item.key, item.value);
                }

                // payState is reused as a scratch variable for every field with a fallback: the
                // top-level response field is used when PluginUtils.isNotEmptyString accepts it,
                // otherwise the resultSet entry. For example, an empty response2.payState with
                // resultSet ("payState","X") yields "X", while a top-level "Y" yields "Y" whatever
                // the map holds.
                String payState = response2.payState;
                bundle2.putString("payState", (PluginUtils.isNotEmptyString(payState) ? payState : map.get("payState")));
                bundle2.putString("printState", map.get("signState"));
                bundle2.putString("operator", response2.Operator);
                payState = response2.authNo;
                bundle2.putString("authNo", (PluginUtils.isNotEmptyString(payState) ? payState : map.get("authNo")));
                bundle2.putString("acqNo", response2.acqNo);
                bundle2.putString("issNo", response2.issNo);
                payState = response2.merOrderId;
                bundle2.putString("merOrderId", (PluginUtils.isNotEmptyString(payState) ? payState : map.get("merOrderId")));
                payState = response2.saleType;
                // saleType falls back to the resultSet key "operType", not "saleType".
                bundle2.putString("saleType", (PluginUtils.isNotEmptyString(payState) ? payState : map.get("operType")));
                payState = response2.orderId;
                bundle2.putString("orderId", (PluginUtils.isNotEmptyString(payState) ? payState : map.get("orderId")));
                payState = response2.bankCardId;
                // The card number is returned only after PluginUtils.maskCardNumber; the unmasked
                // value goes out solely as fullPAccount, and only when the response carries a
                // non-empty one.
                bundle2.putString("pAccount", PluginUtils.maskCardNumber((PluginUtils.isNotEmptyString(payState) ? payState : map.get("bankCardId"))));
                bundle2.putString("processCode", response2.processCode);
                bundle2.putString("Amount", map.get("amount"));
                bundle2.putString("voucherNo", map.get("posSeqId"));
                bundle2.putString("voucherDate", response2.voucherDate);
                bundle2.putString("voucherTime", response2.voucherTime);
                bundle2.putString("liqDate", response2.liqDate);
                bundle2.putString("serviceCode", response2.serviceCode);
                bundle2.putString("refId", map.get("refId"));
                bundle2.putString("refersystemid", response2.refersystemid);
                bundle2.putString("respCode", response2.respCode);
                bundle2.putString("respInfo", response2.orderErrInfo);
                bundle2.putString("termId", map.get("termId"));
                bundle2.putString("cardOrgCode", response2.cardOrgCode);
                bundle2.putString("merchantId", map.get("merchantId"));
                bundle2.putString("batchNo", response2.batchNo);
                bundle2.putString("billsMID", map.get("billsMID"));
                bundle2.putString("billsMercName", response2.billsMercName);
                bundle2.putString("billsTID", map.get("billsTID"));
                payState = response2.txnType;
                bundle2.putString("txnType", (PluginUtils.isNotEmptyString(payState) ? payState : map.get("txnType")));
                bundle2.putString("batchNo", response2.batchNo);
                payState = response2.billsMercName;
                // billsMercBranchName takes response2.billsMercName when non-empty, otherwise the
                // map's "merchantName" entry.
                bundle2.putString("billsMercBranchName", (PluginUtils.isNotEmptyString(payState) ? payState : map.get("merchantName")));
                bundle2.putString("dealDate", map.get("platTime"));
                bundle2.putString("orgId", map.get("originId"));
                bundle2.putString("currencyCode", response2.currencyCode);
                bundle2.putString("respCode", response2.respCode);
                payState = response2.memo;
                bundle2.putString("memo", (PluginUtils.isNotEmptyString(payState) ? payState : map.get("memo")));
                bundle2.putString("cardType", response2.cardType);
                bundle2.putString("issBankName", response2.issBankName);
                bundle2.putString("deviceId", response2.deviceId);
                bundle2.putString("balance", map.get("balance"));
                bundle2.putString("cancelBalance", map.get("cancelBalance"));
                bundle2.putString("discount", map.get("discount"));
                bundle2.putString("totalMoney", map.get("totalMoney"));
                bundle2.putString("elcvoucherPictureUrl", response2.elcvoucherPictureUrl);
                if (PluginUtils.isNotEmptyString(response2.fullPAccount)) {
                    bundle2.putString("fullPAccount", response2.fullPAccount);
                }

                // merchantName is copied from the map into response2 before buildResponseJson, so
                // the JSON under "ums_response" includes it even though bundle2 has no
                // merchantName key.
                ResponseParam param = new ResponseParam();
                response2.merchantName = map.get("merchantName");
                param.sub_code_platform = Const.SUB_CODE_PLATFORM.APP.getCode();
                bundle2.putString("ums_response", TransactionResultBundles.buildResponseJson(Const.Transaction.UMS_TRADE_QUERY_ORDER, param, response2,
                        Const.MAIN.SUCCESS.getCode(), Const.MAIN.SUCCESS.getMsg(),
                        Const.SUB.SUCCESS.getCode(), Const.SUB.SUCCESS.getMsg()));

                MySlf4jLog.info(logger, "结果返回->开始尝试返回。");
                if (callback != null) {
                    try {
                        callback.onResult(bundle2);
                        MySlf4jLog.info(logger, "结果返回->已返回：\n" + PluginUtils.bundleToString(bundle2));
                    } catch (Exception e) {
                        MySlf4jLog.info(logger, "结果返回->回调错误。");
                        MySlf4jLog.error(logger, e);
                    }
                }
            }

            @Override
            public void onTimeout(Context context) {
                // A timeout is reported as resultStatus "timeout". The JSON carries main code
                // NETWORK_ERROR and sub code FAIL_NETWORK_N, with the connect-timeout string as
                // its message and the APP platform code.
                MySlf4jLog.debug(logger, "插件远程服务类->后台查询订单信息：超时。商户订单号：" + bundle.getString("merOrderId") + PluginUtils.elapsedTimeMessage(startTime));
                Bundle bundle2 = new Bundle();
                bundle2.putString("resultStatus", "timeout");
                bundle2.putString("resultInfo", MyApplication.getAppString(R.string.umsmpospi_connect_timeout));

                ResponseParam param = new ResponseParam();
                param.sub_code_platform = Const.SUB_CODE_PLATFORM.APP.getCode();
                bundle2.putString("ums_response", TransactionResultBundles.buildResponseJson(Const.Transaction.UMS_TRADE_QUERY_ORDER, param, null,
                        Const.MAIN.NETWORK_ERROR.getCode(), Const.MAIN.NETWORK_ERROR.getMsg(),
                        Const.SUB.FAIL_NETWORK_N.getCode(), getResources().getString(R.string.umsmpospi_connect_timeout)));

                MySlf4jLog.info(logger, "结果返回->开始尝试返回。");
                if (callback != null) {
                    try {
                        callback.onResult(bundle2);
                        MySlf4jLog.info(logger, "结果返回->已返回：\n" + PluginUtils.bundleToString(bundle2));
                    } catch (Exception e) {
                        MySlf4jLog.info(logger, "结果返回->回调错误。");
                        MySlf4jLog.error(logger, e);
                    }
                }
            }

            @Override
            public void onFailure(Context context, String errorCode, String errorMsg, BaseResponse response) {
                // This log line still reads merOrderId from the outer request bundle, because the
                // local bundle declared on the next line is not yet in scope.
                MySlf4jLog.debug(logger, "插件远程服务类->后台查询订单信息：失败。 errorCode=" + errorCode + " errorMsg=" + errorMsg + "商户订单号：" + bundle.getString("merOrderId") + PluginUtils.elapsedTimeMessage(startTime));
                Bundle bundle = new Bundle();
                bundle.putString("resultStatus", "fail");
                bundle.putString("resultInfo", errorMsg);

                ResponseParam param = new ResponseParam();
                // The server's errorCode and errorMsg pass through unchanged into resultInfo and
                // into the JSON sub code. The platform code is REMOTE, unlike APP on the success
                // and timeout paths.
                param.sub_code_platform = Const.SUB_CODE_PLATFORM.REMOTE.getCode();
                bundle.putString("ums_response", TransactionResultBundles.buildResponseJson(Const.Transaction.UMS_TRADE_QUERY_ORDER, param, null,
                        Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(),
                        errorCode, errorMsg));

                MySlf4jLog.info(logger, "结果返回->开始尝试返回。");
                if (callback != null) {
                    try {
                        callback.onResult(bundle);
                        MySlf4jLog.info(logger, "结果返回->已返回：\n" + PluginUtils.bundleToString(bundle));
                    } catch (Exception e) {
                        MySlf4jLog.info(logger, "结果返回->回调错误。");
                        MySlf4jLog.error(logger, e);
                    }
                }
            }
        };

        // The call returns before any network answer, and the merchant is answered later from
        // callback1. The query uses the NORMAL timeout and expects a
        // ThirdPartyGetOrderInfoAction.Response.
        NetManager.sendRequest(MposService.this, request, timeout, ThirdPartyGetOrderInfoAction.Response.class, true, true, callback1);

    }

    /**
     * 校验请求参数，不通过时直接把错误结果返回给商户
     */
    private boolean checkParams(int fCode, Bundle bundle, ResultListener callback) {
        // Returns true only when the bundle and callback are non-null and TradeRequestChecker
        // accepts the request. The checker is skipped when either is null, and its message lands
        // in tempBundle under checkResultInfo. On failure the error bundle is built on tempBundle,
        // the checker's keys are removed, and the JSON gets PARAM_ERROR/PARAM_ERROR_F for the
        // transaction parsed from fCode. For example, a pay request failing validation is reported
        // under code 1012.
        boolean checkFlag = false;
        Bundle tempBundle = new Bundle();
        //校验当前请求参数
        checkFlag = (bundle != null) && (callback != null)
                && TradeRequestChecker.validateRequest(bundle, tempBundle);
        if (!checkFlag) {
            // The param_fault string is used when the checker left no message, which is always the
            // case when bundle or callback was null.
            String resultInfo = tempBundle.getString("checkResultInfo", MyApplication.getAppString(R.string.umsmpospi_param_fault));
            Bundle errorBundle = TransactionResultBundles.fillErrorStatusWithInfo(tempBundle, fCode, resultInfo);
            errorBundle.remove("checkResultInfo");
            errorBundle.remove("checkResultStatus");

            ResponseParam param = new ResponseParam();
            param.sub_code_platform = Const.SUB_CODE_PLATFORM.APP.getCode();
            errorBundle.putString("ums_response", TransactionResultBundles.buildResponseJson(Const.Transaction.parseTransaction(fCode), param, null,
                    Const.MAIN.PARAM_ERROR.getCode(), Const.MAIN.PARAM_ERROR.getMsg(),
                    Const.SUB.PARAM_ERROR_F.getCode(), resultInfo));

            sendResult(errorBundle, callback);
        }
        return checkFlag;
    }

    /**
     * 结果返回这里属于状态机的最后一站
     */
    private void sendResult(Bundle bundle, ResultListener callback) {
        try {
            //记录返回给商户的结果
            String status = bundle.getString("resultStatus");
            String info = bundle.getString("resultInfo");
            // This check only logs. When status is not "success" but info equals "success" or the
            // localised success string, a stack trace is logged; the bundle is still sent
            // unchanged.
            if ((status != null) && !"".equals(status)
                    && (info != null) && !"".equals(info)) {

                /**
                 * 请注意：
                 * 商户程序里在判断交易是否成功的时候，可以提供两个条件做判断：
                 * 条件1：resultStatus="success"
                 * 条件2：resultInfo="成功"
                 *
                 * 请保证：
                 * 在上面的两个条件中，如果有一个条件成立了，另一个条件也一定要成立。
                 * 否则，可能众多商户都会判断失败，最终导致问题。
                 */
                if (!"success".equals(status) && "success".equals(info)) {
                    MySlf4jLog.debug(logger, "请确认返回数据中的状态1!堆栈信息如下：");
                    MySlf4jLog.error(logger, new Exception("调试信息1"));
                } else if (!"success".equals(status) && MyApplication.getAppString(R.string.umsmpospi_result_for_success).equals(info)) {
                    MySlf4jLog.debug(logger, "请确认返回数据中的状态2!堆栈信息如下：");
                    MySlf4jLog.error(logger, new Exception("调试信息2"));
                }
            }
            callback.onResult(bundle);
            MySlf4jLog.info(logger, "结果返回->已返回：\n" + PluginUtils.bundleToString(bundle));
            MySlf4jLog.debug(logger, "##服务->结果已成功返回至商户程序。");
            // After delivery the state machine is reset, except for background queries, which
            // never bound it. If onResult throws, the catch resets it anyway, so a failed delivery
            // does not leave the service busy.
            if ((bundle != null) && (!"1".equals(bundle.getString("isRequestOnBackground")))) {
                StateMachineManager.getInstance().reset();
                MySlf4jLog.info(logger, "结果返回->结果处理完毕，关闭插件页面。\n▲▲▲▲▲▲▲▲▲▲ ");
            }
        } catch (Exception e) {
            StateMachineManager.getInstance().reset();
            MySlf4jLog.debug(logger, "##服务->结果返回商户程序失败。");
            MySlf4jLog.info(logger, "结果返回->回调错误。");
            MySlf4jLog.error(logger, e);
        }
    }

    private int dispatchFunction(Bundle bundle, ResultListener callback) {
        // The request string is built once and searched for a phone number before any branching.
        // Only the trade branches mask that number in their request log; the device and utility
        // branches log the raw bundle.
        String functionType = bundle.getString("functionType");
        String requestMsg = PluginUtils.bundleToString(bundle);
        String phone = new PhoneRule().find(requestMsg, 1);
        /* 遇到插件的接口请求后，先看看是不是后台查询订单 */
        if ("ums.trade.query.order.x4o1jmkb".equals(functionType)) {
            if ((bundle != null)
                    && ("1".equals(bundle.getString("isRequestOnBackground")))) {
                if (!checkParams(1002, bundle, callback)) {
                    return -1;
                }
                queryOrderInBackground(bundle, callback);
                return 0;
            }
        }
        //如果状态机正在工作，就拦截住
        if (StateMachineManager.getInstance().isWorking()) {
            MySlf4jLog.info(logger, "函数调用状态异常 ");
            return -1;
        }
        //如果状态机是空闲，就改变状态。
        logCallingApp();
        StateMachineManager.getInstance().bind();

        if ("ums.trade.pay.wo8y2lsu".equals(functionType)) {
            MySlf4jLog.info(logger, "▼▼▼▼▼▼▼▼▼▼A01");
            if (TextUtils.isEmpty(phone)) {
                MySlf4jLog.info(logger, "请求数据->参数：\n{ " + requestMsg + " }");
            } else {
                MySlf4jLog.info(logger, "请求数据->参数：\n{ " + requestMsg.replace(phone, PluginUtils.maskPhoneNumber(phone)) + " }");
            }
            bundle.putInt("functioncode", 1012);
            launchActivity(bundle, callback);
        } else if ("ums.trade.pay.cancel.3swpkouq".equals(functionType)) {
            MySlf4jLog.info(logger, "▼▼▼▼▼▼▼▼▼▼A02");
            if (TextUtils.isEmpty(phone)) {
                MySlf4jLog.info(logger, "请求数据->参数：\n{ " + requestMsg + " }");
            } else {
                MySlf4jLog.info(logger, "请求数据->参数：\n{ " + requestMsg.replace(phone, PluginUtils.maskPhoneNumber(phone)) + " }");
            }
            bundle.putInt("functioncode", 1004);
            launchActivity(bundle, callback);

        } else if ("ums.trade.card.num.get.o5ha1e8n".equals(functionType)) {
            MySlf4jLog.info(logger, "▼▼▼▼▼▼▼▼▼▼A03");
            MySlf4jLog.info(logger, "请求数据->参数：\n{ " + PluginUtils.bundleToString(bundle) + " }");
            //获取卡号
            bundle.putInt("functioncode", 1016);
            launchActivity(bundle, callback);
        } else if ("ums.device.get.id.ounr0y6g".equals(functionType)) {
            MySlf4jLog.info(logger, "▼▼▼▼▼▼▼▼▼▼A04");
            MySlf4jLog.info(logger, "请求数据->参数：\n{ " + PluginUtils.bundleToString(bundle) + " }");
            bundle.putInt("functioncode", 1009);
            launchActivity(bundle, callback);
        } else if ("ums.util.current.env.check.qfk1ok98".equals(functionType)) {//环境参数
            MySlf4jLog.info(logger, "▼▼▼▼▼▼▼▼▼▼A05");
            MySlf4jLog.info(logger, "请求数据->参数：\n{ " + PluginUtils.bundleToString(bundle) + " }");
            MySlf4jLog.info(logger, "接口调用->检测环境参数接口");
            bundle.putInt("functioncode", 1015);
            launchActivity(bundle, callback);
        } else if ("ums.trade.preauth.z1r1inf1".equals(functionType)) {//预授权
            MySlf4jLog.info(logger, "▼▼▼▼▼▼▼▼▼▼A06");
            if (TextUtils.isEmpty(phone)) {
                MySlf4jLog.info(logger, "请求数据->参数：\n{ " + requestMsg + " }");
            } else {
                MySlf4jLog.info(logger, "请求数据->参数：\n{ " + requestMsg.replace(phone, PluginUtils.maskPhoneNumber(phone)) + " }");
            }
            bundle.putInt("functioncode", 1010);
            launchActivity(bundle, callback);
        } else if ("ums.trade.preauth.cancel.q4nro9ty".equals(functionType)) {//预授权撤销
            MySlf4jLog.info(logger, "▼▼▼▼▼▼▼▼▼▼A07");
            if (TextUtils.isEmpty(phone)) {
                MySlf4jLog.info(logger, "请求数据->参数：\n{ " + requestMsg + " }");
            } else {
                MySlf4jLog.info(logger, "请求数据->参数：\n{ " + requestMsg.replace(phone, PluginUtils.maskPhoneNumber(phone)) + " }");
            }
            bundle.putInt("functioncode", 1013);
            launchActivity(bundle, callback);
        } else if ("ums.trade.preauth.complete.cancel.z2nhgt43".equals(functionType)) {//预授权完成撤销
            MySlf4jLog.info(logger, "▼▼▼▼▼▼▼▼▼▼A08");
            if (TextUtils.isEmpty(phone)) {
                MySlf4jLog.info(logger, "请求数据->参数：\n{ " + requestMsg + " }");
            } else {
                MySlf4jLog.info(logger, "请求数据->参数：\n{ " + requestMsg.replace(phone, PluginUtils.maskPhoneNumber(phone)) + " }");
            }
            bundle.putInt("functioncode", 1014);
            launchActivity(bundle, callback);
        } else if ("ums.trade.preauth.complete.ogkg8cf2".equals(functionType)) {//预授权完成
            MySlf4jLog.info(logger, "▼▼▼▼▼▼▼▼▼▼A09");
            if (TextUtils.isEmpty(phone)) {
                MySlf4jLog.info(logger, "请求数据->参数：\n{ " + requestMsg + " }");
            } else {
                MySlf4jLog.info(logger, "请求数据->参数：\n{ " + requestMsg.replace(phone, PluginUtils.maskPhoneNumber(phone)) + " }");
            }
            bundle.putInt("functioncode", 1011);
            launchActivity(bundle, callback);
        } else if ("ums.device.print.cpuhqbfa".equals(functionType)) {//打印小票
            MySlf4jLog.info(logger, "▼▼▼▼▼▼▼▼▼▼A10");
            MySlf4jLog.info(logger, "请求数据->参数：\n{ " + PluginUtils.bundleToString(bundle) + " }");
            bundle.putInt("functioncode", 1005);
            launchActivity(bundle, callback);
        } else if ("ums.trade.query.order.x4o1jmkb".equals(functionType)) {//订单信息接口。非后台查询
            MySlf4jLog.info(logger, "▼▼▼▼▼▼▼▼▼▼A11");
            MySlf4jLog.info(logger, "请求数据->参数：\n{ " + PluginUtils.bundleToString(bundle) + " }");
            bundle.putInt("functioncode", 1002);
            launchActivity(bundle, callback);
        } else if ("ums.trade.refund.9sgcd6zo".equals(functionType)) {//联机退货
            MySlf4jLog.info(logger, "▼▼▼▼▼▼▼▼▼▼A12");
            if (TextUtils.isEmpty(phone)) {
                MySlf4jLog.info(logger, "请求数据->参数：\n{ " + requestMsg + " }");
            } else {
                MySlf4jLog.info(logger, "请求数据->参数：\n{ " + requestMsg.replace(phone, PluginUtils.maskPhoneNumber(phone)) + " }");
            }
            bundle.putInt("functioncode", 1017);
            launchActivity(bundle, callback);
        } else if ("ums.trade.resupply.voucher.57pxfv4r".equals(functionType)) {//补签购单
            MySlf4jLog.info(logger, "▼▼▼▼▼▼▼▼▼▼A13");
            if (TextUtils.isEmpty(phone)) {
                MySlf4jLog.info(logger, "请求数据->参数：\n{ " + requestMsg + " }");
            } else {
                MySlf4jLog.info(logger, "请求数据->参数：\n{ " + requestMsg.replace(phone, PluginUtils.maskPhoneNumber(phone)) + " }");
            }
            bundle.putInt("functioncode", 1003);
            launchActivity(bundle, callback);
        } else if ("return_goods_nrvzo7em".equals(functionType)) {//退货
            MySlf4jLog.info(logger, "▼▼▼▼▼▼▼▼▼▼A14");
            MySlf4jLog.info(logger, "请求数据->参数：\n{ " + PluginUtils.bundleToString(bundle) + " }");
            bundle.putInt("functioncode", 1008);
            launchActivity(bundle, callback);
        } else if ("ums.device.connect.iertsl9s".equals(functionType)) {//设备绑定。
            MySlf4jLog.info(logger, "▼▼▼▼▼▼▼▼▼▼A15");
            MySlf4jLog.info(logger, "请求数据->参数：\n{ " + PluginUtils.bundleToString(bundle) + " }");
            // With the Upos check true, device connect is refused here as well, and sendResult
            // resets the state machine bound just above.
            if (EnvironmentDetector.isUposInstalled(getApplicationContext(), true)) {
                Bundle bundleResult = new Bundle();
                bundleResult.putString("resultStatus", "fail");
                bundleResult.putString("resultInfo", getResources().getString(R.string.umsmpospi_invalid_api));
                sendResult(bundleResult, callback);
            } else {
                bundle.putInt("functioncode", 1007);
                launchActivity(bundle, callback);
            }
        } else if ("ums.util.current.ver.check.lfgnek01".equals(functionType)) {//版本检查
            MySlf4jLog.info(logger, "▼▼▼▼▼▼▼▼▼▼A16");
            MySlf4jLog.info(logger, "请求数据->参数：\n{ " + PluginUtils.bundleToString(bundle) + " }");
            bundle.putInt("functioncode", 1006);
            launchActivity(bundle, callback);
        } else if ("ums.trade.query.balance.ow3rvadd3".equals(functionType)) {//余额查询
            MySlf4jLog.info(logger, "▼▼▼▼▼▼▼▼▼▼A17");
            MySlf4jLog.info(logger, "请求数据->参数：\n{ " + PluginUtils.bundleToString(bundle) + " }");
            bundle.putInt("functioncode", 1018);
            launchActivity(bundle, callback);
        } else if ("ums.device.query.print.cpuhqbfa".equals(functionType)) {//打印机信息查询
            MySlf4jLog.info(logger, "▼▼▼▼▼▼▼▼▼▼A18");
            MySlf4jLog.info(logger, "请求数据->参数：\n{ " + PluginUtils.bundleToString(bundle) + " }");
            bundle.putInt("functioncode", 1019);
            launchActivity(bundle, callback);
        } else if ("ums.trade.foreign.card.acquire.wffbr8rg".equals(functionType)) {//外卡收单
            MySlf4jLog.info(logger, "▼▼▼▼▼▼▼▼▼▼A19");
            MySlf4jLog.info(logger, "请求数据->参数：\n{ " + PluginUtils.bundleToString(bundle) + " }");
            bundle.putInt("functioncode", 1021);
            launchActivity(bundle, callback);
        } else if ("ums.trade.withdraw.ow3rvdfffd".equals(functionType)) { // 提现
            //首先检查此app是否支持提款指令，不支持的话直接返回
            try {
                ApplicationInfo pi = MyApplication.getAppContext().getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                Bundle metaData = pi.metaData;
                boolean flag = metaData.getBoolean("SupportWithdraw", false);
                if (!flag) {
                    //返回不支持
                    Bundle bundle1 = new Bundle();
                    bundle1.putString("resultStatus", "fail");
                    bundle1.putString("resultInfo", MyApplication.getAppString(R.string.umsmpospi_not_support));
                    sendResult(bundle1, callback);
                    return -1;
                }
            } catch (Exception e) {
                e.printStackTrace();
                MySlf4jLog.info(logger, "withdraw:" + e.getLocalizedMessage());
            }
            MySlf4jLog.info(logger, "▼▼▼▼▼▼▼▼▼▼A20");
            MySlf4jLog.info(logger, "请求数据->参数：\n{ " + PluginUtils.bundleToString(bundle) + " }");
            bundle.putInt("functioncode", 1020);
            launchActivity(bundle, callback);
        } else if ("ums.trade.query.order.detial.1wefg5hn".equals(functionType)) {//查询订单明细。
            MySlf4jLog.info(logger, "▼▼▼▼▼▼▼▼▼▼A21");
            MySlf4jLog.info(logger, "请求数据->参数：\n{ " + PluginUtils.bundleToString(bundle) + " }");
            bundle.putInt("functioncode", 1025);
            launchActivity(bundle, callback);
        } else {
            //都不是的情况下
            StateMachineManager.getInstance().reset();
            Bundle bundleResult = TransactionResultBundles.fillErrorStatusWithInfo(new Bundle(),
                    Integer.MAX_VALUE, MyApplication.getAppString(R.string.umsmpospi_invalid_api));
            bundleResult.remove("functioncode");

            ResponseParam param = new ResponseParam();
            param.sub_code_platform = Const.SUB_CODE_PLATFORM.APP.getCode();
            bundleResult.putString("ums_response", TransactionResultBundles.buildResponseJson(Const.Transaction.parseTransaction(UmsMposActivity.functionCode), param, null,
                    Const.MAIN.PARAM_ERROR.getCode(), Const.MAIN.PARAM_ERROR.getMsg(),
                    Const.SUB.PARAM_ERROR_F.getCode(), bundleResult.getString("resultInfo")));
            sendResult(bundleResult, callback);
            return -1;
        }
        return 0;
    }

    private void initComponents() {
        try {
            // Manifest meta-data drives two settings. A DeviceType of "Pad", compared ignoring
            // case, sets AppConfig.isPad; any other non-empty value clears it, and an empty or
            // missing value leaves it unchanged. A true SupportWithdraw calls EngineGuanzi.init.
            // Any exception is logged and the rest of initialisation continues.
            ApplicationInfo appInfo = MyApplication.getAppContext().getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            MySlf4jLog.canPrint = true;
            // packageName and environment are given fixed values on every initialisation, and
            // environment is set to aarProd before it is compared.
            AppConfig.packageName = "com.chinaums.aar.mposplugin";
            AppConfig.environment = Const.Environment2.aarProd;
            if (Const.Environment2.test.equals(AppConfig.environment)) {
                MySlf4jLog.canPrint = true;
                UmsSwipeDriverFactory.canPrintLog = true;
            } else {
                UmsSwipeDriverFactory.canPrintLog = false;
            }
            Bundle metaData = appInfo.metaData;
            String deviceType = metaData.getString("DeviceType");
            if (StringUtils.isNotEmpty(deviceType)) {
                AppConfig.isPad = "Pad".equalsIgnoreCase(deviceType);
            }
            boolean supportWithdraw = metaData.getBoolean("SupportWithdraw", false);
            if (supportWithdraw) {
                EngineGuanzi.init(this, "com.chinaums.mpos");
            }
        } catch (Exception e) {
            LogUtil2.error("Cannot get meta data", e);
        }
        // 环境设定。安全设施
        if (!AppConfig.isPad) { // 普通模式
            EnvConfigurator.getInstance().configure(MyApplication.getAppContext(), PageTable.portraitPages);
        } else {
            EnvConfigurator.getInstance().configure(MyApplication.getAppContext(), PageTable.landscapePages);
        }
        // Each holder is initialised in array order with the application context, and
        // destroyComponents releases them in the same order.
        components = new Initializable[]{
                ConfigManager.getInstance(), ScreenUtil.getInstance()
                , DriverInfoHolder.getInstance(), NetManager.getInstance()
                , KeyHolder.getInstance(), SessionStore.getInstance()
                , LocationHolder.getInstance()
        };

        for (Initializable initializable : components) {
            initializable.initialize(MyApplication.getAppContext());
        }
        MyApplication.configureLog();
        ExceptionLogger.getInstance().init(getApplicationContext());
        if (EnvironmentDetector.isUposInstalled(this, false)) {
            DriverInfoHolder.onUapiInstalled();
        }

        // 最后启后台服务 (上传签名)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            MyApplication.getAppContext().startForegroundService(new Intent(MyApplication.getAppContext(), UploadEleSignatureService.class));
        } else {
            MyApplication.getAppContext().startService(new Intent(MyApplication.getAppContext(), UploadEleSignatureService.class));
        }
    }

    /**
     * Releases only when this instance initialised the components and the array exists, then
     * clears the flag so a repeated call does nothing.
     */
    private void destroyComponents() {
        if (initialized) {
            if (components != null) {
                for (Initializable component : components) {
                    LogUtil2.error("Destroying {}", component.getClass().getName());
                    component.release();
                }
                initialized = false;
            }
        }
    }
}
