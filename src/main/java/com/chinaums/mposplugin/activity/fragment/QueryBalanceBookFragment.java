/*
 * Drives a balance query through the order-booking steps of AbstractBookAnOrderFragment.
 * prepareOrderRequest books a zero-amount order. handleOrderResponse keeps the returned orderId
 * and moves to the swipe-card page with a TransactionInfo set up for the query. Failure and
 * timeout finish with a bundle whose "ums_response" JSON is built by buildResponse under
 * UMS_TRADE_QUERY_BALANCE.
 */
package com.chinaums.mposplugin.activity.fragment;

import android.os.Bundle;

import com.chinaums.dnyfrgm.fw.PageSwitcherConst;
import com.chinaums.mposplugin.Const;
import com.chinaums.mposplugin.EnvironmentDetector;
import com.chinaums.mposplugin.PluginUtils;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.TransactionResultBundles;
import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.model.TransactionInfo;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.net.action.ThirdPartyBookOrderAction;
import com.chinaums.mposplugin.net.base.BaseResponse;

public class QueryBalanceBookFragment extends AbstractBookAnOrderFragment {


    @Override
    protected void prepareOrderRequest(ThirdPartyBookOrderAction.Request request, Bundle arg) {
        request.amount = "0";
        request.msgType = "61000507";

    }
    @Override
    protected void handleOrderResponse(ThirdPartyBookOrderAction.Response res, Bundle arg) {
        arg.putString("orderId", res.orderId);
        showSwipeCardPage(arg);
    }

    @Override
    protected void handleOrderFailure(BaseResponse response, String code, String message, Bundle arg) {
        Bundle bundle = new Bundle();
        bundle.putString("resultStatus", "fail");
        bundle.putString("resultInfo", message);

        String errorBundle;
        // A non-empty code is a server error, reported with REMOTE platform and BUSNESS_ERROR and
        // the server code as the sub code. An empty code is reported as a local network failure
        // with FAIL_NETWORK_N.
        if (PluginUtils.isNotEmptyString(code)) {
            errorBundle = buildResponse(Const.Transaction.UMS_TRADE_QUERY_BALANCE, Const.SUB_CODE_PLATFORM.REMOTE.getCode(),
                    Const.MAIN.BUSNESS_ERROR.getCode(),
                    Const.MAIN.BUSNESS_ERROR.getMsg(),
                    code,
                    message);
            bundle.putString("ums_response", errorBundle);
        } else {
            errorBundle = buildResponse(Const.Transaction.UMS_TRADE_QUERY_BALANCE, Const.SUB_CODE_PLATFORM.APP.getCode(),
                    Const.MAIN.NETWORK_ERROR.getCode(),
                    Const.MAIN.NETWORK_ERROR.getMsg(),
                    Const.SUB.FAIL_NETWORK_N.getCode(),
                    message);
        }
        bundle.putString("ums_response", errorBundle);

        finishWithResult(bundle);
    }

    @Override
    protected void handleOrderTimeout(Bundle arg) {
        // Unlike the failure path, resultInfo here is the literal "timeout". The JSON pairs the
        // FAIL_NETWORK_N sub code with FAIL_NETWORK_T's message.
        Bundle bundle = new Bundle();
        bundle.putString("resultStatus", "fail");
        bundle.putString("resultInfo", "timeout");

        String errorBundle = buildResponse(Const.Transaction.UMS_TRADE_QUERY_BALANCE, Const.SUB_CODE_PLATFORM.APP.getCode(),
                Const.MAIN.NETWORK_ERROR.getCode(),
                Const.MAIN.NETWORK_ERROR.getMsg(),
                Const.SUB.FAIL_NETWORK_N.getCode(),
                Const.SUB.FAIL_NETWORK_T.getMsg());
        bundle.putString("ums_response", errorBundle);

        finishWithResult(bundle);
    }

    /**
     * Each call uses a new ResponseParam carrying only the platform code, with null as the third
     * argument to buildResponseJson.
     */
    private String buildResponse(Const.Transaction transactionCode, String code_pf, String code_mc, String msg_mc, String code_sub, String msg_sub) {
        ResponseParam param = new ResponseParam();
        param.sub_code_platform = code_pf;
        return TransactionResultBundles.buildResponseJson(transactionCode, param, null,
                code_mc,
                msg_mc,
                code_sub,
                msg_sub);
    }

    private void showSwipeCardPage(Bundle arg) {
        // A new bundle is used instead of arg, so only the TransactionInfo reaches
        // page_swipe_card.
        Bundle bundle = new Bundle();
        TransactionInfo transactionInfo = new TransactionInfo();
        // IC cards are accepted and reversal is off. supportQpass follows the isUposInstalled
        // result.
        transactionInfo.supportICCard = true;
        transactionInfo.supportReversal = false;
        if (EnvironmentDetector.isUposInstalled(activity, true)) {
            transactionInfo.supportQpass = true;
        } else {
            transactionInfo.supportQpass = false;
        }
        transactionInfo.orderId = arg.getString("orderId");
        transactionInfo.msgType = "21000507";
        // Type 14 with message type "21000507" is what the swipe page receives for this query;
        // title and hint come from string resources.
        transactionInfo.transactionType = 14;
        transactionInfo.title = MyApplication.getAppString(R.string.umsmpospi_query_balance);
        transactionInfo.hint = MyApplication.getAppString(R.string.umsmpospi_pay_with_ic_hint);
        bundle.putParcelable("TransactionInfo", transactionInfo);
        switchPage("page_swipe_card", bundle, PageSwitcherConst.AnimType.NONE);

    }
}
