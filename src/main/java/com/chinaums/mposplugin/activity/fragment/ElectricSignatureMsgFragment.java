/*
 * Runs the page shown after a card transaction, where the operator sends the sales slip to a phone
 * number or email, skips it, or prints it on a Bluetooth card reader, and then finishes with a
 * result bundle for the calling app. onActivityCreated picks a starting mode from merchant
 * settings and the TransactionInfo argument. Button clicks go to uploadElectricSign when slip text
 * is already held, or to submitSignState when it is not. Printing runs through queryOrder,
 * embedSignatureAsync and connectAndPrint, then the reader callbacks. printStatus, signStatus and
 * operationType are shared fields that returnResult and buildResponseParam turn into the
 * signatureStatus, printStatus and ums_response entries.
 */
package com.chinaums.mposplugin.activity.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.chinaums.dnyfrgm.base.BaseFragment;
import com.chinaums.dnyfrgm.fw.PageSwitcherConst;
import com.chinaums.mposplugin.AppConfig;
import com.chinaums.mposplugin.Const;
import com.chinaums.mposplugin.DefaultNetworkCallback;
import com.chinaums.mposplugin.DriverInfoHolder;
import com.chinaums.mposplugin.EleSignBroadcaster;
import com.chinaums.mposplugin.EmailRule;
import com.chinaums.mposplugin.EnvironmentDetector;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.ImageStore;
import com.chinaums.mposplugin.Base64Util;
import com.chinaums.mposplugin.DialogUtils;
import com.chinaums.mposplugin.LogUtil2;
import com.chinaums.mposplugin.Md5Util;
import com.chinaums.mposplugin.MaxLengthValidator;
import com.chinaums.mposplugin.NotEmptyValidator;
import com.chinaums.mposplugin.PhoneOrEmailValidator;
import com.chinaums.mposplugin.PhoneRule;
import com.chinaums.mposplugin.PluginUtils;
import com.chinaums.mposplugin.PreferenceUtil;
import com.chinaums.mposplugin.RuleChain;
import com.chinaums.mposplugin.ScreenUtil;
import com.chinaums.mposplugin.SessionStore;
import com.chinaums.mposplugin.SignImageUtil;
import com.chinaums.mposplugin.TransactionResultBundles;
import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.app.NetManager;
import com.chinaums.mposplugin.model.DriverInfo;
import com.chinaums.mposplugin.model.SignRemarkInfo;
import com.chinaums.mposplugin.model.TransactionInfo;
import com.chinaums.mposplugin.model.UploadEleSignInfo;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.net.action.OrderInquiryAction;
import com.chinaums.mposplugin.net.action.ReceiptSignStateUpdateAction;
import com.chinaums.mposplugin.net.action.SendReceiptSignAction;
import com.chinaums.mposplugin.net.base.BaseResponse;
import com.chinaums.mposplugin.util.MySlf4jLog;
import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.chinaums.umsswipe.api.UMSSwipeICCDelegate;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers itself as the reader delegate in connectAndPrint. Of the delegate callbacks, only
 * battery, connect, disconnect, error and print-result have bodies; the others are empty.
 */
public class ElectricSignatureMsgFragment extends BaseFragment implements View.OnClickListener, UMSSwipeICCDelegate {
	protected static final Logger logger = LoggerFactory.getLogger(ElectricSignatureMsgFragment.class);
	/**
	 * 布局
	 */
	private LinearLayout signMsgLayout;

	/**
	 * 发送短信按钮
	 */
	private Button sendButton;

	/**
	 * 不发短信按钮
	 */
	private Button unsendButton;

	/**
	 * 打印按钮
	 */
	private Button printButton;

	/**
	 * 手机号或邮箱输入框
	 */
	private EditText signMsgEdit;

	/**
	 * 签购单数据
	 */
	public List<String> paperSlipDetails = new ArrayList<String>();

	/**
	 * Set after the first successful submitSignState request; later requests from that method then
	 * leave signData unset instead of re-encoding the signature file.
	 */
	private boolean signUploaded = false;

	/**
	 * Takes the values "unPrint", "success" or "fail"; "unPrint" doubles as the sentinel that
	 * tells the upload callbacks the printer has not reported yet.
	 */
	private String printStatus = "unPrint";
	/**
	 * Message returned to the caller when printing failed but the signature upload finished after
	 * the print result.
	 */
	private String printFailMsg = "";
	// 签名上送状态
	private String signStatus = "unUpload";
	/**
	 * signStatus moves from the sentinel "unUpload" to "success", "fail" or "timeout"; resultMsg
	 * holds the matching upload outcome so the print callback can pass it to updateSignState when
	 * it arrives second.
	 */
	private String resultMsg = "";

	/**
	 * Set by onDeviceDisconnected and cleared by onDeviceConnected; the delayed FAIL handler in
	 * onReturnPrintInfoResult checks it to leave a disconnect to the setup dialog.
	 */
	private boolean deviceDisconnected = false;

	/**
	 * Debounce flag for onClick: cleared on a click and restored 1.5 s later by a Timer, or by
	 * cancelling the device setup dialog.
	 */
	private boolean clickReady = true;

	/**
	 * Captured once when the fragment is constructed, so a driver chosen afterwards on the
	 * settings page is not seen by this instance.
	 */
	private DriverInfo driverInfo = DriverInfoHolder.getCurrentDriver();
	/**
	 * Used only to delay the printer FAIL handling by 200 ms.
	 */
	private Handler uiHandler = new Handler();

	private TransactionInfo transactionInfo;

	/**
	 * Last operation recorded by uploadElectricSign or submitSignState; buildResponseParam uses it
	 * to tell a send from an unsend when choosing the sub-code.
	 */
	private OperationType operationType = OperationType.UNSEND;

	/**
	 * The send paths first check input with phoneOrEmailValidator, then use phoneValidator and
	 * emailValidator separately to decide whether the text goes into the phone or the email field;
	 * an email is also capped at 128 characters.
	 */
	RuleChain<String> phoneValidator = new RuleChain<String>("consumerPhone").add(new PhoneRule()).add(new NotEmptyValidator());
	RuleChain<String> emailValidator = new RuleChain<String>("consumerEmail").add(new EmailRule()).add(new MaxLengthValidator(128)).add(new NotEmptyValidator());
	RuleChain<String> phoneOrEmailValidator = new RuleChain<String>("consumerPhoneAndEmail").add(new NotEmptyValidator()).add(new PhoneOrEmailValidator());

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;
		if (AppConfig.isPad) { // 平板
			view = inflater.inflate(R.layout.umsmpospi_fragment_electric_sign_msg_pad, container, false);
		} else { // 手机
			view = inflater.inflate(R.layout.umsmpospi_fragment_electric_sign_msg, container, false);
		}
		// Records in preferences that this page has been reached; nothing in this class reads the
		// value back.
		PreferenceUtil.put(getActivity(), "hasEnterSignMsg", "true");
		MySlf4jLog.debug(logger, "##签购单处理->进入签购单发送打印页面");
		return view;
	}

	@Override
	public Context getDriverContext() throws Exception {
		return activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// TransactionInfo must be present in the arguments; everything below, including getTitle
		// and all status checks, reads from it.
		transactionInfo = (TransactionInfo) arguments.get("TransactionInfo");
		// The watcher is bound before applyTransactionInfo, so an auto-filled address passes
		// through the watcher's length rule. applyTransactionInfo then enables sendButton itself,
		// and setButtonStates below may disable it again.
		bindInputWatcher(signMsgEdit);
		paperSlipDetails = transactionInfo.paperSalesSlipDetails;
		sendButton.setOnClickListener(this);
		unsendButton.setOnClickListener(this);
		printButton.setOnClickListener(this);
		LogUtil2.info("ti.isShowPrintButton =" + transactionInfo.isShowPrintButton);
		if (!transactionInfo.isShowPrintButton) {
			printButton.setVisibility(View.INVISIBLE);
		}
		applyTransactionInfo(transactionInfo);
		String pageTag = arguments.getString("PAGE_TAG");
		boolean deviceConnected = arguments.getBoolean("DEVICE_CONNECT_STATUS");
		// A non-empty PAGE_TAG is treated as the page being rebuilt after a rotation, which is
		// then resumed instead of rerunning the preferred operation.
		boolean isTriggeredByOrientation = !StringUtils.isEmpty(pageTag);
		LogUtil2.info("isPaperSign = " + isPaperSign() + "---saleSlipFavorite = " + OperationType.parseOperationType(transactionInfo.saleSlipFavorite));
		// Print mode is forced when the merchant signs on paper, or for a reprint that needs no
		// signature and whose preferred slip handling is printing.
		if (isPaperSign() || (Const.IsNeedSign.UNNEED_SIGN.getValue().equals(transactionInfo.isNeedSign) && OperationType.PRINT.getValue().equalsIgnoreCase(transactionInfo.saleSlipFavorite) && transactionInfo.isReprint)) {
			setButtonStates(OperationType.PRINT);
			printButton.setSelected(true);
			if (transactionInfo.isShowEVoucherPage || (Const.IsNeedSign.UNNEED_SIGN.getValue().equals(transactionInfo.isNeedSign) && transactionInfo.isReprint)) {
				// With slip text already held, prints directly; embedSignatureAsync returns true
				// when it will call connectAndPrint itself after inserting the signature image, so
				// printing is started once either way.
				if (isElectricSlipAvailable()) {
					boolean signed = embedSignatureAsync();
					if (!signed) {
						connectAndPrint();
					}
				} else {
					connectAndPrint();
				}
			} else {
				// Otherwise the slip text is first fetched from the server; queryOrder prints when
				// the response arrives.
				queryOrder(transactionInfo.orderId, true);
			}
		} else {
			if (isTriggeredByOrientation) {
				// After a rotation, printing is resumed only if the caller reports the reader as
				// still connected; otherwise the page just restores its buttons and waits.
				setButtonStates(OperationType.parseOperationType(transactionInfo.saleSlipFavorite));
				if (deviceConnected) {
					sendButton.setSelected(false);
					printButton.setSelected(true);
					signMsgLayout.setVisibility(View.VISIBLE);
					if (isElectricSlipAvailable()) {
						boolean signed = embedSignatureAsync();
						if (!signed) {
							connectAndPrint();
						}
					} else {
						connectAndPrint();
					}
				}
			} else {
				// parseOperationType yields only PRINT, SEND or DEFAULT, so a DEFAULT preference
				// runs nothing and waits for the operator.
				setButtonStates(OperationType.parseOperationType(transactionInfo.saleSlipFavorite));
				triggerOperation(OperationType.parseOperationType(transactionInfo.saleSlipFavorite));
			}
		}
	}

	/**
	 * Starts the merchant's preferred operation without a tap. UNSEND and PRINT go through
	 * performClick, so they pass the same onClick path, debounce included, as a real tap.
	 */
	private void triggerOperation(OperationType operationType) {
		// 电子签购单：发送给顾客手机号或邮箱、不发送或打印
		switch (operationType) {
			case SEND:
				String sendPhoneNumber = signMsgEdit.getText().toString();
				// An empty or malformed address shows the validation message and stops; nothing is
				// sent.
				if (phoneOrEmailValidator.validate(sendPhoneNumber)) {
					if (isElectricSlipAvailable()) {
						uploadElectricSign(OperationType.SEND);
					} else {
						submitSignState(OperationType.SEND);
					}
				} else {
					showMessage(MyApplication.getAppString(R.string.umsmpospi_phone_email_valid), getPageName());
					return;
				}
				break;
			case UNSEND:
				// 签购单不做处理,直接放行
				unsendButton.performClick();
				break;
			case PRINT: // 手动打印
				printButton.performClick();
				break;
			default:
				break;
		}
	}

	/**
	 * 签购单动态处理
	 * 
	 * @param operationType 操作类型
	 */
	private void setButtonStates(OperationType operationType) {
		// Locks the page to the preferred operation by disabling the other two buttons. DEFAULT
		// keeps every choice open except printing when the connected driver has no printer.
		switch (operationType) {
			case PRINT:
				unsendButton.setEnabled(false);
				sendButton.setEnabled(false);
				signMsgLayout.setVisibility(View.VISIBLE);
				break;
			case SEND:
				unsendButton.setEnabled(false);
				printButton.setEnabled(false);
				sendButton.setSelected(true);
				signMsgLayout.setVisibility(View.VISIBLE);
				break;
			case UNSEND:
				printButton.setEnabled(false);
				sendButton.setEnabled(false);
				unsendButton.setSelected(true);
				signMsgLayout.setVisibility(View.VISIBLE);
				break;
			// DEFAULT is reached for any preference other than the printed or sent one, including
			// null.
			default:
				sendButton.setSelected(true);
				if (!ScreenUtil.getDriverInfo().driverSupportPrinter) {
					printButton.setEnabled(false);
				}
				break;
		}
	}

	/**
	 * 获取界面标题
	 * 
	 * @return 界面标题
	 */
	@Override
	protected String getTitle() {
		if (transactionInfo != null) {
			return transactionInfo.title;
		}
		return "";
	}

	/**
	 * 是否支持免签
	 * 
	 * @return true：支持，false：不支持
	 */
	private boolean isSignatureLessSupported() {
		try {
			// Example: flag "1", limit "300", amount 250.0 and type 2 gives true; amount 300.01 or
			// type 1 gives false. A missing merchant record or an unparsable limit throws and is
			// read as false.
			return "1".equals(SessionStore.getMerchantInfo().isSupportSignatureLess) && transactionInfo.amount <= Double.parseDouble(SessionStore.getMerchantInfo().supportSignatureLessAmount) && (transactionInfo.transactionType == 2 || transactionInfo.transactionType == 13 || transactionInfo.transactionType == 3);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 是否纸质签名
	 * 
	 * @return true：是，false：否
	 */
	private boolean isPaperSign() {
		// True only when the merchant's paperSign flag is exactly "1".
		return "1".equals(SessionStore.getMerchantInfo().paperSign);
	}

	@Override
	public void initView(View rootView) {
		unsendButton = (Button) rootView.findViewById(R.id.btn_sign_unsend);
		sendButton = (Button) rootView.findViewById(R.id.btn_sign_send);
		printButton = (Button) rootView.findViewById(R.id.btn_sign_print);

		signMsgLayout = (LinearLayout) rootView.findViewById(R.id.dzqgd_rl_msg);
		signMsgEdit = (EditText) rootView.findViewById(R.id.dzqgd_msg);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			// 当操作后重新回到此页面，点击事件恢复
			updateTitleBar(false, getPageName());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// 当操作后重新回到此页面，点击事件恢复
		updateTitleBar(false, getPageName());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 屏蔽返回键
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * 连接并打印
	 */
	public void connectAndPrint() {
		MySlf4jLog.debug(logger, "##签购单打印->准备打印，开始连接易POS");
		// A negative driverId means no reader has been chosen, so the operator is asked to pick
		// one instead of connecting.
		if (driverInfo.driverId < 0) {
			promptSelectDevice();
			return;
		}

		// 连接蓝牙读卡器
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Runs off the UI thread so the 300 ms pause and the Bluetooth start do not
					// block the screen; an interrupt only cuts the pause short.
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// The delegate is set before startBluetooth so the connect and print callbacks
				// arrive at this fragment.
				driverInfo.driver.setUMSSwipeDelegate(ElectricSignatureMsgFragment.this);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showLoading(MyApplication.getAppString(R.string.umsmpospi_machineConnecting), false, getPageName());
					}
				});
				driverInfo.driver.startBluetooth(driverInfo.driverName, driverInfo.driverIdentifier);
			}
		}).start();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	private void showDeviceSetupDialog(int messageResourceId) {
		showConfirmDialog(MyApplication.getAppString(messageResourceId), MyApplication.getAppString(R.string.umsmpospi_setup), MyApplication.getAppString(R.string.umsmpospi_cancel), new Runnable() {
			@Override
			public void run() {
				DialogUtils.dismissLoading();
				openDeviceSettings();
			}
		}, new Runnable() {
			@Override
			public void run() {
				DialogUtils.dismissLoading();
				// When sendButton is disabled and the merchant does not sign on paper, the print
				// selection is cleared; otherwise the click lock is released so the operator can
				// choose again.
				if (!sendButton.isEnabled() && (!isPaperSign()) ) {
						printButton.setSelected(false);
				} else {
					clickReady = true;
				}
			}
		}, getPageName());
	}

	private void openDeviceSettings() {
		// Tells the device settings page which flow to come back to.
		arguments.putString("PLUGIN_TYPE", "printSign");
		switchPage("page_device_setting", arguments, PageSwitcherConst.AnimType.NONE);
	}

	private void promptSelectDevice() {
		showConfirmDialog(MyApplication.getAppString(R.string.umsmpospi_selectMachineType), MyApplication.getAppString(R.string.umsmpospi_setup), MyApplication.getAppString(R.string.umsmpospi_cancel), new Runnable() {
			@Override
			public void run() {
				DialogUtils.dismissLoading();
				openDeviceSettings();
			}
		}, new Runnable() {
			@Override
			public void run() {
				// Cancelling finishes the page with the transaction result, using the
				// select-device prompt text as the result info.
				DialogUtils.dismissLoading();
				// 取消时，直接将已完成的报文返回商户
				returnResult(new Bundle(), MyApplication.getAppString(R.string.umsmpospi_selectMachineType));
			}
		}, getPageName());
	}

	/**
	 * 打印签单
	 * 
	 * @param orderId 订单id
	 * @param showProgress true：打印时显示进度，false：打印时不显示进度
	 */
	private void queryOrder(String orderId, boolean showProgress) {
		// When slip text is already held, no server query is made: the signature is embedded and
		// printing starts, whatever orderId is.
		if (isElectricSlipAvailable()) {
			boolean signed = embedSignatureAsync();
			if (!signed) {
				connectAndPrint();
			}
			return;
		}
		MySlf4jLog.debug(logger, "##签购单打印->查询签购单内容开始");
		final long startTime = System.currentTimeMillis();
		OrderInquiryAction.OrderInquiryRequest request = new OrderInquiryAction.OrderInquiryRequest();
		request.orderId = orderId;
		// Requests the slip as HTML when EnvironmentDetector reports that environment as
		// installed; appendSignRemarks and onDeviceConnected also branch on the same check.
		if (EnvironmentDetector.isUposInstalled(MyApplication.getAppContext(), true)) {
			request.signFormat = "html";
		}
		List<SignRemarkInfo> remarksList = new ArrayList<SignRemarkInfo>();
		// Copies the session's signature remarks into a fresh list, so the request does not share
		// the session list.
		remarksList.addAll(SessionStore.getSignRemarks());
		request.remarks = remarksList;

		sendRequest(request, NetManager.TIMEOUT.SLOW, OrderInquiryAction.OrderInquiryResponse.class, showProgress, new DefaultNetworkCallback() {
			@Override
			public void onSuccess(Context context, BaseResponse response) {
				MySlf4jLog.debug(logger, "##签购单打印->查询签购单内容开始：成功。" + PluginUtils.elapsedTimeMessage(startTime));
				OrderInquiryAction.OrderInquiryResponse resp = (OrderInquiryAction.OrderInquiryResponse) response;
				// The server's slip text replaces both the page copy and the TransactionInfo copy,
				// so later steps such as onDeviceConnected see the fetched slip.
				paperSlipDetails = resp.paperSalesSlipDetails;
				transactionInfo.paperSalesSlipDetails = paperSlipDetails;
				// Logs each entry in two halves, split at length / 2; a 7-character entry logs 3
				// and then 4 characters.
				for (String paperSlipDetail : paperSlipDetails) {

					LogUtil2.info(paperSlipDetails.size() + (" = paperSalesSlipDetails.size()"));
					LogUtil2.info(paperSlipDetail.substring(0, paperSlipDetail.length() / 2));
					LogUtil2.info(paperSlipDetail.substring(paperSlipDetail.length() / 2));
				}
				DialogUtils.dismissLoading();
				connectAndPrint();
			}

			@Override
			public void onFailure(Context context, String errorCode, String errorMsg, BaseResponse response) {
				MySlf4jLog.debug(logger, "##签购单打印->查询签购单内容开始：失败。 errorCode=" + errorCode + " errorMsg=" + errorMsg + PluginUtils.elapsedTimeMessage(startTime));
				DialogUtils.dismissLoading();
				// On failure, a merchant that does not sign on paper still prints with whatever
				// slip text it has when the e-voucher page is shown or the transaction type is not
				// a card-read type; otherwise the operator is asked whether to retry.
				if (!isPaperSign() && (transactionInfo.isShowEVoucherPage || !PluginUtils.isCardReadType(transactionInfo.transactionType))) {
					connectAndPrint();
				} else {
					promptRetryVoucher();
				}

			}

			@Override
			public void onTimeout(Context context) {
				MySlf4jLog.debug(logger, "##签购单打印->查询签购单内容开始：超时。" + PluginUtils.elapsedTimeMessage(startTime));
				DialogUtils.dismissLoading();
				if (!isPaperSign() && (transactionInfo.isShowEVoucherPage || !PluginUtils.isCardReadType(transactionInfo.transactionType))) {
					connectAndPrint();
				} else {
					promptRetryVoucher();
				}
			}
		});
	}

	/**
	 * 将签名图片填充到签购单报文,执行前判断是否有签名 有签名:异步进行图片填充,本地报文填充,拼接签名备注
	 * 
	 * @return true：已异步处理并会在完成后打印，false：未异步处理
	 */
	private boolean embedSignatureAsync() {
		// Only the first slip entry is checked for the "signaturePic" placeholder. Without one,
		// the remarks are appended on this thread and false tells the caller to print.
		if (hasSignaturePic()) {
			DialogUtils.showLoading(getActivity(), R.string.umsmpospi_send_voucher_append_sign_loading, false);
			new Thread() {
				@Override
				public void run() {
					// The signature bitmap is read and encoded off the UI thread; the results are
					// applied and printing starts on the main looper.
					final String pic = getSignaturePicBase64();
					Handler mHandler = new Handler(Looper.getMainLooper());
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							DialogUtils.dismissLoading();
							// Order matters: replaceSignaturePic rebuilds paperSlipDetails from
							// TransactionInfo's list, so remarks appended before it would be
							// discarded.
							replaceSignaturePic(pic);
							appendSignRemarks();
							connectAndPrint();
						}
					});
				}
			}.start();
			// True means the caller must not call connectAndPrint, since the posted task will.
			return true;
		} else { // 拼接签名备注
			appendSignRemarks();
		}
		return false;
	}

	/**
	 * 替换签名报文中的签名图片占位符
	 * 
	 * @param pic 签名图片 base64字符串
	 */
	private void replaceSignaturePic(final String pic) {
		// A null picture leaves paperSlipDetails untouched; getSignaturePicBase64 always supplies
		// a fallback, so this guards other callers.
		if (pic == null) {
			return;
		}
		// Starts over from TransactionInfo's slip entries, replacing every "signaturePic"
		// occurrence in each entry that has one; earlier edits to paperSlipDetails are lost.
		paperSlipDetails = new ArrayList<String>();
		String tempDetail;
		for (String paperSlipDetail : transactionInfo.paperSalesSlipDetails) {
			if (paperSlipDetail.contains("signaturePic")) {
				tempDetail = paperSlipDetail.replace("signaturePic", pic);
				paperSlipDetails.add(tempDetail);
			} else {
				paperSlipDetails.add(paperSlipDetail);
			}
		}
	}

	private void appendSignRemarks() {
		// Reprints and transaction types 4 and 12 get no IC remark values.
		if (transactionInfo.isReprint) {
			return;
		}
		if (transactionInfo.transactionType == 4 || transactionInfo.transactionType == 12) {
			return;
		}
		List<SignRemarkInfo> ICRemarksList = SessionStore.getSignRemarks();
		if (ICRemarksList != null) {
			LogUtil2.debug("ElectricSignatureMsgFragment::appendSignDataAndICRemark::;ICRemarksList:" + new GsonBuilder().disableHtmlEscaping().create().toJson(ICRemarksList));
		}
		// The twelve remark ids looked up in the session remarks; each one found rewrites the
		// whole slip list once.
		String[] ICRemarkList = { "CSN", "ARQC", "UnprNo", "ATC", "TVR", "TSI", "AID", "AIP", "TermCapa", "CVMR", "APPLAB", "IAD" };
		for (String remarkName : ICRemarkList) {
			SignRemarkInfo signRemarkInfo = findRemarkById(ICRemarksList, remarkName);
			if (signRemarkInfo != null) {
				// The current list is replaced by a new one on each found id, so the changes from
				// earlier ids carry forward.
				List<String> tempPaperSlipDetails = paperSlipDetails;
				paperSlipDetails = new ArrayList<String>();
				for (String paperSlipDetail : tempPaperSlipDetails) {
					String remarkNameTemp = remarkName;
					// The remark id "TermCapa" is printed on the slip under the shorter label, so
					// the search uses that label.
					if ("TermCapa".equals(remarkName)) { // 报文中的标签为“TermCap”
						remarkNameTemp = "TermCap";
					}
					// A label counts when followed by a space or CRLF, or, in the installed
					// environment, by "<" or "&" from HTML markup. Example: "ATC: " with value
					// "0012" becomes "ATC:0012 ". Every "ATC:" in that entry is rewritten.
					if (paperSlipDetail.contains(remarkNameTemp + ": ") || paperSlipDetail.contains(remarkNameTemp + ":\r\n") || (EnvironmentDetector.isUposInstalled(MyApplication.getAppContext(), true) && (paperSlipDetail.contains(remarkNameTemp + ":<") || paperSlipDetail.contains(remarkNameTemp + ":&")))) { // 标签格式带“:”和回车
						paperSlipDetail = paperSlipDetail.replace(remarkNameTemp + ":", remarkNameTemp + ":" + signRemarkInfo.value);
					}
					paperSlipDetails.add(paperSlipDetail);
				}
			}
		}
	}

	/**
	 * 查找对应备注
	 * 
	 * @param ICRemarksList 备注列表
	 * @param remarkId 签名备注标识
	 * @return 签名备注，未找到时为null
	 */
	private SignRemarkInfo findRemarkById(List<SignRemarkInfo> ICRemarksList, String remarkId) {
		// Builds a probe carrying only the id and relies on SignRemarkInfo.equals to match it; the
		// list's own element is returned so its value comes with it.
		SignRemarkInfo signRemarkInfo = new SignRemarkInfo();
		signRemarkInfo.id = remarkId;
		if (ICRemarksList.contains(signRemarkInfo)) {
			for (SignRemarkInfo remark : ICRemarksList) {
				if (remark.equals(signRemarkInfo)) {
					return remark;
				}
			}
		}
		return null;
	}

	/**
	 * 获取签名图片的Base64字符串，无签名图片时返回空白签名图片
	 * 
	 * @return 签名图片的Base64字符串
	 */
	private String getSignaturePicBase64() {
		String signPicString = null;
		// A drawn signature is used only when needsSignature holds; if it does not, or encoding
		// returns null, the built-in constant below is used.
		if (needsSignature()) { // 处理绘制签名
			Bitmap signBitmap = getSignBitmap();
			signPicString = SignImageUtil.toBase64(signBitmap, transactionInfo.resultFeatures);
		}
		// 空白签名图片
		if (signPicString == null) {
			// Fallback signature picture used when no drawn signature is encoded.
			signPicString = "Qk0eCgAAAAAAAD4AAAAoAAAA7QAAAE8AAAABAAEAAAAAAOAJAAAAAAAAAAAAAAAAAAACAAAAAAAA//////////////////////////////////////////////gAAP//////////////////////////////////////+AAA///////////////////////////////////////4AAD///////////////////////////////////////gAAP//////////////////////////////////////+AAA///////////////////////////////////////4AAD///////////////////////////////////////gAAP//////////////////////////////////////+AAA///////////////////////////////////////4AAD///////////////////////////////////////gAAP//////////////////////////////////////+AAA///////////////////////////////////////4AAD///////////////////////////////////////gAAP//////////////////////////////////////+AAA///////////////////////////////////////4AAD///////////////////////////////////////gAAP//////////////////////////////////////+AAA///////////////////////////////////////4AAD///////////////////////////////////////gAAP//////////////////////////////////////+AAA///////////////////////////////////////4AAD///////////////////////////////////////gAAP//////////////////////////////////////+AAA///////////////////////////////////////4AAD///////////////////////////////////////gAAP//////////////////////////////////////+AAA///////////////////////////////////////4AAD///////////////////////////////////////gAAP//////////////////////////////////////+AAA///////////////////////////////////////4AAD///////////////////////////////////////gAAP//////////////////////////////////////+AAA///////////////////////////////////////4AAD///////////////////////////////////////gAAP//////////////////////////////////////+AAA///////////////////////////////////////4AAD///////////////////////////////////////gAAP//////////////////////////////////////+AAA///////////////////////////////////////4AAD///////////////////////////////////////gAAP//////////////////////////////////////+AAA///////////////////////////////////////4AAD///////////////////////////////////////gAAP//////////////////////////////////////+AAA///////////////////////////////////////4AAD///////////////////////////////////////gAAP//////////////////////////////////////+AAA///////////////////////////////////////4AAD///////////////////////////////////////gAAP//////////////////////////////////////+AAA///////////////////////////////////////4AAD///////////////////////////////////////gAAP//////////////////////////////////////+AAA///////////////////////////////////////4AAD///////////////////////////////////////gAAP//////////////////////////////////////+AAA///////////////////////////////////////4AAD///////////////////////////////////////gAAP//////////////////////////////////////+AAA///////////////////////////////////////4AAD///////////////////////////////////////gAAP//////////////////////////////////////+AAA///////////////////////////////////////4AAD///////////////////////////////////////gAAP//////////////////////////////////////+AAA///////////////////////////////////////4AAD///////////////////////////////////////gAAP//////////////////////////////////////+AAA///////////////////////////////////////4AAD///////////////////////////////////////gAAP//////////////////////////////////////+AAA///////////////////////////////////////4AAD///////////////////////////////////////gAAP//////////////////////////////////////+AAA///////////////////////////////////////4AAD///////////////////////////////////////gAAA==";
		}
		return signPicString;
	}

	/**
	 * 是否有电子签单数据
	 * 
	 * @return true：有电子签单，false:无电子签单
	 */
	private boolean isElectricSlipAvailable() {
		// True only for transaction types 1, 2, 3, 4, 10 and 22 that also hold at least one slip
		// entry; most branches choose between the electric-slip and server-submit paths on this.
		if ((transactionInfo.transactionType == 2 || transactionInfo.transactionType == 1 || transactionInfo.transactionType == 4 || transactionInfo.transactionType == 10 || transactionInfo.transactionType == 3 || transactionInfo.transactionType == 22)
				&& transactionInfo.paperSalesSlipDetails != null && !transactionInfo.paperSalesSlipDetails.isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * 签名报文中是否有签名图片占位符
	 * 
	 * @return true:有签名图片占位符,false:无签名图片占位符
	 */
	private boolean hasSignaturePic() {
		try {
			// A null or empty slip list throws and is reported as false.
			return transactionInfo.paperSalesSlipDetails.get(0).contains("signaturePic"); // 暂取第一个文件判断
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 组装电子签购单上送信息并发送
	 * 
	 * @param operationType 操作类型
	 */
	private void uploadElectricSign(OperationType operationType) {
		LogUtil2.debug("sendElectricSignBackground;OperationType:" + operationType);
		// Copies the order, slip, remarks, signature file and verification data from
		// TransactionInfo; needSendSms is always "1" here.
		UploadEleSignInfo eleSignInfo = new UploadEleSignInfo(0);
		eleSignInfo.orderId = transactionInfo.payResponse.orderId;

		LogUtil2.info("isNeedSign = " + transactionInfo.isNeedSign + "\ntransactionType" + transactionInfo.transactionType + "\n" + "ti.isShowEVoucherPage=" + transactionInfo.isShowEVoucherPage);

		eleSignInfo.salesSlip = transactionInfo.payResponse.salesSlip;
		eleSignInfo.remarks = transactionInfo.payResponse.remarks;
		eleSignInfo.needSendSms = "1";
		eleSignInfo.notUpdateSignState = "0";
		eleSignInfo.operationType = operationType.getValue();
		eleSignInfo.signFile = transactionInfo.signFile;
		eleSignInfo.hasSignPic = needsSignature();
		
		eleSignInfo.signAndRandomNumMD5Data = transactionInfo.signAndRandomNumMD5Data;
		eleSignInfo.verifySignNumber = transactionInfo.verifySignNumber;
		eleSignInfo.orderState = transactionInfo.orderState;

		// Recorded before validation, so a SEND rejected below still leaves operationType as SEND
		// for buildResponseParam.
		this.operationType = operationType;
		switch (operationType) {
			case SEND: // 发短信
				String sendPhoneNumber = signMsgEdit.getText().toString();
				// 手机号校验
				if (phoneOrEmailValidator.validate(sendPhoneNumber)) {
					eleSignInfo.phoneNumber = signMsgEdit.getText().toString();
				} else {
					showMessage(MyApplication.getAppString(R.string.umsmpospi_phone_email_valid), getPageName());
					return;
				}
				break;
			case UNSEND: // 不发短信
				break;
			case PRINT: // 打印
				// A print upload asks the server not to update the sign state; updateSignState
				// handles that after the print finishes.
				eleSignInfo.notUpdateSignState = "1";
				break;
			default:
				break;
		}
		LogUtil2.info(" hasSignPic() = " + needsSignature() + "\n" + "isSupportSignatureLess() = " + isSignatureLessSupported()); 
		// 需签名、发送短信或支持免签时才上送
		if ((needsSignature() || (!needsSignature() && (OperationType.SEND.equals(operationType)))) || isSignatureLessSupported()) {
			sendSignRequest(eleSignInfo,operationType);
		} else if (OperationType.UNSEND.equals(operationType) && transactionInfo.transactionType != 3) {
			returnResult(new Bundle(), "success");
		}
	}

	/**
	 * @param eleSignInfo 电子签购单上送信息
	 * @param isPrint 操作类型
	 */
	private void sendSignRequest(final UploadEleSignInfo eleSignInfo, final OperationType isPrint) {
		SendReceiptSignAction.Request request = new SendReceiptSignAction.Request();
		// With a signature, the stored file, or the empty-sign image when it cannot be loaded, is
		// sent as Base64 PNG and the MD5 data from TransactionInfo is kept.
		if (eleSignInfo.hasSignPic) {
			eleSignInfo.signData = Base64Util.encode(loadSignBytes(eleSignInfo.signFile));
		}else {
			eleSignInfo.signData="";
			if (eleSignInfo.verifySignNumber==null) {
				eleSignInfo.signAndRandomNumMD5Data=null;
			}else {
				// Without a signature, the digest is md5(md5("") + verifySignNumber), so the
				// server can still check the verification number; with no number, no digest is
				// sent.
				eleSignInfo.signAndRandomNumMD5Data=Md5Util.md5(Md5Util.md5(eleSignInfo.signData)+eleSignInfo.verifySignNumber);
			}
		}
		request.signAndRandomNumMD5Data= eleSignInfo.signAndRandomNumMD5Data;
		request.orderId = eleSignInfo.orderId;
		request.signData = eleSignInfo.signData;
		request.salesSlip = eleSignInfo.salesSlip;
		request.remarks = eleSignInfo.remarks;
		request.needSendSms = eleSignInfo.needSendSms;
		request.notUpdateSignState = eleSignInfo.notUpdateSignState;
		// Validated again because the record may come from the on-screen text. Text that passes
		// both the phone and email rules is put in both fields.
		if (OperationType.SEND == isPrint) {
			if (phoneValidator.validate(eleSignInfo.phoneNumber) || emailValidator.validate(eleSignInfo.phoneNumber)) {

			} else {
				showMessage(MyApplication.getAppString(R.string.umsmpospi_phone_email_valid), getPageName());
				return;
			}
			if (phoneValidator.validate(eleSignInfo.phoneNumber)) {
				MySlf4jLog.error(logger, eleSignInfo.phoneNumber);
				request.phoneNumber = eleSignInfo.phoneNumber;
			}
			if (emailValidator.validate(eleSignInfo.phoneNumber)) {
				MySlf4jLog.error(logger, eleSignInfo.phoneNumber);
				request.email = eleSignInfo.phoneNumber;
			}
		}

		
		// Counts attempts on this record, which is also passed to EleSignBroadcaster when the
		// request fails or times out.
		eleSignInfo.requestCount++;
		// A print upload runs with no progress dialog and sets the callback-handling flag, since
		// the printing dialog is already up.
		final boolean isProgressShow = (isPrint == OperationType.PRINT) ? false : true;
		final boolean isHandleCallback = (isPrint == OperationType.PRINT) ? true : false;

		final long startTime = System.currentTimeMillis();
		NetManager.sendRequest(getActivity(), request, NetManager.TIMEOUT.NORMAL, SendReceiptSignAction.Response.class, isProgressShow, isHandleCallback, new DefaultNetworkCallback() {
			@Override
			public void onSuccess(Context context, BaseResponse response) {
				MySlf4jLog.debug(logger, "电子签名发送Fragment->发送电子签名到服务器：成功。" + PluginUtils.elapsedTimeMessage(startTime));
				// The signature file is deleted only after a successful upload; on failure it
				// stays for the broadcast record.
				String tempSignFile = eleSignInfo.signFile;
				if (tempSignFile != null) {
					File file = new File(ImageStore.getImageDir() + tempSignFile);
					if (file.exists()) {
						file.delete();
					}
				}
				// A print upload keeps the printing dialog while the printer has not reported
				// ("unPrint"); every other case closes it here.
				if (isPrint != OperationType.PRINT || !"unPrint".equals(printStatus)) {
					DialogUtils.dismissLoading();
				}
				signStatus = "success";
				resultMsg = "success";
				// Print and upload race. If the printer reported first, this callback finishes the
				// page; if not, it only records signStatus and resultMsg, and
				// onReturnPrintInfoResult finishes later.
				if (isPrint == OperationType.PRINT && !"unPrint".equals(printStatus)) {
					DialogUtils.dismissLoading();
					if ("success".equals(printStatus)) {
						updateSignState(printStatus);
					} else {
						returnResult(new Bundle(), printFailMsg);
					}
				} else {
					if (OperationType.UNSEND.equals(isPrint) || OperationType.SEND.equals(isPrint)) {
						// An UNSEND on type 3 records the outcome but returns no result from this
						// callback.
						if (OperationType.UNSEND.equals(isPrint) && transactionInfo.transactionType == 3) {
							return;
						}
						returnResult(new Bundle(), "success");
					}
				}
			}

			@Override
			public void onFailure(Context context, String errorCode, String errorMsg, BaseResponse response) {
				MySlf4jLog.debug(logger, "电子签名发送Fragment->发送电子签名到服务器：失败。 errorCode=" + errorCode + " errorMsg=" + errorMsg + PluginUtils.elapsedTimeMessage(startTime));
				// The unsent record is handed to EleSignBroadcaster before the outcome is
				// recorded, in both the failure and timeout callbacks.
				EleSignBroadcaster.getInstance().sendEleSignInfo(MyApplication.getAppContext(), eleSignInfo);
				if (isPrint != OperationType.PRINT || !"unPrint".equals(printStatus)) {
					DialogUtils.dismissLoading();
				}

				signStatus = "fail";
				resultMsg = errorMsg;
				if (isPrint == OperationType.PRINT && !"unPrint".equals(printStatus)) {
					DialogUtils.dismissLoading();
					if ("success".equals(printStatus)) {
						updateSignState(errorMsg);
					} else {
						returnResult(new Bundle(), printFailMsg);
					}
				} else {
					if (OperationType.UNSEND.equals(isPrint) || OperationType.SEND.equals(isPrint)) {
						if (OperationType.UNSEND.equals(isPrint) && transactionInfo.transactionType == 3) {
							return;
						}
						returnResult(new Bundle(), errorMsg);
					}
				}
			}

			@Override
			public void onTimeout(Context context) {
				MySlf4jLog.debug(logger, "电子签名发送Fragment->发送电子签名到服务器：超时。" + PluginUtils.elapsedTimeMessage(startTime));
				EleSignBroadcaster.getInstance().sendEleSignInfo(MyApplication.getAppContext(), eleSignInfo);
				if (isPrint != OperationType.PRINT || !"unPrint".equals(printStatus)) {
					DialogUtils.dismissLoading();
				}

				// Same handshake as the failure branch, with the timeout text as the result info.
				signStatus = "timeout";
				resultMsg = MyApplication.getAppString(R.string.umsmpospi_other_sign_timeout);
				if (isPrint == OperationType.PRINT && !"unPrint".equals(printStatus)) {
					DialogUtils.dismissLoading();
					if ("success".equals(printStatus)) {
						updateSignState(MyApplication.getAppString(R.string.umsmpospi_other_sign_timeout));
					} else {
						returnResult(new Bundle(), printFailMsg);
					}
				} else {
					if (OperationType.UNSEND.equals(isPrint) || OperationType.SEND.equals(isPrint)) {
						if (OperationType.UNSEND.equals(isPrint) && transactionInfo.transactionType == 3) {
							return;
						}
						returnResult(new Bundle(), MyApplication.getAppString(R.string.umsmpospi_other_sign_timeout));
					}
				}
			}
		});
	}

	/**
	 * 提示是否重试获取电子签单
	 */
	private void promptRetryVoucher() {
		// Retry re-runs the query with progress shown; cancel finishes with "success" without
		// printing.
		showConfirmDialog(MyApplication.getAppString(R.string.umsmpospi_ElectricVoucher_fail), MyApplication.getAppString(R.string.umsmpospi_ElectricVoucher_get), MyApplication.getAppString(R.string.umsmpospi_ElectricVoucher_cancel), new Runnable() {
			@Override
			public void run() {
				queryOrder(transactionInfo.orderId, true);
			}
		}, new Runnable() {
			@Override
			public void run() {
				returnResult(new Bundle(), "success");
			}
		}, getPageName());

	}

	private boolean needsSignature() {
		// needSignPic defaults to -1 when the argument is missing or not a number, which counts as
		// needing a signature.
		int needSignPic = -1;
		try {
			needSignPic = Integer.parseInt(arguments.getString("needSignPic"));
		} catch (Exception e) {
		}
		// Example: type 2, hasSignPic not SIGNED, not signature-less, not paper, needSignPic "1"
		// gives true; needSignPic "0", type 7 or 8, or a type-3 order that needs no signature
		// gives false.
		return (!Const.HasSignPic.SIGNED.getValue().equals(transactionInfo.hasSignPic) && !isSignSkipType() && !isSignatureLessSupported() && !isPaperSign() && !(Const.IsNeedSign.UNNEED_SIGN.getValue().equals(transactionInfo.isNeedSign) && transactionInfo.transactionType == 3) && needSignPic != 0);
	}

	/**
	 * 如果不需要签名，直接返回报文，如果需要更新，则将签购单状态更新至后台
	 * 
	 * @param resultInfo 返回给商户的结果信息
	 */
	private void updateSignState(final String resultInfo) {
		MySlf4jLog.debug(logger, "##签购单打印->修改签名状态开始");
		// Orders with no signature to upload finish with "success", whatever resultInfo holds.
		if (!needsSignature()) { // 无需签购, 直接返回报文
			MySlf4jLog.debug(logger, "##签购单打印->修改签名状态成功（已上送，纸质签名等不需要上送的订单）");
			returnResult(new Bundle(), "success");
			return;
		}
		// Without slip text held, a sign-state update is sent and the page finishes with "success"
		// whatever the reply; the signature file is deleted in each of the three callbacks.
		if (!isElectricSlipAvailable()) {
			long startTime = System.currentTimeMillis();
			ReceiptSignStateUpdateAction.Request request = new ReceiptSignStateUpdateAction.Request();
			request.orderId = transactionInfo.payResponse.orderId;
			// "2" is the state value this request sends.
			request.signState = "2";
			sendRequest(request, NetManager.TIMEOUT.NORMAL, SendReceiptSignAction.Response.class, true, new DefaultNetworkCallback() {
				@Override
				public void onSuccess(Context context, BaseResponse response) {
					MySlf4jLog.debug(logger, "##签购单打印->修改签名状态请求成功 " + PluginUtils.elapsedTimeMessage(startTime));
					ImageStore.getInstance().deleteImage(transactionInfo.signFile);
					returnResult(new Bundle(), "success");
				}

				@Override
				public void onFailure(Context context, String errorCode, String errorMsg, BaseResponse response) {
					MySlf4jLog.debug(logger, "##签购单打印->修改签名状态请求失败 errorCode=" + errorCode + " errorMsg=" + errorMsg + PluginUtils.elapsedTimeMessage(startTime));
					ImageStore.getInstance().deleteImage(transactionInfo.signFile);
					returnResult(new Bundle(), "success");
				}

				@Override
				public void onTimeout(Context context) {
					MySlf4jLog.debug(logger, "##签购单打印->修改签名状态请求超时" + PluginUtils.elapsedTimeMessage(startTime));
					ImageStore.getInstance().deleteImage(transactionInfo.signFile);
					returnResult(new Bundle(), "success");
				}
			});
		} else {
			MySlf4jLog.debug(logger, "##签购单打印->修改签名状态（在后台上送修改打印状态请求）");
			// With an electric slip, the state update goes out through EleSignBroadcaster and the
			// page finishes at once with resultInfo, without waiting for a reply.
			UploadEleSignInfo eleSignInfo = new UploadEleSignInfo(1);
			eleSignInfo.orderId = transactionInfo.payResponse.orderId;
			EleSignBroadcaster.getInstance().sendEleSignInfo(MyApplication.getAppContext(), eleSignInfo);
			returnResult(new Bundle(), resultInfo);
		}
	}

	/**
	 * 应用交易信息
	 * 
	 * @param transactionInfo 交易信息
	 */
	public void applyTransactionInfo(TransactionInfo transactionInfo) {
		// 宽大于高时使用对应文案
		int screenWidth = ScreenUtil.getScreenWidth();
		int screenHeight = ScreenUtil.getScreenHeight();
		// Uses the alternate button labels when the screen is wider than it is tall.
		if (screenWidth > screenHeight) {
			unsendButton.setText(R.string.umsmpospi_electric_voucher_unnecessary_phone);
			sendButton.setText(R.string.umsmpospi_electric_voucher_necessary_phone);
			printButton.setText(R.string.umsmpospi_electric_voucher_print_phone);
		}

		LogUtil2.info("传入的邮箱：" + transactionInfo.signEmailNo + "\n传入的手机号：" + transactionInfo.signMobileNo);
		// With neither an email nor a mobile number supplied, sending starts disabled.
		if (!(PluginUtils.isNotEmptyString(transactionInfo.signEmailNo)) && !(PluginUtils.isNotEmptyString(transactionInfo.signMobileNo))) {
			sendButton.setEnabled(false);
		} else {
			LogUtil2.info("ti.isAutoFillEmailOrPhone =" + this.transactionInfo.isAutoFillEmailOrPhone);
			// Auto-fill prefers the email over the mobile number when both are present; without
			// auto-fill the field stays empty and the button keeps its prior state.
			if (PluginUtils.isNotEmptyString(transactionInfo.signEmailNo) && this.transactionInfo.isAutoFillEmailOrPhone) {
				signMsgEdit.setText(transactionInfo.signEmailNo);
				sendButton.setEnabled(true);
			} else if (PluginUtils.isNotEmptyString(transactionInfo.signMobileNo) && this.transactionInfo.isAutoFillEmailOrPhone) {
				signMsgEdit.setText(transactionInfo.signMobileNo);
				sendButton.setEnabled(true);
			}
		}
	}

	/**
	 * Caps the address at 128 non-space characters and enables sending only for lengths 5 to 128.
	 */
	private void bindInputWatcher(final EditText input) {
		input.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				// Spaces are ignored for the limit, but the cut is made at raw position 128.
				// Example: 130 characters gives delete(128, 130); setText then re-runs this
				// watcher on 128 characters and sendButton is enabled.
				if (s.toString().replace(" ", "").length() > 128) {
					s.delete((s.length() - (s.length() - 128)), s.length());
					int index = s.length();
					input.setText(s);
					input.setSelection(index);
					ElectricSignatureMsgFragment.this.showMessage(MyApplication.getAppString(R.string.umsmpospi_email_valid), getPageName());
				} else {
					if (s.length() <= 4 || s.length() > 128) {
						sendButton.setEnabled(false);

					} else {
						sendButton.setEnabled(true);
					}
				}
			}
		});
	}

	/**
	 * @return 签名文件
	 */
	private byte[] getSignFileBytes() {
		// Encodes TransactionInfo's signature file as PNG, or the empty-sign image when no bitmap
		// can be loaded; used by submitSignState.
		Bitmap signBitmap = ImageStore.getInstance().loadBitmap(transactionInfo.signFile);
		if (signBitmap == null) { // 生成空图片
			return getEmptySignBytes();
		} else {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument 100 is ignored.
			signBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			byte[] result = baos.toByteArray();
			try {
				baos.close();
			} catch (IOException e) {
			}
			return result;
		}
	}

	/**
	 * Same as getSignFileBytes but for a given file name; sendSignRequest passes the record's
	 * file.
	 */
	private byte[] loadSignBytes(String signFile) {
		Bitmap signBitmap = ImageStore.getInstance().loadBitmap(signFile);
		if (signBitmap == null) { // 生成空图片
			return getEmptySignBytes();
		} else {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			signBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			byte[] result = baos.toByteArray();
			try {
				baos.close();
			} catch (IOException e) {
			}
			return result;
		}
	}

	private Bitmap getSignBitmap() {
		return ImageStore.getInstance().loadBitmap(transactionInfo.signFile);
	}

	/**
	 * 获取一个空的签购单文件字节数组
	 * 
	 * @return 空的签购单文件字节数组
	 */
	private byte[] getEmptySignBytes() {
		Resources appResources = MyApplication.getAppContext().getResources();
		// The empty-sign drawable replaces a missing signature so a request always carries image
		// data.
		Bitmap signBitmap = BitmapFactory.decodeResource(appResources, R.drawable.umsmpospi_ecash_voucher_empty_sign); // 空签购单
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		signBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		byte[] result = baos.toByteArray();
		try {
			baos.close();
		} catch (IOException e) {
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		// The send check runs before the debounce, so an invalid address is reported even during
		// the 1.5 s lock and never sends.
		if (R.id.btn_sign_send == v.getId()) {
			// 判断手机号码是否有效
			String sendTel = signMsgEdit.getText().toString().trim();
			if (!phoneOrEmailValidator.validate(sendTel)) {
				showMessage(MyApplication.getAppString(R.string.umsmpospi_phone_email_valid), getPageName());
				return;
			}
			sendButton.setEnabled(true);
			unsendButton.setSelected(false);
			printButton.setSelected(false);
			printStatus = "unPrint";
			signMsgLayout.setVisibility(View.VISIBLE);
		}
		if (!clickReady) {
			return;
		}
		// Each accepted click starts a new Timer whose task reopens clicks after 1500 ms on the
		// Timer's thread.
		clickReady = false;
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				clickReady = true;
			}
		}, 1500);
		if (R.id.btn_sign_unsend == v.getId()) {
			// On a reprint, cancelling builds the resupply response with the revoke text and
			// passes it to finishWithResult.
			if (transactionInfo.isReprint) { // 补发电子签购单,点击取消
				transactionInfo.resultDesc = MyApplication.getAppString(R.string.umsmpospi_revokeSwipeCard);
				Bundle resultBundle = TransactionResultBundles.createResultBundle(transactionInfo);
				ResponseParam responseParam = new ResponseParam();
				LogUtil2.info("补发获取到的交易类型：" + transactionInfo.payType);

				if (transactionInfo.payType.equals("消费") || transactionInfo.payType.equals("撤销") || transactionInfo.payType.equals("退货")) {
					responseParam.data.elcvoucherPictureUrl = SessionStore.getTradeNo()
							+ PluginUtils.nullToEmpty(transactionInfo.refId) + "&" + "voucherNo="
							+ PluginUtils.nullToEmpty(transactionInfo.voucherNo) + "&" + "settlementDate=" + PluginUtils.nullToEmpty(transactionInfo.liqDate);
				} else {
					responseParam.data.elcvoucherPictureUrl = "";
				}
				responseParam.data.deviceId = transactionInfo.deviceId;
				responseParam.sub_code_platform = Const.SUB_CODE_PLATFORM.APP.getCode();

				resultBundle.putString("ums_response", TransactionResultBundles.buildResponseJson(Const.Transaction.UMS_TRADE_RESUPPLY_VOUCHER, responseParam, null, Const.MAIN.SUCCESS.getCode(), Const.MAIN.SUCCESS.getMsg(), Const.SUB.SUCCESS_U_N_U.getCode(), Const.SUB.SUCCESS_U_N_U.getMsg()));
				finishWithResult(resultBundle);
				// Without slip text the handler stops here; with it, it continues into the unsend
				// flow below after the resupply bundle has been passed on.
				if (!isElectricSlipAvailable()) {
					return;
				}
			}
			// 签购单不做处理,直接放行
			printStatus = "unPrint";
			sendButton.setSelected(false);
			printButton.setSelected(false);
			unsendButton.setSelected(true);
			signMsgLayout.setVisibility(View.VISIBLE);
			// Types 7 and 8 finish with "success" and upload nothing.
			if (isSignSkipType()) {
				returnResult(new Bundle(), "success");
				return;
			}
			if (isElectricSlipAvailable()) {
				uploadElectricSign(OperationType.UNSEND);
			} else {
				submitSignState(OperationType.UNSEND);
			}
		} else if (R.id.btn_sign_print == v.getId()) {
			// With slip text held, queryOrder skips the server and embeds and prints; without it,
			// the print state is submitted first and its callback queries the order.
			selectPrintTab();
			if (isElectricSlipAvailable()) {
				queryOrder(transactionInfo.orderId, false);
			} else {
				// 打印
				submitSignState(OperationType.PRINT);
			}
		} else {
			// 对于有电子签单的交易发送
			if (isElectricSlipAvailable()) {

				// Any other view id, which in this layout means the send button, sends to the
				// entered address.
				uploadElectricSign(OperationType.SEND);
			} else {
				// 发送短信
				submitSignState(OperationType.SEND);
			}
			// Written for every send tap as well, since it follows the send branch.
			MySlf4jLog.warn(logger, "不存在此按钮 id=" + v.getId());
		}
	}

	private void selectPrintTab() {
		sendButton.setSelected(false);
		unsendButton.setSelected(false);
		printButton.setSelected(true);
		signMsgLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Types 7 and 8 skip signature handling: no upload, and printing goes straight to the reader.
	 */
	private boolean isSignSkipType() {
		return transactionInfo.transactionType == 7 || transactionInfo.transactionType == 8;
	}

	/**
	 * 提交签购状态信息
	 * 
	 * @param operation 操作类型
	 */
	private void submitSignState(final OperationType operation) {
		// For the skip types, printing connects to the reader without any server request.
		if (isSignSkipType() && operation == OperationType.PRINT) {
			connectAndPrint();
			return;
		}
		SendReceiptSignAction.Request request = new SendReceiptSignAction.Request();
		request.orderId = transactionInfo.payResponse.orderId;
		// Only the first request carries signData; after signUploaded is set the field is left
		// unset.
		if (!signUploaded) {
			LogUtil2.info("isNeedSign = " + transactionInfo.isNeedSign + "\ntransactionType" + transactionInfo.transactionType);
			if (!needsSignature()) {
				request.signData = "";
			} else {
				request.signData = Base64Util.encode(getSignFileBytes());
			}
		}

		request.salesSlip = transactionInfo.payResponse.salesSlip;
		request.remarks = transactionInfo.payResponse.remarks;
		request.needSendSms = "1";
		request.notUpdateSignState = "0";

		operationType = operation;
		switch (operation) {
			case SEND: // 发短信
				String tel = signMsgEdit.getText().toString();
				// The phone and email checks are independent, so text passing both fills both
				// fields and text passing neither fills neither.
				if (phoneValidator.validate(tel)) {
					MySlf4jLog.debug(logger, "交易信息->手机号校验通过");
					request.phoneNumber = tel;
				}
				if (emailValidator.validate(tel)) {
					MySlf4jLog.debug(logger, "交易信息->邮箱校验通过");
					request.email = tel;
				}
				break;
			case UNSEND: // 不发短信
				break;
			case PRINT: // 打印
				request.notUpdateSignState = "1";
				break;
			default:
				break;
		}

		boolean progressShow = true;
		// Printing shows the connecting dialog itself instead of the request's progress, so the
		// dialog stays until printing.
		if (operation == OperationType.PRINT) {
			progressShow = false;
			showLoading(MyApplication.getAppString(R.string.umsmpospi_connectInternet), false, getPageName());
		}

		final long startTime = System.currentTimeMillis();
		sendRequest(request, NetManager.TIMEOUT.NORMAL, SendReceiptSignAction.Response.class, progressShow, new DefaultNetworkCallback() {
			@Override
			public void onSuccess(Context context, BaseResponse response) {
				MySlf4jLog.debug(logger, "##签购单打印->修改打印状态成功（包括发送短信息签购单请求）。" + PluginUtils.elapsedTimeMessage(startTime));
				signUploaded = true;
				signStatus = "success";
				// After the print state is accepted, the order is queried to get the slip and
				// print it, with no progress dialog.
				if (operation == OperationType.PRINT) {
					queryOrder(transactionInfo.orderId, false);
				} else {
					deleteSignFileAsync();
					returnResult(new Bundle(), "success");
				}
			}

			@Override
			public void onFailure(Context context, String errorCode, String errorMsg, BaseResponse response) {
				MySlf4jLog.debug(logger, "##签购单打印->修改打印状态失败（包括发送短信息签购单请求）。 errorCode=" + errorCode + " errorMsg=" + errorMsg + PluginUtils.elapsedTimeMessage(startTime));
				signStatus = "fail";
				if (operation == OperationType.PRINT) {
					DialogUtils.dismissLoading();
					// Same fallback as queryOrder's failure path, but with no paper-sign check;
					// otherwise the query is tried once more with progress shown.
					if (transactionInfo.isShowEVoucherPage || !PluginUtils.isCardReadType(transactionInfo.transactionType)) {
						connectAndPrint();
					} else {
						queryOrder(transactionInfo.orderId, true);
					}
				} else {
					deleteSignFileAsync();
					returnResult(new Bundle(), errorMsg);
				}
			}

			@Override
			public void onTimeout(Context context) {
				MySlf4jLog.debug(logger, "##签购单打印->修改打印状态超时（包括发送短信息签购单请求）。" + PluginUtils.elapsedTimeMessage(startTime));
				signStatus = "timeout";
				if (operation == OperationType.PRINT) {
					DialogUtils.dismissLoading();
					if (transactionInfo.isShowEVoucherPage || !PluginUtils.isCardReadType(transactionInfo.transactionType)) {
						connectAndPrint();
					} else {
						queryOrder(transactionInfo.orderId, true);
					}
				} else {
					deleteSignFileAsync();
					returnResult(new Bundle(), MyApplication.getAppString(R.string.umsmpospi_other_sign_timeout));
				}
			}
		});
	}

	private void returnResult(final Bundle restResultBundle, final String resultInfo) {
		// Starts from a fail-status bundle and adds response details and success status only for
		// types other than 3; type 3 carries printStatus, signatureStatus and resultInfo.
		Bundle resultBundle = TransactionResultBundles.fillFailStatus(restResultBundle, transactionInfo.transactionType);
		// tempSignStatus follows the signatureStatus value written to the bundle, so
		// buildUmsResponse sees "nrupload" when signing was not required.
		String tempSignStatus = signStatus;
		if (transactionInfo.transactionType != 3) {
			if (transactionInfo.payResponse != null) {
				resultBundle = TransactionResultBundles.fillResponseDetails(resultBundle, transactionInfo);
			}
			resultBundle = TransactionResultBundles.fillSuccessStatusWithInfo(resultBundle, transactionInfo.transactionType, resultInfo);
			if (transactionInfo.transactionType != 16) {
				resultBundle.putString("signatureStatus", signStatus);
			}
			// Signature-less, paper-signed, needSignPic "0", and types 7 and 8 report "nrupload"
			// instead of the upload outcome; a missing needSignPic counts as required.
			if (isSignatureLessSupported() || isPaperSign() || !isNeedSignPic() || transactionInfo.transactionType == 8 || transactionInfo.transactionType == 7) {
				resultBundle.putString("signatureStatus", "nrupload");
				tempSignStatus = "nrupload";
			}
			if (transactionInfo.transactionType != 16) {
				resultBundle.putString("printStatus", printStatus);
			}
		} else {
			// For type 3, "nrupload" is reported when the merchant signs on paper, the order is
			// already signed, or no signature is needed.
			resultBundle.putString("printStatus", printStatus);
			if (isPaperSign() || Const.HasSignPic.SIGNED.getValue().equals(transactionInfo.hasSignPic) || Const.IsNeedSign.UNNEED_SIGN.getValue().equals(transactionInfo.isNeedSign)) {
				resultBundle.putString("signatureStatus", "nrupload");
				tempSignStatus = "nrupload";
			} else {
				resultBundle.putString("signatureStatus", signStatus);
			}
			resultBundle.putString("resultInfo", resultInfo);

		}
		resultBundle.putString("deviceId", ScreenUtil.getDeviceId());
		resultBundle.putString("ums_response", buildUmsResponse(tempSignStatus));
		MySlf4jLog.debug(logger, "##签购单打印->已将结果返回至商户程序。");
		finishWithResult(resultBundle);
	}

	private String buildUmsResponse(String tempSignStatus) {
		// Types other than 3 always get the success main code. Example: type 3 with printStatus
		// "unPrint" and signStatus "fail" gets the business-error code; "success" and "fail" gets
		// success.
		if ((!"fail".equals(printStatus) && ("success".equals(signStatus) || !"unPrint".equals(printStatus))) || transactionInfo.transactionType != 3) {
			return buildResponseParam(tempSignStatus, Const.MAIN.SUCCESS.getCode(), Const.MAIN.SUCCESS.getMsg());
		} else {
			return buildResponseParam(tempSignStatus, Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg());
		}
	}

	/**
	 * 构建返回商户的 ums_response 报文
	 */
	private String buildResponseParam(String tempSignStatus, String code, String msg) {
		ResponseParam responseParam = new ResponseParam();
		// Only type 3 adds the voucher picture fields, built from the session trade number and the
		// order's reference, voucher and settlement values.
		if (transactionInfo.transactionType == 3) {
			LogUtil2.info("补发获取到的交易类型：" + transactionInfo.payType);

			if (transactionInfo.payType.equals("消费") || transactionInfo.payType.equals("撤销") || transactionInfo.payType.equals("退货")) {
				responseParam.data.elcvoucherPictureUrl = SessionStore.getTradeNo()
						+ PluginUtils.nullToEmpty(transactionInfo.refId) + "&" + "voucherNo="
						+ PluginUtils.nullToEmpty(transactionInfo.voucherNo) + "&" + "settlementDate=" + PluginUtils.nullToEmpty(transactionInfo.liqDate);
			} else {
				responseParam.data.elcvoucherPictureUrl = "";
			}

			responseParam.data.deviceId = transactionInfo.deviceId;
		}
		responseParam.sub_code_platform = Const.SUB_CODE_PLATFORM.APP.getCode();
		// For types other than 3 both guards always pass. Example: type 3 with printStatus "fail"
		// falls to FAIL_RESUPPLY_F_N_N with no pay response, and "unPrint" with the business-error
		// code and signStatus "fail" falls to FAIL_RESUPPLY_N_N_F.
		if ("success".equals(printStatus) || "unPrint".equals(printStatus) || transactionInfo.transactionType != 3) {
			if ("success".equals(signStatus) || !Const.MAIN.BUSNESS_ERROR.getCode().equals(code) || transactionInfo.transactionType != 3) {
				// The first matching arm wins, so the "nrupload" arms take precedence. Example:
				// printStatus "success" with tempSignStatus "nrupload" gives SUCCESS_S_N_N;
				// printStatus "unPrint", signStatus "success", a SEND and tempSignStatus "success"
				// gives SUCCESS_U_S_S.
				if ("nrupload".equals(tempSignStatus) && "success".equals(printStatus)) {
					return TransactionResultBundles.buildResponseJson(Const.Transaction.parseTransaction(transactionInfo.transactionType), responseParam, transactionInfo.payResponse, code, msg, Const.SUB.SUCCESS_S_N_N.getCode(), Const.SUB.SUCCESS_S_N_N.getMsg());
				} else if ("nrupload".equals(tempSignStatus) && "fail".equals(printStatus)) {
					return TransactionResultBundles.buildResponseJson(Const.Transaction.parseTransaction(transactionInfo.transactionType), responseParam, transactionInfo.payResponse, code, msg, Const.SUB.SUCCESS_F_N_N.getCode(), Const.SUB.SUCCESS_F_N_N.getMsg());
				} else if ("nrupload".equals(tempSignStatus) && "unPrint".equals(printStatus) && "success".equals(signStatus) && operationType == OperationType.SEND) {
					return TransactionResultBundles.buildResponseJson(Const.Transaction.parseTransaction(transactionInfo.transactionType), responseParam, transactionInfo.payResponse, code, msg, Const.SUB.SUCCESS_U_N_S.getCode(), Const.SUB.SUCCESS_U_N_S.getMsg());
				} else if ("nrupload".equals(tempSignStatus) && "unPrint".equals(printStatus) && ("fail".equals(signStatus) || "timeout".equals(signStatus)) && operationType == OperationType.SEND) {
					return TransactionResultBundles.buildResponseJson(Const.Transaction.parseTransaction(transactionInfo.transactionType), responseParam, transactionInfo.payResponse, code, msg, Const.SUB.SUCCESS_U_N_F.getCode(), Const.SUB.SUCCESS_U_N_F.getMsg());
				} else if ("nrupload".equals(tempSignStatus) && "unPrint".equals(printStatus) && operationType == OperationType.UNSEND) {
					// 点击取消
					return TransactionResultBundles.buildResponseJson(Const.Transaction.parseTransaction(transactionInfo.transactionType), responseParam, transactionInfo.payResponse, code, msg, Const.SUB.SUCCESS_U_N_U.getCode(), Const.SUB.SUCCESS_U_N_U.getMsg());
				} else if ("success".equals(printStatus) && "success".equals(signStatus)) {
					return TransactionResultBundles.buildResponseJson(Const.Transaction.parseTransaction(transactionInfo.transactionType), responseParam, transactionInfo.payResponse, code, msg, Const.SUB.SUCCESS_S_S_N.getCode(), Const.SUB.SUCCESS_S_S_N.getMsg());
				} else if ("success".equals(printStatus) && ("fail".equals(signStatus) || "timeout".equals(signStatus))) {
					return TransactionResultBundles.buildResponseJson(Const.Transaction.parseTransaction(transactionInfo.transactionType), responseParam, transactionInfo.payResponse, code, msg, Const.SUB.SUCCESS_S_F_N.getCode(), Const.SUB.SUCCESS_S_F_N.getMsg());
				} else if ("fail".equals(printStatus) && "success".equals(signStatus)) {
					return TransactionResultBundles.buildResponseJson(Const.Transaction.parseTransaction(transactionInfo.transactionType), responseParam, transactionInfo.payResponse, code, msg, Const.SUB.SUCCESS_F_S_N.getCode(), Const.SUB.SUCCESS_F_S_N.getMsg());
				} else if ("fail".equals(printStatus) && ("fail".equals(signStatus) || "timeout".equals(signStatus))) {
					return TransactionResultBundles.buildResponseJson(Const.Transaction.parseTransaction(transactionInfo.transactionType), responseParam, transactionInfo.payResponse, code, msg, Const.SUB.SUCCESS_F_F_N.getCode(), Const.SUB.SUCCESS_F_F_N.getMsg());
				} else if ("unPrint".equals(printStatus) && "success".equals(signStatus) && operationType == OperationType.SEND) {
					return TransactionResultBundles.buildResponseJson(Const.Transaction.parseTransaction(transactionInfo.transactionType), responseParam, transactionInfo.payResponse, code, msg, Const.SUB.SUCCESS_U_S_S.getCode(), Const.SUB.SUCCESS_U_S_S.getMsg());
				} else if ("unPrint".equals(printStatus) && ("fail".equals(signStatus) || "timeout".equals(signStatus)) && operationType == OperationType.SEND) {
					return TransactionResultBundles.buildResponseJson(Const.Transaction.parseTransaction(transactionInfo.transactionType), responseParam, transactionInfo.payResponse, code, msg, Const.SUB.SUCCESS_U_F_F.getCode(), Const.SUB.SUCCESS_U_F_F.getMsg());
				} else if ("unPrint".equals(printStatus) && "success".equals(signStatus) && operationType == OperationType.UNSEND) {
					return TransactionResultBundles.buildResponseJson(Const.Transaction.parseTransaction(transactionInfo.transactionType), responseParam, transactionInfo.payResponse, code, msg, Const.SUB.SUCCESS_U_N_U.getCode(), Const.SUB.SUCCESS_U_N_U.getMsg());
				} else if ("unPrint".equals(printStatus) && ("fail".equals(signStatus) || "timeout".equals(signStatus)) && operationType == OperationType.UNSEND) {
					return TransactionResultBundles.buildResponseJson(Const.Transaction.parseTransaction(transactionInfo.transactionType), responseParam, transactionInfo.payResponse, code, msg, Const.SUB.SUCCESS_U_N_U.getCode(), Const.SUB.SUCCESS_U_N_U.getMsg());
				} else {
					return TransactionResultBundles.buildResponseJson(Const.Transaction.parseTransaction(transactionInfo.transactionType), responseParam, transactionInfo.payResponse, code, msg, Const.SUB.SUCCESS_N_N_N.getCode(), Const.SUB.SUCCESS_N_N_N.getMsg());
				}
			} else {
				return TransactionResultBundles.buildResponseJson(Const.Transaction.parseTransaction(transactionInfo.transactionType), responseParam, transactionInfo.payResponse, code, msg, Const.SUB.FAIL_RESUPPLY_N_N_F.getCode(), Const.SUB.FAIL_RESUPPLY_N_N_F.getMsg());
			}
		} else {
			return TransactionResultBundles.buildResponseJson(Const.Transaction.parseTransaction(transactionInfo.transactionType), responseParam, null, code, msg, Const.SUB.FAIL_RESUPPLY_F_N_N.getCode(), Const.SUB.FAIL_RESUPPLY_F_N_N.getMsg());
		}
	}

	private boolean isNeedSignPic() {
		try {
			// A missing or non-numeric argument counts as needing a picture; only an explicit 0
			// returns false.
			return Integer.parseInt(arguments.getString("needSignPic")) != 0;
		} catch (Exception e) {
			return true;
		}
	}

	private void deleteSignFileAsync() {
		// Deletion runs on a background thread and failures are only logged, so returnResult can
		// proceed without waiting.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ImageStore.getInstance().deleteImage(transactionInfo.signFile);
				} catch (Exception e) {
					MySlf4jLog.error(logger, e);
				}
			}
		}).start();
	}

	@Override
	public boolean isBackEnabled() {
		return true;
	}

	public enum OperationType {
		/**
		 * The values are the strings compared case-insensitively with saleSlipFavorite and sent as
		 * the upload's operation type.
		 */
		PRINT("paperType"), SEND("electricType"), UNSEND("unsend"), DEFAULT("defaultType"),;
		private final String value;

		OperationType(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		/**
		 * A null or unknown value gives DEFAULT; UNSEND is never produced here.
		 */
		public static OperationType parseOperationType(String value) {
			if (PRINT.getValue().equalsIgnoreCase(value)) {
				return PRINT;
			}
			if (SEND.getValue().equalsIgnoreCase(value)) {
				return SEND;
			}
			return DEFAULT;
		}
	}

	@Override
	public void onReturnCheckCardResult(UMSSwipeBasic.CheckCardResult cardtype, Hashtable<String, String> cardData) {
		// NO-OP

	}

	@Override
	public void onReturnApduResult(boolean paramBoolean, String paramString, int paramInt) {

	}

	@Override
	public void onReturnAuthenticateDeviceResult(String status, String info) {

	}

	@Override
	public void onReturnPowerOffIccResult(boolean paramBoolean) {

	}

	@Override
	public void onReturnPowerOnIccResult(boolean paramBoolean, String paramString1, String paramString2, int paramInt) {

	}

	@Override
	public void onBatteryLow(UMSSwipeBasic.BatteryStatus batteryStatus) {
		// A null status is treated as LOW, so the operator is still warned.
		if (batteryStatus == null) {
			MySlf4jLog.debug(logger, "ESMF batteryStatus=" + batteryStatus);
			batteryStatus = UMSSwipeBasic.BatteryStatus.LOW;
		}
		switch (batteryStatus) {
			case LOW:
				showMessage(MyApplication.getAppString(R.string.umsmpospi_lessPower), getPageName());
				break;
			default:
				break;
		}
	}

	@Override
	public void onDeviceConnected() {
		MySlf4jLog.debug(logger, "##签购单打印->易POS连接成功。");
		deviceDisconnected = false;
		// A reader without a printer offers to pick another device, resetting the driver first, or
		// to finish with the no-printer text.
		if (!ScreenUtil.getDriverInfo().driverSupportPrinter) {
			DialogUtils.dismissLoading();
			showConfirmDialog(MyApplication.getAppString(R.string.umsmpospi_electric_sign_msg_noprint), MyApplication.getAppString(R.string.umsmpospi_electric_sign_msg_reequipment), MyApplication.getAppString(R.string.umsmpospi_cancel), new Runnable() {
				@Override
				public void run() {
					PluginUtils.resetSwipeDriver(driverInfo);
					openDeviceSettings();
				}
			}, new Runnable() {
				@Override
				public void run() {
					returnResult(new Bundle(), MyApplication.getAppString(R.string.umsmpospi_electric_sign_msg_noprint));
				}
			}, getPageName());
			return;
		}
		DialogUtils.dismissLoading();
		showLoading(MyApplication.getAppString(R.string.umsmpospi_electric_printing), false, getPageName());

		StringBuffer printInfo = new StringBuffer();

		// Falls back to TransactionInfo's slip when the page copy is null or empty.
		if (paperSlipDetails == null || paperSlipDetails.size() <= 0) {
			paperSlipDetails = transactionInfo.paperSalesSlipDetails;
		}

		// 打印数据
		if (paperSlipDetails != null && paperSlipDetails.size() > 0) {
			String printSep = "";
			// Outside the installed environment each entry is followed by a pause command; two
			// entries "A" and "B" become "A\n*pause 1\nB\n*pause 1\n" plus the final newline.
			if (!EnvironmentDetector.isUposInstalled(MyApplication.getAppContext(), true)) {
				// 每段之间插入暂停指令
				printSep = "\n*pause 1\n";
			}
			for (int i = 0; i < paperSlipDetails.size(); i++) {
				printInfo.append(paperSlipDetails.get(i) + printSep);
			}
			// 末尾追加换行
			String temp = printInfo.append("\n").toString();
			driverInfo.driver.printInfo(1, temp);
			// With slip text held, the print upload starts while the printer works;
			// onReturnPrintInfoResult and sendSignRequest's callbacks finish the page in whichever
			// order they arrive.
			if (isElectricSlipAvailable()) {
				uploadElectricSign(OperationType.PRINT);
			}
		} else {
			DialogUtils.dismissLoading();
			showMessage(MyApplication.getAppString(R.string.umsmpospi_electric_print_content_null), getPageName());
			// With nothing to print, falls back to a send through onClick, which stops on an
			// invalid address.
			sendButton.performClick();
		}

	}

	/**
	 * 易POS断开连接
	 */
	@Override
	public void onDeviceDisconnected() {
		// Sets the flag before the setup dialog, so a delayed print FAIL seen afterwards does not
		// also finish the page.
		deviceDisconnected = true;
		DialogUtils.dismissLoading();
		showDeviceSetupDialog(R.string.umsmpospi_connectedSwipeMachineFail);
	}

	@Override
	public void onDevicePlugged() {
	}

	@Override
	public void onDeviceUnplugged() {
	}

	@Override
	public void onDisplayText(String arg0) {
	}

	@Override
	public void onError(UMSSwipeBasic.ErrorCode errorCode, String msg) {
		// Only the first line of the reader's message is shown.
		MySlf4jLog.warn(logger, "上送页面msg=" + msg);
		DialogUtils.dismissLoading();
		showMessage(MyApplication.firstLine(msg), getPageName());
	}

	@Override
	public void onNoDeviceDetected() {
	}

	@Override
	public void onPowerDown() {
	}

	/**
	 * 打印结果回调
	 */
	@Override
	public void onReturnPrintInfoResult(UMSSwipeBasic.PrintInfoResult printInfoResult) {
		MySlf4jLog.debug(logger, "##签购单打印->打印结果已返回。");
		// A null result is treated as FAIL.
		if (printInfoResult == null) {
			MySlf4jLog.debug(logger, "ESMF printInfoResult=" + printInfoResult);
			printInfoResult = UMSSwipeBasic.PrintInfoResult.FAIL;
		}
		DialogUtils.dismissLoading();
		switch (printInfoResult) {
			case OK:
				printStatus = "success";
				// Without slip text no upload will need the signature file, so it is deleted here.
				if (!isElectricSlipAvailable()) {
					ImageStore.getInstance().deleteImage(transactionInfo.signFile);
				}
				showMessage(MyApplication.getAppString(R.string.umsmpospi_electric_printed), getPageName());
				if (isElectricSlipAvailable() && needsSignature()) {
					// If the upload has not answered, the loading dialog stays and
					// sendSignRequest's callback finishes with updateSignState; otherwise the
					// recorded upload outcome is passed on.
					if ("unUpload".equals(signStatus)) {
						showLoading(MyApplication.getAppString(R.string.umsmpospi_connectInternet), false, getPageName());
					} else {
						updateSignState(resultMsg);
					}

				} else {
					updateSignState(printStatus);
				}
				break;
			case NO_PAPER: // 无纸
				printStatus = "fail";
				printFailMsg = MyApplication.getAppString(R.string.umsmpospi_printer_nopaper);
				// Out of paper follows the same handshake, returning the no-paper text at once or
				// leaving it to the upload callback through printFailMsg.
				if (isElectricSlipAvailable() && needsSignature()) {
					if ("unUpload".equals(signStatus)) {
						showLoading(MyApplication.getAppString(R.string.umsmpospi_connectInternet), false, getPageName());
					} else {
						returnResult(new Bundle(), MyApplication.getAppString(R.string.umsmpospi_printer_nopaper));
					}
				} else {
					returnResult(new Bundle(), MyApplication.getAppString(R.string.umsmpospi_printer_nopaper));
				}

				break;
			case FAIL:
				// The FAIL handling waits 200 ms and is dropped if the reader disconnected
				// meanwhile, leaving the disconnect dialog in charge.
				uiHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!deviceDisconnected) {
							printStatus = "fail";
							printFailMsg = MyApplication.getAppString(R.string.umsmpospi_printer_fail);
							if (isElectricSlipAvailable() && needsSignature()) {
								if ("unUpload".equals(signStatus)) {
									showLoading(MyApplication.getAppString(R.string.umsmpospi_connectInternet), false, getPageName());
								} else {
									returnResult(new Bundle(), MyApplication.getAppString(R.string.umsmpospi_printer_fail));
								}
							} else {
								returnResult(new Bundle(), MyApplication.getAppString(R.string.umsmpospi_printer_fail));
							}

						}
					}
				}, 200);
				
				break;
			default:
				break;
		}
		// The driver is reset right after every result, before the delayed FAIL task runs.
		PluginUtils.resetSwipeDriver(driverInfo);
	}

	@Override
	public void onStartPboc() {
	}

	@Override
	public void onWaitingForCard() {
	}

	@Override
	public void onReturnConfirmDCCAgreementResult(String paramString) {
	}

	@Override
	public void onReturnDeviceInfo(Hashtable<String, String> paramHashtable) {
	}

	@Override
	public void onReturnGetOfflineTransactionInfoResult(Hashtable<String, String> paramHashtable) {
	}

	@Override
	public void onReturnGetOfflineTransactionsResult(int paramInt, ArrayList<Hashtable<String, String>> paramArrayList) {
	}

	@Override
	public void onReturnOfflineInquiry(Hashtable<String, Object> paramHashtable) {
	}

	@Override
	public void onReturnTransactionResult(UMSSwipeBasic.TransactionResult paramTransactionResult, Hashtable<String, String> paramHashtable) {
	}

	@Override
	public void onReturnCheckDeviceResult(boolean arg0) {

	}

	@Override
	public void onReturnKsn(Hashtable<String, String> arg0) {

	}

	@Override
	public void onReturnPAN(String arg0) {

	}

	@Override
	public void onReturnPINResult(UMSSwipeBasic.PINResult arg0, String arg1, String arg2) {

	}

	@Override
	public void onReturnUpdateAIDResult(boolean arg0) {

	}

	@Override
	public void onReturnUpdateRIDResult(boolean arg0) {

	}

	@Override
	public void onReturnUpgradeFirmwareProgress(UMSSwipeBasic.UpgradeFirmwareInfo arg0, String arg1) {

	}

	@Override
	public void onRequestSelectApplication(ArrayList<String> applicationList) {
	}

	@Override
	public void onRequestOnlineProcess(Hashtable<String, String> tlv) {
	}

}
