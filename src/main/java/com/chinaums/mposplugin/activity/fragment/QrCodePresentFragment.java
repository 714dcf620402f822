/*
 * Shows a payment QR code for a customer to scan, with the merchant name and amount taken from the
 * fragment arguments. It then polls the server for the bill's status until the bill is paid, the
 * code expires or the user backs out. After layout, the code string from the arguments is drawn as
 * a square bitmap, and the first poll is posted on a shared handler 4 seconds later. Each poll
 * either queries the status or, after 30 minutes, offers to fetch a fresh code. A fetched code
 * sets qrGenerated, so later polls and the result use the new bill number, order id and show time
 * instead of the arguments. A paid status opens the result page, and the cancel paths return a
 * JSON error response through finishWithResponse.
 */
package com.chinaums.mposplugin.activity.fragment;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chinaums.dnyfrgm.base.BaseFragment;
import com.chinaums.dnyfrgm.fw.PageSwitcherConst;
import com.chinaums.mposplugin.Const;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.DefaultNetworkCallback;
import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.app.NetManager;
import com.chinaums.mposplugin.PluginUtils;
import com.chinaums.mposplugin.DialogUtils;
import com.chinaums.mposplugin.ImageStore;
import com.chinaums.mposplugin.TransactionResultBundles;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.net.action.GetQrCodeAction;
import com.chinaums.mposplugin.net.action.QueryQrCodeStatusAction;
import com.chinaums.mposplugin.net.base.BaseResponse;
import com.chinaums.mposplugin.util.MySlf4jLog;

import java.text.DecimalFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QrCodePresentFragment extends BaseFragment {
	protected static final Logger logger = LoggerFactory.getLogger(QrCodePresentFragment.class);

	/**
	 * Moment the last fetched code was drawn; once qrGenerated is true, the 30-minute expiry
	 * counts from here.
	 */
	private long qrShowTime;
	private Bitmap qrBitmap;
	private String billNo;
	private String orderId;
	private int qrCodeSize;
	private TextView merchantNameView;
	private TextView amountView;
	private ImageView qrImageView;
	private TextView payStatusView;
	private TextView paySucceedView;
	private TextView payFailedView;
	private ValueAnimator dotsAnimator;
	private String[] dotFrames = { ".  ", ".. ", "..." };
	/**
	 * Number of status queries sent; it is never reset, so the every-25th unpaid reminder keeps
	 * counting across fetched codes.
	 */
	private int pollCount = 0;
	/**
	 * Fragment creation time. It is the expiry base for the code passed in the arguments, and the
	 * base of the elapsed time logged by status queries.
	 */
	final long startTime = System.currentTimeMillis();
	/**
	 * False while the code from the arguments is shown; set to true once requestQrCode succeeds.
	 * From then on billNo, orderId and qrShowTime replace the argument values.
	 */
	private boolean qrGenerated = false;

	@Override
	protected String getTitle() {
		return getActivity().getResources().getString(R.string.umsmpospi_qr_code_title);
	}

	@Override
	protected void initView(View view) {
		amountView = (TextView) view.findViewById(R.id.tv_qr_code_amount);
		qrImageView = (ImageView) view.findViewById(R.id.iv_qr_code);
		merchantNameView = (TextView) view.findViewById(R.id.tv_qr_code_mername);
		payStatusView = (TextView) view.findViewById(R.id.tv_pay_status);
		paySucceedView = (TextView) view.findViewById(R.id.tv_pay_succeed);
		payFailedView = (TextView) view.findViewById(R.id.tv_pay_failed);
		// The animator is created once per fragment instance and reused if the view is built
		// again; it starts on each view creation and is cancelled in onDestroy.
		if (dotsAnimator == null) {
			dotsAnimator = ValueAnimator.ofInt(0, 3).setDuration(1000);
			dotsAnimator.setRepeatCount(ValueAnimator.INFINITE);
			dotsAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					// The int runs from 0 to 3 each second, so the modulo maps the end value 3
					// back to the first frame: 0 gives '.  ', 1 gives '.. ', 2 gives '...', 3
					// gives '.  ' again.
					int step = (Integer) animation.getAnimatedValue();
					payStatusView.setText("支付中" + dotFrames[step % dotFrames.length]);
				}
			});
		}
		dotsAnimator.start();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.umsmpospi_fragment_code_present, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String str = getString(R.string.umsmpospi_qr_code_mername);
		String value = arguments.getString("billsMercName");
		merchantNameView.setText(str + value);
		// The amount argument is in cents and must parse as a number: "1234" becomes 12.34 and is
		// printed as "12.34", replacing the %d placeholder in the layout's text.
		DecimalFormat format = new DecimalFormat("0.00");
		amountView.setText(amountView.getText().toString().replace("%d",
				format.format(Double.valueOf(arguments.getString("amount")) / 100)));

		final ViewTreeObserver viewTreeObserver = qrImageView.getViewTreeObserver();

		// The image's width is only known after layout, so the bitmap is built on the first layout
		// pass; the listener removes itself so it runs once.
		viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				qrImageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				qrCodeSize = qrImageView.getWidth();
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) (qrImageView.getLayoutParams());
				// Height is set to the measured width so the code is square, and qrCodeSize is
				// kept for bitmaps drawn later by requestQrCode.
				layoutParams.height = qrCodeSize;
				qrImageView.requestLayout();

				// Any earlier bitmap is recycled before a new one replaces it in the field.
				recycleBitmap();
				qrBitmap = ImageStore.createQrBitmap(arguments.getString("billQRCode"), qrCodeSize,
						qrCodeSize, null);
				qrImageView.setImageBitmap(qrBitmap);
			}
		});
		// The first status query runs 4 seconds after the activity is created. Each later one is
		// posted by the query's failure or timeout callback, or by a successful code fetch, so
		// polls form a chain rather than a fixed timer.
		mainHandler.postDelayed(pollRunnable, 4000);
	}

	/**
	 * Shared by all instances; removeCallbacks in onDestroy and finishWithResponse drops pending
	 * poll ticks from it.
	 */
	private static Handler mainHandler = new Handler();

	/**
	 * One poll tick: checks the 30-minute limit (30 * 60 * 1000 = 1,800,000 ms) against the code
	 * in use, then either offers a new code or sends a status query. The tick never reposts
	 * itself; the callbacks do.
	 */
	private Runnable pollRunnable = new Runnable() {
		@Override
		public void run() {
			if (qrGenerated) {
				// 动态获取的二维码30分钟过期
				if (System.currentTimeMillis() - qrShowTime >= 30 * 60 * 1000) {
					onQrCodeExpired();
				} else {
					queryQrCodeStatus();
					pollCount++;
					// Queries are spaced by 4 seconds plus request time, so every 25th query shows
					// the unpaid reminder roughly every 100 seconds or more.
					if (pollCount % 25 == 0) {
						showMessage(MyApplication.getAppString(R.string.umsmpospi_qr_code_unpay),
								getPageName());
					}
				}
			} else {
				// 传递的二维码30分钟过期
				if (System.currentTimeMillis() - startTime >= 30 * 60 * 1000) {
					onQrCodeExpired();
				} else {
					queryQrCodeStatus();
					pollCount++;
					if (pollCount % 25 == 0) {
						showMessage(MyApplication.getAppString(R.string.umsmpospi_qr_code_unpay),
								getPageName());
					}
				}
			}
		}
	};

	/**
	 * Expiry stops the poll chain until the user chooses: retry fetches a new code, whose success
	 * restarts polling, while cancel returns CANCEL_BACK.
	 */
	private void onQrCodeExpired() {
		showConfirmDialog(MyApplication.getAppString(R.string.umsmpospi_qrcode_invalid),
				MyApplication.getAppString(R.string.umsmpospi_again),
				MyApplication.getAppString(R.string.umsmpospi_cancel),
				new Runnable() {

					@Override
					public void run() {
						requestQrCode();
					}
				}, new Runnable() {
					@Override
					public void run() {
						DialogUtils.dismissLoading();
						finishWithResponse(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.BUSNESS_ERROR.getCode()
								, Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.CANCEL_BACK.getCode()
								, Const.SUB.CANCEL_BACK.getMsg());
					}
				}, getPageName());
	}

	/**
	 * Shown when fetching a new code fails or times out. Retry calls requestQrCode again; cancel
	 * returns CB_GETAGAIN_F instead of CANCEL_BACK.
	 */
	private void showErrorDialog(String errorMsg) {
		showConfirmDialog(errorMsg, MyApplication.getAppString(R.string.umsmpospi_again), MyApplication
						.getAppString(R.string.umsmpospi_cancel), new Runnable() {
					@Override
					public void run() {
						requestQrCode();
					}
				}, new Runnable() {
					@Override
					public void run() {
						DialogUtils.dismissLoading();
						finishWithResponse(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.BUSNESS_ERROR.getCode()
								, Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.CB_GETAGAIN_F.getCode()
								, Const.SUB.CB_GETAGAIN_F.getMsg());
					}
				},
				getPageName());
	}

	/**
	 * Asks the server for a new code for the same amount, terminal and merchant order; the isSZHB
	 * flag selects between two message types. The local startTime shadows the field, so times
	 * logged here count from this request.
	 */
	private void requestQrCode() {
		GetQrCodeAction.Request req = new GetQrCodeAction.Request();
		req.amount = arguments.getString("amount");
		req.billsMID = arguments.getString("billsMID");
		req.billsTID = arguments.getString("billsTID");
		req.merOrderId = arguments.getString("merOrderId");
		req.employee = arguments.getString("operator");
		req.remark = arguments.getString("memo");
		if (arguments.getBoolean("isSZHB")) {
			req.msgType = "11001674";
		} else {
			req.msgType = "11001673";
		}

		final long startTime = System.currentTimeMillis();
		sendRequest(req, NetManager.TIMEOUT.NORMAL, GetQrCodeAction.Response.class, true, new DefaultNetworkCallback() {
			@Override
			public void onSuccess(Context context, BaseResponse response) {
				GetQrCodeAction.Response resp = (GetQrCodeAction.Response) response;
				MySlf4jLog.debug(logger, "##再次获取二维码字符串：成功。"
						+ " billQRCode=" + resp.billQRCode
						+ PluginUtils.elapsedTimeMessage(startTime));
				qrImageView.getViewTreeObserver();
				DialogUtils.dismissLoading();

				// These become the bill number and order id used by later status queries and by
				// the result page.
				billNo = resp.billNo;
				billNo = resp.billNo;
				orderId = resp.orderId;

				qrBitmap = ImageStore.createQrBitmap(resp.billQRCode,
						qrCodeSize,
						qrCodeSize,
						null);
				qrImageView.setImageBitmap(qrBitmap);
				qrGenerated = true;
				qrShowTime = System.currentTimeMillis();
				// Polling restarts, and the 30-minute window now counts from qrShowTime.
				mainHandler.postDelayed(pollRunnable, 4000);
			}

			@Override
			public void onFailure(Context context, String errorCode, String errorMsg, BaseResponse response) {
				MySlf4jLog.debug(logger, "##再次获取二维码字符串：失败。"
						+ " errorCode=" + errorCode + " errorMsg=" + errorMsg
						+ PluginUtils.elapsedTimeMessage(startTime));
				DialogUtils.dismissLoading();
				showErrorDialog(errorMsg);
			}

			@Override
			public void onTimeout(Context context) {
				DialogUtils.dismissLoading();
				MySlf4jLog.debug(logger, "##再次获取二维码字符串：超时。"
						+ PluginUtils.elapsedTimeMessage(startTime));
				showErrorDialog("获取二维码字符串超时");
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always cancels the payment and consumes the key: the UI is marked failed and
		// CANCEL_BACK is returned. Pending poll ticks are removed by finishWithResponse.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			//更新ui
			if (payStatusView != null) {
				payStatusView.setVisibility(View.GONE);
				payFailedView.setVisibility(View.VISIBLE);
			}
			//返回
			finishWithResponse(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(),
					Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.CANCEL_BACK.getCode(),
					MyApplication.getAppString(R.string.umsmpospi_revokeSwipeCard));

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Same cancel path as KEYCODE_BACK in onKeyDown: marks the payment failed, returns CANCEL_BACK
	 * with the revoke message and consumes the event.
	 */
	@Override
	public boolean onBackPressed() {
		//更新ui
		if (payStatusView != null) {
			payStatusView.setVisibility(View.GONE);
			payFailedView.setVisibility(View.VISIBLE);
		}
		//返回
		finishWithResponse(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.BUSNESS_ERROR.getCode()
				, Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.CANCEL_BACK.getCode()
				, MyApplication.getAppString(R.string.umsmpospi_revokeSwipeCard));

		return true;
	}

	private void recycleBitmap() {
		if (qrBitmap != null && !qrBitmap.isRecycled()) {
			qrBitmap.recycle();
		}
	}

	/**
	 * Drops pending polls from the shared handler and stops the dots animation, so no queued tick
	 * runs after destroy.
	 */
	@Override
	public void onDestroy() {
		mainHandler.removeCallbacks(pollRunnable);
		if (dotsAnimator != null) {
			dotsAnimator.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Queries the status of the bill currently shown: the fetched billNo once qrGenerated is true,
	 * otherwise the one from the arguments. Date, merchant, terminal and memo always come from the
	 * arguments.
	 */
	private void queryQrCodeStatus() {
		QueryQrCodeStatusAction.Request req = new QueryQrCodeStatusAction.Request();
		if (qrGenerated) {
			req.billNo = billNo;
		} else {
			req.billNo = arguments.getString("billNo");
		}

		req.billDate = arguments.getString("billDate");
		req.billsMID = arguments.getString("billsMID");
		req.billsTID = arguments.getString("billsTID");
		req.remark = arguments.getString("memo");
		if (arguments.getBoolean("isSZHB")) {
			req.msgType = "11002674";
		} else {
			req.msgType = "11002673";
		}

		sendRequest(req, NetManager.TIMEOUT.NORMAL, QueryQrCodeStatusAction.Response.class, false, new DefaultNetworkCallback() {
			// The success callback is the paid path: it does not repost the poll, switches the
			// status line to succeeded and opens the result page.
			@Override
			public void onSuccess(Context context, BaseResponse response) {
				QueryQrCodeStatusAction.Response resp = (QueryQrCodeStatusAction.Response) response;
				MySlf4jLog.debug(logger, "##查询C扫B交易状态：成功。"
						+ " merchantOrderId=" + resp.merchantOrderId
						+ "transactionCode=" + resp.transactionCode
						+ "totalAmount=" + resp.totalAmount
						+ "userId=" + resp.userId
						+ "payDetails=" + resp.payDetails
						+ "payTime=" + resp.payTime
						+ "transactionStatus=" + resp.transactionStatus
						+ "billStatus=" + resp.billStatus
						+ "targetSys=" + resp.targetSys
						+ PluginUtils.elapsedTimeMessage(startTime));
				if (payStatusView != null) {
					payStatusView.setVisibility(View.GONE);
					paySucceedView.setVisibility(View.VISIBLE);
				}
				DialogUtils.dismissLoading();

				showPayResult(resp);
			}

			@Override
			public void onFailure(Context context, String errorCode, String errorMsg, BaseResponse response) {
				MySlf4jLog.debug(logger, "##查询C扫B交易状态：失败。"
						+ " errorCode=" + errorCode + " errorMsg=" + errorMsg
						+ PluginUtils.elapsedTimeMessage(startTime));
				DialogUtils.dismissLoading();
				// Failure and timeout both keep polling 4 seconds later; the expiry check in a
				// later tick is what ends the chain.
				mainHandler.postDelayed(pollRunnable, 4000);
			}

			@Override
			public void onTimeout(Context context) {
				MySlf4jLog.debug(logger, "##查询C扫B交易状态：超时。"
						+ PluginUtils.elapsedTimeMessage(startTime));
				DialogUtils.dismissLoading();
				mainHandler.postDelayed(pollRunnable, 4000);
			}
		});
	}

	/**
	 * Builds the bundle for the result page from the status response, taking merchant order,
	 * operator and currency from the arguments. It restyles the status bar before switching pages
	 * without animation.
	 */
	private void showPayResult(QueryQrCodeStatusAction.Response response) {
		Bundle localBundle = new Bundle();
		localBundle.putString("billStatus", response.billStatus);
		localBundle.putString("merchantId", response.merchantId);
		localBundle.putString("transactionStatus", response.transactionStatus);
		localBundle.putString("payTime", response.payTime);
		localBundle.putString("transType", getActivity().getString(R.string.umsmpospi_qr_code_trans_type));
		localBundle.putString("totalAmount", response.totalAmount);
		localBundle.putString("billsMercName", response.billsMercName);
		localBundle.putString("transactionCode", response.transactionCode);
		localBundle.putString("targetSys", response.targetSys);
		localBundle.putString("merOrderId", arguments.getString("merOrderId"));
		localBundle.putString("operator", arguments.getString("operator"));
		localBundle.putString("payType", "CSCANB");
		// The order id follows the code in use: the fetched one after a regeneration, otherwise
		// the one passed in.
		if (qrGenerated) {
			localBundle.putString("orderId", orderId);
		} else {
			localBundle.putString("orderId", arguments.getString("orderId"));
		}
		localBundle.putString("currencyCode", arguments.getString("currencyCode"));
		localBundle.putString("authNo", response.authNo);
		localBundle.putString("batchNo", response.batchNo);
		localBundle.putString("billsMID", response.billsMID);
		localBundle.putString("billsTID", response.billsTID);
		localBundle.putString("liqDate", response.liqDate);
		localBundle.putString("pAccount", response.pAccount);
		localBundle.putString("refId", response.refId);
		localBundle.putString("termId", response.termId);
		localBundle.putString("voucherDate", response.voucherDate);
		localBundle.putString("voucherNo", response.voucherNo);
		localBundle.putString("voucherTime", response.voucherTime);
		// This second put replaces the response's merchant name with the one from the arguments.
		localBundle.putString("billsMercName", arguments.getString("billsMercName"));

		// From Lollipop on, the status bar is drawn white and the header gets a white background,
		// a dark back icon and a black title.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getActivity().getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getActivity().getWindow().setStatusBarColor(Color.WHITE);
			LinearLayout mHeading = (LinearLayout) getActivity().findViewById(R.id.linear_head);
			mHeading.setBackgroundColor(getResources().getColor(R.color.umsmpospi_white));
			((ImageView) getActivity().findViewById(R.id.head_back)).setImageResource(R.drawable.umsmpospi_back_button_shen);
			((TextView) getActivity().findViewById(R.id.head_title)).setTextColor(getResources().getColor(R.color.umsmpospi_text_black));
		}
		// setSystemUiVisibility replaces the flags set above. From Marshmallow on, it keeps layout
		// fullscreen, drops layout stable and asks for dark status bar icons on the white bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}

		switchPage("page_posmpay_result", localBundle, PageSwitcherConst.AnimType.NONE);
	}

	/**
	 * Single exit for cancel and error cases. It removes pending polls first so no query runs
	 * after the result, then returns a JSON response under the key ums_response, built for the
	 * function type in the arguments.
	 */
	private void finishWithResponse(String sub_code_platform, String mainCode, String mainMsg, String subCode, String subMsg) {
		mainHandler.removeCallbacks(pollRunnable);
		Bundle bundle = new Bundle();
		ResponseParam respParam = new ResponseParam();
		respParam.sub_code_platform = sub_code_platform;
		bundle.putString("ums_response", TransactionResultBundles.buildResponseJson(
				Const.Transaction.parseTransaction(arguments.getString("functionType")), respParam, null,
				mainCode, mainMsg, subCode, subMsg));
		finishWithResult(bundle);
	}
}
