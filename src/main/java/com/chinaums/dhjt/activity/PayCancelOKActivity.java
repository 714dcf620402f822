/*
 * Shows the stored order for one item and lets the user cancel its payment. The item id comes from
 * the launching intent, or from GlobalData when the intent has none. The order JSON is loaded
 * through OrderDao and copied into the labels. Whether a cancel is allowed depends only on the
 * order status. The cancel button hands the same JSON and item id to CancelTask.
 */
package com.chinaums.dhjt.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.chinaums.dhjt.GlobalData;
import com.chinaums.dhjt.R;
import com.chinaums.dhjt.api.dao.BaseDbDao;
import com.chinaums.dhjt.api.dao.OrderDao;
import com.chinaums.dhjt.model.CancelTask;
import com.chinaums.dhjt.model.business.DictionaryData;
import com.chinaums.commondhjt.utils.MyLog;
import com.chinaums.dhjt.utils.Tools;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity 撤销支付成功
 */
public class PayCancelOKActivity extends BaseActivity {
	Button _back;
	/**凭证号*/
	TextView _voucherID;
	/**本单号*/
	TextView _itemID;
	/**订单号*/
	TextView _orderID;
	/**物品状态*/
	TextView _itemStatus;
	/**收件人*/
	TextView _addressee;
	/**联系电话*/
	TextView _tel;
	
	/**收货地址*/
	TextView _address;
	
	/**合计费用*/
	TextView _money;
	
	/**可以撤销*/
	TextView _cancelStatus;
	
	/**为撤销按钮*/
	Button _cancel;
	
	private String item_id;
	
	private JSONObject data;
	
	private String paytype;
	private OrderDao orderDao; 
	
	private String orderid="";
	
	private TextView titleTv;
	private BaseDbDao baseDbDao;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_cancel_ok);
		getWindow().setBackgroundDrawable(null);
		findAndInitViews();
	}
	
	private void findAndInitViews(){
		baseDbDao = new BaseDbDao(PayCancelOKActivity.this, 2);
		orderDao = new OrderDao(this);
		// An empty or absent "item_id" extra falls back to GlobalData._currentItemID, so the
		// activity can be opened without extras.
		String intent_item_id = getIntent().getStringExtra("item_id");
		if (TextUtils.isEmpty(intent_item_id)) {
			item_id = GlobalData._currentItemID;
		}else{
			item_id = intent_item_id;
		}
		try {
			// If the DAO call throws or returns text that is not a JSON object, data becomes an
			// empty object. The field reads below then fail inside their own try block instead of
			// crashing onCreate.
			data = new JSONObject(orderDao.getDataByItemid(GlobalData._shopID_for_mpos, item_id, "1"));
		} catch (Exception e) {
			e.printStackTrace();
			data = new JSONObject();
		}
		_back = (Button)findViewById(R.id.button_back);
		titleTv = (TextView) findViewById(R.id.page_title);
		_voucherID = (TextView)findViewById(R.id.voucher_id);
		_itemID = (TextView)findViewById(R.id.item_id);
		_orderID = (TextView)findViewById(R.id.order_id);
		_itemStatus = (TextView)findViewById(R.id.item_status);
		_addressee = (TextView)findViewById(R.id.addressee);
		_tel = (TextView)findViewById(R.id.tel);
		_address = (TextView)findViewById(R.id.address);
		_money = (TextView)findViewById(R.id.money);
		_cancelStatus = (TextView)findViewById(R.id.cancel_status);
		_cancel = (Button)findViewById(R.id.button_cancel);
		
		
		MyLog.e("van...撤销撤销", data.toString());
		Log.i("lg", "撤销前的数据============"+data.toString());
		titleTv.setText(R.string.cancel_menu);
		
		// A missing "paytype", "status" or "money" key throws JSONException and skips every later
		// line in this block. Labels already set keep their values. The click listeners below are
		// still attached because they sit outside the try.
		try {
			paytype = data.getString("paytype");
			if (data.has("orderid")) {
				orderid = data.getString("orderid");
			}
			String voucherid = "";
			// Only paytype "02" reads "voucherid"; any other paytype shows the fixed no-voucher
			// text.
			if ("02".equals(paytype)) {
				/*现金交易没有凭证号*/
				voucherid = data.getString("voucherid");
			}else{
				voucherid = "现金交易无凭证号";
			}
			_voucherID.setText(voucherid);
			_itemID.setText(item_id);
			_orderID.setText(orderid);
			
			// Status "03" is the only cancellable case. The label text and its colour, opaque
			// green or opaque red, are both chosen from this flag.
			boolean canCancel = "03".equals(data.getString("status"));
			
			_cancelStatus.setText(canCancel?"可以撤销":"不能撤销");
			_cancelStatus.setTextColor(canCancel?0xff00b050:0xffff0000);
			
			_itemStatus.setText(DictionaryData.getItemStatus(data.getString("status")));
			
			/*收件人*/
			_addressee.setText(data.optString("addressee", "客户缺失！"));
			_tel.setText(data.optString("mobile", "手机号码缺失！"));
			_address.setText(data.optString("address", "客户地址缺失！"));
			
			BigDecimal mSumBigDecimal = new BigDecimal(0);
			BigDecimal zSumBigDecimal = new BigDecimal(0);
			// Total is face value plus carriage. For example, money "12.5" and carriage "3"
			// display as "15.50元".
			mSumBigDecimal = new BigDecimal(data.getString("money"));//面值
			String carriageStr = data.optString("carriage", "0");//邮资
			// An absent carriage key yields "0" through optString. An empty string is mapped to
			// zero explicitly, because new BigDecimal("") would throw.
			if (!TextUtils.isEmpty(carriageStr)) {
				zSumBigDecimal = new BigDecimal(carriageStr);
			}else{
				zSumBigDecimal = new BigDecimal(0);
			}
			_money.setText(new DecimalFormat("0.00").format(mSumBigDecimal.add(zSumBigDecimal))+"元");

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PayCancelOKActivity.this.finish();
			}
		});
		
		/*设置下划线*/
		_tel.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); 
		_tel.getPaint().setAntiAlias(true);//抗锯齿
		_tel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String tel = _tel.getText().toString();
				// Dials whatever text the label shows, including the fallback message when
				// "mobile" was absent.
				Tools.telPhone(PayCancelOKActivity.this, tel);
			}
		});
		
		_address.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); 
		_address.getPaint().setAntiAlias(true);//抗锯齿
		_address.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			   // Starts ItemMapActivity without any extras.
			   Intent intent = new Intent(PayCancelOKActivity.this,ItemMapActivity.class);
			   PayCancelOKActivity.this.startActivity(intent);
			}
		});
		
		_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Cancellation is gated by comparing the displayed label with the exact text
					// set above. Changing that label string without changing this check would
					// block every cancel.
					String cancelStatusStr = _cancelStatus.getText().toString().trim();
					if (!"可以撤销".equals(cancelStatusStr)) {
						GlobalData.showHintDialog(PayCancelOKActivity.this, "该运单不可撤销");
						return;
					}
					
					// CancelTask receives the order JSON loaded above and the resolved item id,
					// then voidOrder(true) starts the cancel.
					CancelTask mCancelTask = new CancelTask(PayCancelOKActivity.this, data,item_id);
					mCancelTask.voidOrder(true);
				} catch (Exception e) {
					MyLog.log(e);
				}
			}
		});
	}
	
}
