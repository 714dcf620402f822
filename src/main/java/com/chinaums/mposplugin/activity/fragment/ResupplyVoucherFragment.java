/*
 * Re-fetches an order from the server and, if its payState is one of the listed values, updates
 * the TransactionInfo from the fragment arguments and hands it to the electronic voucher page;
 * otherwise the fragment ends with an error result. onActivityCreated starts queryOrderInfo, and
 * its network callback chooses between switchPage and returnErrorResponse. Every error path,
 * whether an unlisted pay state, a timeout or a failed call, goes through returnErrorResponse,
 * which builds the response JSON and the result bundle and then calls finishWithResult. The view
 * is only a default layout, and the fragment has no inputs of its own.
 */
package com.chinaums.mposplugin.activity.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.chinaums.dnyfrgm.base.BaseFragment;
import com.chinaums.dnyfrgm.fw.PageSwitcherConst;
import com.chinaums.mposplugin.Const;
import com.chinaums.mposplugin.DefaultNetworkCallback;
import com.chinaums.mposplugin.EnvironmentDetector;
import com.chinaums.mposplugin.PluginUtils;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.TransactionResultBundles;
import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.app.NetManager;
import com.chinaums.mposplugin.model.TransactionDetailResultInfo;
import com.chinaums.mposplugin.model.TransactionInfo;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.net.action.ThirdPartyGetOrderInfoAction;
import com.chinaums.mposplugin.net.base.BaseResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * 重打凭条
 */

public class ResupplyVoucherFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Plain default layout, so initView has nothing to bind; the page only waits for the query
        // result.
        return inflater.inflate(R.layout.umsmpospi_fragment_default, container, false);
    }

    @Override
    protected void initView(View view) {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The query starts after the base class has run, because it reads the fragment arguments
        // and needs the page machinery for switchPage or finishWithResult.
        queryOrderInfo();
    }

    @Override
    protected String getTitle() {
        // The title is empty because the page only passes on, either to the voucher page or to a
        // finished result.
        return "";
    }

    private void queryOrderInfo() {
        ThirdPartyGetOrderInfoAction.Request request = new ThirdPartyGetOrderInfoAction.Request();
        // The caller must supply a TransactionInfo under the key "TransactionInfo". Its orderId
        // and merOrderId identify the order, and this same object is updated and forwarded on
        // success.
        final TransactionInfo transactionInfo = (TransactionInfo) arguments.get("TransactionInfo");
        request.orderId = transactionInfo.orderId;
        request.merOrderId = transactionInfo.merOrderId;
        // The request flags are sent as fixed strings: noDetailInfo is empty, and each of the
        // three need* flags is "1".
        request.noDetailInfo = "";
        request.needSaleSlip = "1";
        request.needVerifySign = "1";
        request.needResultFeatures = "1";
        // signFormat is set to "html" only when EnvironmentDetector.isUposInstalled returns true
        // for the app context; otherwise the field stays unset.
        if (EnvironmentDetector.isUposInstalled(MyApplication.getAppContext(), true)) {
            request.signFormat = "html";
        }

        // The request uses the NORMAL timeout and is parsed into
        // ThirdPartyGetOrderInfoAction.Response; the callback below handles success, timeout and
        // failure.
        sendRequest(request, NetManager.TIMEOUT.NORMAL, ThirdPartyGetOrderInfoAction.Response.class, true, new DefaultNetworkCallback() {
            @Override
            public void onSuccess(Context context, BaseResponse response) {
                ThirdPartyGetOrderInfoAction.Response rpsp = (ThirdPartyGetOrderInfoAction.Response) response;
                // Ten payState values lead to the voucher page. Any other value, for example "0",
                // takes the else branch and ends with a business error carrying FAIL_N_N_F.
                if (rpsp.payState.equals("1") ||
                        rpsp.payState.equals("15") ||
                        rpsp.payState.equals("18") ||
                        rpsp.payState.equals("29") ||
                        rpsp.payState.equals("30") ||
                        rpsp.payState.equals("31") ||
                        rpsp.payState.equals("36") ||
                        rpsp.payState.equals("39") ||
                        rpsp.payState.equals("42") ||
                        rpsp.payState.equals("45")) {
                    //以上支付状态均按成功处理

                    Map<String, String> map = new HashMap<>();
                    // resultSet is flattened into key/value pairs, and a later duplicate key
                    // overwrites an earlier one. amount, posSeqId and refId are read from this map
                    // rather than from top-level response fields.
                    for (TransactionDetailResultInfo transactionDetailResultInfo : rpsp.resultSet) {
                        map.put(transactionDetailResultInfo.key, transactionDetailResultInfo.value);
                    }
                    //将后台查询返回的数据字段转换成统一的字段
                    transactionInfo.billsMID = rpsp.billsMID;
                    // These assignments overwrite the argument object in place, including orderId
                    // and merOrderId, so it now carries the server's values.
                    transactionInfo.billsTID = rpsp.billsTID;
                    transactionInfo.merOrderId = rpsp.merOrderId;
                    transactionInfo.orderId = rpsp.orderId;
                    transactionInfo.billsMercName = rpsp.billsMercName;
                    transactionInfo.operator = rpsp.Operator;
                    transactionInfo.authNo = rpsp.authNo;
                    transactionInfo.acqNo = rpsp.acqNo;
                    transactionInfo.issNo = rpsp.issNo;
                    transactionInfo.saleType = rpsp.saleType;
                    transactionInfo.bankCardId = rpsp.bankCardId;
                    // The map must hold amount as a decimal integer string; for example, "1250"
                    // becomes 1250L.
                    transactionInfo.amount = Long.parseLong(map.get("amount"));
                    transactionInfo.voucherNo = map.get("posSeqId");
                    transactionInfo.voucherDate = rpsp.voucherDate;
                    transactionInfo.voucherTime = rpsp.voucherTime;
                    transactionInfo.liqDate = rpsp.liqDate;
                    transactionInfo.refId = map.get("refId");
                    transactionInfo.refersystemid = rpsp.refersystemid;
                    transactionInfo.cardOrgCode = rpsp.cardOrgCode;
                    transactionInfo.batchNo = rpsp.batchNo;
                    transactionInfo.currencyCode = rpsp.currencyCode;
                    transactionInfo.memo = rpsp.memo;
                    transactionInfo.cardType = rpsp.cardType;
                    transactionInfo.issBankName = rpsp.issBankName;
                    transactionInfo.deviceId = rpsp.deviceId;

                    Bundle bundle = new Bundle();
                    bundle.putParcelable("TransactionInfo", transactionInfo);
                    // The updated TransactionInfo goes to page_electric_voucher in a new bundle
                    // with no animation; this fragment does not call finishWithResult here.
                    switchPage("page_electric_voucher", bundle, PageSwitcherConst.AnimType.NONE);
                } else {
                    //支付状态为未支付或支付失败
                    returnErrorResponse(Const.SUB_CODE_PLATFORM.APP.getCode(),
                            Const.MAIN.BUSNESS_ERROR.getCode(),
                            Const.MAIN.BUSNESS_ERROR.getMsg(),
                            Const.SUB.FAIL_N_N_F.getCode(),
                            Const.SUB.FAIL_N_N_F.getMsg());
                }
            }

            @Override
            public void onTimeout(Context context) {
                // A timeout is reported as an app-side network error with FAIL_NETWORK_N and the
                // localized connect-timeout text.
                returnErrorResponse(Const.SUB_CODE_PLATFORM.APP.getCode(),
                        Const.MAIN.NETWORK_ERROR.getCode(),
                        Const.MAIN.NETWORK_ERROR.getMsg(),
                        Const.SUB.FAIL_NETWORK_N.getCode(),
                        MyApplication.getAppString(R.string.umsmpospi_connect_timeout));
            }

            @Override
            public void onFailure(Context context, String errorCode, String errorMessage, BaseResponse response) {
                // When PluginUtils.isNotEmptyString accepts errorCode, the server's code and
                // message are passed through under the REMOTE platform. Otherwise the failure is
                // reported as an app-side network error that keeps errorMessage.
                if (PluginUtils.isNotEmptyString(errorCode)) {
                    //业务失败
                    returnErrorResponse(Const.SUB_CODE_PLATFORM.REMOTE.getCode(),
                            Const.MAIN.BUSNESS_ERROR.getCode(),
                            Const.MAIN.BUSNESS_ERROR.getMsg(),
                            errorCode,
                            errorMessage);
                } else {
                    //网络异常
                    returnErrorResponse(Const.SUB_CODE_PLATFORM.APP.getCode(),
                            Const.MAIN.NETWORK_ERROR.getCode(),
                            Const.MAIN.NETWORK_ERROR.getMsg(),
                            Const.SUB.FAIL_NETWORK_N.getCode(),
                            errorMessage);
                }
            }
        });
    }

    /**
     * 填充异常返回数据
     *
     * @param resultCode 结果状态码
     * @param resultInfo 错误信息
     */
    private void returnErrorResponse(String sub_code_platform, String main_code, String main_code_desc, String resultCode, String resultInfo) {
        // A fresh TransactionInfo with transactionType 3 carries only the result text;
        // parseTransaction maps that type for the response JSON.
        TransactionInfo transactionInfo = new TransactionInfo();
        transactionInfo.transactionType = 3;
        transactionInfo.resultDesc = resultInfo;
        Bundle bundle = new Bundle();
        ResponseParam responseParam = new ResponseParam();
        responseParam.sub_code_platform = sub_code_platform;
        String result = TransactionResultBundles.buildResponseJson(Const.Transaction.parseTransaction(transactionInfo.transactionType), responseParam, null, main_code, main_code_desc, resultCode, resultInfo);
        // The JSON is stored under "ums_response" before the fill helpers run, and the bundle a
        // helper returns replaces the local one.
        bundle.putString("ums_response", result);
        // main_code selects the extra result fields. NETWORK_ERROR uses the timeout filler with
        // resultDesc, BUSNESS_ERROR fills from transactionInfo, and any other code leaves only the
        // JSON.
        switch (Const.MAIN.parseMAIN(main_code)) {
            case NETWORK_ERROR:
                bundle = TransactionResultBundles.fillTimeoutStatusWithInfo(bundle, transactionInfo.transactionType, transactionInfo.resultDesc);
                break;
            case BUSNESS_ERROR:
                bundle = TransactionResultBundles.fillResultBundle(transactionInfo, bundle);
                break;
            default:
                break;
        }
        // Every failure path of queryOrderInfo ends here, closing the fragment with this bundle.
        finishWithResult(bundle);
    }

}
