/*
 * Looks up the current day's transactions for one merchant and terminal pair taken from the
 * fragment arguments. It can fetch a single order by merchant order id, or a paged list over a
 * chosen time window. The search button sends the single-order request, and a success fills a
 * summary panel. Picking start and end times validates them and sends paged list requests:
 * pull-to-refresh restarts at page 1 and load-more asks for the next pageIndex. Network callbacks
 * write shared fields (querySucceeded, errorCode, errorMsg, loading, pageIndex), and returnResult
 * turns these into the response string handed back when the user presses back. A local broadcast
 * receiver, registered in onActivityCreated and unregistered in onDestroy, lets a list row open
 * its detail page by position.
 */
package com.chinaums.mposplugin.activity.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chinaums.dnyfrgm.base.BaseFragment;
import com.chinaums.dnyfrgm.fw.PageSwitcherConst;
import com.chinaums.mposplugin.Const;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.OnTimeChangeListener;
import com.chinaums.mposplugin.OnTimeSelectListener;
import com.chinaums.mposplugin.TimePickerBuilder;
import com.chinaums.mposplugin.DefaultNetworkCallback;
import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.app.NetManager;
import com.chinaums.mposplugin.PluginUtils;
import com.chinaums.mposplugin.DialogUtils;
import com.chinaums.mposplugin.DensityUtil;
import com.chinaums.mposplugin.LogUtil2;
import com.chinaums.mposplugin.TransactionResultBundles;
import com.chinaums.mposplugin.OrderListAdapter;
import com.chinaums.mposplugin.model.ToDaysTransactionInfo;
import com.chinaums.mposplugin.model.TransactionDetailResultInfo;
import com.chinaums.mposplugin.model.TransactionInfo;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.net.action.QueryOrderDetialAction;
import com.chinaums.mposplugin.net.action.ThirdPartyGetOrderInfoAction;
import com.chinaums.mposplugin.net.base.BaseResponse;
import com.chinaums.mposplugin.ScreenUtil;
import com.chinaums.mposplugin.util.MySlf4jLog;
import com.chinaums.mposplugin.view.AbOnListViewListener;
import com.chinaums.dhjt.view.textview.ClearEditText;
import com.chinaums.mposplugin.view.SwipeListView;
import com.chinaums.mposplugin.view.TimePickerView;
import com.chinaums.mposplugin.view.WheelView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles clicks on the search button and on both time fields itself, and tells them apart by view
 * id in onClick.
 */
public class QueryOrderDetialFragment extends BaseFragment implements View.OnClickListener{

	protected static final Logger logger = LoggerFactory.getLogger(QueryOrderDetialFragment.class);
	//商户号
	private TextView billMidText;
	//终端号
	private TextView billTidText;
	//商户订单号
	private ClearEditText merOrderIdEdit;
	// 搜索按钮
	private Button searchButton;
	/**
	 * These hold "HH:mm" strings written by the time picker; queryOrders adds ":00" and ":59" to
	 * them when it builds a request.
	 */
	private TextView startTimeText,endTimeText;
	//订单列表
	private LinearLayout listViewContainer;
	private SwipeListView orderListView;
	private LinearLayout orderInfoLayout;
	//订单列表项
	private TextView dealTimeText,amountText,merOrderIdText,orderStateText;
	//订单详情传递对象
	private TransactionInfo transactionInfo;
	//时间选择器
	private TimePickerView timePicker;

	/**
	 * Copies of the two time fields, written only in validateTimeRange and only when both fields
	 * are filled.
	 */
	private String startTime,endTime;

	private String errorMsg;
	private String errorCode;

	/**
	 * Results of the last time validation, null until both times have been filled once; they are
	 * read only inside validateTimeRange, right after they are assigned.
	 */
	private Boolean startNotAfterNow,startNotAfterEnd;
	/**
	 * Starts false and is only ever set to true, by onSuccess of either request; returnResult
	 * reads it only when clicked is true.
	 */
	private Boolean querySucceeded = false;
	/**
	 * Set by every click handled in onClick, including a click that only opens the picker; while
	 * it stays false, returnResult sends the cancel response.
	 */
	private Boolean clicked = false;

	//订单列表适配器
	private OrderListAdapter orderAdapter;
	/**
	 * The same list instance is given to orderAdapter, so clearing or adding here and then calling
	 * notifyDataSetChanged updates the rows. Each map is one row keyed "item_*" plus "clerk_No"
	 * and "memo", and openOrderDetail reads a row by position.
	 */
	private LinkedList<HashMap<String,Object>> orderItems;
	//本地广播服务
	private OrderDetailReceiver orderDetailReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private IntentFilter intentFilter;

	//判断是否正在加载数据标志
	boolean loading = false;
	private int pageCount = 0;
	// 已经加载的订单条数
	private int loadedCount = 0;
	/**
	 * Page number sent as a string with the next list request. It is reset to "1" by refresh and
	 * by a valid time selection. After a non-empty page it becomes the returned pageNo plus one,
	 * so pageNo "3" gives "4".
	 */
	public String pageIndex = "1";

	/**
	 * Action tags for queryOrders: with QUERY the success handler clears orderItems before adding
	 * rows, and with LOAD it appends.
	 */
	final String queryAction = "QUERY";
	final String loadAction = "LOAD";

	/**
	 * Bound checked by the polling runnable in queryOrders, which keeps reposting itself every 100
	 * ms while the list's last visible position is below this value.
	 */
	private int lastVisibleLimit = Integer.MAX_VALUE;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// Inflates without attaching to the container, as Android expects for fragment views.
		return inflater.inflate(R.layout.umsmpospi_fragment_query_order_detial, container, false);
	}

	@Override
	public boolean onBackPressed() {
		// Back press always sends a result through returnResult and returns true so the event
		// counts as handled.
		returnResult();
		return true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		//获取订单详情传递对象
		transactionInfo = (TransactionInfo) arguments.get("TransactionInfo");
		// The billsMID and billsTID argument keys are read again by both requests, so the header
		// shows the same pair that gets queried.
		billMidText.setText(arguments.getString("billsMID"));
		billTidText.setText(arguments.getString("billsTID"));

		// The prefilled order id has to show the search button here, because the text watcher is
		// attached only afterwards and does not see this setText.
		if (!TextUtils.isEmpty(arguments.getString("merOrderId"))) {
			merOrderIdEdit.setText(arguments.getString("merOrderId"));
			searchButton.setVisibility(View.VISIBLE);
		}
		watchMerOrderId(merOrderIdEdit);

		//本地广播
		localBroadcastManager = LocalBroadcastManager.getInstance(activity);
		orderDetailReceiver = new OrderDetailReceiver();
		intentFilter = new IntentFilter();
		intentFilter.addAction("TO_DETIAL_ACTION");
		localBroadcastManager.registerReceiver(orderDetailReceiver, intentFilter);
		// 设置下拉刷新功能是否可用
		orderListView.setPullRefreshEnable(true);
		//设置上拉加载功能是否可用
		orderListView.setPullLoadEnable(true);
		//header
		orderListView.getHeaderView().setHeaderProgressBarDrawable(
				getResources().getDrawable(R.drawable.progress_circular));
		orderListView.getHeaderView().setBackgroundColor(
				getResources().getColor(R.color.umsmpospi_dzqgd_bg));
		//footer
		orderListView.getFooterView().setHeaderProgressBarDrawable(
				getResources().getDrawable(R.drawable.progress_circular));
		orderListView.getFooterView()
				.setBackgroundColor(getResources()
				.getColor(R.color.umsmpospi_dzqgd_bg));

		//订单列表适配器
		orderItems = new LinkedList<HashMap<String,Object>>();
		orderAdapter = new OrderListAdapter(activity, orderItems, orderListView);
		//配置listview
		configureListView();
		//设置刷新与加载监听
		orderListView.setAbOnListViewListener(new AbOnListViewListener() {

			@Override
			public void onRefresh() {
				// A refresh is ignored while a request is in flight; otherwise it restarts at page
				// 1 with QUERY, so the old rows are replaced.
				if (!loading) {
					pageIndex = "1";
					queryOrders(queryAction);
				}
			}

			@Override
			public void onLoadMore() {
				// Sends the current pageIndex with LOAD. The notify call here runs right after
				// sending, and the success handler notifies again once the rows are added.
				if (!loading) {
                    //刷新，重新展示
					queryOrders(loadAction);
					orderAdapter.notifyDataSetChanged();
				}
			}
		});

        //初始化时间选择器
        initTimePicker();
	}

	/**
	 * 监听订单号输入框
	 */
	private void watchMerOrderId(EditText clEditText) {
		clEditText.addTextChangedListener(new TextWatcher() {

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

				// Each character from U+4E00 to U+9FFF (CJK Unified Ideographs) is deleted.
				// Editing the Editable inside afterTextChanged calls this watcher again with the
				// shorter text: "ab中" becomes "ab".
				if (s.toString().length() > 0) {
					//过滤中文
					for (int i = 0; i < s.length(); i++) {
						char c = s.charAt(i);
						if (c >= 0x4E00 && c <= 0x9fff) {
							s.delete(i, i + 1);
						}
					}
					searchButton.setVisibility(View.VISIBLE);
				} else {
					// Hiding the button when the field is empty keeps a single-order search from
					// being sent with no id.
					searchButton.setVisibility(View.GONE);
					
				}
			}
		});
	}

	/**
	 * 配置订单列表
	 */
	private void configureListView() {
		orderListView.setSwipeMode(0);
		orderListView.setAnimationTime(0);
		orderListView.setSwipeOpenOnLongPress(false);

	}

	@Override
	protected String getTitle() {
		// Uses the title of a TransactionInfo passed in the arguments, and falls back to the fixed
		// default title when none was given.
		if (transactionInfo != null) {
			return transactionInfo.title;
		}
		return "当日交易明细查询";
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key takes the same path as onBackPressed and consumes the event.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			returnResult();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void initView(View inflate) {
		// onActivityCreated dereferences these view fields, so they must be bound before it runs.
		billMidText = (TextView) inflate.findViewById(R.id.tv_billMID);
		billTidText = (TextView) inflate.findViewById(R.id.tv_billTID);
		merOrderIdEdit = (ClearEditText) inflate
				.findViewById(R.id.et_merOrderId);
		searchButton = (Button) inflate.findViewById(R.id.btn_search);
		searchButton.setOnClickListener(this);
		startTimeText = (TextView)inflate.findViewById(R.id.tv_startTime);
		endTimeText = (TextView)inflate.findViewById(R.id.tv_endTime);

		startTimeText.setOnClickListener(this);
		endTimeText.setOnClickListener(this);

		listViewContainer = (LinearLayout) inflate.findViewById(R.id.list_view_container);
		orderListView = (SwipeListView) inflate.findViewById(R.id.order_listView);

		// Summary panel for one order; it is shown only after a single-order success and hidden by
		// every list query.
		orderInfoLayout = (LinearLayout)inflate.findViewById(R.id.ll_order_info_m);

		dealTimeText = (TextView) inflate.findViewById(R.id.tv_dealTime_m);
		amountText = (TextView) inflate.findViewById(R.id.tv_amount_m);
		merOrderIdText = (TextView) inflate.findViewById(R.id.tv_merorderID_m);
		orderStateText = (TextView) inflate.findViewById(R.id.tv_orderState_m);
	}

	/**
	 * 返回结果封装
	 */
	public void returnResult() {
		// Chooses among four outcomes: cancel when nothing was clicked, success when a query
		// succeeded, a server business error when errorCode is set, and otherwise a network error.
		Bundle b = new Bundle();

		ResponseParam param = new ResponseParam();

		//用于标示移动POS向商户APP返回时的成功、取消等情况前端的提示语
		param.sub_code_platform = Const.SUB_CODE_PLATFORM.APP.getCode();

		// These defaults describe a user cancel and stay unchanged when clicked is false.
		String mainCode = Const.MAIN.BUSNESS_ERROR.getCode();
		String mainMsg = Const.MAIN.BUSNESS_ERROR.getMsg();
		String subCode = Const.SUB.CANCEL_BACK.getCode();
		String subMsg =  MyApplication.getAppString(R.string.umsmpospi_revokeSwipeCard);

		if(clicked) {
			if(querySucceeded) {
				mainCode = Const.MAIN.SUCCESS.getCode();
				mainMsg = Const.MAIN.SUCCESS.getMsg();
				subCode = Const.SUB.SUCCESS.getCode();
				subMsg = Const.SUB.SUCCESS.getMsg();
				param.sub_code_platform = Const.SUB_CODE_PLATFORM.APP.getCode();
			} else {
				// A non-empty errorCode came from a server failure, so the server's code and
				// message are passed on with the REMOTE platform marker. Otherwise the result is a
				// network error carrying errorMsg, such as the timeout text.
				if(PluginUtils.isNotEmptyString(errorCode)) {
					mainCode = Const.MAIN.BUSNESS_ERROR.getCode();
					mainMsg = Const.MAIN.BUSNESS_ERROR.getMsg();
					subCode = errorCode;
					subMsg = errorMsg;
					param.sub_code_platform = Const.SUB_CODE_PLATFORM.REMOTE.getCode();
				} else {
					mainCode = Const.MAIN.NETWORK_ERROR.getCode();
					mainMsg = Const.MAIN.NETWORK_ERROR.getMsg();
					subCode = Const.SUB.FAIL_NETWORK_N.getCode();
					subMsg = errorMsg;
					param.sub_code_platform = Const.SUB_CODE_PLATFORM.APP.getCode();
				}
			}
		}

		// The JSON built here goes under "ums_response" and closes the page through
		// finishWithResult.
		String transactionResponse = TransactionResultBundles.buildResponseJson(Const.Transaction.UMS_TRADE_QUERY_ORDER_DETIAL, param, null, mainCode, mainMsg, subCode, subMsg);

		b.putString("ums_response", transactionResponse);
		finishWithResult(b);
	}

	@Override
	public void onClick(View view) {
		// Set before dispatching, so just opening the picker already changes returnResult from
		// cancel to an outcome based on the query state.
		clicked = true;
		if(view.getId() == R.id.tv_startTime || view.getId() == R.id.tv_endTime) {
            // Passing the clicked view lets the picker's select callback know which field to fill.
            timePicker.show(view);
		}
		if(view.getId() == R.id.btn_search) {
			queryThirdPartyOrder();
		}
	}

	/**
	 * 验证用户填写的时间是否合法
	 */
	private void validateTimeRange() {
		// When only one time is filled, a message is shown and no query is sent.
		if(TextUtils.isEmpty(startTimeText.getText().toString()) && !TextUtils.isEmpty(endTimeText.getText().toString())) {
			showMessage("开始时间不能为空！", getPageName());
		}
		if(!TextUtils.isEmpty(startTimeText.getText().toString()) && TextUtils.isEmpty(endTimeText.getText().toString())) {
			showMessage("结束时间不能为空！", getPageName());
		}

		if(!TextUtils.isEmpty(startTimeText.getText().toString()) && !TextUtils.isEmpty(endTimeText.getText().toString())) {
			startTime = startTimeText.getText().toString();
			endTime = endTimeText.getText().toString();

			// Both times parse as "HH:mm" on the same base day, so only hours and minutes are
			// compared.
			SimpleDateFormat df = new SimpleDateFormat("HH:mm");

			Date date = new Date(System.currentTimeMillis());
			// The current time is also cut to "HH:mm". At 10:30:45 a start of 10:30 still counts
			// as not after now.
			startNotAfterNow = isTimeNotAfter(startTime, df.format(date));
			startNotAfterEnd = isTimeNotAfter(startTime, endTime);

			if(!startNotAfterNow) {
				showMessage("开始时间不能大于当前时间！", getPageName());
			} else if(!startNotAfterEnd) {
				showMessage("开始时间不能大于截止时间！", getPageName());
			} else {
				//重置起始页
				pageIndex = "1";
				// Reached only when start is not after now and not after end; QUERY makes the new
				// result replace the existing rows.
				queryOrders(queryAction);
			}
		}
	}

	/**
	 * 第三方商户交易订单查询
	 */
	public void queryThirdPartyOrder() {
		ThirdPartyGetOrderInfoAction.Request request = new ThirdPartyGetOrderInfoAction.Request();

		request.billsMID = arguments.getString("billsMID");
		request.billsTID = arguments.getString("billsTID");
		// The order id comes from the edit field as typed, after the watcher has removed any CJK
		// characters.
		request.merOrderId = merOrderIdEdit.getText().toString();

		// Start time used only for the elapsed-time text in each callback's log line.
		final long start = System.currentTimeMillis();

		sendRequest(request, NetManager.TIMEOUT.NORMAL, ThirdPartyGetOrderInfoAction.Response.class, true, new DefaultNetworkCallback() {
			@Override
			public void onSuccess(Context context, BaseResponse baseResponse) {
				MySlf4jLog.debug(logger, "插件远程服务类->当日交易详情查询：成功。" + PluginUtils.elapsedTimeMessage(start));
				// Marks success for returnResult, even though the panel below is filled from
				// whatever fields the response carries.
				querySucceeded = true;

				ThirdPartyGetOrderInfoAction.Response response = (ThirdPartyGetOrderInfoAction.Response)baseResponse;

				TransactionInfo info = new TransactionInfo();
				Map<String, String> resultBodyMap = new HashMap<String,String>();

				List<TransactionDetailResultInfo> tdrList = response.resultSet;
				// The resultSet key/value pairs are flattened into a map; if a key appears twice,
				// the last value wins.
				for ( TransactionDetailResultInfo detailInfo : tdrList) {
					resultBodyMap.put(detailInfo.key, detailInfo.value);
				}

				// A single-order result replaces the list view with the summary panel.
				orderListView.setVisibility(View.GONE);
				orderInfoLayout.setVisibility(View.VISIBLE);

				info.title = getResources().getString(R.string.umsmpospi_query_order_detial_info);
				info.billsMercName = response.billsMercName;
				info.billsMID = response.billsMID;
				info.billsTID = response.billsTID;

				// Each field here prefers the top-level response value and falls back to the same
				// key in resultSet when that value is empty.
				String payState = response.payState;
				if(!PluginUtils.isNotEmptyString(payState)) {
					payState = resultBodyMap.get("payState");
				}
				// Only this fixed set of payState codes is shown as success in the success color;
				// any other value, including null, shows failure.
				if("1".equals(payState) || "15".equals(payState) || "18".equals(payState) || "36".equals(payState)
						|| "39".equals(payState) || "42".equals(payState) || "45".equals(payState)) {

					orderStateText.setTextColor(getResources().getColor(R.color.success_status));
					orderStateText.setText("成功");
				} else {
					orderStateText.setTextColor(getResources().getColor(R.color.fail_status));
					orderStateText.setText("失败");
				}
				info.payState = payState;

				String merOrderId = response.merOrderId;
				if(!PluginUtils.isNotEmptyString(merOrderId)) {
					merOrderId = resultBodyMap.get("merOrderId");
				}
				merOrderIdText.setText(merOrderId);
				info.merOrderId = merOrderId;

				String orderId = response.orderId;
				if(!PluginUtils.isNotEmptyString(orderId)) {
					orderId = resultBodyMap.get("orderId");
				}
				info.orderId = orderId;

				String bankCardId = response.bankCardId;
				if(!PluginUtils.isNotEmptyString(bankCardId)) {
					bankCardId = resultBodyMap.get("bankCardId");
				}
				// The card number is stored only in masked form in the object passed to the detail
				// page.
				info.pAccount = PluginUtils.maskCardNumber(bankCardId);

				info.paySerialNum = resultBodyMap.get("billNo");
				info.voucherNo = resultBodyMap.get("posSeqId");

				info.refId = resultBodyMap.get("refId");

				String txnType = response.txnType;
				if(!PluginUtils.isNotEmptyString(txnType)) {
					txnType = resultBodyMap.get("txnType");
				}
				info.payType = txnType;

				String memo = response.memo;
				if(!PluginUtils.isNotEmptyString(memo)) {
					memo = resultBodyMap.get("memo");
				}
				info.memo = memo;

				// The label shows orderamt as received, while info.amount gets the formatAmount
				// result with mode 0, parsed as a long.
				amountText.setText("¥" + resultBodyMap.get("orderamt"));
				info.amount = Long.parseLong(PluginUtils.formatAmount(String.valueOf(resultBodyMap.get("orderamt")), 0));

				dealTimeText.setText(resultBodyMap.get("orderTime"));
				info.payTime =resultBodyMap.get("orderTime");

				info.operator = response.Operator;

				// Final so that the panel's click listener can open the detail page with this
				// bundle later.
				final Bundle b = new Bundle();
				b.putParcelable("TransactionInfo", info);

				orderInfoLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switchPage("page_query_order_detial_info", b ,PageSwitcherConst.AnimType.NONE);
					}
				});
			}

			@Override
			public void onTimeout(Context context) {
				MySlf4jLog.debug(logger, "插件远程服务类->当日交易详情查询：超时。商户订单号：" + merOrderIdEdit.getText().toString() + PluginUtils.elapsedTimeMessage(start));

				// errorCode is left unchanged here, so returnResult reports a network error only
				// if no earlier failure set a code.
				errorMsg = MyApplication.getAppString(R.string.umsmpospi_connect_timeout);

				orderListView.setVisibility(View.GONE);
				orderInfoLayout.setVisibility(View.GONE);

				// The prompt's runnable closes the loading indicator when it runs.
				DialogUtils.showPrompt(getActivity(), MyApplication.getAppString(R.string.umsmpospi_timeout), new Runnable() {
					@Override
					public void run() {
						DialogUtils.dismissLoading();
					}
				});
			}

			@Override
			public void onFailure(Context context, String errorCode, String errorMsg, BaseResponse baseResponse) {
				MySlf4jLog.debug(logger, "插件远程服务类->当日交易详情查询：失败。" + " errorCode=" + errorCode + " errorMsg=" + errorMsg
						+ "商户订单号：" + merOrderIdEdit.getText().toString() + PluginUtils.elapsedTimeMessage(start));
				LogUtil2.log("无交易展示对话框");

				// The outer-class qualifier is needed because the callback parameters shadow the
				// fields with the same names.
				QueryOrderDetialFragment.this.errorMsg = errorMsg;
				QueryOrderDetialFragment.this.errorCode = errorCode;

				orderListView.setVisibility(View.GONE);
				orderInfoLayout.setVisibility(View.GONE);

				// A non-empty errorCode is shown as "no transactions"; an empty one gets the
				// timeout prompt.
				if(PluginUtils.isNotEmptyString(errorCode)) {
					DialogUtils.showPrompt(getActivity(), MyApplication.getAppString(R.string.umsmpospi_no_transactions), new Runnable() {
						@Override
						public void run() {
							DialogUtils.dismissLoading();
						}
					});
				} else {
					DialogUtils.showPrompt(getActivity(), MyApplication.getAppString(R.string.umsmpospi_timeout), new Runnable() {
						@Override
						public void run() {
							DialogUtils.dismissLoading();
						}
					});
				}
			}
		});
	}

	/**
	 * 当日交易订单分页查询
	 */
	public void queryOrders(final String actionType) {
		// Blocks refresh and load-more until a callback clears it; onSuccess, onTimeout and
		// onFailure all reset it to false.
		loading = true;

		QueryOrderDetialAction.Request request = new QueryOrderDetialAction.Request();

		request.billsMID = arguments.getString("billsMID");
		request.billsTID = arguments.getString("billsTID");
		//拼接成能满足需求的格式
		request.fromTime = startTimeText.getText().toString() + ":00";
		request.toTime = endTimeText.getText().toString() + ":59";
		request.pageIndex = String.valueOf(pageIndex);
		// Requests 10 orders per page.
		request.pageSize = String.valueOf(10);

		// 刷新订单信息，清空对象
		orderInfoLayout.setVisibility(View.GONE);

		final long start = System.currentTimeMillis();

		sendRequest(request, NetManager.TIMEOUT.NORMAL, QueryOrderDetialAction.Response.class, true, new DefaultNetworkCallback() {
			@Override
			public void onSuccess(Context context, BaseResponse baseResponse) {
				MySlf4jLog.debug(logger, "插件远程服务类->当日交易详情查询：成功。" + PluginUtils.elapsedTimeMessage(start));
				querySucceeded = true;

				QueryOrderDetialAction.Response response = (QueryOrderDetialAction.Response)baseResponse;
				loading = false;
				
				// A zero resOrderCount or an empty details list means no data. On page "1" the
				// list is hidden and a no-transactions prompt appears; on a later page only
				// load-more stops and a last-item message shows. Both count fields must be
				// present, because parseInt and size run on them directly.
				if (Integer.parseInt(response.resOrderCount) == 0 || response.details.size() == 0) {
					//集合为空 表明有返回，集合为空就代表没有数据
					if(response.pageNo.equals("1") ) {
						//说明是首次查询
						LogUtil2.log("无交易展示对话框");
						
						orderListView.setVisibility(View.GONE);

						DialogUtils.showPrompt(getActivity(), MyApplication.getAppString(R.string.umsmpospi_no_transactions), new Runnable() {
							@Override
							public void run() {
								DialogUtils.dismissLoading();
							}
						});
					} else {
						orderListView.stopLoadMore();
						showMessage(MyApplication.getAppString(R.string.umsmpospi_transactionLastItem), getPageName());
					}
				} else {
					//集合不为空 表明有返回，且集合不为空
					List<ToDaysTransactionInfo> details  = response.details;
					if (details != null) {

						//查询动作，集合清空重新添加
						if(queryAction.equals(actionType)) {
							loadedCount = 0;
							orderItems.clear();
						}
						if (details.size() <= 0) {
							orderListView.setVisibility(View.GONE);
							
						} else {
							orderListView.setVisibility(View.VISIBLE);
							// 保存到集合中
							for (ToDaysTransactionInfo detTT : details) {
								HashMap<String, Object> map = new HashMap<String, Object>();

								map.put("item_merchantName", detTT.merchantName);
								map.put("item_billsMID", detTT.billsMID);
								map.put("item_billsTID", detTT.billsTID);
								map.put("item_paytime", detTT.orderTime);
								// A missing amount is stored as "0", so openOrderDetail's
								// Long.parseLong on item_amount still gets digits.
								if (PluginUtils.isNotEmptyString(detTT.amount)) {
									map.put("item_amount", detTT.amount);
									map.put("item_show_amount",
											PluginUtils.formatAmount(detTT.amount, 1));
								} else {
									map.put("item_amount", "0");
									map.put("item_show_amount",
											PluginUtils.formatAmount("0", 1));
								}
								
								map.put("item_payType", detTT.txnType);
								map.put("item_orderStatus", detTT.orderState);
								map.put("item_payStatus", detTT.payState);
								map.put("item_orderId", detTT.orderId);
								map.put("item_merOrderId", detTT.merOrderId);
								map.put("item_cardno", detTT.bankCardNo);
								map.put("item_paySerialNum", detTT.billNo);
								map.put("item_voucherNo", detTT.voucherNo);
								map.put("item_refId", detTT.refId);
								map.put("clerk_No", detTT.employee);
								map.put("memo", detTT.comments);
								
								orderItems.add(map);
								orderListView.setAdapter(orderAdapter);
							}

							String pageNoStr = response.pageNo;
							// The next page follows the one the server returned: pageNo "1" gives
							// pageIndex "2".
							pageIndex = String.valueOf(Integer.parseInt(pageNoStr) + 1);

						}
					}
					if (response.details != null) {
						loadedCount += response.details.size();
					}

					listViewContainer.setVisibility(View.VISIBLE);

					// Stops both the refresh and load-more indicators, whichever gesture started
					// this request.
					orderListView.stopRefresh();
					orderListView.stopLoadMore();
					orderAdapter.notifyDataSetChanged();

					//刷新，滚动到第一个
					if("2".equals(pageIndex)) {
						orderListView.setSelection(0);
					}

					if (!orderItems.isEmpty()) {
						//本次请求到的orderCount=数值。 那么从总数减去这个数值就是本次返回数量的起始位置
						orderListView.setSelection(orderItems.size() - Integer.parseInt(response.resOrderCount));

						//200ms后开始轮询最后可见位置
						Runnable runnable = new Runnable() {
							@Override
							public void run() {
								// Reposts itself 100 ms later while the last visible position is
								// below lastVisibleLimit.
								if (orderListView.getLastVisiblePosition() < lastVisibleLimit) {
									orderListView.postDelayed(this, 100);
								}
							}
						};

						orderListView.postDelayed(runnable, 200);
					}
				}
			}

			@Override
			public void onTimeout(Context context) {
				MySlf4jLog.debug(logger, "插件远程服务类->当日交易详情查询：超时。商户号：" + arguments.getString("billsMID") + PluginUtils.elapsedTimeMessage(start));
				// Clears loading and both list indicators so that refresh and load-more can be
				// tried again after a timeout.
				loading = false;
				orderListView.stopRefresh();
				orderListView.stopLoadMore();

				errorMsg = MyApplication.getAppString(R.string.umsmpospi_connect_timeout);

				DialogUtils.showPrompt(getActivity(), MyApplication.getAppString(R.string.umsmpospi_timeout), new Runnable() {
					@Override
					public void run() {
						DialogUtils.dismissLoading();
					}
				});
			}

			@Override
			public void onFailure(Context context, String errorCode, String errorMsg, BaseResponse baseResponse) {
				MySlf4jLog.debug(logger, "插件远程服务类->当日交易详情查询：失败。" + " errorCode=" + errorCode + " errorMsg=" + errorMsg
						+ "商户号：" + arguments.getString("billsMID") + PluginUtils.elapsedTimeMessage(start));
				loading = false;
				orderListView.stopRefresh();
				orderListView.stopLoadMore();

				// Stored for returnResult, which prefers the server code when one is set.
				QueryOrderDetialFragment.this.errorMsg = errorMsg;
				QueryOrderDetialFragment.this.errorCode = errorCode;

				if(PluginUtils.isNotEmptyString(errorCode)) {
					DialogUtils.showPrompt(getActivity(), MyApplication.getAppString(R.string.umsmpospi_no_transactions), new Runnable() {
						@Override
						public void run() {
							DialogUtils.dismissLoading();
						}
					});
				} else {
					DialogUtils.showPrompt(getActivity(), MyApplication.getAppString(R.string.umsmpospi_timeout), new Runnable() {
						@Override
						public void run() {
							DialogUtils.dismissLoading();
						}
					});
				}
			}
		});
	}

	/**
	 * Rebuilds a TransactionInfo from the row map at position and opens the detail page. Position
	 * comes from the broadcast, which defaults to 0, so it must be a valid index into orderItems.
	 */
	public void openOrderDetail(int position) {
		TransactionInfo info = new TransactionInfo();

		info.title = getResources().getString(R.string.umsmpospi_query_order_detial_info);
		//商户名称
		info.billsMercName = (String) orderItems.get(position).get("item_merchantName");
		//商户号
		info.billsMID = (String) orderItems.get(position).get("item_billsMID");
		//终端号
		info.billsTID = (String) orderItems.get(position).get("item_billsTID");
		//时间
		info.payTime = (String) orderItems.get(position).get("item_paytime");
		//金额
		info.amount = Long.parseLong((String) orderItems.get(position).get("item_amount"));
		//消费方式
		info.payType = (String) orderItems.get(position).get("item_payType");
		//订单状态
		info.orderState = (String) orderItems.get(position).get("item_orderStatus");
		//支付状态
		info.payState = (String) orderItems.get(position).get("item_payStatus");
		//订单号
		info.orderId = (String) orderItems.get(position).get("item_orderId");
		//商户订单号
		info.merOrderId = (String) orderItems.get(position).get("item_merOrderId");
		//卡号
		info.pAccount = PluginUtils.maskCardNumber((String) orderItems.get(position).get("item_cardno"));

		info.paySerialNum = (String) orderItems.get(position).get("item_paySerialNum");

		info.voucherNo = (String) orderItems.get(position).get("item_voucherNo");

		info.refId = (String) orderItems.get(position).get("item_refId");

		info.operator = (String) orderItems.get(position).get("clerk_No");

		Bundle b = new Bundle();
		b.putParcelable("TransactionInfo", info);

		switchPage("page_query_order_detial_info",b ,PageSwitcherConst.AnimType.NONE);
	}

	/**
	 * Returns true when start is earlier than or equal to end in "HH:mm", so "09:00" against
	 * "09:00" gives true. Text that cannot be parsed returns false, which validateTimeRange shows
	 * as a start-after message.
	 */
	public boolean isTimeNotAfter(String startTime, String endTime) {
		SimpleDateFormat df = new SimpleDateFormat("HH:mm");// 设置日期格式
		try {
			return df.parse(startTime).before(df.parse(endTime)) || df.parse(startTime).equals(df.parse(endTime));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 初始化时间选择器
	 */
	private void initTimePicker() {
		//时间选择器
		timePicker = new TimePickerBuilder(activity, new OnTimeSelectListener() {
			@Override
			public void onTimeSelected(Date date, View v) {
				//选中事件回调
				LogUtil2.log("onTimeSelect getTime(date)的值：" + formatTime(date));
				// v is the view passed to timePicker.show in onClick, so its id decides which
				// field receives the chosen time.
				if(v.getId() == R.id.tv_startTime) {
					//获取起始时间
					startTimeText.setText(formatTime(date));
				}

				if(v.getId() == R.id.tv_endTime) {
					//获取结束时间
					endTimeText.setText(formatTime(date));
				}
				// Runs validation after any pick with at least one field set; validateTimeRange
				// queries only once both fields are filled.
				if(!TextUtils.isEmpty(startTimeText.getText().toString()) || !TextUtils.isEmpty(endTimeText.getText().toString())) {
					LogUtil2.log("有一个时间非空 就进入判断");
					validateTimeRange();
				}
			}
		})
				.setTimeSelectChangeListener(new OnTimeChangeListener() {
					@Override
					public void onTimeChanged(Date date) {
						Log.i("pvTime", "onTimeSelectChanged");
					}
				})
				.setDialog(true)
				.setCancelListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.i("pvTime", "onCancelClickListener");
					}
				})
				.setDividerColor(getResources().getColor(R.color.umsmpospi_line_in_timepicker))
				.setDividerType(WheelView.DividerType.FILL)
				.setCancelable(false)
				.setAlphaGradient(false)
				.setCenterLabel(true)
				.build();

		// In dialog mode the picker has a dialog window, whose container is pinned to the bottom
		// at full width.
		Dialog dialog = timePicker.getDialog();
		if (dialog != null) {

			//包含四方框的布局，设置宽 ，高 ，在底部显示
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT,
					Gravity.BOTTOM);
			params.leftMargin = 0;
			params.rightMargin = 0;

			// A screen shorter than it is wide is landscape, so the container is pushed down 216dp
			// from its top.
			if(ScreenUtil.getScreenHeight() < ScreenUtil.getScreenWidth()) {
				//如果高<宽 那么一定是横屏模式，这个时候要把布局往上挪一点
				//这里是往上顶部 挪216dp的距离
				params.topMargin = DensityUtil.dip2px(getActivity(), 216);
			}

			timePicker.getDialogContainerLayout().setLayoutParams(params);

			Window dialogWindow = dialog.getWindow();
			if (dialogWindow != null) {
				// A tall screen shows the dialog at the bottom; otherwise, including a square
				// screen, it shows at the top. The dim amount is kept light.
				if(ScreenUtil.getScreenHeight() > ScreenUtil.getScreenWidth()) {
					dialogWindow.setGravity(Gravity.BOTTOM);//改成Bottom,底部显示
				} else {
					dialogWindow.setGravity(Gravity.TOP);
				}
				dialogWindow.setDimAmount(0.1f);
			}
		}
	}

	/**
	 * Keeps only hours and minutes of the picked date, the format that isTimeNotAfter and
	 * queryOrders expect.
	 */
	private String formatTime(Date date) {

		Log.d("getTime()", "choice date millis: " + date.getTime());
		SimpleDateFormat format = new SimpleDateFormat("HH:mm");
		return format.format(date);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onActivityCreated, so the receiver no longer calls
		// openOrderDetail after the fragment is gone.
		localBroadcastManager.unregisterReceiver(orderDetailReceiver);
	}

	//详情可以调用广播行为去打开
	class OrderDetailReceiver extends BroadcastReceiver {

		/**
		 * Opens the detail page of a list row when a local broadcast asks for it by position.
		 */
		private OrderDetailReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The filter registers only this action, so this check matches that registration.
			if (!action.equals("TO_DETIAL_ACTION"))
				return;
			// A detail page opens only when the toOrderDetail extra is true; a missing position
			// extra means row 0.
			boolean isOpen = intent.getBooleanExtra("toOrderDetail", false);
			int positionToDetail = intent.getIntExtra("position", 0);
			if (isOpen) {
				openOrderDetail(positionToDetail);
			}
		}
	}
}
