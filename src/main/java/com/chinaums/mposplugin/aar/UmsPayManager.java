/*
 * Serves as the singleton entry point through which a host app drives the payment plugin. init
 * reads the device type and configures portrait or landscape pages, initializes a fixed list of
 * managers, sets isInited, and starts UploadEleSignatureService. umspay needs a successful init
 * first: it validates the request bundle, then either answers the listener at once with a failure
 * Bundle or stores the listener and launches the plugin activity with the bundle.
 * getQueryOrderInfo sends a background order query through NetManager and maps the server
 * response, or a timeout or failure, into a result Bundle with a ums_response JSON string.
 */
package com.chinaums.mposplugin.aar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.chinaums.mposplugin.Const;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.ServerRequester;
import com.chinaums.mposplugin.activity.UmsMposActivity;
import com.chinaums.mposplugin.activity.UmsMposLandscapeActivity;
import com.chinaums.mposplugin.KeyHolder;
import com.chinaums.mposplugin.SessionStore;
import com.chinaums.mposplugin.DefaultNetworkCallback;
import com.chinaums.mposplugin.NetworkCallback;
import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.app.NetManager;
import com.chinaums.mposplugin.PluginUtils;
import com.chinaums.mposplugin.EnvironmentDetector;
import com.chinaums.mposplugin.DialogUtils;
import com.chinaums.mposplugin.LogUtil2;
import com.chinaums.mposplugin.TransactionResultBundles;
import com.chinaums.mposplugin.TradeRequestChecker;
import com.chinaums.mposplugin.PhoneRule;
import com.chinaums.mposplugin.EnvConfigurator;
import com.chinaums.mposplugin.AppConfig;
import com.chinaums.mposplugin.PageTable;
import com.chinaums.mposplugin.model.TransactionDetailResultInfo;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.net.action.ThirdPartyGetOrderInfoAction;
import com.chinaums.mposplugin.net.base.BaseRequest;
import com.chinaums.mposplugin.net.base.BaseResponse;
import com.chinaums.mposplugin.ConfigManager;
import com.chinaums.mposplugin.ScreenUtil;
import com.chinaums.mposplugin.service.UploadEleSignatureService;
import com.chinaums.mposplugin.DriverInfoHolder;
import com.chinaums.mposplugin.Initializable;
import com.chinaums.mposplugin.util.MySlf4jLog;
import com.chinaums.mposplugin.LocationHolder;
import com.chinaums.umsswipe.drivers.UmsSwipeDriverFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 支付
 *
 */
public class UmsPayManager {

    /**
     * Shared by every method here, always written through MySlf4jLog rather than directly.
     */
    protected static final Logger logger = LoggerFactory.getLogger(UmsPayManager.class);

    /**
     * Created eagerly at class load, so all callers share one instance and its state (listener,
     * isInited) for the life of the process.
     */
    private static UmsPayManager instance = new UmsPayManager();

    private Activity mActivity;

    /**
     * 支付回调接口
     */
    private IUmsPayListener mIUmsPayListener;

    private ServerRequester mNetManager;

    /**
     * 初始化成功标识
     */
    private boolean isInited = false;

    /**
     * Private so that the static instance is the only one.
     */
    private UmsPayManager() {

    }

    /**
     * Always returns the instance created at class load; nothing is built lazily here.
     */
    public static synchronized UmsPayManager getInstance() {
        return instance;
    }

    /**
     * 初始化方法
     *
     * @param context 上下文
     */
    public void init(Context context) {
        // Every setup step sits in this try; any exception, including a missing meta-data bundle,
        // is swallowed and leaves isInited false, so umspay will refuse requests, while the
        // signature upload service below is still started.
        try {
            //日志打印
            MySlf4jLog.canPrint = true;

            //更新Context
            MyApplication.setAppContext(context);

            //初始化日志
            MyApplication.configureLog();

            //获取Manifest配置信息
            String deviceType = null;
            // Without GET_META_DATA, ApplicationInfo.metaData is not populated, so DeviceType
            // could not be read.
            int flags = PackageManager.GET_META_DATA;

            // Uses the application context's package name, so the meta-data comes from the host
            // app's manifest.
            ApplicationInfo ai = context.getApplicationContext().getPackageManager().getApplicationInfo(context.getApplicationContext().getPackageName(), flags);
            Bundle bundle = ai.metaData;
            deviceType = bundle.getString("DeviceType");
            // A missing or empty DeviceType leaves isPad at its previous value instead of
            // resetting it to phone.
            if (StringUtils.isNotEmpty(deviceType)) {
                // Case-insensitive match: "pad" or "PAD" gives true (landscape), while any other
                // non-empty value such as "Phone" gives false (portrait).
                AppConfig.isPad = "Pad".equalsIgnoreCase(deviceType);
            }
            MySlf4jLog.debug(logger, "##当前的设备是否是pad，Env.isPadVersion = " + AppConfig.isPad);

            //按设备类型配置
            if (!AppConfig.isPad) {
                // The same isPad flag later picks UmsMposActivity or UmsMposLandscapeActivity in
                // umspay, so the page table and the launched activity stay consistent.
                EnvConfigurator.getInstance().configure(context, PageTable.portraitPages);
            } else {
                EnvConfigurator.getInstance().configure(context, PageTable.landscapePages);
            }

            //设置运行环境
            AppConfig.environment = Const.Environment2.aarProd;

            //打印日志
            if (Const.Environment2.aarTest.equals(AppConfig.environment) || Const.Environment2.uat.equals(AppConfig.environment) || Const.Environment2.aarGreen.equals(AppConfig.environment)) {
                UmsSwipeDriverFactory.canPrintLog = true;
            }

            //初始化Manager
            Initializable[] managers = new Initializable[]{ConfigManager.getInstance(), ScreenUtil.getInstance(), DriverInfoHolder.getInstance(),
                    NetManager.getInstance(), KeyHolder.getInstance(), SessionStore.getInstance(), LocationHolder.getInstance()};

            // Managers are initialized in array order, ConfigManager first and LocationHolder
            // last; if one throws, the later ones are skipped and isInited stays false.
            for (Initializable mgr : managers) {
                // The application context is passed rather than the caller's context, so managers
                // do not keep a reference to an Activity.
                mgr.initialize(context.getApplicationContext());
            }

            //判断 uposservice是否已安装
            if (EnvironmentDetector.isUposInstalled(context.getApplicationContext(), false)) {
                // Runs only when EnvironmentDetector reports the upos service as installed;
                // otherwise the result is just logged.
                DriverInfoHolder.onUapiInstalled();
                LogUtil2.log("DeviceUtil.isUapiInstalled = true");
            } else {
                LogUtil2.log("DeviceUtil.isUapiInstalled = false");
            }

            // Reached only when every step above finished without an exception; umspay checks this
            // flag before doing anything.
            isInited = true;
        } catch (Exception e) {
        }

        //启动签名上送服务
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8.0 (O) onward, a plain startService from the background is restricted,
            // so startForegroundService is used; such a service must call startForeground soon
            // after it starts.
            MyApplication.getAppContext().startForegroundService(new Intent(MyApplication.getAppContext(), UploadEleSignatureService.class));
        } else {
            MyApplication.getAppContext().startService(new Intent(MyApplication.getAppContext(), UploadEleSignatureService.class));
        }
    }

    /**
     * 初始化方法
     *
     * @param context           上下文
     * @param manifestXmlString 外部传入的Manifest配置信息
     */
    public void init(Context context, String manifestXmlString) {
        // Same sequence as init(Context), except that the device type comes from the argument
        // instead of manifest meta-data, and each manager also receives that string.
        try {
            //日志打印
            MySlf4jLog.canPrint = true;

            //更新Context
            MyApplication.setAppContext(context);

            //初始化日志
            MyApplication.configureLog();

            // The whole argument is compared with "Pad": "pad" gives landscape and "Phone" gives
            // portrait, while a null or empty string keeps the previous isPad value.
            if (StringUtils.isNotEmpty(manifestXmlString)) {
                AppConfig.isPad = "Pad".equalsIgnoreCase(manifestXmlString);
            }
            MySlf4jLog.debug(logger, "##新方法当前的设备是否是pad，Env.isPadVersion = " + AppConfig.isPad);

            //按设备类型配置
            if (!AppConfig.isPad) {
                EnvConfigurator.getInstance().configure(context, PageTable.portraitPages);
            } else {
                EnvConfigurator.getInstance().configure(context, PageTable.landscapePages);
            }

            //设置运行环境
            AppConfig.environment = Const.Environment2.aarProd;

            //打印日志
            if (Const.Environment2.aarTest.equals(AppConfig.environment) || Const.Environment2.uat.equals(AppConfig.environment) || Const.Environment2.aarGreen.equals(AppConfig.environment)) {
                UmsSwipeDriverFactory.canPrintLog = true;
            }

            //初始化Manager
            Initializable[] managers = new Initializable[]{ConfigManager.getInstance(), ScreenUtil.getInstance(), DriverInfoHolder.getInstance(),
                    NetManager.getInstance(), KeyHolder.getInstance(), SessionStore.getInstance(), LocationHolder.getInstance()};

            for (Initializable mgr : managers) {
                // Calls the two-argument initialize overload, so each manager receives
                // manifestXmlString as well as the application context.
                mgr.initialize(context.getApplicationContext(), manifestXmlString);
            }

            //判断 uposservice是否已安装
            if (EnvironmentDetector.isUposInstalled(context.getApplicationContext(), false)) {
                DriverInfoHolder.onUapiInstalled();
                LogUtil2.log("DeviceUtil.isUapiInstalled = true");
            } else {
                LogUtil2.log("DeviceUtil.isUapiInstalled = false");
            }

            // As in the other init, set only after all steps above succeeded.
            isInited = true;
        } catch (Exception e) {
        }

        //启动签名上送服务
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Same version split as in init(Context): foreground start on Android O and later.
            MyApplication.getAppContext().startForegroundService(new Intent(MyApplication.getAppContext(), UploadEleSignatureService.class));
        } else {
            MyApplication.getAppContext().startService(new Intent(MyApplication.getAppContext(), UploadEleSignatureService.class));
        }
    }

    /**
     * 交易请求
     *
     * @param bundle   入参
     * @param listener 回调函数
     * @return 是否已处理（未初始化或入参为空时返回 false）
     */
    public boolean umspay(Context context, Bundle bundle, IUmsPayListener listener) {
        // Returns false without calling the listener, so on this path the caller must handle the
        // failure itself; every other path returns true.
        if (!isInited || listener == null || context == null || bundle == null) {
            MySlf4jLog.warn(logger, "未初始化或回调函数为空或者context为空");
            return false;
        }

        // The app is marked ready before the request is validated, so the flag is set even for
        // requests that fail the checks below.
        MyApplication.setAppReady(true);
        // The bundle is turned into a string only for logging; the phone number returned by
        // PhoneRule.find is masked before the string is logged.
        String logStr = PluginUtils.bundleToString(bundle);
        String logMobileNo = new PhoneRule().find(logStr, 1);
        if (TextUtils.isEmpty(logMobileNo)) {
            MySlf4jLog.info(logger, "请求数据->参数：\n{ " + logStr + " }");
        } else {
            // String.replace swaps every occurrence of that one number for its masked form; the
            // rest of the log text is unchanged.
            String result = logStr.replace(logMobileNo, PluginUtils.maskPhoneNumber(logMobileNo));
            MySlf4jLog.info(logger, "请求数据->参数：\n{ " + result + " }");
        }
        String functionType;
        //ums_request 不为空时先从中解析出 bundle 参数
        if (bundle.getString("ums_request", "") != null && !bundle.getString("ums_request", "").isEmpty()) {
            // Stays "未知" for logging and API-code lookup if the expansion throws; the exception is
            // swallowed and validation runs on whatever the bundle then holds.
            functionType = "未知";
            try {
                PluginUtils.fillBundleFromRequest(bundle);
                functionType = bundle.getString("functionType");
            } catch (Exception e) {
            }
        } else {
            functionType = bundle.getString("functionType");
        }

        // The validator writes into holder; its checkResultInfo entry becomes the error message if
        // validation fails.
        Bundle holder = new Bundle();
        //参数校验
        boolean isValidate = TradeRequestChecker.validateRequest(bundle, holder);
        MySlf4jLog.warn(logger, "调用接口：" + functionType);
        // Resolved before the validity check because both the launch path and the failure response
        // need it.
        int apiCode = TradeRequestChecker.resolveApiCode(functionType);

        if (isValidate) {
            // Stored in the request bundle, which is then handed to the activity under extra_args.
            bundle.putInt("functioncode", apiCode);
            Bundle resultBundle = new Bundle();
            switch (apiCode) {
                // An API code of Integer.MAX_VALUE is answered at once as a parameter fault and no
                // page is launched; true is returned because the listener has already been called.
                case Integer.MAX_VALUE:
                    resultBundle.putString("resultStatus", "fail");
                    resultBundle.putString("resultInfo", context.getResources().getString(R.string.umsmpospi_param_fault));
                    resultBundle.remove("functioncode");
                    listener.onReturnResult(resultBundle);
                    MySlf4jLog.info(logger, "结果返回->已返回：\n" + PluginUtils.bundleToString(resultBundle));
                    MySlf4jLog.info(logger, "结果返回->结果处理完毕，关闭插件页面。\n▲▲▲▲▲▲▲▲▲▲ ");
                    return true;
                // For code 1007 the upos check (called with true) decides the result: if upos is
                // installed, the request gets an immediate invalid-API failure; if not, control
                // breaks out and the plugin page is launched.
                case 1007:
                    boolean isInstallUpos = EnvironmentDetector.isUposInstalled(context.getApplicationContext(), true);
                    if (isInstallUpos) {
                        resultBundle.putString("resultStatus", "fail");
                        resultBundle.putString("resultInfo", context.getResources().getString(R.string.umsmpospi_invalid_api));
                        resultBundle.remove("functioncode");
                        listener.onReturnResult(resultBundle);
                        MySlf4jLog.info(logger, "结果返回->已返回：\n" + PluginUtils.bundleToString(resultBundle));
                        MySlf4jLog.info(logger, "结果返回->结果处理完毕，关闭插件页面。\n▲▲▲▲▲▲▲▲▲▲ ");
                        return true;
                    }
                    break;
                default:
                    break;
            }
            // Kept only on the launch path, so that getUmsPayListener can hand it out later; a new
            // launch replaces any listener stored before.
            this.mIUmsPayListener = listener;

            //支付请求，可能会返回bundle值
            Intent intent;
            // Portrait or landscape activity is chosen by the isPad value set during init.
            if (!AppConfig.isPad) {
                intent = new Intent(context, UmsMposActivity.class);
            } else {
                intent = new Intent(context, UmsMposLandscapeActivity.class);
            }
            // Starting an activity from a non-Activity context such as an Application or Service
            // requires FLAG_ACTIVITY_NEW_TASK, otherwise Android throws.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            intent.putExtra("extra_args", bundle);
            context.startActivity(intent);
        } else {
            // Falls back to the generic parameter-fault text when the validator did not set
            // checkResultInfo.
            String resultInfo = holder.getString("checkResultInfo", context.getResources().getString(R.string.umsmpospi_param_fault));
            //判断参数必填项是否有空值
            Bundle result = TransactionResultBundles.fillErrorStatusWithInfo(new Bundle(), apiCode, resultInfo);
            result.remove("functioncode");

            ResponseParam responseParam = new ResponseParam();
            responseParam.sub_code_platform = Const.SUB_CODE_PLATFORM.APP.getCode();
            // The JSON carries the PARAM_ERROR main code and the PARAM_ERROR_F sub code with the
            // APP platform code, and reuses the bundle's resultInfo as the sub message.
            String err = TransactionResultBundles.buildResponseJson(Const.Transaction.parseTransaction(apiCode), responseParam, null
                    , Const.MAIN.PARAM_ERROR.getCode(), Const.MAIN.PARAM_ERROR.getMsg(), Const.SUB.PARAM_ERROR_F.getCode(), result.getString("resultInfo"));
            result.putString("ums_response", err);
            listener.onReturnResult(result);
            MySlf4jLog.info(logger, "结果返回->已返回：\n" + PluginUtils.bundleToString(result));
            MySlf4jLog.info(logger, "结果返回->结果处理完毕，关闭插件页面。\n▲▲▲▲▲▲▲▲▲▲ ");
        }
        return true;
    }

    /**
     * 后台查询订单信息接口
     *
     * @param bundle   入参
     * @param listener 回调接口
     */
    public void getQueryOrderInfo(final Bundle bundle, final Context context, final IUmsPayListener listener) {
        MySlf4jLog.info(logger, "接口调用->订单信息接口。后台查询");
        // Fills the query from four bundle keys; keys missing from the bundle leave the matching
        // request fields null.
        ThirdPartyGetOrderInfoAction.Request action = new ThirdPartyGetOrderInfoAction.Request();
        action.orderId = bundle.getString("orderId");
        action.merOrderId = bundle.getString("merOrderId");
        action.billsMID = bundle.getString("billsMID");
        action.billsTID = bundle.getString("billsTID");
        //是否需要明细信息（0：需要 1：不需要）
        action.noDetailInfo = "";

        // The loading dialog is shown only for an Activity context, since a dialog needs an
        // activity window; each callback still calls dismissLoading.
        if (context instanceof Activity) {
            DialogUtils.showLoading(context, "订单查询中", false);
        }
        // Captured so that each callback can log the elapsed request time.
        final long startTime = System.currentTimeMillis();
        // Each callback dismisses the dialog and delivers one Bundle to the listener, with
        // resultStatus set to success, timeout or fail and ums_response holding the JSON built for
        // that case.
        NetworkCallback callback = new DefaultNetworkCallback() {

            @Override
            public void onSuccess(Context context, BaseResponse response) {
                MySlf4jLog.debug(logger, "插件远程服务类->后台查询订单信息：成功。" + PluginUtils.elapsedTimeMessage(startTime));

                DialogUtils.dismissLoading();
                // The cast relies on ThirdPartyGetOrderInfoAction.Response.class being passed as
                // the response class below.
                ThirdPartyGetOrderInfoAction.Response result = (ThirdPartyGetOrderInfoAction.Response) response;
                //返回商户信息
                Bundle ret = new Bundle();
                ret.putString("resultStatus", "success");
                ret.putString("resultInfo", MyApplication.getAppString(R.string.umsmpospi_result_for_success));

                // Flattens resultSet into a key-to-value map; if a key repeats, the last value
                // wins. The map fills in fields that the response leaves empty and supplies fields
                // the response does not carry.
                Map<String, String> map = new HashMap<String, String>();
                List<TransactionDetailResultInfo> detailResultInfoList = result.resultSet;
                TransactionDetailResultInfo detailItem;
                for (Iterator<TransactionDetailResultInfo> iterator = detailResultInfoList.iterator(); iterator.hasNext(); ) {
                    detailItem = iterator.next();
                    map.put(detailItem.key, detailItem.value);
                }
                String payState = result.payState;
                // Top-level value first, map as fallback: if result.payState is "" or null the
                // map's "payState" entry is used, while a non-empty value such as "A" is kept.
                payState = !PluginUtils.isNotEmptyString(payState) ? map.get("payState") : payState;
                String signState = map.get("signState");
                ret.putString("payState", payState);//交易结果
                ret.putString("printState", signState);//签名状态
                ret.putString("operator", result.Operator);//操作人
                String authNo = result.authNo;
                authNo = !PluginUtils.isNotEmptyString(authNo) ? map.get("authNo") : authNo;
                ret.putString("authNo", authNo);
                ret.putString("acqNo", result.acqNo);
                ret.putString("issNo", result.issNo);
                String merOrderId = result.merOrderId;
                merOrderId = !PluginUtils.isNotEmptyString(merOrderId) ? map.get("merOrderId") : merOrderId;
                ret.putString("merOrderId", merOrderId);//商户订单号
                String saleType = result.saleType;
                // The fallback reads the map key "operType", not "saleType".
                saleType = !PluginUtils.isNotEmptyString(saleType) ? map.get("operType") : saleType;
                ret.putString("saleType", saleType);//交易类型
                String orderId = result.orderId;
                orderId = !PluginUtils.isNotEmptyString(orderId) ? map.get("orderId") : orderId;
                ret.putString("orderId", orderId);//系统订单号
                String bankCardId = result.bankCardId;
                bankCardId = !PluginUtils.isNotEmptyString(bankCardId) ? map.get("bankCardId") : bankCardId;
                // The card number is masked before it is returned as pAccount; the full number is
                // returned only through fullPAccount below.
                String pAccount = PluginUtils.maskCardNumber(bankCardId);
                ret.putString("pAccount", pAccount);//账号
                ret.putString("processCode", result.processCode);//处理码
                // Several outputs come only from the map under other key names: amount becomes
                // Amount, posSeqId becomes voucherNo, and later platTime becomes dealDate and
                // originId becomes orgId.
                ret.putString("Amount", map.get("amount"));//交易金额
                ret.putString("voucherNo", map.get("posSeqId"));//凭证号
                ret.putString("voucherDate", result.voucherDate);//凭证日期
                ret.putString("voucherTime", result.voucherTime);//凭证时间
                ret.putString("liqDate", result.liqDate);//清算日期
                ret.putString("serviceCode", result.serviceCode);//服务点输入方式码
                ret.putString("refId", map.get("refId"));//原交易订单ID
                ret.putString("refersystemid", result.refersystemid);//原交易系统ID
                ret.putString("respCode", result.respCode);//交易请求应答码
                ret.putString("respInfo", result.orderErrInfo);//应答信息错误描述
                ret.putString("termId", map.get("termId"));//终端号
                ret.putString("cardOrgCode", result.cardOrgCode);//卡组织
                ret.putString("merchantId", map.get("merchantId"));//商户号
                ret.putString("batchNo", result.batchNo);//批次号
                ret.putString("billsMID", map.get("billsMID"));
                ret.putString("billsMercName", result.billsMercName);
                ret.putString("billsTID", map.get("billsTID"));
                String txnType = result.txnType;
                txnType = !PluginUtils.isNotEmptyString(txnType) ? map.get("txnType") : txnType;
                ret.putString("txnType", txnType);//交易码
                ret.putString("batchNo", result.batchNo);//批次号
                String billsMercBranchName = result.billsMercName;
                billsMercBranchName = !PluginUtils.isNotEmptyString(billsMercBranchName) ? map.get("merchantName") : billsMercBranchName;
                ret.putString("billsMercBranchName", billsMercBranchName);//商户名称
                ret.putString("dealDate", map.get("platTime"));//交易日期
                ret.putString("orgId", map.get("originId"));//受理机构号
                ret.putString("currencyCode", result.currencyCode);//货币代码
                ret.putString("respCode", result.respCode);//应答码
                String memo = result.memo;
                memo = !PluginUtils.isNotEmptyString(memo) ? map.get("memo") : memo;
                ret.putString("memo", memo);//备注信息
                ret.putString("cardType", result.cardType);//卡类型
                ret.putString("issBankName", result.issBankName);//发卡行名称
                ret.putString("deviceId", result.deviceId);//设备号
                ret.putString("balance", map.get("balance"));//余额
                ret.putString("cancelBalance", map.get("cancelBalance"));//可撤余额
                ret.putString("discount", map.get("discount"));//优惠金额
                ret.putString("totalMoney", map.get("totalMoney"));//实收金额
                ret.putString("elcvoucherPictureUrl", result.elcvoucherPictureUrl);//电子签名地址
                // The key is added only when the server sent a non-empty full card number, so
                // otherwise it is absent from the Bundle.
                if (PluginUtils.isNotEmptyString(result.fullPAccount)) {
                    //完整的卡号 传进来，如果不存在就不返回给商户
                    ret.putString("fullPAccount", result.fullPAccount);
                }

                ResponseParam responseParam = new ResponseParam();
                // merchantName is copied onto the response object before the response is passed to
                // buildResponseJson, so that the builder sees it.
                result.merchantName = map.get("merchantName");
                responseParam.sub_code_platform = Const.SUB_CODE_PLATFORM.APP.getCode();
                String err = TransactionResultBundles.buildResponseJson(
                        Const.Transaction.UMS_TRADE_QUERY_ORDER, responseParam, result
                        , Const.MAIN.SUCCESS.getCode(), Const.MAIN.SUCCESS.getMsg()
                        , Const.SUB.SUCCESS.getCode(), Const.SUB.SUCCESS.getMsg());
                ret.putString("ums_response", err);
                listener.onReturnResult(ret);
            }

            @Override
            public void onTimeout(Context context) {
                MySlf4jLog.debug(logger, "插件远程服务类->后台查询订单信息：超时。"
                        + "商户订单号：" + bundle.getString("merOrderId") + PluginUtils.elapsedTimeMessage(startTime));

                DialogUtils.dismissLoading();
                Bundle result = new Bundle();
                result.putString("resultStatus", "timeout");
                result.putString("resultInfo", MyApplication.getAppString(R.string.umsmpospi_connect_timeout));
                // A timeout is reported with the NETWORK_ERROR main code and the FAIL_NETWORK_N
                // sub code under the APP platform code.
                String errorStr = getResultInfo(Const.Transaction.UMS_TRADE_QUERY_ORDER, Const.SUB_CODE_PLATFORM.APP.getCode()
                        , Const.MAIN.NETWORK_ERROR.getCode(), Const.MAIN.NETWORK_ERROR.getMsg()
                        , Const.SUB.FAIL_NETWORK_N.getCode(), "连接超时");
                result.putString("ums_response", errorStr);
                listener.onReturnResult(result);
            }

            @Override
            public void onFailure(Context context, String errorCode, String errorMsg, BaseResponse response) {
                MySlf4jLog.debug(logger, "插件远程服务类->后台查询订单信息：失败。 errorCode=" + errorCode + " errorMsg=" + errorMsg
                        + "商户订单号：" + bundle.getString("merOrderId") + PluginUtils.elapsedTimeMessage(startTime));
                // 发生错误处理
                DialogUtils.dismissLoading();
                // 后台查询失败直接返回失败
                Bundle result = new Bundle();
                result.putString("resultStatus", "fail");
                result.putString("resultInfo", errorMsg);
                String errStr;
                // A non-empty errorCode is treated as a server business error under the REMOTE
                // platform code, passing the server's code and message through; an empty one is
                // reported as a network error under APP.
                if (PluginUtils.isNotEmptyString(errorCode)) {
                    errStr = getResultInfo(Const.Transaction.UMS_TRADE_QUERY_ORDER, Const.SUB_CODE_PLATFORM.REMOTE.getCode()
                            , Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(), errorCode, errorMsg);
                } else {
                    errStr = getResultInfo(Const.Transaction.UMS_TRADE_QUERY_ORDER, Const.SUB_CODE_PLATFORM.APP.getCode()
                            , Const.MAIN.NETWORK_ERROR.getCode(), Const.MAIN.NETWORK_ERROR.getMsg()
                            , Const.SUB.FAIL_NETWORK_N.getCode(), errorMsg);
                }
                result.putString("ums_response", errStr);
                listener.onReturnResult(result);
            }
        };

        NetManager.TIMEOUT timeout = NetManager.TIMEOUT.NORMAL;
        // Results arrive only through the callback above; this method returns right after the
        // request is handed off.
        requestServerFromPage(context, action, timeout, ThirdPartyGetOrderInfoAction.Response.class, true, callback);
    }

    /**
     * 发送请求
     *
     * @param action        请求
     * @param timeout       超时
     * @param responseClass 返回的类
     * @param callback      回调
     */
    protected void requestServerFromPage(Context context, BaseRequest action, NetManager.TIMEOUT timeout,
                                         Class<? extends BaseResponse> responseClass, boolean asynchronous,
                                         NetworkCallback callback) {
        try {
            // Any exception thrown here is logged and not rethrown, and this method itself calls
            // none of the callback methods in that case.
            NetManager.sendRequest(context, action, timeout, responseClass, false, callback);
        } catch (Exception e) {
            LogUtil2.log("basefragment requestServerFromPage 失败 msg=" + e.getMessage());
            MySlf4jLog.error(logger, e);
        }
    }

    /**
     * 封装错误码、错误描述信息
     *
     * @param transaction     交易类型
     * @param sub_code_plat   平台错误码
     * @param errorCode       错误码
     * @param errorMsg        错误描述
     * @param remoteErrorCode 远程错误码
     * @param remoteErrorMsg  远程错误描述
     */
    private String getResultInfo(Const.Transaction transaction, String sub_code_plat, String errorCode, String errorMsg, String remoteErrorCode, String remoteErrorMsg) {
        // Used for failure responses, so a null result object is passed and the JSON carries only
        // the codes and messages.
        ResponseParam responseParam = new ResponseParam();
        responseParam.sub_code_platform = sub_code_plat;
        return TransactionResultBundles.buildResponseJson(transaction, responseParam, null
                , errorCode, errorMsg, remoteErrorCode, remoteErrorMsg);
    }

    /**
     * Returns the listener stored by the most recent umspay call that launched a page, or null if
     * no such call has happened.
     */
    public IUmsPayListener getUmsPayListener() {
        return mIUmsPayListener;
    }

    /**
     * True only after some init call completed without an exception; no shown code sets it back to
     * false.
     */
    public boolean isInited() {
        return isInited;
    }

}
