/*
 * Runs a background order query and turns the outcome into a result bundle for the caller. Once
 * the activity exists, it builds the request from the arguments bundle and validates the optional
 * isShowPosRefundCode flag. It then sends the request, and one of three callbacks finishes the
 * fragment. On success, the response's resultSet key/value list is flattened into a map, and each
 * output field comes from the typed response field, falling back to the map when that field is
 * empty. Timeout, failure and a failed validation each finish with an error JSON built from fixed
 * codes.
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
import com.chinaums.mposplugin.LogUtil2;
import com.chinaums.mposplugin.NonOptionalBooleanRule;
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
import com.chinaums.mposplugin.util.MySlf4jLog;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 后台查询订单信息
 */
public class QueryOrderInfoFragment extends BaseFragment {
	
	protected static final Logger log = LoggerFactory.getLogger(QueryOrderInfoFragment.class);
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflates a shared default layout with attachToRoot false; initView is empty, so the
		// screen has no query-specific widgets.
		return inflater.inflate(R.layout.umsmpospi_fragment_default, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The request is built before validation, so it is also built when validation fails and is
		// then dropped.
		ThirdPartyGetOrderInfoAction.Request request = this.buildRequest();

		NonOptionalBooleanRule nonOptionalBooleanRule = new NonOptionalBooleanRule();
		// When the key is absent the check is skipped, and the success path later treats the flag
		// as false.
		if (this.arguments.containsKey("isShowPosRefundCode")) {
    		/* 非必填参数，如果传了，进行校验。 */
			if ( !nonOptionalBooleanRule.validate(this.arguments.getString("isShowPosRefundCode"))) {
				LogUtil2.debug("*******订单查询的pos通退货码开始*********");
				this.showError(
					Const.SUB_CODE_PLATFORM.APP.getCode(),
					Const.MAIN.PARAM_ERROR.getCode(), Const.MAIN.PARAM_ERROR.getMsg(),
					Const.SUB.PARAM_ERROR_F.getCode(), "[isShowPosRefundCode]:" + nonOptionalBooleanRule.getErrorMessage());
				return;
			}
		}

		// Captured once and shared by all three callbacks, which report the elapsed time since the
		// request started.
		final long startTime = System.currentTimeMillis();

		sendRequest(
			request, NetManager.TIMEOUT.NORMAL,
			ThirdPartyGetOrderInfoAction.Response.class,
			true,
			new DefaultNetworkCallback() {
				@Override
				public void onSuccess(Context context, BaseResponse response) {
					MySlf4jLog.debug(log, "插件远程服务类->后台查询订单信息：成功。" + PluginUtils.elapsedTimeMessage(startTime));
					
					Bundle bundle = new Bundle();
		    		ThirdPartyGetOrderInfoAction.Response resp =
		    				(ThirdPartyGetOrderInfoAction.Response) response;
		    		bundle.putString(
		    				"resultStatus", "success");
		    		bundle.putString("resultInfo",
		    				MyApplication.getAppString(R.string.umsmpospi_result_for_success));

					Map<String, String> resultMap = new HashMap<String, String>();
					// Later entries with the same key overwrite earlier ones. Missing keys make
					// the map lookups below yield null.
					for (TransactionDetailResultInfo info : resp.resultSet) {
						resultMap.put(info.key, info.value);
					}
					
					String payState = resp.payState;
					// Typed field first, map second: for example, an empty resp.payState with a
					// resultSet entry payState=X puts X.
					bundle.putString("payState", PluginUtils.isNotEmptyString(payState) ? payState : resultMap.get("payState"));
					// Output names do not always match source keys: printState comes from
					// signState, voucherNo from posSeqId, dealDate from platTime, orgId from
					// originId.
					bundle.putString("printState", resultMap.get("signState"));
					bundle.putString("operator", resp.Operator);
					String authNo = resp.authNo;
					bundle.putString("authNo", PluginUtils.isNotEmptyString(authNo) ? authNo : resultMap.get("authNo"));
					bundle.putString("acqNo", resp.acqNo);
					bundle.putString("issNo", resp.issNo);
					
					String merOrderId = resp.merOrderId;
					bundle.putString("merOrderId", PluginUtils.isNotEmptyString(merOrderId) ? merOrderId : resultMap.get("merOrderId"));
					String saleType = resp.saleType;
					bundle.putString("saleType", PluginUtils.isNotEmptyString(saleType) ? saleType : resultMap.get("operType"));
					String orderId = resp.orderId;
					bundle.putString("orderId", PluginUtils.isNotEmptyString(orderId) ? orderId : resultMap.get("orderId"));
					
					String pAccount = resp.bankCardId;
					// The card number is chosen from the typed field or the map, and only the
					// masked form is stored as pAccount. The unmasked fullPAccount is added only
					// when the response has a non-empty one.
					pAccount = PluginUtils.isNotEmptyString(pAccount) ? pAccount : resultMap.get("bankCardId");
					pAccount = PluginUtils.maskCardNumber(pAccount);
					bundle.putString("pAccount", pAccount);
					bundle.putString("processCode", resp.processCode);
					// Amount comes from the map's amount entry, not from resp.amount; the debug
					// line below logs both along with discount.
					bundle.putString("Amount", resultMap.get("amount"));
					LogUtil2.debug("discount = " + resultMap.get("discount") + "totalAmount1 = " + resp.amount + "totalAmount1 = " + resultMap.get("amount"));
					bundle.putString("voucherNo", resultMap.get("posSeqId"));
					bundle.putString("voucherDate", resp.voucherDate);
					bundle.putString("voucherTime", resp.voucherTime);
					bundle.putString("liqDate", resp.liqDate);
					bundle.putString("serviceCode", resp.serviceCode);
					bundle.putString("refId", resultMap.get("refId"));
					bundle.putString("refersystemid", resp.refersystemid);
					bundle.putString("respCode", resp.respCode);
					bundle.putString("respInfo", resp.orderErrInfo);
					bundle.putString("termId", resultMap.get("termId"));
					bundle.putString("cardOrgCode", resp.cardOrgCode);
					bundle.putString("merchantId", resultMap.get("merchantId"));
					bundle.putString("batchNo", resp.batchNo);
					bundle.putString("billsMID", resultMap.get("billsMID"));
					bundle.putString("billsMercName", resp.billsMercName);
					bundle.putString("billsTID", resultMap.get("billsTID"));
					String txn_type = resp.txnType;
					bundle.putString("txnType", PluginUtils.isNotEmptyString(txn_type) ? txn_type : resultMap.get("txnType"));
					bundle.putString("batchNo", resp.batchNo);
					String billsMerchantName = resp.billsMercName;
					// The branch name falls back to the map's merchantName entry when
					// resp.billsMercName is empty.
					bundle.putString("billsMercBranchName", PluginUtils.isNotEmptyString(billsMerchantName) ? billsMerchantName : resultMap.get("merchantName"));
					bundle.putString("dealDate", resultMap.get("platTime"));
					bundle.putString("orgId", resultMap.get("originId"));
					bundle.putString("currencyCode", resp.currencyCode);
					bundle.putString("respCode", resp.respCode);
					String memo = resp.memo;
					bundle.putString("memo", PluginUtils.isNotEmptyString(memo) ? memo : resultMap.get("memo"));
					bundle.putString("cardType", resp.cardType);
					bundle.putString("issBankName", resp.issBankName);
					bundle.putString("deviceId", resp.deviceId);
					bundle.putString("balance", resultMap.get("balance"));
					bundle.putString("cancelBalance", resultMap.get("cancelBalance"));
					bundle.putString("discount", resultMap.get("discount"));
					bundle.putString("totalMoney", resultMap.get("totalMoney"));
					bundle.putString("elcvoucherPictureUrl", resp.elcvoucherPictureUrl);
					if (PluginUtils.isNotEmptyString(resp.fullPAccount)) {
						bundle.putString("fullPAccount", resp.fullPAccount);
					}
					ResponseParam responseParam = new ResponseParam();
					//处理pos通退货码参数
					if (Boolean.parseBoolean(String.valueOf(QueryOrderInfoFragment.this.arguments.get("isShowPosRefundCode")))) {
						LogUtil2.debug("*************返回参数里判断是否需要返回退货码");
						// pos通退货码 对应原始数据的mchntOrderId
						responseParam.extra.refundCode = PluginUtils.nullToEmpty(resultMap.get("mchntOrderId"));
					}
					// Set on resp before resp is handed to buildResponseJson, so the JSON sees the
					// map's merchantName, which may be null.
					resp.merchantName = resultMap.get("merchantName");
					responseParam.sub_code_platform = Const.SUB_CODE_PLATFORM.APP.getCode();
					
					// ums_response combines the success codes, responseParam (with any refund
					// code) and the response object. The other bundle keys are plain strings.
					bundle.putString("ums_response",
							TransactionResultBundles.buildResponseJson(
									Const.Transaction.UMS_TRADE_QUERY_ORDER, responseParam, resp,
									Const.MAIN.SUCCESS.getCode(), Const.MAIN.SUCCESS.getMsg(),
									Const.SUB.SUCCESS.getCode(), Const.SUB.SUCCESS.getMsg()));
					QueryOrderInfoFragment.this.finishWithResult(bundle);
					
				}
				@Override
				public void onTimeout(Context context) {
					// The log identifies the order by the merOrderId the caller passed, since no
					// response exists on timeout.
					MySlf4jLog.debug(log, "插件远程服务类->后台查询订单信息：超时。"
							+ "商户订单号：" + QueryOrderInfoFragment.this.arguments.getString("merOrderId") + PluginUtils.elapsedTimeMessage(startTime));
					
					Bundle bundle = new Bundle();
					bundle.putString("resultStatus", "timeout");
					bundle.putString("resultInfo", MyApplication.getAppString(R.string.umsmpospi_connect_timeout));

					// A timeout is reported as an app-side network error with FAIL_NETWORK_N,
					// using the same localized timeout text as resultInfo.
					bundle.putString("ums_response",
							QueryOrderInfoFragment.this.buildResponse(
								Const.Transaction.UMS_TRADE_QUERY_ORDER,
								Const.SUB_CODE_PLATFORM.APP.getCode(),
								Const.MAIN.NETWORK_ERROR.getCode(), Const.MAIN.NETWORK_ERROR.getMsg(),
								Const.SUB.FAIL_NETWORK_N.getCode(), QueryOrderInfoFragment.this.getResources().getString(R.string.umsmpospi_connect_timeout)));
					
					QueryOrderInfoFragment.this.finishWithResult(bundle);
					
				}
				@Override
				public void onFailure(Context context,
						String errorCode, String errorMessage,
						BaseResponse response) {
					MySlf4jLog.debug(log, "插件远程服务类->后台查询订单信息：失败。"
							+ " errorCode=" + errorCode
							+ " errorMsg=" + errorMessage
							+ "商户订单号：" + QueryOrderInfoFragment.this.arguments.getString("merOrderId") + PluginUtils.elapsedTimeMessage(startTime));

					Bundle bundle = new Bundle();
					bundle.putString("resultStatus", "fail");
					bundle.putString("resultInfo", errorMessage);

					// A non-empty errorCode is a remote business error, and the server's code and
					// message pass through as the sub code and text. An empty or null errorCode is
					// treated as an app-side network failure.
					String jsonData = PluginUtils.isNotEmptyString(errorCode)
							? QueryOrderInfoFragment.this.buildResponse(
									Const.Transaction.UMS_TRADE_QUERY_ORDER,
									Const.SUB_CODE_PLATFORM.REMOTE.getCode(),
									Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(),
									errorCode, errorMessage)
									: QueryOrderInfoFragment.this.buildResponse(
											Const.Transaction.UMS_TRADE_QUERY_ORDER,
											Const.SUB_CODE_PLATFORM.APP.getCode(),
											Const.MAIN.NETWORK_ERROR.getCode(), Const.MAIN.NETWORK_ERROR.getMsg(),
											Const.SUB.FAIL_NETWORK_N.getCode(), errorMessage);
					bundle.putString("ums_response", jsonData);
					
					QueryOrderInfoFragment.this.finishWithResult(bundle);
				}
		});
	}

	/**
	 * Copies four identifiers from the arguments. noDetailInfo is always sent as an empty string.
	 */
	private ThirdPartyGetOrderInfoAction.Request buildRequest() {
		ThirdPartyGetOrderInfoAction.Request request = new ThirdPartyGetOrderInfoAction.Request();
		request.billsMID = this.arguments.getString("billsMID");
		request.billsTID = this.arguments.getString("billsTID");
		request.orderId = this.arguments.getString("orderId");
		request.merOrderId = this.arguments.getString("merOrderId");
		request.noDetailInfo = "";

		return request;
	}
	
	
	/**
	 * Builds error JSON with a null response body; only sub_code_platform is set on ResponseParam.
	 */
	private String buildResponse(Const.Transaction transaction, String sub_code_platform, String mainCode, String mainMsg, String subCode, String subMsg) {
		ResponseParam responseParam = new ResponseParam();
		responseParam.sub_code_platform = sub_code_platform;
		return TransactionResultBundles.buildResponseJson(transaction, responseParam, null, mainCode, mainMsg, subCode, subMsg);
	}
	
	/**
	 * 返回错误结果。
	 * @param sub_code_platform sub_code_platform的值
	 * @param mainCode 主代码
	 * @param mainMsg 主代码注释
	 * @param subCode 子代码
	 * @param resultDesc 子代码注释
	 */
	private void showError(String sub_code_platform, String mainCode, String mainMsg, String subCode, String resultDesc) {
		TransactionInfo transactionInfo = new TransactionInfo();
		// This fixed type is parsed into the Const.Transaction for the JSON and is also passed to
		// the bundle fillers below.
		transactionInfo.transactionType = 1002;
		transactionInfo.resultDesc = resultDesc;
		
		Bundle resultBundle = new Bundle();
		ResponseParam responseParam = new ResponseParam();
		responseParam.sub_code_platform = sub_code_platform;
		resultBundle.putString("ums_response", TransactionResultBundles.buildResponseJson(Const.Transaction.parseTransaction(transactionInfo.transactionType), responseParam, null,
				mainCode, mainMsg, subCode, resultDesc));

    	// The main code picks which extra status fields are added on top of ums_response. The only
    	// caller passes PARAM_ERROR, which falls to default, so that bundle carries ums_response
    	// alone.
    	switch (Const.MAIN.parseMAIN(mainCode)) {
        	case BUSNESS_ERROR: {
        		// The filler's return value replaces resultBundle, so finishWithResult receives
        		// whatever bundle it returns.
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

	@Override
	protected void initView(View view) {}

	@Override
	protected String getTitle() {
		// An empty title is returned for this screen.
		return "";
	}

}
