/*
 * Shows a pending refund's details from the arguments bundle and, on confirm, sends the refund
 * request to the server. onActivityCreated reads the TransactionInfo, sizes the button row, fills
 * the detail list and then attaches the click listener. Clicks are throttled to one per 1.5
 * seconds and pass a location check first. A successful reply opens the electronic voucher page
 * with a new TransactionInfo. A timeout, a failure, a failed location check or a back press
 * finishes the page through finishWithResult with an error or cancel bundle.
 */
package com.chinaums.mposplugin.activity.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chinaums.dnyfrgm.base.BaseFragment;
import com.chinaums.dnyfrgm.fw.PageSwitcherConst;
import com.chinaums.mposplugin.AppConfig;
import com.chinaums.mposplugin.Const;
import com.chinaums.mposplugin.Const.MAIN;
import com.chinaums.mposplugin.Const.SUB;
import com.chinaums.mposplugin.Const.SUB_CODE_PLATFORM;
import com.chinaums.mposplugin.Const.Transaction;
import com.chinaums.mposplugin.DefaultNetworkCallback;
import com.chinaums.mposplugin.EnvironmentDetector;
import com.chinaums.mposplugin.LocationHolder;
import com.chinaums.mposplugin.LocationReceiver;
import com.chinaums.mposplugin.LogUtil2;
import com.chinaums.mposplugin.PreferenceUtil;
import com.chinaums.mposplugin.PluginUtils;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.ScreenUtil;
import com.chinaums.mposplugin.SessionStore;
import com.chinaums.mposplugin.TransactionResultBundles;
import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.app.NetManager;
import com.chinaums.mposplugin.model.SignRemarkInfo;
import com.chinaums.mposplugin.model.TransactionInfo;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.net.base.BaseRequest;
import com.chinaums.mposplugin.net.base.BaseResponse;
import com.chinaums.mposplugin.net.base.PayRequest;
import com.chinaums.mposplugin.net.base.PayResponse;

import java.util.Timer;
import java.util.TimerTask;

public class PosRefundOrderConfirmFragment extends BaseFragment implements View.OnClickListener {
	public final int requestCode = 17;
	private LinearLayout infoContainer;
	private Button confirmButton;
	private LinearLayout buttonContainer;
	/**
	 * Cleared on each accepted click and set again by a timer 1.5 seconds later; while false,
	 * onClick does nothing.
	 */
	private boolean canClick = true;
	private TransactionInfo transactionInfo;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.umsmpospi_fragment_order_confirm, container, false);
		return view;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cancelOrder();
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}

	@Override
	public boolean onBackPressed() {
		cancelOrder();
		return true;
	}

	@Override
	protected String getTitle() {
		// The title stays empty until onActivityCreated has read a TransactionInfo from the
		// arguments.
		return (transactionInfo != null) ? "退款确认" : "";
	}

	@Override
	protected void initView(View view) {
		confirmButton = (Button) view.findViewById(R.id.confirm);
		buttonContainer = (LinearLayout) view.findViewById(R.id.btn_container);
		infoContainer = (LinearLayout) view.findViewById(R.id.container);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Must come before showOrderInfo and before any back press, since both the memo rows and
		// cancelOrder dereference transactionInfo.
		transactionInfo = (TransactionInfo) arguments.get("TransactionInfo");
		adjustButtonHeight();
		showOrderInfo(transactionInfo);
		confirmButton.setOnClickListener(this);
	}

	/**
	 * Adds rows in order: origin order id, merchant order id, refund order id and the formatted
	 * amount with a yuan suffix, all read from the arguments. A key=value memo becomes a header
	 * row with no value plus one row per pair, split at the first '='; for example "a=1&b=x=y"
	 * gives rows a/1 and b/x=y. Any other non-empty memo is a single row. A prompt line ends the
	 * list, and the confirm button is shown.
	 */
	private void showOrderInfo(TransactionInfo transactionInfo) {
		SignRemarkInfo orderId = new SignRemarkInfo(MyApplication.getAppString(R.string.umsmpospi_ums_origin_orderId), arguments.getString("originOrderId"));
		addInfoItem(infoContainer, orderId);
		
		SignRemarkInfo merchantOrderId = new SignRemarkInfo(MyApplication.getAppString(R.string.umsmpospi_merchant_orderId), arguments.getString("merOrderId"));
		addInfoItem(infoContainer, merchantOrderId);
		
		SignRemarkInfo refundOrder = new SignRemarkInfo(MyApplication.getAppString(R.string.umsmpospi_refund_orderId), arguments.getString("refundOrderId"));
		addInfoItem(infoContainer, refundOrder);
		SignRemarkInfo amount = new SignRemarkInfo(
				MyApplication.getAppString(R.string.umsmpospi_refund_amount),
				PluginUtils.formatAmount(arguments.getString("amount"), 1)+"元");
		addInfoItem(infoContainer, amount);
		if(PluginUtils.isNotEmptyString(transactionInfo.memo)){
			if(isKeyValueMemo(transactionInfo.memo)){
				SignRemarkInfo memo = new SignRemarkInfo(MyApplication.getAppString(R.string.umsmpospi_memo), null);
				addInfoItem(infoContainer, memo);
				
				String[] remarks = transactionInfo.memo.split("\\&");
				for(int i=0;i<remarks.length;i++){
					int index = remarks[i].indexOf("=");
					SignRemarkInfo signRemarks = new SignRemarkInfo(remarks[i].substring(0,index), remarks[i].substring(index+1));
					addInfoItem(infoContainer, signRemarks);
				}
			}else{
				SignRemarkInfo memo = new SignRemarkInfo(MyApplication.getAppString(R.string.umsmpospi_memo), transactionInfo.memo);
				addInfoItem(infoContainer, memo);
			}
		}
		//提示
		TextView prompt = new TextView(activity);
		prompt.setText(R.string.umsmpospi_refund_prompt);
		infoContainer.addView(prompt);
		confirmButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Accepts the memo only if every '&'-separated part has a non-empty key before its first '='
	 * and a non-empty value after it. The trailing '&' check is needed because String.split drops
	 * trailing empty strings, so "a=1&" would otherwise split to just "a=1". "a=1&b=2" passes;
	 * "a=1&b=" fails because "b=" splits to one element, and "=1" fails on its empty key.
	 */
	private boolean isKeyValueMemo(String memo){
		if(memo.indexOf("&&") != -1 || memo.lastIndexOf("&") == memo.length() - 1){
			return false;
		}else{
			String[] remarks = memo.split("\\&");
			for(int i=0;i<remarks.length;i++){
				String[] itemRemarks = remarks[i].split("=");
				if(itemRemarks.length < 2){
					return false;
				}
				if(!PluginUtils.isNotEmptyString(itemRemarks[0]) || !PluginUtils.isNotEmptyString(remarks[i].substring(remarks[i].indexOf("=")+1, remarks[i].length()))){
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * In portrait (width less than height) the row is 9.23% of the screen width, so 1080 px gives
	 * 99 px; otherwise it is 6.83%, so 1920 px gives 131 px, and a square screen takes the second
	 * branch.
	 */
	private void adjustButtonHeight() {
		ViewGroup.LayoutParams layoutParams = buttonContainer.getLayoutParams();
		if (ScreenUtil.getScreenWidth() < ScreenUtil.getScreenHeight()) {
			layoutParams.height = (int) (ScreenUtil.getScreenWidth() * 0.0923);
		} else {
			layoutParams.height = (int) (ScreenUtil.getScreenWidth() * 0.0683);
		}
		buttonContainer.setLayoutParams(layoutParams);
		confirmButton.setText(R.string.umsmpospi_refund_confirm);
	}

	/**
	 * Overwrites resultDesc on the shared transactionInfo, builds an ums_response with the
	 * original transaction type, a business-error main code and the cancel-back sub code, then
	 * merges in the standard result fields before finishing; transactionInfo must already be set.
	 */
	public void cancelOrder() {
		Bundle bundle = new Bundle();
		transactionInfo.resultDesc = MyApplication.getAppString(R.string.umsmpospi_revokeSwipeCard);
		ResponseParam responseParam = new ResponseParam();
		responseParam.sub_code_platform = SUB_CODE_PLATFORM.APP.getCode();
		bundle.putString("ums_response", TransactionResultBundles.buildResponseJson(
				Transaction.parseTransaction(transactionInfo.transactionType), responseParam, null, 
				MAIN.BUSNESS_ERROR.getCode(),MAIN.BUSNESS_ERROR.getMsg(), SUB.CANCEL_BACK.getCode(),
				MyApplication.getAppString(R.string.umsmpospi_revokeSwipeCard)));
		bundle = TransactionResultBundles.fillResultBundle(transactionInfo, bundle);
		finishWithResult(bundle);
	}

	/**
	 * Inflates a row whose first child shows the name and second the value; a null or empty name
	 * or value leaves that view at its layout default. Text size follows the pad or normal
	 * dimension, and the row whose name equals the refund amount label is drawn bold and blue.
	 */
	private void addInfoItem(LinearLayout layout, SignRemarkInfo item) {
		LinearLayout infoItem = (LinearLayout) LayoutInflater.from(activity).inflate(
				R.layout.umsmpospi_order_confirm_item, null);
		TextView textView1 = (TextView) ((ViewGroup) infoItem).getChildAt(0);
		if(PluginUtils.isNotEmptyString(item.name)){
			textView1.setText(item.name);
		}
		TextView textView2 = (TextView) ((ViewGroup) infoItem).getChildAt(1);
		if(PluginUtils.isNotEmptyString(item.value)){
			textView2.setText(item.value);
		}
		
		if (AppConfig.isPad) {
			float textSize = MyApplication.getAppContext().getResources()
					.getDimension(R.dimen.umsmpospi_pad_big_size);
			textView1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			textView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		} else {
			float textSize = MyApplication.getAppContext().getResources().getDimension(R.dimen.umsmpospi_normal_text_size);
			textView1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			textView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
		if (MyApplication.getAppString(R.string.umsmpospi_refund_amount).equals(item.name)) {
			textView1.setTextColor(getResources().getColor(R.color.umsmpospi_blue));
			textView1.getPaint().setFakeBoldText(true);
			textView2.setTextColor(getResources().getColor(R.color.umsmpospi_blue));
			textView2.getPaint().setFakeBoldText(true);
		}
		layout.addView(infoItem);
	}
	
	/**
	 * Only the confirm button uses this listener, so each accepted click submits with orderId,
	 * merOrderId and refundCode from the arguments; a missing refundCode is sent as an empty
	 * string.
	 */
	@Override
	public void onClick(View v) {
		// 时间内控制点击次数(每1.5s内只能点击一次)
		if(!canClick){
			return;
		}
		canClick = false;
		// Each accepted click starts a new Timer thread that resets canClick after 1500 ms, so a
		// second tap inside that window is dropped.
		new Timer().schedule(new TimerTask() {
					@Override
					public void run() {
						canClick = true;
					}
				}, 1500);
		submitRefund(arguments.getString("orderId"), arguments.getString("merOrderId"), arguments.getString("refundCode", ""));
	}
	
	/**
	 * Blocks only when three conditions all hold: GPS handling is not disabled in AppConfig,
	 * sourceLocation is null or blank, and the preference under the merchant terminal key is "0".
	 * A missing preference reads as "-1" and passes. When blocked, it asks LocationHolder for a
	 * fresh location, then finishes with the cancel-other sub code and a no-location message.
	 */
	private boolean checkLocationAllowed(BaseRequest request) {
		String k = MyApplication.getMerchantTermKey();
		String isAllowLocNull = (String) PreferenceUtil.get(MyApplication.getAppContext(), k, "-1");
		LogUtil2.log("hasLocationInRequestParam："+request.sourceLocation + " isAllowLocNull="+isAllowLocNull);
		if(!AppConfig.delGps && (request.sourceLocation == null || "".equals(request.sourceLocation.trim())) && "0".equals(isAllowLocNull)){
			LocationHolder.getInstance().requestLocation(new LocationReceiver());
			sendResponse(SUB_CODE_PLATFORM.APP.getCode(), MAIN.BUSNESS_ERROR.getCode(),
					MAIN.BUSNESS_ERROR.getMsg(), SUB.CANCEL_OTHER.getCode(),
					MyApplication.getAppString(R.string.umsmpospi_noLocation));
			return false;
		}
		return true;
	}
	
	/**
	 * The location check runs on the freshly made request before any field is filled, so it sees
	 * whatever sourceLocation the request starts with. html signing is requested only when
	 * EnvironmentDetector.isUposInstalled returns true.
	 */
	private void submitRefund(String orderId, String merOrderId, String refundCode){
		PayRequest request = new PayRequest();
		if (!checkLocationAllowed(request)) {
			return;
		}
		
		request.orderId = orderId;
		request.merOrderId = merOrderId;
		request.refundCode = refundCode;
		request.msgType = "81000541";
		request.saleType = "38";
		request.secuityCode = SessionStore.getMerchantInfo().secuityCode;
		request.operator = transactionInfo.operator;
		request.remark = transactionInfo.memo;
		
		if (EnvironmentDetector.isUposInstalled(MyApplication.getAppContext(), true)) {
			request.signFormat = "html";
		}
		request.needSaleSlip = "1";
		request.needVerifySign = "1";
		request.needResultFeatures = "1";
		sendRequest(request, NetManager.TIMEOUT.VERY_SLOW, PayResponse.class, true, new DefaultNetworkCallback() {
			@Override
			public void onSuccess(Context context, BaseResponse response) {
				PayResponse payResponse = (PayResponse) response;
				// The voucher page gets a new TransactionInfo that copies only the sign mobile and
				// email from this page's transaction. payResponse.amount must be a decimal long
				// string, or Long.parseLong throws NumberFormatException. The print and auto-fill
				// flags default to true when absent from the arguments.
				TransactionInfo transactionInfo = new TransactionInfo();
				transactionInfo.payResponse = payResponse;
				transactionInfo.payResponse.phoneNumber = PosRefundOrderConfirmFragment.this.transactionInfo.signMobileNo;
				transactionInfo.payResponse.emailNumber = PosRefundOrderConfirmFragment.this.transactionInfo.signEmailNo;
				transactionInfo.signMobileNo = PosRefundOrderConfirmFragment.this.transactionInfo.signMobileNo;
				transactionInfo.signEmailNo = PosRefundOrderConfirmFragment.this.transactionInfo.signEmailNo;
				transactionInfo.orderId = payResponse.orderId;
				transactionInfo.amount = Long.parseLong(payResponse.amount);
				transactionInfo.transactionType = 22;
				transactionInfo.title = PosRefundOrderConfirmFragment.this.getResources().getString(R.string.umsmpospi_refundTitle);
				transactionInfo.isShowPrintButton = arguments.getBoolean("isShowPrintButton", true);
				transactionInfo.isAutoFillEmailOrPhone = arguments.getBoolean("isAutoFillEmailOrPhone", true);
				
				Bundle bundle = new Bundle();
				bundle.putParcelable("TransactionInfo", transactionInfo);
				switchPage("page_electric_voucher", bundle, PageSwitcherConst.AnimType.NONE);
			}
			
			@Override
			public void onTimeout(Context context) {
				// After the default timeout handling, the refund ends as a network error with the
				// network-timeout sub code, which makes sendResponse add timeout status.
				super.onTimeout(context);
				sendResponse(Const.SUB_CODE_PLATFORM.APP.getCode(), MAIN.NETWORK_ERROR.getCode(),
						MAIN.NETWORK_ERROR.getMsg(), SUB.FAIL_NETWORK_T.getCode(),
						MyApplication.getAppString(R.string.umsmpospi_tradeTimeOut));
			}
			
			@Override
			public void onFailure(Context context, String resultCode, String msg, BaseResponse response) {
				super.onFailure(context, resultCode, msg, response);
				// A non-empty resultCode is forwarded with its message as a remote business error;
				// without one the failure is reported like a timeout, under the network-error main
				// code.
				if(PluginUtils.isNotEmptyString(resultCode)){
					sendResponse(Const.SUB_CODE_PLATFORM.REMOTE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(),
							Const.MAIN.BUSNESS_ERROR.getMsg(), resultCode, msg);
				} else{
					sendResponse(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.NETWORK_ERROR.getCode(),
							Const.MAIN.NETWORK_ERROR.getMsg(), SUB.FAIL_NETWORK_T.getCode(),
							MyApplication.getAppString(R.string.umsmpospi_tradeTimeOut));
				}
			}
		});
	}
	
	/**
	 * Builds the result as the input page does: a fresh TransactionInfo with transactionType 10
	 * and resultDesc subMsg, the ums_response JSON, then timeout status for a network-error main
	 * code or standard result fields for a business-error one.
	 */
	private void sendResponse(String subCodePlatform, String mainCode, String msgType, String subCode, String subMsg){
		TransactionInfo transactionInfo = new TransactionInfo();
		transactionInfo.transactionType = 10;
		transactionInfo.resultDesc = subMsg;
		
		Bundle bundle = new Bundle();
		ResponseParam responseParam = new ResponseParam();
		responseParam.sub_code_platform = subCodePlatform;
		bundle.putString("ums_response", TransactionResultBundles.buildResponseJson(
				Transaction.parseTransaction(transactionInfo.transactionType), responseParam, null, mainCode, msgType, subCode, subMsg));
		switch (MAIN.parseMAIN(mainCode)) {
		case NETWORK_ERROR:
			bundle = TransactionResultBundles.fillTimeoutStatusWithInfo(bundle, transactionInfo.transactionType, transactionInfo.resultDesc);
			break;
		case BUSNESS_ERROR:
			bundle = TransactionResultBundles.fillResultBundle(transactionInfo, bundle);
			break;
		}
		finishWithResult(bundle);
	}
}
