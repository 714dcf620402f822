/*
 * Quick-collection screen that shows the current item id and amount taken from `GlobalData` and
 * pays for them through `DHJTManager.payInQuick`. The next button opens pay-type selection, and OK
 * results for request codes 100 or 101 (optionally after the cash screen) start the payment with
 * the memo added to `customValues`. `onResume` refreshes the item id and amount on each resume; a
 * successful "CB" payment opens `PayCbActivity`, and a successful payment of any type closes this
 * screen.
 */
package com.chinaums.dhjt.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.chinaums.commondhjt.model.PayOrderCallBack;
import com.chinaums.commondhjt.service.DHJTManager;
import com.chinaums.dhjt.DHJTApplication;
import com.chinaums.dhjt.GlobalData;
import com.chinaums.dhjt.R;
import com.chinaums.commondhjt.utils.MyLog;
import com.chinaums.dhjt.utils.ToastUtils;
import com.chinaums.dhjt.view.textview.ClearEditText;

import java.text.DecimalFormat;

public class SignForQuickActivity extends BaseActivity {
	private static final String TAG = SignForQuickActivity.class.getSimpleName();
	private String Tag;
	View backBtn;
	private TextView titleTv;
	TextView itemIdTxt, moneyTxt;
	Button nextStepBtn;
	private ClearEditText memoEdt;
	private TextView title, order;
	/**
	 * Kept as a field so the payment callback can read the chosen type.
	 */
	private String payType;
	/**
	 * Taken from the extras as-is, so the caller must supply it before `onActivityResult` adds the
	 * memo.
	 */
	private ContentValues customValues;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_for_quick);
		getWindow().setBackgroundDrawable(null); // 去除冗余色块

		initView();
		bindListener();
		customValues=(ContentValues) getIntent().getExtras().get("customValues");
	}

	private void bindListener() {
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		nextStepBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Request code 1 is passed to `beginPay`.
				PayTypeSelectActivity.beginPay(SignForQuickActivity.this,1);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 100 && resultCode == RESULT_OK || requestCode == 101 && resultCode == RESULT_OK) {
			payType = GlobalData._currentPayType;
			// 现金时，跳转携带金额界面
			if (payType == "01" && requestCode == 100) {
				Intent intent1 = new Intent(this, PayForCashActivity.class);
				startActivityForResult(intent1, 101);
				return;
			}
			final String memo = "".equals(memoEdt.getText()) ? "" : memoEdt.getText().toString();
			customValues.put("memo",memo);
			DHJTApplication.showProgress(context, "", "");
			// The amount comes from `GlobalData._currentMoney`; nothing on this screen edits it.
			DHJTManager.getInstance().payInQuick(payType, GlobalData._currentItemID, GlobalData._currentMoney.toString(), GlobalData.instalmentNum,customValues,
					new PayOrderCallBack() {
						@Override
						public void onFail(String msg) {
							super.onFail(msg);
							DHJTApplication.hideProgress();
							ToastUtils.showShort(context, msg);
						}

						@Override
						public void onPaySuccess(Bundle bundle) {
							super.onPaySuccess(bundle);
							DHJTApplication.hideProgress();
							if (payType == "CB") {
								Intent intent = new Intent(context, PayCbActivity.class);
								bundle.putString("itemid", GlobalData._currentItemID);
								intent.putExtra("data", bundle);
								startActivity(intent);
							} else {
								ToastUtils.showShort(context, "支付成功");
							}
							// Unlike the detail screen, this screen closes after success on both
							// paths.
							finish();
						}

						@Override
						public void onUploadSuccess(String msg) {
							super.onUploadSuccess(msg);
						}

						@Override
						public void onNetError() {
							super.onNetError();
							ToastUtils.showShort(context, "网络请求失败");
							DHJTApplication.hideProgress();
						}
					});
		}
	}

	private void initView() {
		Intent it = getIntent();
		Tag = it.getStringExtra("Tag");
		backBtn = this.findViewById(R.id.button_back);
		titleTv = (TextView) this.findViewById(R.id.page_title);
		itemIdTxt = (TextView) this.findViewById(R.id.item_id);

		moneyTxt = (TextView) this.findViewById(R.id.money);
		nextStepBtn = (Button) this.findViewById(R.id.button_next_step);
		// 延迟5秒后获取焦点
		moneyTxt.postDelayed(new Runnable() {

			@Override
			public void run() {
				moneyTxt.requestFocus();
			}
		}, 1000 * 5);
		// `Tag` must be present in the intent; "Amazon" relabels the title and the order label.
		if (Tag.equals("Amazon")) {
			title = (TextView) this.findViewById(R.id.page_title);
			title.setText("快速收款");
			order = (TextView) this.findViewById(R.id.tv_sign_for_quick_order);
			order.setText("单号");
		}
		memoEdt = (ClearEditText) findViewById(R.id.receipt_memo_edt);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// `finish` does not stop this method, so the texts are still refreshed.
		if (GlobalData._needReturn) {
			finish();
		}
		titleTv.setText(R.string.signfor_quick);
		try {
			itemIdTxt.setText(GlobalData._currentItemID);
			// Two fixed decimals, e.g. 12.5 shows as "12.50元"; if formatting fails, the error is
			// only logged and the amount text is left unchanged.
			DecimalFormat df = new DecimalFormat("0.00");
			moneyTxt.setText(df.format(GlobalData._currentMoney) + "元");
		} catch (Exception e) {
			MyLog.e(TAG, e.toString());
		}
	}
}
