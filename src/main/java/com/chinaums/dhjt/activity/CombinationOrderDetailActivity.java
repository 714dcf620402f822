/*
 * Shows the sub-orders of a combined order, passed in as the "orderInfoList" extra, and pays them
 * together as one merged payment. Tapping a row opens that sub-order's detail screen. The pay
 * button starts pay type selection. An OK result then sends every sub-order's itemid, the memo and
 * the receiver choice to DHJTManager.payInMerge, whose callback either finishes with RESULT_OK or
 * hands "CB" results to PayCbActivity. A layout listener on the window adds a bottom margin to the
 * footer while the soft keyboard is up, and removes it when the keyboard goes away.
 */
package com.chinaums.dhjt.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.chinaums.commondhjt.model.PayOrderCallBack;
import com.chinaums.commondhjt.service.DHJTManager;
import com.chinaums.dhjt.DHJTApplication;
import com.chinaums.dhjt.GlobalData;
import com.chinaums.dhjt.R;
import com.chinaums.dhjt.adapter.SubOrderAdapter;
import com.chinaums.dhjt.model.business.OrderInfo;
import com.chinaums.commondhjt.utils.MyLog;
import com.chinaums.dhjt.utils.ToastUtils;
import com.chinaums.dhjt.utils.UtilAndroid;
import com.chinaums.dhjt.view.textview.ClearEditText;

import java.util.ArrayList;

public class CombinationOrderDetailActivity extends BaseActivity implements
		View.OnClickListener {
	private static final String TAG = "CombinationOrderDetailActivity";
	private View backBtn;
	private TextView titleTv;
	private TextView combinationItemIdTv;
	private Button queryBtn;// 去支付
	private TextView totalMoneyTxt;
	private ArrayList<OrderInfo> orderInfoList;
	private ListView listView;
	private ArrayList<OrderInfo> list;
	private SubOrderAdapter subOrderAdapter;
	private Intent intent;
	
	private ClearEditText memoEdt;
	private RadioButton meRb;
	private RadioGroup receiverRg;
	/**
	 * Set by the receiver radio group: "0" when the "me" button is checked and "1" for "other". It
	 * is sent as the selfsignfor value of the payment request.
	 */
	private String selfsignfor = "0" ;//优先本人签收
	private String signfor;
	
	private View decorView;
	private LinearLayout linearLayout;
	private View rootView ;
	/**
	 * Records whether the footer margin was last set for a shown keyboard, so the layout listener
	 * only changes the margin when the keyboard state flips.
	 */
	protected boolean ishow;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_combination_order_detail);  
		getWindow().setBackgroundDrawable(null);
		initView();
		bindListener();
		// Requires the launching intent to carry extras holding this list. The items are copied
		// into list, which backs the adapter and later supplies the item ids for payment.
		orderInfoList = getIntent().getExtras().getParcelableArrayList("orderInfoList");
		list = new ArrayList<OrderInfo>();
		list.addAll(orderInfoList);
		subOrderAdapter= new SubOrderAdapter(this, list);
		listView.setAdapter(subOrderAdapter);
		// One intent is reused for every row tap: the caller's "Tag" is set once here, while
		// "orderInfo" is overwritten on each click.
		intent = new Intent(this, SubOrderDetailActivity.class);
		intent.putExtra("Tag", getIntent().getStringExtra("Tag"));
	}

	private void bindListener() {
		receiverRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.receipt_receiver_rb_other:
					selfsignfor = "1" ;
					break;
				case R.id.receipt_receiver_rb_me:
					selfsignfor = "0" ;
					break;

				default:
					break;
				}
			}
		});
		backBtn.setOnClickListener(this);
		// Checked after the group listener is attached, so selfsignfor stays matched to the
		// checked button.
		meRb.setChecked(true);
		queryBtn.setOnClickListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				OrderInfo orderInfo = list.get(position);
				intent.putExtra("orderInfo", orderInfo);
				startSubOrderDetailActivity();
			}
		});

		decorView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			
			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				
			// The margin is the root view height minus the bottom of the visible frame. For
			// example, a 1920-pixel root with the visible frame ending at 1100 gives 820, lifting
			// the footer above the keyboard. When the frame reaches the root's bottom the margin
			// is 0.
			if(UtilAndroid.isKeyboardShown(rootView) && !ishow){
					Rect r = new Rect();  
					decorView.getWindowVisibleDisplayFrame(r);  
					
					int _above = CombinationOrderDetailActivity.this.decorView.getRootView().getHeight()  
		                    - r.bottom ;  
					LinearLayout.LayoutParams paramsLinear = (LinearLayout.LayoutParams) linearLayout.getLayoutParams();
					paramsLinear.setMargins(0, 0, 0, _above) ;
					linearLayout.requestLayout() ;
					ishow = true ; 
			 }else if (!UtilAndroid.isKeyboardShown(rootView) && ishow){
						Rect r = new Rect();  
						decorView.getWindowVisibleDisplayFrame(r);  
						int _above = CombinationOrderDetailActivity.this.decorView.getRootView().getHeight()  
			                    - r.bottom ; 
						LinearLayout.LayoutParams paramsLinear = (LinearLayout.LayoutParams) linearLayout.getLayoutParams();
						paramsLinear.setMargins(0, 0, 0, _above) ;
						linearLayout.requestLayout() ;
						ishow = false ;
			 }
			}
		});
	
	}

	private void startSubOrderDetailActivity() {
		startActivity(intent);
	}

	private void initView() {
		backBtn = findViewById(R.id.button_back);
		titleTv = ((TextView) findViewById(R.id.page_title));
		linearLayout = (LinearLayout) findViewById(R.id.activity_combination_order_detail_footer) ;
		combinationItemIdTv = (TextView) findViewById(R.id.activity_combination_order_detail_tv_itemId);
		listView = (ListView) findViewById(R.id.activity_combination_order_detail_lv);
		queryBtn = (Button) findViewById(R.id.activity_combination_order_detail_btn_query);
		totalMoneyTxt = (TextView) findViewById(R.id.activity_combination_order_detail_tv_money);
		memoEdt = (ClearEditText) findViewById(R.id.receipt_memo_edt);
		receiverRg = (RadioGroup) findViewById(R.id.receipt_receiver_rg);
		meRb = (RadioButton) findViewById(R.id.receipt_receiver_rb_me);
		decorView = getWindow().getDecorView();
		rootView = decorView.findViewById(android.R.id.content);
		findViewById(R.id.lv_current).setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finish();
			break;
		case R.id.activity_combination_order_detail_btn_query:
			// Only logged here; the memo and selfsignfor are read again when the payment is sent
			// in onActivityResult.
			MyLog.d(TAG, "nextStepBtn memo :" + memoEdt.getText().toString() + " selfsignfor:" + selfsignfor);
			PayTypeSelectActivity.beginPay(this, 0);
			break;
		}
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results with any other request code, or without RESULT_OK, are ignored.
		if ((requestCode == 100 && resultCode == RESULT_OK) || 
				(requestCode == 101 && resultCode == RESULT_OK) ) {
			final String payType = GlobalData._currentPayType;
			// cash payment goes through the cash screen first
			if (payType == "01" && requestCode == 100) {
				Intent intent = new Intent(this, PayForCashActivity.class);
				startActivityForResult(intent, 101);
				return;
			}
				String memo = ("".equals(memoEdt.getText())) ? "" : memoEdt.getText().toString();
			
			
			// This local list shadows the field. It collects each sub-order's itemid in the order
			// the rows are shown.
			ArrayList<String> list = new ArrayList<String>();
			for (OrderInfo info : this.list) {
				list.add(info.itemid) ;
			}
				ContentValues values = new ContentValues();
				values.put("memo", memo);
				values.put("selfsignfor", selfsignfor);
					
				// The progress dialog opened here is hidden by onFail, onPaySuccess and
				// onNetError, but not by onUploadSuccess.
				DHJTApplication.showProgress(context, "", "");
				DHJTManager.getInstance().payInMerge(payType,list, GlobalData.instalmentNum, values, new PayOrderCallBack(){
					@Override
					public void onFail(String errorMsg) {	
						super.onFail(errorMsg);
						DHJTApplication.hideProgress();
						ToastUtils.showShort(context, errorMsg);
					}
					@Override
					public void onPaySuccess(Bundle data) {
						super.onPaySuccess(data);
						DHJTApplication.hideProgress();
						// For "CB", the returned bundle gets "itemid" copied from "vitemid" and
						// "money" from "mergemoney" before it goes to PayCbActivity, and this
						// screen stays open. Any other type reports success to the caller and
						// finishes.
						if (payType == "CB") {
							data.putString("itemid", data.getString("vitemid"));
							data.putString("money", data.getString("mergemoney"));
							Intent intent = new Intent(context, PayCbActivity.class);
							intent.putExtra("data", data);
							startActivity(intent);
						} else {
							ToastUtils.showShort(context, "支付成功");
							setResult(RESULT_OK);
							finish();
						}
					}
					@Override
					public void onUploadSuccess(String data) {
						super.onUploadSuccess(data);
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
	@Override
	protected void onResume() {
		super.onResume();
		// The title is set again on every resume.
		titleTv.setText(R.string.synthesis_ordio);
	}

}
