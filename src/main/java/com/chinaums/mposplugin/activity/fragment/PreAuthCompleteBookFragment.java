/*
 * Books a pre-authorization completion order, then finishes it either by card swipe or by a direct
 * completion request. prepareOrderRequest fills the booking with the amount, the original auth
 * number and the original order id. After booking succeeds, handleOrderResponse reads
 * isUseBankcard from the data bundle to choose between the swipe-card page and
 * submitPreAuthComplete. A successful direct completion opens the electronic voucher page, and
 * every failure or timeout goes to sendResult, which finishes with a type-6 result bundle.
 */
package com.chinaums.mposplugin.activity.fragment;

import android.content.Context;
import android.os.Bundle;

import com.chinaums.dnyfrgm.fw.PageSwitcherConst;
import com.chinaums.mposplugin.Const;
import com.chinaums.mposplugin.DefaultNetworkCallback;
import com.chinaums.mposplugin.DialogUtils;
import com.chinaums.mposplugin.PluginUtils;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.TransactionResultBundles;
import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.app.NetManager;
import com.chinaums.mposplugin.model.TransactionInfo;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.net.action.PreAuthorizationCompleteAction;
import com.chinaums.mposplugin.net.action.ThirdPartyBookOrderAction;
import com.chinaums.mposplugin.net.base.BaseResponse;
import com.chinaums.mposplugin.net.base.PayResponse;

/**
 * 预授权完成下单
 *
 */
public class PreAuthCompleteBookFragment extends AbstractBookAnOrderFragment {
    @Override
    protected void prepareOrderRequest(ThirdPartyBookOrderAction.Request request, Bundle data) {
        // Falls back to finAmount when amount is null or empty. With amount "" and finAmount
        // "1000", the request carries "1000", and if both are missing the amount stays null.
        if (arguments.getString("amount") == null || arguments.getString("amount").isEmpty()) {
            request.amount = arguments.getString("finAmount");
        } else {
            request.amount = arguments.getString("amount");
        }
        request.msgType = "69902543";
        // The original auth number and order id come only from the launch arguments.
        request.authNo = arguments.getString("originAuthNo");
        request.originOrderId = arguments.getString("originOrderId");
        request.extension = PluginUtils.buildExtensionString(arguments);
    }

    @Override
    protected void handleOrderResponse(ThirdPartyBookOrderAction.Response bookResponse, Bundle data) {
        // Defaults to false, so a caller that never sets isUseBankcard gets the direct completion
        // request without a card.
        boolean isUseBankcard = data.getBoolean("isUseBankcard", false);
        if (isUseBankcard) {	//是否使用银行卡
            // Unlike the direct path, this info reads its consumer and display fields from data
            // rather than arguments. It carries the same msgType the direct request uses.
            TransactionInfo info = new TransactionInfo();
                                
            info.orderId = data.getString("orderId");
            info.supportICCard = true;
            info.title = MyApplication.getAppString(R.string.umsmpospi_pre_auth_complete);
            info.transactionType = 6;
            info.msgType = "29902543";
            info.signMobileNo = data.getString("consumerPhone");
            info.signEmailNo = data.getString("consumerEmail");
            // Both flags default to true when absent.
            info.isShowPrintButton = data.getBoolean("isShowPrintButton", true);
            info.isAutoFillEmailOrPhone = data.getBoolean("isAutoFillEmailOrPhone", true);
            info.operator = data.getString("operator");
            info.memo = data.getString("memo");
            data.putParcelable("TransactionInfo", info);
            switchPage("page_swipe_card", data, PageSwitcherConst.AnimType.NONE);
        } else {
            submitPreAuthComplete(data);
        }
    }

    @Override
    protected void handleOrderFailure(BaseResponse response, String errCode, String errMsg, Bundle data) {
    	// A non-empty errCode is passed through as a business error; otherwise errMsg is kept
    	// under a network error.
    	if (PluginUtils.isNotEmptyString(errCode)) {
    		sendResult(Const.SUB_CODE_PLATFORM.REMOTE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(), errCode, errMsg);
    	} else {
    		sendResult(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.NETWORK_ERROR.getCode(), Const.MAIN.NETWORK_ERROR.getMsg(), Const.SUB.FAIL_NETWORK_N.getCode(), errMsg);
    	}
    }

    @Override
    protected void handleOrderTimeout(Bundle data) {
    	// A booking timeout ends with the connect-timeout text, not the trade-timeout text used
    	// after the completion request.
    	sendResult(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.NETWORK_ERROR.getCode(), Const.MAIN.NETWORK_ERROR.getMsg(), 
    			        Const.SUB.FAIL_NETWORK_N.getCode(), MyApplication.getAppString(R.string.umsmpospi_connect_timeout));
    }
    
    /**
     * Same shape as the pre-auth result builder but fixed to transaction type 6. The switch has no
     * default, and every caller here passes NETWORK_ERROR or BUSNESS_ERROR, so one helper always
     * runs before finishWithResult.
     */
    private void sendResult(String sub_code_platform, String code, String msg, String sub_code, String resultDesc) {
    	TransactionInfo info = new TransactionInfo();	
            info.transactionType = 6;	
	    info.resultDesc = resultDesc;

	    Bundle payResultBundle = new Bundle();
        ResponseParam responseParam = new ResponseParam();
        responseParam.sub_code_platform = sub_code_platform;
	    payResultBundle.putString("ums_response", TransactionResultBundles.buildResponseJson(Const.Transaction.parseTransaction(info.transactionType), responseParam, null, 
		    code, msg, sub_code, resultDesc));	

        switch (Const.MAIN.parseMAIN(code)) {	
            case NETWORK_ERROR:
		        payResultBundle = TransactionResultBundles.fillTimeoutStatusWithInfo(payResultBundle, info.transactionType, info.resultDesc);	
		        break;	
            case BUSNESS_ERROR:
		        payResultBundle = TransactionResultBundles.fillResultBundle(info, payResultBundle);	
		        break;
	    }

	    finishWithResult(payResultBundle);
    }
    
    /**
     * 提交预授权完成请求，成功后进入电子签购单页面
     */
    private void submitPreAuthComplete(final Bundle data) {
        // The request uses the order id held in data, the bill merchant and terminal ids, and memo
        // as the remark.
        PreAuthorizationCompleteAction.PreAuthorizationCompleteRequest request = new PreAuthorizationCompleteAction.PreAuthorizationCompleteRequest();

        request.orderId = data.getString("orderId");
        request.msgType = "29902543";
        request.billsMID = data.getString("billsMID");
	    request.billsTID = data.getString("billsTID");
        request.remark = data.getString("memo");

        sendRequest(request, NetManager.TIMEOUT.NORMAL, PayResponse.class, true, new DefaultNetworkCallback() {
            @Override
            public void onSuccess(Context context, BaseResponse response) {
                // Each of the three callbacks dismisses the loading dialog before acting on the
                // outcome.
                DialogUtils.dismissLoading();
                PayResponse payResponse = (PayResponse) response;

                TransactionInfo info = new TransactionInfo();
                info.payResponse = payResponse;
                
                info.orderId = payResponse.orderId;
                info.supportQpass = false;
                // Long.parseLong needs amount as a plain integer string, so "1000" gives 1000.
                // Null or text with a decimal point throws NumberFormatException, and nothing here
                // catches it.
                info.amount = Long.parseLong(payResponse.amount);

		        // The phone comes from data, while the email, print and auto-fill options and the
		        // operator come from arguments.
		        info.signMobileNo = data.getString("consumerPhone");
	            info.signEmailNo = arguments.getString("consumerEmail");
                info.siginTitle = MyApplication.getAppString(R.string.umsmpospi_pre_auth_complete);
                info.isShowPrintButton = arguments.getBoolean("isShowPrintButton", true);
                info.isAutoFillEmailOrPhone = arguments.getBoolean("isAutoFillEmailOrPhone", true);
		        info.operator = arguments.getString("operator");

                String needSignPic = data.getString("needSignPic");
	    		// The voucher bundle is built from the launch arguments, not data, so needSignPic
	    		// is copied over from data explicitly.
	    		Bundle b = buildTransactionBundle(arguments, info, 6);
	    		b.putParcelable("TransactionInfo", info);
	    		b.putString("needSignPic", needSignPic);
                switchPage("page_electric_voucher", b, PageSwitcherConst.AnimType.NONE);
            }

            @Override
            public void onFailure(Context context, String errCode, String errMsg, BaseResponse response) {
                DialogUtils.dismissLoading();
                // Unlike handleOrderFailure, a missing errCode here drops errMsg and reports
                // FAIL_NETWORK_T with the trade-timeout text, the same result onTimeout gives.
                if (PluginUtils.isNotEmptyString(errCode)) {
                    sendResult(Const.SUB_CODE_PLATFORM.REMOTE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(), errCode, errMsg);
		        } else {
		            sendResult(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.NETWORK_ERROR.getCode(), Const.MAIN.NETWORK_ERROR.getMsg(), 
					Const.SUB.FAIL_NETWORK_T.getCode(), MyApplication.getAppString(R.string.umsmpospi_tradeTimeOut));
		        }
            }

            @Override
            public void onTimeout(Context context) {
                DialogUtils.dismissLoading();
                sendResult(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.NETWORK_ERROR.getCode(), Const.MAIN.NETWORK_ERROR.getMsg(), 
				       Const.SUB.FAIL_NETWORK_T.getCode(), MyApplication.getAppString(R.string.umsmpospi_tradeTimeOut));
            }
        });
    }
}
