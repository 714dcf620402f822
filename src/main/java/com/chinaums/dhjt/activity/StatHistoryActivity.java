/*
 * Shows a paged list of payment history rows for a start and end date, both yesterday by default.
 * Each reload path (a date pick, query, pull-to-refresh) sets pageNo to 0, clears beans and turns
 * load-more back on before calling fillData, while load-more only advances pageNo so the next page
 * is appended. fillData sends the page and dates through DHJTManager and flattens every pay_info
 * entry of the returned JSON groups into HistoryBean rows in beans, which the anonymous adapter
 * reads directly. A tap opens a row's details, and a long press offers cancel or order-query
 * actions for non-cash rows.
 */
package com.chinaums.dhjt.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.chinaums.commondhjt.bean.HistoryBean;
import com.chinaums.commondhjt.bean.QueryHistoryBean;
import com.chinaums.commondhjt.model.CancelCallback;
import com.chinaums.commondhjt.model.QueryHistroyCallback;
import com.chinaums.commondhjt.model.QueryOrderCallBack;
import com.chinaums.commondhjt.service.DHJTManager;
import com.chinaums.dhjt.R;
import com.chinaums.dhjt.beans.HistoryAreaBean;
import com.chinaums.dhjt.databinding.ActivityStatHistoryBinding;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class StatHistoryActivity extends BaseActivity implements
		AdapterView.OnItemLongClickListener, View.OnClickListener, AdapterView.OnItemClickListener,
		OnLoadmoreListener, OnRefreshListener{
	private ListView lv_orders;
	private ArrayList<HistoryBean> beans;
	private TextView tv_date;
	private TextView tv_enddate;
	private String currentDate;
	private String endDate;
	/**
	 * Zero-based page index, sent to the server as a string; reset to 0 on every reload.
	 */
	private int pageNo = 0;
	/**
	 * Rows requested per page, and also the threshold below which load-more is switched off.
	 */
	private int pageSize = 10;
	private ActivityStatHistoryBinding binding;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		binding = DataBindingUtil.setContentView(this, R.layout.activity_stat_history);
		lv_orders = (ListView) findViewById(R.id.lv_orders);
		tv_date = (TextView) findViewById(R.id.tv_date);
		tv_enddate = (TextView) findViewById(R.id.tv_enddate);
		
		lv_orders.setAdapter(adapter);
		lv_orders.setOnItemClickListener(this);
		lv_orders.setOnItemLongClickListener(this);
		
		tv_date.setOnClickListener(this);
		tv_enddate.setOnClickListener(this);
		
		// Default range is the day before today, formatted as yyyyMMdd, for both start and end.
		Calendar instance = Calendar.getInstance();
		instance.add(Calendar.DAY_OF_MONTH, -1);
		Date time = instance.getTime();
		SimpleDateFormat dateSdf = new SimpleDateFormat("yyyyMMdd");
		currentDate = dateSdf.format(time);
		endDate = currentDate;
		tv_date.setText(currentDate);
		tv_enddate.setText(currentDate);

		binding.smr.setOnRefreshListener(this);
		binding.smr.setOnLoadmoreListener(this);

		// Initial load of page 0 with beans still null, so the first result replaces rather than
		// appends.
		fillData();
	}
	private void fillData() {
		// Callers other than load-more empty the list first, so old rows are never shown against
		// new dates while the query runs. Every path through the callback ends both the refresh and
		// the load-more spinner.
		adapter.notifyDataSetChanged();
		
		// The request carries every value as a string: page number, page size and both dates in
		// yyyyMMdd.
		QueryHistoryBean qhb = new QueryHistoryBean();
		qhb.pageno = pageNo+"";
		qhb.countperpage = pageSize+"";
		qhb.start_date = currentDate;
		qhb.end_date = endDate;

		DHJTManager.getInstance().queryHistory(qhb , new QueryHistroyCallback() {
			@Override
			public void onSuccess(String response) {
				binding.smr.finishRefresh();
				binding.smr.finishLoadmore();
				// A null or empty response leaves the list unchanged; the spinners have already
				// been stopped above.
				if(response!=null && response.length() > 0){
					try {
						Gson gson= new Gson();
						ArrayList<HistoryAreaBean> list = gson.fromJson(response,  
								new TypeToken<ArrayList<HistoryAreaBean>>() {}.getType());
						// Rows are collected in a temporary list and merged only after both loops
						// finish, so a parse or flattening exception leaves beans exactly as it
						// was.
						ArrayList<HistoryBean> tmpbeans = new ArrayList<HistoryBean>();
						// Each top-level group may hold several pay_info entries, and each entry
						// becomes one list row with its server field names mapped to HistoryBean
						// fields.
						for (HistoryAreaBean areaBean : list) {
							for (HistoryAreaBean.PayInfoBean payInfoBean : areaBean.pay_info) {
								HistoryBean bean = new HistoryBean();
								bean.itemid = payInfoBean.subitemid;
								bean.amount = payInfoBean.amount;
								bean.employeeid = payInfoBean.term_id;
								bean.pay_type = payInfoBean.pay_type;
								bean.ref_no = payInfoBean.ref_no;
								bean.vouch_no = payInfoBean.vouch_no;
								bean.card_no = payInfoBean.card_no;
								bean.memo = payInfoBean.smemo;
								bean.trans_time = payInfoBean.trans_time;
								bean.trans_type = payInfoBean.transtypeno;
								bean.sign_type = payInfoBean.billtype;
								bean.seqno = payInfoBean.seqno;
								bean.ums_order_id = payInfoBean.umsorderid;
								tmpbeans.add(bean);
							}
						}
						// beans is null right after a reload, so the first page becomes the list,
						// while a load-more page is appended to it.
						if(beans==null){
							beans = tmpbeans;
						}else{
							beans.addAll(tmpbeans);
						}
						// The count tested is of top-level groups, not of flattened rows, so a
						// page of 3 groups with 10 payments still disables load-more when pageSize
						// is 10.
						if(list.size()<pageSize){
							binding.smr.setEnableLoadmore(false);
						}
						adapter.notifyDataSetChanged();
					}catch (Exception e){
						e.printStackTrace();
						Toast.makeText(StatHistoryActivity.this, "数据解析失败",
								Toast.LENGTH_LONG).show();
					}
				}

			}

			@Override
			public void onFail(String message) {
				binding.smr.finishRefresh();
				binding.smr.finishLoadmore();
				Toast.makeText(StatHistoryActivity.this, message, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onNetError() {
				binding.smr.finishRefresh();
				binding.smr.finishLoadmore();
				Toast.makeText(StatHistoryActivity.this, "网络请求失败", Toast.LENGTH_LONG).show();
			}
		});
	}
	/**
	 * Rows are read straight from beans by position; getItem and getItemId return fixed values.
	 */
	private BaseAdapter adapter = new BaseAdapter() {

		@Override
		public int getCount() {
			// A null list counts as empty, which is why getView can index beans without a null
			// check.
			return beans == null ? 0 : beans.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused and every field below is rebound for the new position.
			if (convertView == null) {
				convertView = View.inflate(StatHistoryActivity.this,
						R.layout.item_historynew, null);
			}
			HistoryBean historyBean = beans.get(position);

			TextView tv_itemid = (TextView) convertView
					.findViewById(R.id.tv_itemid);
			
			tv_itemid.setText(historyBean.itemid);
			ImageView iv_icon = (ImageView) convertView
					.findViewById(R.id.iv_icon);
			// sign_type picks the row icon for the codes 01, 02 and 03.
			if ("01".equals(historyBean.sign_type)) {
				iv_icon.setImageResource(R.drawable.send_a_sign);
			} else if ("02".equals(historyBean.sign_type)) {
				iv_icon.setImageResource(R.drawable.quick_receipt);
			} else if ("03".equals(historyBean.sign_type)) {
				iv_icon.setImageResource(R.drawable.more_sign);
			}

			TextView tv_time = (TextView) convertView
					.findViewById(R.id.tv_time);

			
			// trans_time is expected as yyyyMMddHHmmss and is shown as yyyy-MM-dd HH:mm:ss; if it
			// fails to parse, the time field is left as it was.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			try {
				Date time = sdf.parse(historyBean.trans_time);
				SimpleDateFormat sdf2 = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				String format2 = sdf2.format(time);
				tv_time.setText(format2);
			} catch (Exception e) {
				e.printStackTrace();
			}

			TextView tv_money = (TextView) convertView
					.findViewById(R.id.tv_money);
			
			DecimalFormat format = new DecimalFormat("0.00");
			// Minus signs are stripped before formatting, so an amount of "-12.5" is shown as
			// 12.50.
			String format2 = format.format(new BigDecimal(historyBean.amount.replaceAll("-","")));
			tv_money.setText(format2);
			TextView tv_state = (TextView) convertView
					.findViewById(R.id.tv_state);
			// trans_type decides the status text and colour: paid in amber, cancelled or refunded
			// in grey.
			if ("01".equals(historyBean.trans_type)) {
				tv_state.setText("已支付");
				tv_state.setTextColor(Color.parseColor("#F8B51E"));
			} else if ("02".equals(historyBean.trans_type)) {
				tv_state.setText("已撤销");
				tv_state.setTextColor(Color.parseColor("#888888"));
			} else if ("03".equals(historyBean.trans_type)) {
				tv_state.setText("已退货");
				tv_state.setTextColor(Color.parseColor("#888888"));
			}

			return convertView;
		}

	};

	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		// Rows without a pay_type are ignored, but the long press is still consumed.
		HistoryBean historyBean = beans.get(position);
		if (historyBean.pay_type == null)
			return true;
		final HistoryBean bean = historyBean;
		if (bean != null) {
			// pay_type 01 marks a cash payment, which gets only a toast and no menu.
			if (bean.pay_type.equals("01")) {
				Toast.makeText(context, "现金交易无法操作", Toast.LENGTH_SHORT).show();
			} else {
				// The menu dialog has two entries sharing one listener that tells them apart by
				// view id.
				final Dialog dialog = new Dialog(this);
				dialog.setContentView(R.layout.menu_stat);
				dialog.show();
				View.OnClickListener listener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The cancel entry passes the row's itemid to cancelTransaction; the row
						// is looked up again in beans at click time.
						if (v.getId() == R.id.tv_cancel) {
							DHJTManager.getInstance().cancelTransaction(
									beans.get(position).itemid,
									new CancelCallback() {

										@Override
										public void onCancelSuccessButUplaodFail(String errorMsg) {
										}

										@Override
										public void onCancelSuccess(Bundle cancelData) {
										}

										@Override
										public void onCancelFail(Bundle cancelData) {
										}

										@Override
										public void onNoNeedUploadCancel() {
										}

										@Override
										public void onQueryCancelOk(JSONObject cloudData) {
										}

										@Override
										public void onCancelAndUploadSuccess(String msg) {
										}

										@Override
										public void cancelNOT() {
										}

										@Override
										public void onNetError() {
										}


									});
						} else {
							// Any other entry, here the reprint view, asks DHJTManager for the
							// order info of the same itemid.
							DHJTManager.getInstance().queryOrderInfo(beans.get(position).itemid, new QueryOrderCallBack() {
								@Override
								public void onNetError() {
									
								}
								@Override
								public void success(Bundle querySussess) {
									
								}
								
								@Override
								public void fail(Bundle queryFail) {
									
								}

								@Override
								public void OnQueryResult(Bundle result) {

								}


							});
						}
						// The dialog closes as soon as the call is started, without waiting for
						// its callback.
						dialog.dismiss();
					}
				};
				dialog.findViewById(R.id.tv_cancel).setOnClickListener(listener);
				dialog.findViewById(R.id.tv_reprint).setOnClickListener(listener);
			}
		}
		// Returning true consumes the long press, so the ordinary item click does not also fire.
		return true;
	}
	
	@Override
	public void onClick(final View v) {
		// The picker always opens at today's date, not at the date currently shown.
		final Calendar instance = Calendar.getInstance();
		DatePickerDialog datePickerDialog = new DatePickerDialog(this,
				AlertDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
										  int monthOfYear, int dayOfMonth) {
						DecimalFormat format = new DecimalFormat("00");
						// The clicked view decides which end of the range is changed, and the
						// other one is kept.
						if(v==tv_date){
							// DatePicker months are zero-based, so March 7 gives monthOfYear 2,
							// formatted with day 7 as the digits 0307 after the year.
							currentDate = "" + year + format.format(monthOfYear + 1)
									+ format.format(dayOfMonth);
							tv_date.setText(currentDate);
						}else{
							endDate = "" + year + format.format(monthOfYear + 1)
									+ format.format(dayOfMonth);
							tv_enddate.setText(endDate);
						}
						
						// Every date change queries again right away, starting from page 0 with
						// load-more enabled again.
						pageNo=0;
						beans=null;
						binding.smr.setEnableLoadmore(true);
						fillData();
					}
				}, instance.get(Calendar.YEAR), instance.get(Calendar.MONTH),
				instance.get(Calendar.DAY_OF_MONTH));
		datePickerDialog.show();
	}

	public void query(View view) {

		// Same query as a date change, starting from page 0.
		pageNo=0;
		beans=null;
		binding.smr.setEnableLoadmore(true);
		fillData();
	}

	@Override
	public void back(View view) {
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(this, OrderDetailActivity.class);
		// The whole HistoryBean of the tapped row is passed to the detail screen under the key
		// "data".
		intent.putExtra("data", beans.get(position));
		startActivity(intent);
	}

	@Override
	public void onLoadmore(RefreshLayout refreshlayout) {
		// The next page is fetched without clearing beans, so its rows are appended to the list.
		pageNo++;
		fillData();
	}

	@Override
	public void onRefresh(RefreshLayout refreshlayout) {
		// Pull-to-refresh reloads the current date range from the first page.
		pageNo=0;
		beans=null;
		binding.smr.setEnableLoadmore(true);
		fillData();
	}
}
