/*
 * Routes client requests for login, logistics orders, payments, payment history, balances and
 * problem reports to LogisticsDao, UnionPayDao, ClientDao and ProblemManager. init must run first.
 * It stores the context in a static field, builds the DAOs, applies request headers and
 * ServerParams values, and ensures a persistent device id. Once KeyUtil reports that the keys are
 * ready, it decides through LoggingTimeout whether the saved session can be resumed. Most request
 * methods then share one pattern: reject waybill numbers longer than 30 characters, check the
 * network with the stored context, then either hand off to a DAO or call the callback's
 * network-error method. The "DHJTServer" preferences hold shared session state: the last account
 * and shop name, the first-login flag, the login time and the message counter.
 */
package com.chinaums.commondhjt.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.chinaums.commondhjt.Exception.ContextNullException;
import com.chinaums.commondhjt.Exception.MergeSizeException;
import com.chinaums.commondhjt.aidl.MyService;
import com.chinaums.commondhjt.bean.BaseHistoryBean;
import com.chinaums.commondhjt.bean.ProblemHistroy;
import com.chinaums.commondhjt.bean.ProblemType;
import com.chinaums.commondhjt.bean.QueryHistoryBean;
import com.chinaums.commondhjt.model.Action;
import com.chinaums.commondhjt.model.ArtificialSendCallback;
import com.chinaums.commondhjt.model.AutoQuickPayCallBack;
import com.chinaums.commondhjt.model.BalanceQueryCallBack;
import com.chinaums.commondhjt.model.CancelCallback;
import com.chinaums.commondhjt.model.ClientCallback;
import com.chinaums.commondhjt.model.DHJTCallBack;
import com.chinaums.commondhjt.model.DHJTNetWorkCallBack;
import com.chinaums.commondhjt.model.EditpasswordCallback;
import com.chinaums.commondhjt.model.GetDeviceIdCallBack;
import com.chinaums.commondhjt.model.LicensListener;
import com.chinaums.commondhjt.model.LoggingTimeout;
import com.chinaums.commondhjt.model.MergeCallback;
import com.chinaums.commondhjt.model.PayOrderCallBack;
import com.chinaums.commondhjt.model.QueryCallBack;
import com.chinaums.commondhjt.model.QueryHistroyCallback;
import com.chinaums.commondhjt.model.QueryOrderCallBack;
import com.chinaums.commondhjt.model.RefundCallBack;
import com.chinaums.commondhjt.model.ServerParams;
import com.chinaums.commondhjt.net.HttpAsyncConnection;
import com.chinaums.commondhjt.utils.CommonUtils;
import com.chinaums.commondhjt.utils.KeyUtil;
import com.chinaums.commondhjt.utils.MD5Tool;
import com.chinaums.commondhjt.utils.MyLog;
import com.chinaums.commondhjt.utils.SPUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class DHJTManager {
    /**
     * Lazily created singleton. getInstance builds it on first use, so all callers share one set
     * of DAOs and session state.
     */
    private static DHJTManager mDHJTManager;

    /**
     * These DAOs stay null until init creates them, so request methods must not be called before
     * init.
     */
    public LogisticsDao mLogisticsDao;
    public UnionPayDao mUnionPayDao;
    private ClientDao mClientDao;

    /**
     * Static, so it is shared by whatever instance exists. It is written by init and read by every
     * network check; getContext refuses to hand it out until it is set.
     */
    private static Context mCtx;

    /**
     * This is the object passed to the most recent init. beginInit reports its inTime/outTime
     * decision through this field.
     */
    private LoggingTimeout mLoggingTimeout;

    /**
     * "DHJTServer" preferences created in init. beginInit reads isNotFirst, lastShopname,
     * lastAccount and TimeNow from it, and logOut resets values in it.
     */
    private SPUtils mSPUtils;

    private static final String TAG = "SDK";
    private String appName;
    private int reCount;

    /**
     * Throws instead of returning null, so a caller that skipped init fails here with a clear
     * message rather than later inside a DAO.
     */
    public Context getContext() {
        if (mCtx == null) {
            throw new RuntimeException("获取context对象失败，请重新初始化。");
        } else {
            return mCtx;
        }
    }
    private DHJTManager() {
    }

    /**
     * The second null test inside the class lock stops two threads that race on the first call
     * from both constructing an instance.
     */
    public static DHJTManager getInstance() {
        if(mDHJTManager == null) {
            synchronized(DHJTManager.class) {
                if(mDHJTManager == null) {
                    mDHJTManager = new DHJTManager();
                }
            }
        }
        return mDHJTManager;
    }
    /**
     * 如果有头信息需要增加请在map里面添加，map中value为key对应的值
     *
     * @param _ctx
     * @param map
     * @param loggingTimeout
     */
    public void init(Context _ctx, Map<String, String> map, LoggingTimeout loggingTimeout) {
        // This overload and the next one take the current user name from the stored lastAccount.
        // beginInit reads that same key from the same preferences, so its account comparison
        // checks the saved account against itself.
        SPUtils spUtils = new SPUtils("DHJTServer", _ctx);
        String username = spUtils.getString("lastAccount");
        init(_ctx,username,map,loggingTimeout);
    }

    public void init(Context _ctx, LoggingTimeout loggingTimeout) {
        SPUtils spUtils = new SPUtils("DHJTServer", _ctx);
        String username = spUtils.getString("lastAccount");
        init(_ctx,username,null,loggingTimeout);
    }

    /**
     * @param _ctx
     * @param currentUsename  当前需要登录的用户名，用来比对上次登录用户名
     * @param map
     * @param loggingTimeout
     */
    public void init(Context _ctx,String currentUsename, Map<String,String> map, final LoggingTimeout loggingTimeout) {
        // Order matters here. The context, DAOs and ServerParams values are set before initKey
        // starts, because the asynchronous beginInit reads mSPUtils, mCtx and _Current.
        mCtx = _ctx;

        mLoggingTimeout = loggingTimeout;

        mClientDao = new ClientDao(mCtx);

        mLogisticsDao = new LogisticsDao(mCtx);

        mUnionPayDao =new UnionPayDao(mCtx);
        mSPUtils = new SPUtils("DHJTServer", mCtx);

        // The map's entries become headers for HttpAsyncConnection requests. The two-argument init
        // overload passes null here.
        HttpAsyncConnection.initHeaders(map);

        ServerParams.getInstance();

        ServerParams._version = CommonUtils.getAppVersion(_ctx);

        ServerParams.getInstance()._isProd_for_mpos = true;

        // 设备标识不存在时生成并保存
        SPUtils spUtils = new SPUtils("phoneId", _ctx);
        // The device id is generated only once: a random UUID hashed with MD5Tool and saved under
        // "id" in the "phoneId" preferences. Later inits reuse it, so ServerParams.IMEI stays the
        // same across restarts while the preferences survive.
        String imei = spUtils.getString("id");
        if (TextUtils.isEmpty(imei)) {
            String s = UUID.randomUUID().toString();
            imei = MD5Tool.encode(s);
            spUtils.putString("id", imei);
        }
        ServerParams.IMEI = imei;

        // This timestamp is what beginInit compares with the saved TimeNow to decide whether the
        // old session is still usable.
        ServerParams.getInstance()._Current = System.currentTimeMillis();

        // Key setup completes through a callback, so init returns before the session decision is
        // made. Callers must wait for onError, inTime or outTime on their LoggingTimeout instead
        // of assuming a state when init returns.
        KeyUtil.getUtil().initKey(new KeyUtil.KeyCallBack() {
            @Override
            public void onSuccess() {
                beginInit(currentUsename,loggingTimeout);
            }

            @Override
            public void onFail(String err) {
                loggingTimeout.onError(err);
            }
        });
    }

    public void printUmsStat(){
        mUnionPayDao.printUmsStat();
    }

    /**
     * Each path ends in exactly one LoggingTimeout call. If isNotFirst is false, or no shop name
     * is saved, it calls outTime. If CommonUtils.isOneDay rejects _Current against TimeNow, it
     * wipes the session through logOut and then calls outTime. Otherwise it calls inTime only when
     * lastAccount equals currentUsename and ServerParams.resetParams succeeds. Example: init with
     * "userB" after "userA" logged in within the window gives outTime, and the saved data is not
     * cleared.
     */
    private void beginInit(String currentUsename,LoggingTimeout loggingTimeout) {
        long lastTime = mSPUtils.getLong("TimeNow");

        if (!mSPUtils.getBoolean("isNotFirst")) {
            mLoggingTimeout.outTime();
        } else {
            String shopname = mSPUtils.getString("lastShopname");
            String lastUserName = mSPUtils.getString("lastAccount");
            //判断上次登录用户名和本次初始化的用户名是否一致
            MyLog.e("初始化检测","上次登录用户："+lastUserName+" 需要比对用户："+currentUsename);
            if(TextUtils.isEmpty(shopname)){
                MyLog.e(TAG,"shopname is null");
                mLoggingTimeout.outTime();
            }else{
                MyLog.e("初始化检测","最近登录商户名为:"+shopname);
                if (CommonUtils.isOneDay(ServerParams.getInstance()._Current, lastTime)) {
                    if(lastUserName.equals(currentUsename) && ServerParams.getInstance().resetParams(mCtx)) {
                        mLoggingTimeout.inTime();
                    }else {
                        mLoggingTimeout.outTime();
                    }
                }else{
                    logOut();
                    mLoggingTimeout.outTime();
                }
            }
        }
    }

    /**
     * Returns an empty string when the package lookup fails. getContext throws if init has not
     * run.
     */
    public String getAppVersion(){
        String verionName = "";
        try {
            PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            verionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verionName;
    }
    /**
     * 检查网络环境
     *
     * @return
     */
    private boolean checkNetEnvironment(Context ctx) throws ContextNullException {
        if (ctx == null) {
            throw new ContextNullException();
        }
        return CommonUtils.checkNetEnvironment(ctx);
    }

    /**
     * 【登陆注册】
     * 无网络需要注意
     *
     * @param
     * @param cb
     */
    public void logging(ContentValues cv, ClientCallback cb) {
        // netOK starts as false, so the login request is sent only when the network check
        // positively succeeds.
        boolean netOK = false;
        try {
            netOK = checkNetEnvironment(mCtx);
        } catch (ContextNullException ex) {
            cb.fail(ex.getMessage());
        }
        if (netOK) {
            mClientDao.logging(cv, cb);
        } else {
            cb.onNetError();
        }
    }

    /**
     * 【登陆接口】
     *
     * @param _param
     * @param cb
     */
    public void loginSZ(ContentValues _param, ClientCallback cb) {
        // Defaults needSerialNum to true.
        loginSZ(_param, cb, true);
    }


    /**
     * needSerialNum is passed through unchanged to ClientDao.loginSZ.
     */
    public void loginSZ(ContentValues _param, ClientCallback cb, boolean needSerialNum) {

        boolean netOK = false;
        try {
            netOK = checkNetEnvironment(mCtx);
        } catch (ContextNullException ex) {
            cb.fail(ex.getMessage());
        }
        if (netOK) {
            mClientDao.loginSZ(_param, cb, needSerialNum);
        } else {
            cb.onNetError();
        }
    }



    /**
     * 【订单查询接口】
     *
     * @param cv
     * @param cb
     */
    public void query(final ContentValues cv, final QueryCallBack cb) {

        // The waybill number is read from the "itemid" key of cv. checkItemLength must pass before
        // any network check or request happens.
        final String itemid = cv.getAsString("itemid");
        if(checkItemLength(itemid)){
            cb.onFail("运单号不能超过30位");
            return ;
        }

        boolean netOK = false;
        try {
            netOK = checkNetEnvironment(mCtx);
        } catch (ContextNullException ex) {
            cb.onFail(ex.getMessage());
        }
        if (netOK) {
            mLogisticsDao.query(cv, cb);
        } else {
            cb.onNetError();
        }
    }


    /**
     * 【普通入库】
     *
     * @param _accountName 出单员
     * @param cv
     * @param cb
     */

    public void placeInNormal(String _accountName, ContentValues cv, final QueryCallBack cb) {
        // Same guard as query: an over-long "itemid" is rejected through onFail, and no network
        // check or request follows.
        final String itemid = cv.getAsString("itemid");
        if(checkItemLength(itemid)){
            cb.onFail("运单号不能超过30位");
            return ;
        }

        boolean netOK = false;
        try {
            netOK = checkNetEnvironment(mCtx);
        } catch (ContextNullException ex) {
            cb.onFail(ex.getMessage());
        }
        if (netOK) {
            mLogisticsDao.place(_accountName, cv, cb);
        } else {
            cb.onNetError();
        }
    }


    /**
     * 【禁用CB订单】
     *
     * @param disableCBOrder 运单号
     * @param cb
     */

    public void disableCBOrder(final String disableCBOrder, final QueryCallBack cb) {

        // Here the waybill number comes in as a parameter instead of through ContentValues.
        if(checkItemLength(disableCBOrder)){
            cb.onFail("运单号不能超过30位");
            return ;
        }


        boolean netOK = false;
        try {
            netOK = checkNetEnvironment(mCtx);
        } catch (ContextNullException ex) {
            cb.onFail(ex.getMessage());
        }
        if (netOK) {
            mLogisticsDao.disableCBOrder(disableCBOrder, cb);
        } else {
            cb.onNetError();
        }
    }

    /**
     * 【合单入库查询接口】
     *
     * @param accountName 出单员账号
     * @param itemid      运单号列表
     * @param cv          基本参数
     * @param cb
     */
    public void placeInMerge(String accountName, final List<String> itemid, ContentValues cv, final MergeCallback cb) {

        // Every id in the list is checked before any network work. The first id over 30 characters
        // aborts the whole merge with a single onFail. An empty list passes the loop and goes to
        // the DAO as is.
        for (String s:itemid){
            boolean flag = checkItemLength(s);
            if(flag){
                cb.onFail("运单号不能超过30位");
                return ;
            }
        }


        try {
            boolean netOK = checkNetEnvironment(mCtx);
            if (netOK) {
                // A MergeSizeException from mergequery is converted to onFail with its message, so
                // it never reaches the caller as an exception.
                try {
                    mLogisticsDao.mergequery(accountName, itemid, cv, cb);
                } catch (MergeSizeException ex) {
                    ex.printStackTrace();
                    cb.onFail(ex.getMessage());
                }
            } else {
                cb.onNetError();
            }
        } catch (ContextNullException ex) {
            ex.printStackTrace();
            cb.onFail(ex.getMessage());
        }

    }


    /**
     * 【快捷入库】
     *
     * @param _accountName 出单员
     * @param cv
     * @param cb
     */
    public void placeInQuick(String _accountName, ContentValues cv,final QueryCallBack cb) {

        // Quick placement uses the same length guard and network gate as normal placement, then
        // goes to LogisticsDao.quickPlace.
        final String itemid = cv.getAsString("itemid");
        if(checkItemLength(itemid)){
            cb.onFail("运单号不能超过30位");
            return ;
        }

        boolean netOK = false;

        try {
            netOK = checkNetEnvironment(mCtx);
        } catch (ContextNullException ex) {
            cb.onFail(ex.getMessage());
        }
        if (netOK) {
            mLogisticsDao.quickPlace(_accountName, cv, cb);
        } else {
            cb.onNetError();
        }
    }

    /**
     * 【订单支付接口】
     *
     * @param _payerID
     * @param itemID   运单号
     * @param cv
     * @param cb
     */
    public void payInNormal(String _payerID, String itemID, ContentValues cv, final PayOrderCallBack cb) {
            // Uses pay type 0 when the caller gives none.
            payInNormal(_payerID, itemID,0, cv, cb);
    }

    /**
     * 【订单支付接口】
     *
     * @param _payerID
     * @param itemID   运单号
     * @param payType  支付方式
     * @param cv
     * @param cb
     */
    public void payInNormal(String _payerID, String itemID,int payType, ContentValues cv, final PayOrderCallBack cb) {
        // If the context is null, the failure goes to onFail with the exception message. If the
        // network check returns false, onNetError is called and no payment request is sent.
        try {
            if (checkNetEnvironment(mCtx)) {
                mUnionPayDao.payInNormal(_payerID,itemID, payType, cv, cb);
            } else {
                cb.onNetError();
            }
        } catch (ContextNullException ex) {
            ex.printStackTrace();
            Bundle bundle = new Bundle();
            bundle.putString("message", ex.getMessage());
            bundle.putInt("code", 1);
            cb.onFail(ex.getMessage());
        }
    }

    /**
     * Forwards cv to UnionPayDao.payOrder behind the same network gate; no waybill length check is
     * made here.
     */
    public void payOrder(ContentValues cv, final PayOrderCallBack cb) {
        try {
            if (checkNetEnvironment(mCtx)) {
                mUnionPayDao.payOrder(cv, cb);
            } else {
                cb.onNetError();
            }
        } catch (ContextNullException ex) {
            ex.printStackTrace();
            Bundle bundle = new Bundle();
            bundle.putString("message", ex.getMessage());
            bundle.putInt("code", 1);
            cb.onFail(ex.getMessage());
        }
    }

    public void payInLiscens(String _payerID, String itemID, ContentValues cv, final LicensListener cb) {
        // Uses pay type 0 when the caller gives none.
        payInLiscens(_payerID, itemID,0, cv, cb);
    }

    public void payInLiscens(String _payerID, String itemID,int payType, ContentValues cv, final LicensListener cb) {
        try {
            if (checkNetEnvironment(mCtx)) {
                mUnionPayDao.licens(_payerID, itemID, cv, cb);
            } else {
                cb.onNetError();
            }
        } catch (ContextNullException ex) {
            ex.printStackTrace();
            Bundle bundle = new Bundle();
            bundle.putString("message", ex.getMessage());
            bundle.putInt("code", 1);
            cb.onFail(ex.getMessage());
        }
    }

    /**
     * Forwards payTicket and payType to UnionPayDao.licensComplete behind the same network gate
     * and null-context handling as payInLiscens.
     */
    public void liscensComplete(String payTicket,String payType,ContentValues cv, final LicensListener cb) {
        try {
            if (checkNetEnvironment(mCtx)) {
                mUnionPayDao.licensComplete(payTicket,payType,cv, cb);
            } else {
                cb.onNetError();
            }
        } catch (ContextNullException ex) {
            ex.printStackTrace();
            Bundle bundle = new Bundle();
            bundle.putString("message", ex.getMessage());
            bundle.putInt("code", 1);
            cb.onFail(ex.getMessage());
        }
    }

    /**
     * Sends payTicket to UnionPayDao.liscensCancel; liscensCancelComplete below follows the same
     * pattern with licensCancelComplete.
     */
    public void liscensCancel(String payTicket, ContentValues cv, final LicensListener cb) {
        try {
            if (checkNetEnvironment(mCtx)) {
                mUnionPayDao.liscensCancel(payTicket,cv, cb);
            } else {
                cb.onNetError();
            }
        } catch (ContextNullException ex) {
            ex.printStackTrace();
            Bundle bundle = new Bundle();
            bundle.putString("message", ex.getMessage());
            bundle.putInt("code", 1);
            cb.onFail(ex.getMessage());
        }
    }
    public void liscensCancelComplete(String payTicket, ContentValues cv, final LicensListener cb) {
        try {
            if (checkNetEnvironment(mCtx)) {
                mUnionPayDao.licensCancelComplete(payTicket, cv, cb);
            } else {
                cb.onNetError();
            }
        } catch (ContextNullException ex) {
            ex.printStackTrace();
            Bundle bundle = new Bundle();
            bundle.putString("message", ex.getMessage());
            bundle.putInt("code", 1);
            cb.onFail(ex.getMessage());
        }
    }

    /**
     * 【快捷支付下单】
     *
     * @param _payerID   付款人ID
     * @param signSerial 协议号
     * @param _itemID    运单号
     * @param cv
     * @param cb         成功回调信息
     */
    public void payInQuick(String _payerID, String signSerial, String _itemID, ContentValues cv, final PayOrderCallBack cb) {
        // Uses fast pay type 0 when the caller gives none.
        payInQuick(_payerID, signSerial, _itemID, 0,cv, cb);
    }

    /**
     * 【快捷支付下单】
     *
     * @param _payerID    付款人ID
     * @param signSerial  协议号
     * @param _itemID     运单号
     * @param fastPayType 快捷支付方式
     * @param cv
     * @param cb          成功回调信息
     */
    public void payInQuick(String _payerID, String signSerial, String _itemID, int fastPayType, ContentValues cv, final PayOrderCallBack cb) {

        // The waybill length is checked before the network, so an over-long id fails at once even
        // when offline.
        if(checkItemLength(_itemID)){
            cb.onFail("运单号不能超过30位");
            return ;
        }

        try {
            if (checkNetEnvironment(mCtx)) {
                mUnionPayDao.payInQuick(_payerID, signSerial, _itemID,fastPayType, cv, cb);
            } else {
                cb.onNetError();
            }
        } catch (ContextNullException ex) {
            ex.printStackTrace();
            Bundle bundle = new Bundle();
            bundle.putString("message", ex.getMessage());
            bundle.putInt("code", 1);
            cb.onFail(ex.getMessage());
        }
    }

    public void getUmsVersion(final PayOrderCallBack cb) {
        try {
            if (checkNetEnvironment(mCtx)) {
                // Passes the stored context itself to the DAO, not just the callback.
                mUnionPayDao.getUmsVersion(mCtx,cb);
            } else {
                cb.onNetError();
            }
        } catch (ContextNullException ex) {
            ex.printStackTrace();
            Bundle bundle = new Bundle();
            bundle.putString("message", ex.getMessage());
            bundle.putInt("code", 1);
            cb.onFail(ex.getMessage());
        }

    }

    /**
     * 修改密码
     * @param oldPwd
     * @param newPwd
     * @param cb
     */

    public void editPassword(String oldPwd, String newPwd,final EditpasswordCallback cb){
        // EditpasswordCallback reports failures through onError, so a null context is routed
        // there.
        try {
            if (checkNetEnvironment(mCtx)) {
                mUnionPayDao.editPassword(oldPwd,newPwd,cb);
            } else {
                cb.onNetError();
            }
        } catch (ContextNullException ex) {
            ex.printStackTrace();
            Bundle bundle = new Bundle();
            bundle.putString("message", ex.getMessage());
            bundle.putInt("code", 1);
            cb.onError(ex.getMessage());
        }
    }


    /**
     * 【合单支付】
     *
     * @param _payerID
     * @param _itemid  运单号列表
     * @param cv
     * @param cb
     */
    public void payInMerge(String _payerID, List<String> _itemid, ContentValues cv, final PayOrderCallBack cb) {
        // Uses pay type 0 when the caller gives none.
        payInMerge(_payerID, _itemid,0, cv, cb);
    }

    /**
     * 【合单支付】
     *
     * @param payType   支付方式
     *
     */
    public void payInMerge(String _payerID, List<String> _itemid,int payType, ContentValues cv, final PayOrderCallBack cb) {

        // Same all-or-nothing length check as placeInMerge: one over-long id rejects the whole
        // payment before any request is made.
        for (String s:_itemid){
            boolean flag = checkItemLength(s);
            if(flag){
                cb.onFail("运单号不能超过30位");
                return ;
            }
        }

        try {
            if (checkNetEnvironment(mCtx)) {
                mUnionPayDao.payInMerge(_payerID, _itemid,payType, cv, cb);
            } else {
                cb.onNetError();
            }
        } catch (ContextNullException ex) {
            ex.printStackTrace();
            Bundle bundle = new Bundle();
            bundle.putString("message", ex.getMessage());
            cb.onFail(ex.getMessage());
        }
    }


    /**
     * 统一支付接口 【普通支付】
     *
     * @param eBillNo
     */
    public void payInSplit(String eBillNo, ContentValues cv, final PayOrderCallBack cb) {
        // Uses pay type 0 when the caller gives none.
        payInSplit(eBillNo,0,cv,cb);
    }

    /**
     * 统一支付接口 【普通支付】
     *
     * @param eBillNo
     * @param payType   支付方式
     *
     */
    public void payInSplit(String eBillNo,int payType, ContentValues cv, final PayOrderCallBack cb) {
        // eBillNo is passed on without the 30-character check applied to waybill numbers.
        try {
            if (checkNetEnvironment(mCtx)) {
                mUnionPayDao.payInSplit(eBillNo,payType, cv, cb);
            } else {
                cb.onNetError();
            }
        } catch (ContextNullException ex) {
            cb.onFail(ex.getMessage());
        }
    }


    /**
     * 统一支付接口 【查询分单】
     *
     * @param cv
     */
    public void splitQuery(ContentValues cv, final QueryCallBack cb) {
        // The split query needs "itemid" in cv; it is length-checked before the network gate.
        final String itemid = cv.getAsString("itemid");
        if(checkItemLength(itemid)){
            cb.onFail("运单号不能超过30位");
            return ;
        }
        try {
            if (checkNetEnvironment(mCtx)) {
                mLogisticsDao.splitQuery(cv, cb);
            } else {
                cb.onNetError();
            }
        } catch (ContextNullException e) {

            e.printStackTrace();
            cb.onFail(e.getMessage());
        }
    }


    /**
     * 查询支付信息
     */

    public void queryPayResult(String sdkShopPayId, Bundle extras, final QueryCallBack cb) {
        // Goes straight to UnionPayDao with no network check or length check; DAO creation by init
        // is still required.
        mUnionPayDao.queryPayResult(sdkShopPayId, extras, cb);
    }


    /**
     * Paging position, count and pay state are passed unchanged to the DAO.
     */
    public void queryBatchPayResult(String seq, String begtime, final int curPos, final int qryNum, final Action.PAYSTATE state, final QueryCallBack cb) {
        mUnionPayDao.queryBatchPayResult(seq, begtime, curPos, qryNum, state, cb);
    }

    /**
     * 普通支付订单撤销 【普通撤销】
     *
     * @param
     */
    public void cancelTransaction(String _itemid, ContentValues cv, final CancelCallback cb) {
        // CancelCallback reports failures as a Bundle, with the text under the "message" key.
        if(checkItemLength(_itemid)){
            Bundle bundle = new Bundle();
            bundle.putString("message","运单号不能超过30位");
            cb.onCancelFail(bundle);
            return;
        }
        try {
            if (checkNetEnvironment(mCtx)) {
                mUnionPayDao.cancelTransaction(_itemid, cv, cb);
            } else {
                cb.onNetError();
            }
        } catch (ContextNullException e) {
            e.printStackTrace();
            Bundle bundle = new Bundle();
            bundle.putString("message", e.getMessage());
            cb.onCancelFail(bundle);
        }
    }


    /**
     * 快捷支付交易撤销查询 【快捷撤销】
     *
     * @param _itemid
     * @param cv
     */
    public void quickCancelQuery(String _itemid, ContentValues cv, final QueryCallBack cb) {
        if(checkItemLength(_itemid)){
            cb.onFail("运单号不能超过30位");
            return ;
        }
        try {
            if (checkNetEnvironment(mCtx)) {
                mUnionPayDao.quickCancelQuery(_itemid, cv, cb);
            } else {
                cb.onNetError();
            }
        } catch (ContextNullException e) {
            e.printStackTrace();
            cb.onFail(e.getMessage());
        }
    }


    /**
     * 普通支付订单撤销 【普通撤销】
     *
     * @param
     */
    public void cancelTransaction(String _itemid, final CancelCallback cb) {

        // This overload has no ContentValues and calls the DAO's two-argument cancelTransaction.
        if(checkItemLength(_itemid)){
            Bundle bundle = new Bundle();
            bundle.putString("message","运单号不能超过30位");
            cb.onCancelFail(bundle);
            return ;
        }
        try {
            if (checkNetEnvironment(mCtx)) {
                mUnionPayDao.cancelTransaction(_itemid, cb);
            } else {
                cb.onNetError();
            }
        } catch (ContextNullException e) {
            e.printStackTrace();
            Bundle bundle = new Bundle();
            bundle.putString("message",e.getMessage());
            cb.onCancelFail(bundle);
        }
    }

    /**
     * 【获取用户信息】
     *
     * @return
     */
    public  ContentValues getLoggedData() {
        // Reads from a preferences file named after ServerParams._employeeID, so the result
        // depends on which employee is currently set there. Six fields are copied as stored.
        SPUtils spUtils = new SPUtils(ServerParams.getInstance()._employeeID, mCtx);
        ContentValues cv = new ContentValues();
        cv.put("shopname", spUtils.getString("shopname"));
        cv.put("account", spUtils.getString("account"));
        cv.put("mobile", spUtils.getString("mobile"));
        cv.put("siteid", spUtils.getString("siteid"));
        cv.put("sitename", spUtils.getString("sitename"));
        cv.put("logisticname", spUtils.getString("logisticname"));
        return cv;
    }


    /**
     * 【用户注销】
     * 清除本地内容就可以
     */
    public void logOut() {
        // Clearing isNotFirst makes the next beginInit go straight to outTime.
        if(mSPUtils!=null){
            mSPUtils.putBoolean("isNotFirst", false);
        }
        // The per-employee data and the saved lastAccount are cleared only when an employee id is
        // known; otherwise only the flag above is reset.
        if (ServerParams.getInstance()._employeeID != null) {
            SPUtils spUtils = new SPUtils(ServerParams.getInstance()._employeeID, mCtx);
            spUtils.clear();
            mSPUtils.putString("lastAccount","");
        }
    }

    /**
     * 【设置设备信息】
     */
    public void setDevice() {
        // The keys billsMID, billsTID and isProd come from ServerParams, and init always sets
        // isProd to true. The listener body is empty, so the service result is not used.
        Bundle bundle = new Bundle();
        bundle.putString("billsMID", ServerParams.getInstance()._shopID_for_mpos);
        bundle.putString("billsTID", ServerParams.getInstance()._mobileID_for_mpos);
        bundle.putBoolean("isProd", ServerParams.getInstance()._isProd_for_mpos);
        MyService myService = new MyService();
        myService.setDevice(bundle, new MyService.MyListener() {
            @Override
            public void umsServiceResult(Bundle b) {

            }
        });
    }

    /**
     * [重新打印面单]
     */

    public void rePrintOrder(BaseHistoryBean bean, QueryOrderCallBack cb) {
        // Reprint and the bean-based cancel below go straight to their DAOs, with no network check
        // or length check.
        mLogisticsDao.rePrintOrder(bean, cb);
    }

    /**
     * [撤销]
     */

    public void cancelTransaction(BaseHistoryBean bean, CancelCallback cb) {
        mUnionPayDao.cancelTransaction(bean, cb);
    }


    /**
     * 查询订单信息
     *
     * @param type
     * @param isMain 是否是主单号
     * @param _itemid 运单号
     * @param cb
     */
    public void queryOrderInfo(final int type, final boolean isMain, String _itemid, final QueryOrderCallBack cb) {

        // A waybill-length failure is reported through fail with a Bundle carrying "message".
        if(checkItemLength(_itemid)){
            Bundle bundle = new Bundle();
            bundle.putString("message","运单号不能超过30位");
            cb.fail(bundle);
            return ;
        }

        try {
            if (checkNetEnvironment(mCtx)) {
                mLogisticsDao.queryOrderInfo(type, isMain, _itemid, cb);
            } else {
                cb.onNetError();
            }
        } catch (ContextNullException e) {
            Bundle bundle = new Bundle();
            bundle.putString("message", e.getMessage());
            e.printStackTrace();
            cb.fail(bundle);
        }

    }


    /**
     * @param _itemid 运单号
     * @param cb
     */
    public void queryOrderInfo(String _itemid, final QueryOrderCallBack cb) {

        // This overload skips the length check and forwards the id alone.
        try {
            if (checkNetEnvironment(mCtx)) {
                mLogisticsDao.queryOrderInfo(_itemid, cb);
            } else {
                cb.onNetError();
            }
        } catch (ContextNullException e) {
            Bundle bundle = new Bundle();
            bundle.putString("message", e.getMessage());
            e.printStackTrace();
            cb.fail(bundle);
        }

    }


    /**
     * 【登陆加查询】
     *
     * @param ct
     * @param cb
     */
    public void loginAndQuery(final ContentValues ct, final QueryCallBack cb) {
        // Runs two requests in a row. First logging with the given values, then, only on login
        // success, query with the same values, so query's own length and network checks happen
        // after login. On failure it tries to read "msg" from a JSON body and otherwise forwards
        // the raw text. Example: {"msg":"x"} gives "x", and plain text that is not JSON is passed
        // through unchanged.
        final ContentValues cv = ct;
        logging(cv, new ClientCallback() {

            @Override
            public void fail(String s) {
                if(cb!=null) {
                    try {
                        JSONObject json = new JSONObject(s);
                        s = json.getString("msg");
                        cb.onFail(s);
                    } catch (Exception e) {
                        cb.onFail(s);
                    }
                }
            }

            @Override
            public void success(String s) {
                query(cv, cb);
            }

            @Override
            public void onNetError() {
                cb.onNetError();
            }
        });
    }


    /**
     * 【退货接口】
     *
     * @param context
     * @param map
     * @param cb
     */
    public void refund(final Context context, final Bundle map, final RefundCallBack cb) {

        try {
            if (checkNetEnvironment(mCtx)) {
                // Both the caller's context and the map go to LogisticsDao.refund; the stored mCtx
                // is used only for the network check.
                mLogisticsDao.refund(context, map, cb);
            } else {
                cb.onNetError();
            }
        } catch (ContextNullException e) {
            e.printStackTrace();
        }

    }

    /**
     * 【登录并使用运单号查询】
     *
     * @param cv
     * @param cb
     */

    public void returnQueryAndLogin(final ContentValues cv, final ReturnQueryAndLoginCallBack cb) {
        // On login success the callback gets onLoginSuccess first, then returnQuery runs with the
        // "itemid" from cv and reports onQuerySuccess, onQueryFail or onNetError. A login failure
        // ends the chain at onLoginFail.
        logging(cv, new ClientCallback() {
            @Override
            public void success(String s) {
                cb.onLoginSuccess(s);
                returnQuery(cv.getAsString("itemid"), new ArtificialSendCallback() {

                    @Override
                    public void onNetError(String s) {
                        cb.onNetError();
                    }

                    @Override
                    public void success(Bundle map) {
                        cb.onQuerySuccess(map);
                    }

                    @Override
                    public void fail(Bundle bundle) {
                        cb.onQueryFail(bundle);
                    }
                });
            }

            @Override
            public void fail(String s) {
                cb.onLoginFail(s);
            }

            @Override
            public void onNetError() {
                cb.onNetError();
            }
        });
    }


    /**
     * 【人工发货】
     *
     * @param orderNo 运单号
     */

    public void returnQuery(String orderNo, final ArtificialSendCallback cb) {

        // ArtificialSendCallback takes a Bundle on failure, so the length message goes under
        // "message".
        if(checkItemLength(orderNo)){
            Bundle bundle = new Bundle();
            bundle.putString("message","运单号不能超过30位");
            cb.fail(bundle);
            return ;
        }

        try {
            if (checkNetEnvironment(mCtx)) {
                mLogisticsDao.returnQuery(orderNo, cb);
            } else {
                // This callback's onNetError takes a message string, unlike the other callbacks
                // here.
                cb.onNetError("网络错误，请检查网络");
            }
        } catch (ContextNullException e) {
            e.printStackTrace();
            Bundle bundle = new Bundle();
            bundle.putString("message", e.getMessage());
            cb.fail(bundle);
        }
    }

    /**
     * Returns true when the id is too long. The limit is more than 30 characters, so a
     * 30-character id passes and a 31-character id is rejected. A null id throws
     * NullPointerException, so callers must supply one.
     */
    private boolean checkItemLength(String itemId){
        return itemId.length()>30;
    }

    /**
     * 获取设备编号
     * @param cb
     */
    public void getDeviceId(final GetDeviceIdCallBack cb){
        try {
            if(checkNetEnvironment(mCtx)){
                mLogisticsDao.getDeviceId(cb);
            } else{
                cb.onNetError();
            }
        } catch (ContextNullException e) {
            e.printStackTrace();
        }
    }

    /**
     * [post with myAction]
     * @param cv
     * @param action
     * @param cb
     */
    public void postWithMyAction(ContentValues cv,String action,final DHJTNetWorkCallBack cb){
        // action is forwarded unchanged to LogisticsDao.postWithMyAction alongside cv.
        try {
            if(checkNetEnvironment(mCtx)){
                mLogisticsDao.postWithMyAction(cv,action,cb);
            } else {
                cb.onNetError();
            }
        } catch (ContextNullException e) {
            e.printStackTrace();
        }
    }

    /**
     * Kept only in memory on the singleton and not saved to preferences, so it must be set again
     * after the process restarts.
     */
    public void setAppname(String name){
        this.appName = name;
    }

    public String getAppname(){
        return appName;
    }


    /**
     * Zero-pads the counter to six digits. Example: a stored 41 becomes 42 and is returned as
     * "000042".
     */
    public String createMessageId(){
        DecimalFormat df = new DecimalFormat("000000");
        return df.format(getMessageID());
    }

    /**
     * The problem-history and problem-type methods below hand off directly to the ProblemManager
     * singleton, with no network check.
     */
    public ArrayList<ProblemHistroy> getAllProblemHistroy(){
        return  ProblemManager.getManager().getAllHistroy();
    }
    /**
     * Read, increment, wrap and store happen under the instance lock, so concurrent callers in
     * this process get distinct values. The value goes back to 0 after 999999: a stored 999999
     * becomes 1000000, which exceeds the limit, so 0 is saved and returned.
     */
    public synchronized long getMessageID(){
        SPUtils sp = new SPUtils("DHJTServer", mCtx);
        long id = sp.getLong("MessageID");
        id = id + 1;
        if (id > 999999) {
            id = 0;
        }
        sp.putLong("MessageID",id);
        return id;
    }
    public ArrayList<ProblemType> getAllProblemType(){
        return ProblemManager.getManager().getAllType();
    }

    public void cleanProblemHistroy(){
        ProblemManager.getManager().cleanHisTroy();
    }


    public void uploadProblem(ProblemHistroy histroy,ProblemManager.CallBack callBack){
        ProblemManager.getManager().uploadProblem(histroy,callBack);
    }
    /**
     * Returns a fixed SDK version string, independent of the host app version returned by
     * getAppVersion.
     */
    public String showVersion(){
        return "4.3.8";
    }

    /**
     * 【查询余额】
     * @param cb
     */
    public void balanceQuery(final BalanceQueryCallBack cb){
        // This callback uses onNetWorkError. A null context is reported as a fixed not-logged-in
        // message instead of the exception text.
        try {
            if (checkNetEnvironment(mCtx)) {
                mUnionPayDao.balanceQuery(cb);
            }else {
                cb.onNetWorkError();
            }
        } catch (ContextNullException e) {
            e.printStackTrace();
            cb.onFail("未登录");
        }

    }
    /**
     * 【批量余额查询&&余额打印】
     * @param _payerID
     * @param cb
     */
    public void printBalance(String _payerID,final DHJTCallBack cb){
        // DHJTCallBack takes a Bundle on failure; a null context gives a fixed "message" value.
        try {
            if (checkNetEnvironment(mCtx)) {
                mUnionPayDao.printBalance(_payerID,cb);
            } else {
                cb.onNetError();
            }
        } catch (ContextNullException e) {
            e.printStackTrace();
            Bundle bundle = new Bundle();
            bundle.putString("message","未登录");
            cb.onFail(bundle);
        }
    }

    /**
     * 查询支付历史
     * @param bean
     * @param cb
     */
    public void queryHistory(QueryHistoryBean bean,final QueryHistroyCallback cb){
        // Both queryHistory overloads report a null context with the same fixed message. This one
        // takes its criteria from the bean, the next one from explicit paging values.
        try {
            if (checkNetEnvironment(mCtx)) {
                mUnionPayDao.queryHistory(bean,cb);
            }else {
                cb.onNetError();
            }
        } catch (ContextNullException e) {
            e.printStackTrace();
            cb.onFail("尚未登录或登录超时");
        }
    }

    /**
     * query history without bean
     * @param pageNo  the page number
     * @param pageSize the page size
     * @param beginTime  begin time
     * @param cb  callback body
     */
    public void queryHistory(int pageNo,int pageSize,String beginTime,final QueryHistroyCallback cb){
        try {
            if (checkNetEnvironment(mCtx)) {
                mUnionPayDao.queryHistory(pageNo,pageSize,beginTime,cb);
            }else {
                cb.onNetError();
            }
        } catch (ContextNullException e) {
            e.printStackTrace();
            cb.onFail("尚未登录或登录超时");
        }
    }
    /**
     * [自动续费扣款]
     * @param _payerID
     * @param signSeid
     * @param batchID
     * @param orderCoverAmt
     * @param orderWithdrawAmt
     * @param orderTion
     * @param monthlyAmountLimit
     * @param fastPayType
     * @param cb
     */

    public void payOrderWithUms(String _payerID, String signSeid, String batchID,final String orderCoverAmt,final String orderWithdrawAmt, final String orderTion, String monthlyAmountLimit, int fastPayType, final AutoQuickPayCallBack cb){
        // The amount values and the monthly limit are passed on as strings, without any parsing
        // here.
        try {
            if (checkNetEnvironment(mCtx)) {
                mUnionPayDao.payOrderWithUms(_payerID, signSeid, batchID, orderCoverAmt, orderWithdrawAmt, orderTion, monthlyAmountLimit, fastPayType, cb);
            } else {
                cb.onNetError();
            }
        } catch (ContextNullException e) {
            e.printStackTrace();
            cb.onFail("未登录不可调用支付");
        }
    }

    /**
     * [人工查询银联自动续费的订单]
     * @param orderSerial 订单号
     * @param _payerID
     * @param signSeid
     * @param cb
     */
    public void queryUmsOrderInfo(String orderSerial, String _payerID, String signSeid,final ArtificialSendCallback cb){
        // A null context is reported through fail with a fixed message, and no network gives
        // onNetError with a text.
        try {
            if (checkNetEnvironment(mCtx)) {
                mUnionPayDao.queryUmsOrderInfo(orderSerial, _payerID, signSeid, cb);
            } else {
                cb.onNetError("请检查网络连接");
            }
        } catch (ContextNullException e) {
            e.printStackTrace();
            Bundle bundle = new Bundle();
            bundle.putString("message","未登录");
            cb.fail(bundle);
        }
    }
}
