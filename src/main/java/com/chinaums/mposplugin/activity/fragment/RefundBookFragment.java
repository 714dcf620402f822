/*
 * Runs the refund step of the booking flow. The booking request is filled from the arguments. A
 * successful booking opens the swipe-card page with a TransactionInfo describing the refund, while
 * failure or timeout finishes with an error result. The isInstalment flag selects msgType values
 * both for the booking request and for the card stage.
 */
package com.chinaums.mposplugin.activity.fragment;

import android.os.Bundle;

import com.chinaums.dnyfrgm.fw.PageSwitcherConst;
import com.chinaums.mposplugin.Const;
import com.chinaums.mposplugin.DialogUtils;
import com.chinaums.mposplugin.LogUtil2;
import com.chinaums.mposplugin.PluginUtils;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.TransactionResultBundles;
import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.model.TransactionInfo;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.net.action.ThirdPartyBookOrderAction;
import com.chinaums.mposplugin.net.base.BaseResponse;

public class RefundBookFragment extends AbstractBookAnOrderFragment {
	
	@Override
	protected void prepareOrderRequest(
			ThirdPartyBookOrderAction.Request request, Bundle arguments) {
		
		request.amount = this.arguments.getString("amount");
		// The flag defaults to false when absent; openSwipeCardPage reads the same flag, so both
		// stages pick the same branch.
		boolean isInstalment = this.arguments.getBoolean("isInstalment", false);
		LogUtil2.info("是否分期2--》" + this.arguments.getBoolean("isInstalment"));
		// Each branch has a matching value in openSwipeCardPage; change the two together.
		if (isInstalment) {
			request.msgType = "69901620";
		} else {
			request.msgType = "69901540";
		}
		request.operatorId = this.arguments.getString("operator");
		request.originOrderId = this.arguments.getString("originOrderId");
		// The extension string is built from the whole arguments bundle, not only the fields
		// copied above.
		request.extension = PluginUtils.buildExtensionString(this.arguments);
	}

	@Override
	protected void handleOrderResponse(
			ThirdPartyBookOrderAction.Response response, Bundle arguments) {
		// The loading dialog is closed before switching pages so it does not stay over the swipe
		// screen.
		DialogUtils.dismissLoading();
		
		new TransactionInfo();
		// Passes the arguments parameter, which openSwipeCardPage both reads and extends before
		// switching pages.
		RefundBookFragment.this.openSwipeCardPage(arguments);
	}

	@Override
	protected void handleOrderFailure(BaseResponse response,
			String errorCode, String errorMessage, Bundle arguments) {

		// A non-empty errorCode means the server answered, so its code is passed through. An empty
		// or null errorCode is reported as an app-side network failure.
		if (PluginUtils.isNotEmptyString(errorCode)) {
			this.sendResult(
				Const.SUB_CODE_PLATFORM.REMOTE.getCode(),
				Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(),
				errorCode, errorMessage);
		} else {
			this.sendResult(
				Const.SUB_CODE_PLATFORM.APP.getCode(),
				Const.MAIN.NETWORK_ERROR.getCode(), Const.MAIN.NETWORK_ERROR.getMsg(),
				Const.SUB.FAIL_NETWORK_N.getCode(), errorMessage);
		}
	}

	@Override
	protected void handleOrderTimeout(Bundle arguments) {

		// A timeout uses the same network-error codes as a failure without an errorCode, with the
		// localized timeout text.
		this.sendResult(
			Const.SUB_CODE_PLATFORM.APP.getCode(),
			Const.MAIN.NETWORK_ERROR.getCode(),
			Const.MAIN.NETWORK_ERROR.getMsg(),
			Const.SUB.FAIL_NETWORK_N.getCode(),
			MyApplication.getAppString(R.string.umsmpospi_connect_timeout));
		
	}
	
	private void sendResult(String sub_code_platform, String mainCode, String mainMsg, String subCode, String resultDesc) {
		TransactionInfo transactionInfo = new TransactionInfo();
		// Uses the same transaction type as the swipe-card page so that error results and card
		// results share one type.
		transactionInfo.transactionType = 10;
		transactionInfo.resultDesc = resultDesc;
		
		Bundle resultBundle = new Bundle();
		ResponseParam responseParam = new ResponseParam();
		responseParam.sub_code_platform = sub_code_platform;
		resultBundle.putString("ums_response", TransactionResultBundles.buildResponseJson(Const.Transaction.parseTransaction(transactionInfo.transactionType), responseParam, null,
				mainCode, mainMsg, subCode, resultDesc));

    	// Both the timeout and the code-less failure reach NETWORK_ERROR and get timeout status
    	// fields. Server-coded failures take the BUSNESS_ERROR branch.
    	switch (Const.MAIN.parseMAIN(mainCode)) {
        	case BUSNESS_ERROR: {
        		resultBundle = TransactionResultBundles.fillResultBundle(transactionInfo, resultBundle);
        		break;
        	}
        	case NETWORK_ERROR: {
        		resultBundle = TransactionResultBundles.fillTimeoutStatusWithInfo(
        				resultBundle, transactionInfo.transactionType, transactionInfo.resultDesc);
        		break;
        	}
	    	default:
	    		break;
	    }
		finishWithResult(resultBundle);
	}
	
	/**
	 * 开启刷卡页面
	 * @param arguments
	 */
	private void openSwipeCardPage(Bundle arguments) {
		// Most fields come from the parameter bundle, but isInstalment and the first consumerPhone
		// read use this.arguments. signMobileNo is set again further down from the parameter
		// bundle, and that later value is the one kept.
		TransactionInfo transactionInfo = new TransactionInfo();
		transactionInfo.orderId = arguments.getString("orderId");
		transactionInfo.operator = arguments.getString("operator");
		transactionInfo.signMobileNo = this.arguments.getString("consumerPhone");
		transactionInfo.memo = arguments.getString("memo");
		boolean isInstalment = this.arguments.getBoolean("isInstalment", false);
		LogUtil2.info("是否分期3--》" + this.arguments.getBoolean("isInstalment"));
		if (isInstalment) {
			transactionInfo.msgType = "29901620";
		} else {
			transactionInfo.msgType = "29901540";
		}
		transactionInfo.title = MyApplication.getAppString(R.string.umsmpospi_refundTitle);
		transactionInfo.siginTitle = MyApplication.getAppString(R.string.umsmpospi_refundTitle);
		transactionInfo.transactionType = 10;
		
		// IC cards and Qpass are accepted, and reversal is disabled for this refund.
		transactionInfo.supportICCard = true;
		transactionInfo.supportReversal = false;
		transactionInfo.supportQpass = true;
		transactionInfo.signMobileNo = arguments.getString("consumerPhone");
		transactionInfo.signEmailNo = arguments.getString("consumerEmail");
		transactionInfo.hint = MyApplication.getAppString(R.string.umsmpospi_pay_with_ic_hint);
		LogUtil2.debug("*********退货下单页refund函數下获取到的isShowSignPage=" + arguments.getBoolean("isShowSignPage", true));
		LogUtil2.debug("*********退货下单页refund函數下获取到的isShowSignPage=" + this.arguments.getBoolean("isShowSignPage", true));
		// The print button and auto-fill both default to true when the caller omits them.
		transactionInfo.isShowPrintButton = arguments.getBoolean("isShowPrintButton", true);
		transactionInfo.isAutoFillEmailOrPhone = arguments.getBoolean("isAutoFillEmailOrPhone", true);
		
		// The TransactionInfo is stored in the same bundle that switchPage hands to
		// page_swipe_card, without animation.
		arguments.putParcelable("TransactionInfo", transactionInfo);
		this.switchPage(
			"page_swipe_card",
			arguments,
			PageSwitcherConst.AnimType.NONE);
	}
	

}
