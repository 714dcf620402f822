package com.chinaums.mposplugin.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.chinaums.dnyfrgm.fw.PageSwitcherConst;
import com.chinaums.mposplugin.AppConfig;
import com.chinaums.mposplugin.Const;
import com.chinaums.mposplugin.DialogUtils;
import com.chinaums.mposplugin.PluginUtils;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.TransactionResultBundles;
import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.model.TransactionInfo;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.net.action.ThirdPartyBookOrderAction;
import com.chinaums.mposplugin.net.base.BaseResponse;
import com.google.zxing.client.activity.LandscapeMipcaActivityCapture;
import com.google.zxing.client.activity.MipcaActivityCapture;

import org.apache.commons.lang3.StringUtils;

public class PosPayRefundFragment extends AbstractBookAnOrderFragment {

    /**
     * Request code for the scan activity; onActivityResult matches on it.
     */
    public final int requestCode = 0x11;

    @Override
    protected void prepareOrderRequest(ThirdPartyBookOrderAction.Request req, Bundle arguments) {
        // The order request is filled from the fragment's own arguments field, not from the Bundle
        // parameter.
        req.amount = this.arguments.getString("amount");
        req.msgType = "69901540";
        req.operatorId = this.arguments.getString("operator");
        req.originOrderId = this.arguments.getString("originOrderId");
    }

    @Override
    protected void handleOrderResponse(ThirdPartyBookOrderAction.Response response, Bundle arguments) {
        DialogUtils.dismissLoading();
        // The new refund order id is written into the Bundle passed to this callback, which is
        // then forwarded to the next page.
        arguments.putString("refundOrderId", response.orderId);

        Intent intent;
        // A caller-supplied refundCode skips scanning and goes straight to confirmation. Otherwise
        // the scanner is launched, landscape or portrait depending on the configuration.
        if (!TextUtils.isEmpty(this.arguments.getString("refundCode", ""))) {
            arguments.putParcelable("TransactionInfo", buildTransactionInfo());
            switchPage("page_pos_pay_refund_order_confirm", arguments, PageSwitcherConst.AnimType
                    .NONE);
        } else {
            intent = new Intent();
            if (AppConfig.isPad) {
                intent.setClass(activity, LandscapeMipcaActivityCapture.class);
            } else {
                intent.setClass(activity, MipcaActivityCapture.class);
            }
            intent.putExtra("TransactionInfo", buildTransactionInfo());
            startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == this.requestCode) {
            if (resultCode == activity.RESULT_OK) {
                // An OK result is assumed to carry a non-null Intent.
                String scanResult = data.getStringExtra("result");

                //接收的参数为空则不走下面的跳转流程.
                if (StringUtils.isNotEmpty(scanResult)) {

                    arguments.putString("refundCode", scanResult);
                    arguments.putParcelable("TransactionInfo", buildTransactionInfo());
                    switchPage("page_pos_pay_refund_order_confirm", arguments,
                            PageSwitcherConst.AnimType.NONE);
                } else {
                    TransactionInfo mTransactionInfo = buildTransactionInfo();
                    mTransactionInfo.title = getResources().getString(R.string.umsmpospi_refund_code);
                    mTransactionInfo.memo = arguments.getString("memo");
                    arguments.putParcelable("TransactionInfo", mTransactionInfo);
                    switchPage("page_refund_code_input", arguments, PageSwitcherConst
                            .AnimType.NONE);

                }
            }
        }
        if (requestCode == this.requestCode) {
            // Cancelling the scanner finishes the whole refund with a user-cancel business error.
            if (resultCode == activity.RESULT_CANCELED) {
                sendResult(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(),
                        Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.CANCEL_BACK.getCode(),
                        getResources().getString(R.string.umsmpospi_revokeSwipeCard));
            }
        }
    }

    private TransactionInfo buildTransactionInfo() {
        TransactionInfo transactionInfo = new TransactionInfo();
        transactionInfo.title = getResources().getString(R.string.umsmpospi_confirm_refund);
        transactionInfo.transactionType = 22;
        transactionInfo.memo = arguments.getString("memo");
        transactionInfo.saleSlipFavorite = arguments.getString("saleSlipFavorite");
        transactionInfo.isShowEVoucherPage = arguments.getBoolean("isShowEVoucherPage", true);
        transactionInfo.signMobileNo = arguments.getString("consumerPhone", "");
        transactionInfo.signEmailNo = arguments.getString("consumerEmail");
        // The amount argument must be a non-null decimal string within int range. Otherwise
        // Integer.parseInt throws, and every path that builds a TransactionInfo fails.
        transactionInfo.amount = Integer.parseInt(arguments.getString("amount"));
        transactionInfo.isShowPrintButton = arguments.getBoolean("isShowPrintButton", true);
        transactionInfo.isAutoFillEmailOrPhone = arguments.getBoolean("isAutoFillEmailOrPhone",
                true);
        transactionInfo.operator = arguments.getString("operator");
        return transactionInfo;
    }

    @Override
    protected void handleOrderFailure(BaseResponse response, String errCode, String errMsg, Bundle arguments) {
        // A non-empty errCode marks a server-side business error; an empty one is reported as an
        // app-side network error with FAIL_NETWORK_N.
        if (PluginUtils.isNotEmptyString(errCode)) {
            sendResult(Const.SUB_CODE_PLATFORM.REMOTE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(),
                    Const.MAIN.BUSNESS_ERROR.getMsg(), errCode, errMsg);
        } else {
            sendResult(Const.SUB_CODE_PLATFORM.APP.getCode(),
                    Const.MAIN.NETWORK_ERROR.getCode(), Const.MAIN.NETWORK_ERROR.getMsg(),
                    Const.SUB.FAIL_NETWORK_N.getCode(), errMsg);
        }
    }

    @Override
    protected void handleOrderTimeout(Bundle arguments) {
        sendResult(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.NETWORK_ERROR.getCode(),
                Const.MAIN.NETWORK_ERROR.getMsg(), Const.SUB.FAIL_NETWORK_N.getCode(), MyApplication.getAppString(
                        R.string.umsmpospi_connect_timeout));
    }

    private void sendResult(String sub_code_platform, String main_code_platform,
                            String main_msg, String sub_code, String sub_msg) {
        TransactionInfo info = new TransactionInfo();
        // The result is tagged with transaction type 10 even though the refund info itself uses
        // type 22.
        info.transactionType = 10;
        info.resultDesc = sub_msg;
        Bundle bundle = new Bundle();
        ResponseParam responseParam = new ResponseParam();
        responseParam.sub_code_platform = sub_code_platform;
        bundle.putString("ums_response", TransactionResultBundles.buildResponseJson(Const.Transaction.parseTransaction(info
                .transactionType), responseParam, null, main_code_platform, main_msg, sub_code, sub_msg));
        // Only NETWORK_ERROR and BUSNESS_ERROR add status fields before finishing; other codes
        // return just the JSON.
        switch (Const.MAIN.parseMAIN(main_code_platform)) {
            case NETWORK_ERROR:
                bundle = TransactionResultBundles.fillTimeoutStatusWithInfo(bundle, info.transactionType, info.resultDesc);
                break;
            case BUSNESS_ERROR:
                bundle = TransactionResultBundles.fillResultBundle(info, bundle);
                break;
        }
        finishWithResult(bundle);
    }
}
