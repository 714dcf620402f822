/*
 * Shows one delivery item from the shared `GlobalData._currentMessage` JSON, lets the user enter
 * the amount actually collected and who signed, and then runs a normal payment for it. `onCreate`
 * finds the views, attaches the listeners, reads the `customValues` extra, and lastly `parseData`
 * fills the screen and keeps the receivable amount and the `modify_amt` rule. The next button
 * checks the entered amount against that rule, writes it and the signer data back into the shared
 * JSON and `GlobalData._currentMoney`, and opens `PayTypeSelectActivity`. OK results for request
 * codes 100 or 101 can pass through the cash screen first, then go to `DHJTManager.payInNormal`
 * with `customValues`. A layout listener sets the ScrollView's bottom margin to the keyboard
 * height while the keyboard is shown.
 */
package com.chinaums.dhjt.activity;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.chinaums.commondhjt.model.PayOrderCallBack;
import com.chinaums.commondhjt.service.DHJTManager;
import com.chinaums.dhjt.DHJTApplication;
import com.chinaums.dhjt.GlobalData;
import com.chinaums.dhjt.R;
import com.chinaums.dhjt.model.business.DictionaryData;
import com.chinaums.commondhjt.utils.MyLog;
import com.chinaums.dhjt.utils.StateCheck;
import com.chinaums.dhjt.utils.ToastUtils;
import com.chinaums.dhjt.utils.Tools;
import com.chinaums.dhjt.utils.UtilAndroid;
import com.chinaums.dhjt.view.textview.ClearEditText;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class SignForDetailActivity extends BaseActivity {
	private static final String TAG = SignForDetailActivity.class.getSimpleName();
	private View backBtn;
	private TextView titleTv;
	private TextView itemIdTxt, itemStatusTxt, moneyTxt, addresseeTxt, addressTxt, telTxt, noteTxt;
	Button nextStepBtn;
	private ClearEditText memoEdt;
	private RadioGroup receiverRg;
	private RadioButton meRb;

	private String signfor;
	/**
	 * "0" means the addressee signs and "1" means someone else signs; the radio group keeps this
	 * in sync.
	 */
	protected String selfsignfor = "0";

	private View iv_address;
	/**
	 * Receivable amount as the "money" string from the message; it is the bound for the
	 * `modify_amt` checks.
	 */
	private String realAmount;
	private String number;
	private View pay_info;
	private String Tag;
	private View decorView;
	private View rootView;
	private ScrollView scrollView;
	/**
	 * Whether the keyboard is treated as shown, so the margin changes once per show or hide
	 * transition and not on every layout pass.
	 */
	private boolean ishow;
	/**
	 * Values "1", "2" and "3" show the editable amount row; "2" caps the entered amount at the
	 * receivable and "3" sets the receivable as its minimum.
	 */
	private String modify_amt;
	private EditText et_amount;
	/**
	 * Extra fields passed to `payInNormal`; a missing extra is replaced by an empty instance so
	 * the later `put` calls work.
	 */
	private ContentValues customValues;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_for_detail);
		getWindow().setBackgroundDrawable(null); // 去除冗余色块
		Intent it = getIntent();
		Tag = it.getStringExtra("Tag");
		// Views must exist before the listeners reference them, and `parseData` needs both the
		// views and `Tag`.
		initView();
		bindListener();
		customValues=(ContentValues) getIntent().getExtras().get("customValues");
		if(customValues==null){
			customValues=new ContentValues();
		}
		parseData();
	}

	private void bindListener() {
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		receiverRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.receipt_receiver_rb_me:
					selfsignfor = "0";
					break;
				case R.id.receipt_receiver_rb_other:
					selfsignfor = "1";
					break;
				}
			}
		});

		// Set after the listener is attached, so the callback also sets `selfsignfor` to "0".
		meRb.setChecked(true);

		nextStepBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!StateCheck.stateSuccess(SignForDetailActivity.this, GlobalData._currentMessage)) {
					return;
				}
                if(TextUtils.isEmpty(et_amount.getText().toString())){
                    ToastUtils.showShort(SignForDetailActivity.this,"请输入实收金额");
                    return;
                }
                // The receivable is rounded to two decimals before becoming a BigDecimal so the
                // comparisons use exact decimals, e.g. "12.5" becomes 12.50.
                DecimalFormat df = new DecimalFormat("0.00");
				String str=df.format(Float.parseFloat(realAmount));
				BigDecimal res1 = new BigDecimal(str);
				BigDecimal res2;
				try {
					// Non-numeric input such as "1.2.3" gets the same prompt as empty input.
					res2 = new BigDecimal(et_amount.getText().toString());
				} catch (NumberFormatException e) {
					ToastUtils.showShort(SignForDetailActivity.this,"请输入实收金额");
					return;
				}
				// Zero is accepted; only negative amounts are rejected.
				if(res2.floatValue()<0){
                    Toast.makeText(SignForDetailActivity.this,"实收金额应大于等于0", Toast.LENGTH_LONG).show();
					return;
				}
                // Example: receivable 12.50 and entry 13 give a difference of 0.50, which is
                // rejected under rule "2"; rule "3" rejects the mirror case, and other values
                // apply only the non-negative check.
                if("2".equals(modify_amt)&&res2.subtract(res1).floatValue()>0){
                    Toast.makeText(SignForDetailActivity.this,"实收金额应小于等于应收金额", Toast.LENGTH_LONG).show();
                    return;
                }
                if("3".equals(modify_amt)&&res2.subtract(res1).floatValue()<0){
                    Toast.makeText(SignForDetailActivity.this,"实收金额应大于等于应收金额", Toast.LENGTH_LONG).show();
                    return;
                }
				// Later payment screens read the amount from here.
				GlobalData._currentMoney = res2;
				String memo = "";
				Editable edt = memoEdt.getText();
				if (!"".equals(edt)) {
					memo = memoEdt.getText().toString();
				}
				MyLog.d(TAG, "nextStepBtn memo :" + memo + " receiver:" + selfsignfor);

				try {
					// Both "money" and "actualmoney" take the entered amount, "signfor" takes the
					// shown addressee text, and a JSONException is only printed, so payment still
					// starts.
					GlobalData._currentMessage.put("selfsignfor", selfsignfor);
					signfor = GlobalData._currentMessage.optString("addressee");
					if ("1".equals(selfsignfor)) {
						signfor = "他人代收";
					}
					GlobalData._currentMessage.put("money", res2.toString());
					GlobalData._currentMessage.put("actualmoney", res2.toString());
					GlobalData._currentMessage.put("signfor", addresseeTxt.getText().toString());
					GlobalData._currentMessage.put("memo", memo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Request code 3 is passed to `beginPay`.
				GlobalData._currentSignForType = 0; // 普通收款
				PayTypeSelectActivity.beginPay(SignForDetailActivity.this,3); // 支付方式
			}
		});
		telTxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dials whatever number the field currently shows.
				number = telTxt.getText().toString();
				Tools.telPhone(SignForDetailActivity.this, number);
			}
		});
		iv_address.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SignForDetailActivity.this, ItemMapActivity.class);
				startActivity(intent);
			}
		});
		/**
		 * 软件盘的弹出和隐藏监听
		 */
		decorView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int left1, int top1, int right1, int bottom1) {
                // Keyboard height is the root view height minus the visible frame's bottom, e.g.
                // 1920 − 1100 = 820 px of bottom margin, so the fields above the keyboard can
                // scroll into view; on hide, the same calculation gives the small leftover gap.
                if (UtilAndroid.isKeyboardShown(rootView) && !ishow) {
                    Rect r = new Rect();
                    decorView.getWindowVisibleDisplayFrame(r);
                    // 获取屏幕的高度
                    int screenHeight = decorView.getRootView().getHeight();
                    // 计算出键盘的高度
                    int MargVal = screenHeight - r.bottom;
                    // 设置ScrollView的底部边距以获得滚动
                    LinearLayout.LayoutParams p2 = (LinearLayout.LayoutParams) scrollView.getLayoutParams();
                    p2.setMargins(0, 0, 0, MargVal);
                    scrollView.requestLayout();
                    ishow = true;
                } else if (!UtilAndroid.isKeyboardShown(rootView) && ishow) {
                    Rect r = new Rect();
                    decorView.getWindowVisibleDisplayFrame(r);
                    // 获取屏幕的高度
                    int screenHeight = decorView.getRootView().getHeight();
                    // 计算出键盘的高度
                    int MargVal = screenHeight - r.bottom;
                    // 设置ScrollView的底部边距以获得滚动
                    LinearLayout.LayoutParams p2 = (LinearLayout.LayoutParams) scrollView.getLayoutParams();
                    p2.setMargins(0, 0, 0, MargVal);
                    scrollView.requestLayout();
                    ishow = false;
                }
            }
        });
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 100 returns from pay-type selection and 101 from the cash screen; cash ("01") on
		// code 100 first opens `PayForCashActivity` with 101, so its OK result comes back here to
		// continue.
		if (requestCode == 100 && resultCode == RESULT_OK || requestCode == 101 && resultCode == RESULT_OK) {
			final String payType = GlobalData._currentPayType;
			// 现金时，跳转携带金额界面
			if (payType == "01" && requestCode == 100) {
				Intent intent1 = new Intent(this, PayForCashActivity.class);
				startActivityForResult(intent1, 101);
				return;
			}

			String memo = "".equals(memoEdt.getText()) ? "" : memoEdt.getText().toString();
			// "actualmoney" is only sent when `modify_amt` made the amount row visible.
			customValues.put("memo",memo);
			customValues.put("selfsignfor",selfsignfor);
            if("1".equals(modify_amt)||"2".equals(modify_amt)||"3".equals(modify_amt)){
                customValues.put("actualmoney",et_amount.getText().toString());
            }
			// Every callback except `onUploadSuccess` hides this progress indicator.
			DHJTApplication.showProgress(context, "", "");
			DHJTManager.getInstance().payInNormal(payType, itemIdTxt.getText().toString(), GlobalData.instalmentNum, customValues,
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
							// "CB" forwards the result bundle plus the item id to `PayCbActivity`
							// and leaves this screen open; other types toast and close.
							if (payType == "CB") {
								Intent intent = new Intent(context, PayCbActivity.class);
								bundle.putString("itemid", itemIdTxt.getText().toString());
								intent.putExtra("data", bundle);
								startActivity(intent);
							} else {
								ToastUtils.showShort(context, "支付成功");
								finish();
							}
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
		backBtn = this.findViewById(R.id.button_back);
		titleTv = (TextView) this.findViewById(R.id.page_title);
		scrollView=(ScrollView) findViewById(R.id.activity_sign_for_detail_sl);
		addressTxt = (TextView) this.findViewById(R.id.suborder_detail_tv_address);
		addresseeTxt = (TextView) this.findViewById(R.id.suborder_detail_tv_addressee);
		itemIdTxt = (TextView) this.findViewById(R.id.suborder_detail_tv_itemid);
		iv_address = this.findViewById(R.id.iv_address);
		itemStatusTxt = (TextView) this.findViewById(R.id.suborder_detail_tv_itemstatus);
		moneyTxt = (TextView) this.findViewById(R.id.suborder_detail_tv_money);
		noteTxt = (TextView) this.findViewById(R.id.suborder_detail_tv_note);
		telTxt = (TextView) this.findViewById(R.id.suborder_detail_tv_tel);
		nextStepBtn = (Button) this.findViewById(R.id.button_next_step);
		memoEdt = (ClearEditText) findViewById(R.id.receipt_memo_edt);
		receiverRg = (RadioGroup) findViewById(R.id.receipt_receiver_rg);
		meRb = (RadioButton) findViewById(R.id.receipt_receiver_rb_me);
		et_amount = (EditText) findViewById(R.id.et_amount);
		decorView = getWindow().getDecorView();
		rootView = decorView.findViewById(android.R.id.content);
		pay_info=findViewById(R.id.pay_info);
		// In query mode the payment section and next button are hidden, so the screen is
		// read-only.
		if (GlobalData.query){
			pay_info.setVisibility(View.GONE);
			nextStepBtn.setVisibility(View.GONE);
		}
	}

	private void parseData() {
		super.onResume();
		// `finish` does not stop this method, so the views are still filled.
		if (GlobalData._needReturn) {
			finish();
		}
		// `Tag` must be present in the launching intent; "Amazon" changes the title and shows only
		// "03" as paid.
		if (Tag.equals("Amazon")) {
			titleTv.setText("单笔收款");
		} else {
			titleTv.setText(R.string.signfor_normal);
		}
		try {
			JSONObject cm = GlobalData._currentMessage;
			if (Tag.equals("Amazon")) {
				if (cm.getString("status").equals("03")) {
					itemStatusTxt.setText("已支付");
				} else {
					itemStatusTxt.setText("未支付");
				}
			} else {
				itemStatusTxt.setText(DictionaryData.getItemStatus(cm.getString("status")));
			}
			itemIdTxt.setText(GlobalData._currentItemID);
			telTxt.setText(cm.optString("mobile"));
			addresseeTxt.setText(cm.optString("addressee"));
			addressTxt.setText(cm.optString("address"));
			noteTxt.setText(cm.optString("memo"));
			// `getString` throws when "status", "money" or "modify_amt" is missing, which skips
			// the remaining steps through the catch.
			realAmount=cm.getString("money");
			moneyTxt.setText("￥"+realAmount);
			// The amount field starts at the receivable, so accepting it unchanged passes every
			// rule.
			et_amount.setText(realAmount);
			modify_amt=cm.getString("modify_amt");
			if("1".equals(modify_amt)||"2".equals(modify_amt)||"3".equals(modify_amt)){
				findViewById(R.id.lv_current).setVisibility(View.VISIBLE);
			}
		} catch (JSONException e) {
			MyLog.log(e);
		}

	}
}
