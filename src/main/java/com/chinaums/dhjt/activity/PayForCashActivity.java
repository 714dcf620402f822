/*
 * Cash payment screen. The amount due comes from GlobalData: the merged amount when
 * _currentSignForType is 2, otherwise the current item's amount. As the user types the cash
 * received, the change is recomputed live. The sign-for button accepts any parseable amount at
 * least equal to the amount due, then returns RESULT_OK and finishes.
 */
package com.chinaums.dhjt.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.chinaums.dhjt.GlobalData;
import com.chinaums.dhjt.R;
import com.chinaums.dhjt.api.dao.OrderDao;
import com.chinaums.commondhjt.utils.MyLog;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * 现金支付界面
 *
 */
@SuppressLint("SimpleDateFormat")
public class PayForCashActivity extends BaseActivity {
	protected static final String TAG = PayForCashActivity.class.getSimpleName();
	View _back;
	
	TextView _money;
	
	EditText _inputMoney;
	
	TextView _oddChange;
	
	Button _signfor;
	
	private String itemid;
	
	BigDecimal money;
	public static final int CAMERA_RESULT = 8888;
	
	private TextView titleTv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_for_cash);
		getWindow().setBackgroundDrawable(null);
		itemid = GlobalData._currentItemID;
		findAndInitViews();
		setStatusTextLight();
	}

	/**
	 * Limits input to two decimal places. It inspects the existing text, not the cursor position,
	 * so once the fraction has two digits every insertion is rejected. Deletions pass because
	 * their source is empty.
	 */
	InputFilter InputFilter = new InputFilter() {
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			if (TextUtils.isEmpty(source))
				return null;
			String[] v = dest.toString().split("\\.");
			if (v.length > 1) {
				int v2Length = v[1].length();
				// Equals fraction length minus one, so it is positive from two fraction digits.
				// For example, "12.34" has fraction "34", giving 1, and the input is rejected.
				// "12." splits to a single element, so the first decimal digit is allowed.
				int maxLength = v2Length + 1 - 2;
				if (maxLength > 0) {
					//只需保留小数点后两位
					return "";
				}
			}
			return null;
		}
	};
	private OrderDao orderDao;

	private void findAndInitViews() {
		orderDao = new OrderDao(this);
		_back = findViewById(R.id.button_back);
		_money = (TextView) findViewById(R.id.money);
		_inputMoney = (EditText) findViewById(R.id.input_money);
		// Allows digits and a decimal point but no sign.
		_inputMoney.setKeyListener(new DigitsKeyListener(false,true)); 
		_inputMoney.setFilters(new InputFilter[] {
				InputFilter
		});
		_oddChange = (TextView) findViewById(R.id.odd_change);
		_signfor = (Button) findViewById(R.id.button_signfor);
		titleTv = (TextView) findViewById(R.id.page_title);
		titleTv.setText(R.string.pay_for_cash);

		// Type 2 uses the merged amount; any other value uses the single current amount.
		if (GlobalData._currentSignForType!=2) {
			money = GlobalData._currentMoney;
			_money.setText("￥"+new DecimalFormat("0.00").format(money));
		}else{
			_money.setText("￥"+new DecimalFormat("0.00").format(GlobalData._mergeMoney));
			money = GlobalData._mergeMoney;
		}

		_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PayForCashActivity.this.finish();
			}
		});

		_inputMoney.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				try {
					// Change equals received minus due, formatted with two decimals. For example,
					// "100" against 85.5 shows "14.50元", and underpaying shows a negative value.
					// Text that cannot be parsed, such as "" or ".", throws NumberFormatException
					// and clears the label.
					BigDecimal payMoney = new BigDecimal(s.toString());
					_oddChange.setText(new DecimalFormat("0.00").format(payMoney.subtract(money))+"元");
				} catch (Exception e) {
					MyLog.d(TAG, "onTextChanged money="+s.toString());
					_oddChange.setText("");
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					BigDecimal payMoney = new BigDecimal(s.toString());
					_oddChange.setText(new DecimalFormat("0.00").format(payMoney.subtract(money))+"元");
				} catch (Exception e) {
					MyLog.d(TAG, "afterTextChanged money="+s.toString());
					_oddChange.setText("");
				}
			}
		});
		_signfor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BigDecimal payMoney;
				try {
					payMoney = new BigDecimal(_inputMoney.getText().toString());
				} catch (NumberFormatException e) {
					GlobalData.showHintDialog(PayForCashActivity.this, "输入金额有误，请重新输入！");
					return;
				}
				// Rejects only amounts below the amount due; an exact amount is accepted.
				if (money.compareTo(payMoney)>0) {
					GlobalData.showHintDialog(PayForCashActivity.this, "输入金额有误，请重新输入！");
					return;
				}
				setResult(RESULT_OK);
				PayForCashActivity.this.finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		setResult(RESULT_OK);
	}
}
