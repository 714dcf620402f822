/*
 * Runs one version-check request as soon as the fragment's activity is created and turns the
 * outcome into a result Bundle for the caller. The view is only a default layout; all the work
 * happens in onActivityCreated, which hands a request and a DefaultNetworkCallback to sendRequest.
 * Each of the three callbacks (success, timeout and failure) builds its own Bundle, adds an
 * ums_response JSON string made by buildResponse, and ends with finishWithResult, so exactly one
 * of them decides what the caller receives.
 */
package com.chinaums.mposplugin.activity.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.chinaums.dnyfrgm.base.BaseFragment;
import com.chinaums.mposplugin.Const;
import com.chinaums.mposplugin.DefaultNetworkCallback;
import com.chinaums.mposplugin.PluginUtils;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.TransactionResultBundles;
import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.app.NetManager;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.net.action.CheckVersionUpdateAction;
import com.chinaums.mposplugin.net.base.BaseResponse;

/**
 * 版本检测：向前置查询插件的最新版本，把结果返回调用方
 */
public class CheckVersionUpdateFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, so the fragment machinery adds the view to container,
        // not this call.
        return inflater.inflate(R.layout.umsmpospi_fragment_default, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The Response class argument tells sendRequest which type to parse the reply into, which
        // is what lets onSuccess cast the BaseResponse below.
        sendRequest(new CheckVersionUpdateAction.Request(), NetManager.TIMEOUT.NORMAL,
                CheckVersionUpdateAction.Response.class, true, new DefaultNetworkCallback() {
                    @Override
                    public void onSuccess(Context context, BaseResponse response) {
                        CheckVersionUpdateAction.Response resp = (CheckVersionUpdateAction.Response) response;
                        Bundle bundle = new Bundle();
                        bundle.putString("resultStatus", "success");
                        bundle.putString("resultInfo", MyApplication.getAppString(R.string.umsmpospi_result_for_success));
                        // The version fields are copied as plain strings under the same names the
                        // response uses; a field missing from the reply is put as null.
                        bundle.putString("status", resp.status);
                        bundle.putString("versionInfo", resp.versionInfo);
                        bundle.putString("majorVersion", resp.majorVersion);
                        bundle.putString("subVersion", resp.subVersion);
                        bundle.putString("minVersion", resp.minVersion);
                        bundle.putString("downloadPath", resp.downloadPath);
                        bundle.putString("md5", resp.md5);
                        bundle.putString("ums_response", buildResponse(Const.SUB_CODE_PLATFORM.APP.getCode(),
                                Const.MAIN.SUCCESS.getCode(), Const.MAIN.SUCCESS.getMsg(),
                                Const.SUB.SUCCESS.getCode(), Const.SUB.SUCCESS.getMsg()));
                        finishWithResult(bundle);
                    }

                    @Override
                    public void onTimeout(Context context) {
                        String info = MyApplication.getAppString(R.string.umsmpospi_connect_timeout);
                        // The same code 1006 is passed on the failure path too. info is reused
                        // below, so the Bundle text and the JSON sub message always match.
                        Bundle bundle = TransactionResultBundles.fillTimeoutStatusWithInfo(new Bundle(), 1006, info);
                        // Put after the helper fills the Bundle, so this value replaces any
                        // resultStatus the helper may have written.
                        bundle.putString("resultStatus", "timeout");
                        bundle.putString("ums_response", buildResponse(Const.SUB_CODE_PLATFORM.APP.getCode(),
                                Const.MAIN.NETWORK_ERROR.getCode(), Const.MAIN.NETWORK_ERROR.getMsg(),
                                Const.SUB.FAIL_NETWORK_N.getCode(), info));
                        finishWithResult(bundle);
                    }

                    @Override
                    public void onFailure(Context context, String errorCode, String errorMessage, BaseResponse response) {
                        Bundle bundle = TransactionResultBundles.fillErrorStatusWithInfo(new Bundle(), 1006, errorMessage);
                        // A non-empty errorCode is treated as a server business error: the JSON
                        // carries REMOTE as platform plus the server's own code and message.
                        // Otherwise it is reported as a local network failure with APP and
                        // FAIL_NETWORK_N. For example, errorCode "E1" yields sub code "E1", while
                        // an empty errorCode yields FAIL_NETWORK_N with the same message.
                        bundle.putString("ums_response", PluginUtils.isNotEmptyString(errorCode)
                                ? buildResponse(Const.SUB_CODE_PLATFORM.REMOTE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(),
                                        Const.MAIN.BUSNESS_ERROR.getMsg(), errorCode, errorMessage)
                                : buildResponse(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.NETWORK_ERROR.getCode(),
                                        Const.MAIN.NETWORK_ERROR.getMsg(), Const.SUB.FAIL_NETWORK_N.getCode(), errorMessage));
                        finishWithResult(bundle);
                    }
                });
    }

    /**
     * Only sub_code_platform is set on the ResponseParam. The transaction is fixed to
     * UMS_UTIL_VERSION_CHECK and the data argument is null, so every code and message comes from
     * the parameters.
     */
    private String buildResponse(String subCodePlatform, String mainCode, String mainMsg, String subCode, String subMsg) {
        ResponseParam responseParam = new ResponseParam();
        responseParam.sub_code_platform = subCodePlatform;
        return TransactionResultBundles.buildResponseJson(Const.Transaction.UMS_UTIL_VERSION_CHECK, responseParam, null,
                mainCode, mainMsg, subCode, subMsg);
    }
}
