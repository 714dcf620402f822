/*
 * Drives a pre-authorization order from booking to card swipe. It fills the booking request, and
 * once booking succeeds it queries the order, then either opens the swipe-card page or ends with
 * an error result. The overridden methods are hooks of AbstractBookAnOrderFragment, which routes
 * the booking outcome to one of the three handle methods. Every failure path, whether from
 * booking, the order query or a timeout, goes through sendResult, which builds a result bundle for
 * transaction type 5 and finishes with it. The data bundle supplies orderId and merOrderId to both
 * the order query and the swipe page.
 */
package com.chinaums.mposplugin.activity.fragment;

import android.content.Context;
import android.os.Bundle;

import com.chinaums.dnyfrgm.fw.PageSwitcherConst;
import com.chinaums.mposplugin.Const;
import com.chinaums.mposplugin.DefaultNetworkCallback;
import com.chinaums.mposplugin.DialogUtils;
import com.chinaums.mposplugin.LogUtil2;
import com.chinaums.mposplugin.PluginUtils;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.TransactionResultBundles;
import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.app.NetManager;
import com.chinaums.mposplugin.model.TransactionInfo;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.net.action.GetOrderInfoAction;
import com.chinaums.mposplugin.net.action.ThirdPartyBookOrderAction;
import com.chinaums.mposplugin.net.action.ThirdPartyGetOrderInfoAction;
import com.chinaums.mposplugin.net.base.BaseResponse;

/**
 * 
 * @ClassName: PreAuthBookFragment
 * @Description: 预授权下单，下单成功后查询订单并进入刷卡页面
 */
public class PreAuthBookFragment extends AbstractBookAnOrderFragment {

    @Override
    protected void prepareOrderRequest(ThirdPartyBookOrderAction.Request request, Bundle data) {
        // Amount is taken from the launch arguments as given, with no fallback, and the data
        // bundle is not read here.
        request.amount = arguments.getString("amount");
        request.msgType = "69901543";
        // Extension string is built from the launch arguments by PluginUtils and sent along with
        // the order.
        request.extension = PluginUtils.buildExtensionString(arguments);
        }

    @Override
    protected void handleOrderResponse(ThirdPartyBookOrderAction.Response bookResponse, Bundle data) {
        // Booking is complete at this point, so its loading dialog is dismissed before the order
        // query starts.
        DialogUtils.dismissLoading();
     
        GetOrderInfoAction.Request orderInfoReq = new GetOrderInfoAction.Request();
        orderInfoReq.orderId = data.getString("orderId");
        orderInfoReq.merOrderId = data.getString("merOrderId");
        orderInfoReq.noDetailInfo = "";

    	//查询订单,判断是否可以刷卡付款
        sendRequest(orderInfoReq, NetManager.TIMEOUT.NORMAL, ThirdPartyGetOrderInfoAction.Response.class, true, new DefaultNetworkCallback() {
            @Override
            public void onSuccess(Context context, BaseResponse response) {
                // The response class handed to sendRequest is
                // ThirdPartyGetOrderInfoAction.Response, which is why this cast holds even though
                // the request is a GetOrderInfoAction.Request.
                String state = ((ThirdPartyGetOrderInfoAction.Response) response).orderState;
                // Only states "2" and "0" continue to card swiping. Every other state, including
                // null, falls to the else branch and finishes with a business error.
                if ("2".equals(state) || "0".equals(state)) {
                    openSwipeCardPage(data);
                } else {
                	// Each remaining state only picks the message shown, while the REMOTE platform
                	// code, BUSNESS_ERROR and sub code FAIL_N are the same for all. States "5" and
                	// "9" share one message, and any unlisted state such as "7" gets
                	// umsmpospi_order_have_to_pay.
                	if ("1".equals(state)) {
                	    sendResult(Const.SUB_CODE_PLATFORM.REMOTE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(), 
	                          Const.SUB.FAIL_N.getCode(), getResources().getString(R.string.umsmpospi_authorder_have_been_paid));
                	} else if ("3".equals(state)) {
                		sendResult(Const.SUB_CODE_PLATFORM.REMOTE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(), 
	                          Const.SUB.FAIL_N.getCode(), getResources().getString(R.string.umsmpospi_authorder_be_ordering));
                	} else if ("4".equals(state)) {
                		sendResult(Const.SUB_CODE_PLATFORM.REMOTE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(), 
	                          Const.SUB.FAIL_N.getCode(), getResources().getString(R.string.umsmpospi_authorder_be_canceled));
                	} else if ("5".equals(state)) {
                		sendResult(Const.SUB_CODE_PLATFORM.REMOTE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(), 
	                          Const.SUB.FAIL_N.getCode(), getResources().getString(R.string.umsmpospi_authorder_be_canceling));
                	} else if ("9".equals(state)) {
                		sendResult(Const.SUB_CODE_PLATFORM.REMOTE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(), 
	                          Const.SUB.FAIL_N.getCode(), getResources().getString(R.string.umsmpospi_authorder_be_canceling));
                	} else {
                		sendResult(Const.SUB_CODE_PLATFORM.REMOTE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(), 
                			Const.SUB.FAIL_N.getCode(), getResources().getString(R.string.umsmpospi_order_have_to_pay));
                	}
                }
            }

            @Override
            public void onTimeout(Context context) {
                // A query timeout is reported as a network error with the connect-timeout text,
                // the same result handleOrderTimeout gives for the booking step.
                sendResult(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.NETWORK_ERROR.getCode(), Const.MAIN.NETWORK_ERROR.getMsg(), 
                        Const.SUB.FAIL_NETWORK_N.getCode(), MyApplication.getAppString(R.string.umsmpospi_connect_timeout));
            }

            @Override
            public void onFailure(Context context, String errCode, String errMsg, 
                    BaseResponse response) {
                // A non-empty errCode means the server returned an error, so its code and message
                // pass through as a business error. With no code, the failure is treated as a
                // network error and only errMsg is kept.
                if (PluginUtils.isNotEmptyString(errCode)) {
                    sendResult(Const.SUB_CODE_PLATFORM.REMOTE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(), errCode, errMsg);
                } else {
                    sendResult(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.NETWORK_ERROR.getCode(), Const.MAIN.NETWORK_ERROR.getMsg(), Const.SUB.FAIL_NETWORK_N.getCode(), errMsg);
                }
            }
        });
    }
    
    @Override
    protected void handleOrderFailure(BaseResponse response, String errCode, String errMsg, Bundle data) {
    	// Same split as the query failure: a server error code is passed through, and otherwise
    	// the result is a network error carrying errMsg.
    	if (PluginUtils.isNotEmptyString(errCode)) {
    		sendResult(Const.SUB_CODE_PLATFORM.REMOTE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(), errCode, errMsg);
    	} else {
    		sendResult(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.NETWORK_ERROR.getCode(), Const.MAIN.NETWORK_ERROR.getMsg(), Const.SUB.FAIL_NETWORK_N.getCode(), errMsg);
    	}
    }

    @Override
    protected void handleOrderTimeout(Bundle data) {
    	sendResult(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.NETWORK_ERROR.getCode(), Const.MAIN.NETWORK_ERROR.getMsg(), 
    			        Const.SUB.FAIL_NETWORK_N.getCode(), MyApplication.getAppString(R.string.umsmpospi_connect_timeout));
    }
    
    /**
     * Builds the final result: the ums_response JSON is stored first, then the bundle is completed
     * according to the main code and passed to finishWithResult.
     */
    private void sendResult(String sub_code_platform, String code, String msg, String sub_code, String resultDesc) {
    	TransactionInfo info = new TransactionInfo();	
        // Type 5 matches the type openSwipeCardPage sets, so results and the swipe page use one
        // transaction kind.
        info.transactionType = 5;	
    	info.resultDesc = resultDesc;

	Bundle payResultBundle = new Bundle();
        ResponseParam responseParam = new ResponseParam();
        responseParam.sub_code_platform = sub_code_platform;
	payResultBundle.putString("ums_response", TransactionResultBundles.buildResponseJson(Const.Transaction.parseTransaction(info.transactionType), responseParam, null, 
		    code, msg, sub_code, resultDesc));	

	// Each helper's return value replaces payResultBundle. Every caller here passes NETWORK_ERROR
	// or BUSNESS_ERROR, so one of the two helpers runs before finishing.
	switch (Const.MAIN.parseMAIN(code)) {	
            case NETWORK_ERROR:
		payResultBundle = TransactionResultBundles.fillTimeoutStatusWithInfo(payResultBundle, info.transactionType, info.resultDesc);	
		break;	
            case BUSNESS_ERROR:
		payResultBundle = TransactionResultBundles.fillResultBundle(info, payResultBundle);	
		break;
	    default:
		break;
	}

	finishWithResult(payResultBundle);
    }

    /**
     * Builds the TransactionInfo the swipe page reads under the TransactionInfo key, mixing order
     * ids from data with display and receipt options from the launch arguments, then switches page
     * without animation.
     */
    private void openSwipeCardPage(Bundle data) {
    	TransactionInfo info = new TransactionInfo();
    	info.supportICCard = true;
    	info.supportQpass = true;
    	info.supportReversal = false;
        info.orderId = data.getString("orderId");
        info.merOrderId = data.getString("merOrderId");
    	info.transactionType = 5;
    	info.hint = MyApplication.getAppString(R.string.umsmpospi_pay_with_ic_hint);
    	info.supportReversal = false;
    	info.msgType = "29901543";
    	// isSupportDebitCard is read from the data bundle as a string; parseDebitCardSupport turns
    	// it into the value stored here.
    	info.isSupportDebitCard = parseDebitCardSupport(data);
    	info.title = MyApplication.getAppString(R.string.umsmpospi_pre_auth);
    	info.siginTitle = MyApplication.getAppString(R.string.umsmpospi_pre_auth);
    	info.signMobileNo = arguments.getString("consumerPhone");
    	info.signEmailNo = arguments.getString("consumerEmail");
    	// Both flags default to true when the caller did not set them.
    	info.isShowPrintButton = arguments.getBoolean("isShowPrintButton", true);
    	info.isAutoFillEmailOrPhone = arguments.getBoolean("isAutoFillEmailOrPhone", true);
    	info.memo = arguments.getString("memo");
    	info.operator = arguments.getString("operator");
    	data.putParcelable("TransactionInfo", info);
    	switchPage("page_swipe_card", data, PageSwitcherConst.AnimType.NONE);
    }

    /**
     * Maps "1" to "Support" and "0" or "2" to "UnSupport". A missing or non-numeric value such as
     * "abc" makes parseInt throw, and the exception is logged while the result stays "UnSupport".
     */
    private String parseDebitCardSupport(Bundle data) {
	String support = "UnSupport";

	try {
            Integer isSupportDebitCard = Integer.parseInt(data.getString("isSupportDebitCard"));
            if (isSupportDebitCard == 1) {
                support = "Support";
            }
	}catch (Exception ex) {
            LogUtil2.error(ex.getLocalizedMessage());
	}

	return support;
    }
}
