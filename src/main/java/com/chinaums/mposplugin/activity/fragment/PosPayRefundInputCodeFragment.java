package com.chinaums.mposplugin.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.chinaums.dnyfrgm.base.BaseFragment;
import com.chinaums.dnyfrgm.fw.PageSwitcherConst;
import com.chinaums.mposplugin.AppConfig;
import com.chinaums.mposplugin.Const.MAIN;
import com.chinaums.mposplugin.Const.SUB;
import com.chinaums.mposplugin.Const.SUB_CODE_PLATFORM;
import com.chinaums.mposplugin.Const.Transaction;
import com.chinaums.mposplugin.PluginUtils;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.TransactionResultBundles;
import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.model.TransactionInfo;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.dhjt.view.textview.ClearEditText;
import com.google.zxing.client.activity.LandscapeMipcaActivityCapture;
import com.google.zxing.client.activity.MipcaActivityCapture;

import org.apache.commons.lang3.StringUtils;

/**
 * Page where the refund code is entered by hand or scanned; a valid code moves on to
 * page_pos_pay_refund_order_confirm with the same pageBundle.
 */
public class PosPayRefundInputCodeFragment extends BaseFragment implements View.OnClickListener{
	private ClearEditText authorityCodeInput;
	private View scanButton;
	private View backButton;
	private View confirmButton;
	/**
	 * Tags the scanner activity so onActivityResult ignores results started with other request
	 * codes.
	 */
	public final int requestCode = 18;
	private TextView titleView;
	private TransactionInfo transactionInfo;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.umsmpospi_fragment_refund_code,container,false);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initView has already run by this point, so scanButton is set; a pageBundle without
		// "TransactionInfo" leaves transactionInfo null and it is forwarded as null.
		transactionInfo = (TransactionInfo) arguments.get("TransactionInfo");
		scanButton.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected String getTitle() {
		return getResources().getString(R.string.umsmpospi_refund_code);
	}
	
	@Override
	protected void initView(View view) {
		backButton = view.findViewById(R.id.head_back);
		if (backButton != null) {
			backButton.setOnClickListener(this);
		}
		titleView = (TextView) view.findViewById(R.id.head_title);
		if (titleView != null) {
			titleView.setText(R.string.umsmpospi_refund_code);
		}
		authorityCodeInput = (ClearEditText) view.findViewById(R.id.cet_authority_code);
		scanButton = view.findViewById(R.id.toScan);
		scanButton.setOnClickListener(this);
		confirmButton = view.findViewById(R.id.btn_confirm);
		confirmButton.setOnClickListener(this);
		setupInput();
	}
	
	private void setupInput() {
		addCodeTextWatcher(authorityCodeInput);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return cancelRefund();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onBackPressed() {
		return cancelRefund();
	}
	
	/**
	 * Ends the plugin with a "cancel" status and a BUSNESS_ERROR/CANCEL_BACK response; it returns
	 * true so the key or back event counts as handled.
	 */
	private boolean cancelRefund(){
		Bundle bundle = new Bundle();
		bundle.putString("resultStatus", "cancel");
		bundle.putString("resultInfo", MyApplication.getAppString(R.string.umsmpospi_revokeSwipeCard));
		ResponseParam responseParam = new ResponseParam();
		responseParam.sub_code_platform = SUB_CODE_PLATFORM.APP.getCode();
		bundle.putString("ums_response", TransactionResultBundles.buildResponseJson(
				Transaction.UMS_TRADE_POS_REFUND, responseParam, null, MAIN.BUSNESS_ERROR.getCode(), 
				MAIN.BUSNESS_ERROR.getMsg(), SUB.CANCEL_BACK.getCode(),
				MyApplication.getAppString(R.string.umsmpospi_revokeSwipeCard)));
		finishWithResult(bundle);
		return true;
	}
	
	private void addCodeTextWatcher(EditText editText){
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				
				String authorityCode = s.toString();
				
				//判断最大输入长度
				int maxLength = 30;
				// The limit counts characters with spaces removed, so "12 34" counts as 4.
				String content = s.toString().replace(" ", "");
				if(content.length() > maxLength){
					// Only the last character is removed, so a paste that runs more than one
					// character past 30 is cut by one; setText fires this watcher again, which
					// keeps cutting until the length fits.
					s.delete(s.length()-1, s.length());
					int tempSelection = s.length();
					// Calling setText moves the cursor to the start, so the cursor is set back to
					// the end afterwards.
					authorityCodeInput.setText(s);
					authorityCodeInput.setSelection(tempSelection);
				}
				
				//判断输入长度
				//授权码
				int minCodeLength = 1;
				int maxCodeLength = 30;
				
				// authorityCode was read before the trim, so a 31-character input is checked at
				// its old length and the button is disabled even though the text now fits.
				if(PluginUtils.isNotEmptyString(authorityCode) && authorityCode.length() >= minCodeLength){
					if(PluginUtils.isNotEmptyString(authorityCode) && authorityCode.length() <= maxCodeLength){
						confirmButton.setEnabled(true);
					}else{
						confirmButton.setEnabled(false);
					}
				}else{
					confirmButton.setEnabled(false);
				}
			}
		});
	}
	
	/**
	 * Input may contain only 1 to 30 digits; a scanned code skips this check in onActivityResult.
	 */
	private void submitRefundCode(){
		String refundCode = authorityCodeInput.getText().toString();
		if(StringUtils.isEmpty(refundCode)){
			showMessage(MyApplication.getAppString(R.string.umsmpospi_refund_code_empty), getPageName());
			return;
		}
		// Spaces and letters fail here even though the watcher allowed them, e.g. "12 34" shows
		// the format error.
		if(!refundCode.matches("[0-9]{1,30}")){
			showMessage(MyApplication.getAppString(R.string.umsmpospi_refund_code_erro), getPageName());
			return;
		}
		
		arguments.putString("refundCode", refundCode);
		arguments.putParcelable("TransactionInfo", transactionInfo);
		switchPage("page_pos_pay_refund_order_confirm", arguments, PageSwitcherConst.AnimType.NONE);
	}
	
	@Override
	public void onClick(View v) {
		if (v == scanButton) {
			Intent intent = new Intent();
			if(AppConfig.isPad){
				intent.setClass(activity, LandscapeMipcaActivityCapture.class);
			}else{
				intent.setClass(activity, MipcaActivityCapture.class);
			}
			intent.putExtra("TransactionInfo", transactionInfo);
			// The fragment's own requestCode field is used, so the value has to match the check in
			// onActivityResult.
			startActivityForResult(intent, requestCode);
		} else if (v == confirmButton) {
			submitRefundCode();
		} else if (v == backButton) {
			cancelRefund();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On RESULT_OK with an empty result nothing happens and the user stays on this page.
		if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
			String scanresult = data.getStringExtra("result");
			if (StringUtils.isNotEmpty(scanresult)) {
				arguments.putString("refundCode", scanresult);
				arguments.putParcelable("TransactionInfo", transactionInfo);
				switchPage("page_pos_pay_refund_order_confirm", arguments, PageSwitcherConst.AnimType.NONE);
			}
		} else if (requestCode == this.requestCode && resultCode == Activity.RESULT_CANCELED) {
			sendResponse(SUB_CODE_PLATFORM.APP.getCode(), MAIN.BUSNESS_ERROR.getCode(),
					MAIN.BUSNESS_ERROR.getMsg(), SUB.CANCEL_BACK.getCode(),
					getResources().getString(R.string.umsmpospi_revokeSwipeCard));
		}
	}
	
	/**
	 * The response is always built for transactionType 10 with a fresh TransactionInfo; the one
	 * passed in from the previous page is not used.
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
		// Main codes other than NETWORK_ERROR or BUSNESS_ERROR finish with only "ums_response" in
		// the bundle.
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
