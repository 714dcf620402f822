/*
 * Screen for searching an item by its number and other fields, then opening sign-for details.
 * onCreate reads a FunctionPage from the intent and builds one input row per field through
 * FunctionPageHelper. A search (button, keyboard search action, history tap, scan result or
 * setItemId) runs checkParams, then doQuery. The query callback records the hit in search history
 * and GlobalData, then starts SignForDetailActivity. The history list is reloaded from
 * SearchHisDao in onStart and emptied in onStop, so it shows each stored entry once per visible
 * period.
 */
package com.chinaums.dhjt.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.chinaums.commondhjt.model.QueryCallBack;
import com.chinaums.commondhjt.service.DHJTManager;
import com.chinaums.dhjt.DHJTApplication;
import com.chinaums.dhjt.GlobalData;
import com.chinaums.dhjt.R;
import com.chinaums.dhjt.adapter.NormalSearchHisAdapter;
import com.chinaums.dhjt.api.dao.OrderDao;
import com.chinaums.dhjt.api.dao.SearchHisDao;
import com.chinaums.dhjt.model.business.SearchHis;
import com.chinaums.dhjt.model.page.FunctionPage;
import com.chinaums.dhjt.model.page.InputView;
import com.chinaums.dhjt.model.page.MainMenuItem;
import com.chinaums.dhjt.service.FunctionPageHelper;
import org.apache.commons.collections4.CollectionUtils;
import com.chinaums.commondhjt.utils.MyLog;
import com.chinaums.dhjt.utils.UtilAndroid;
import com.chinaums.dhjt.utils.activity.CaptureActivity;
import com.chinaums.dhjt.view.textview.ClearEditText;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SendASignActivity extends BaseActivity implements
		View.OnClickListener, TextView.OnEditorActionListener {

	protected static final String TAG = SendASignActivity.class.getSimpleName();
	private FunctionPageHelper pageHelper;
	/**
	 * Fields always shown; gets a default item-number field if the page supplies none.
	 */
	private List<InputView> normalFields;
	/**
	 * Optional fields; when present, the last one carries the search button.
	 */
	private List<InputView> extraFields;

	private View searchBtn, backBtn, scanBtn, clearbtn;
	private FunctionPage functionPage;

	private ListView listView;
	private ArrayList<SearchHis> list;
	private SearchHisDao searchHisDao;
	private OrderDao orderDao;
	private ClearEditText itemIdEdt, lastEdt;
	private SearchHis searchHis;
	private NormalSearchHisAdapter searchHisAdapter;
	private LinearLayout contentLayout;
	/**
	 * Union of normal and extra fields, used for hints, reading values and building query
	 * parameters.
	 */
	private List<InputView> fields;
	private View relativeLayout;

	private TextView titleTxt;
	
	private TextView titleTv;
	
	
	private String Tag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_a_sign);
		getWindow().setBackgroundDrawable(null);
		initView();
		bindListener();
		searchHisDao = new SearchHisDao(this);
		orderDao = new OrderDao(this);
		list = new ArrayList<SearchHis>();
		searchHisAdapter = new NormalSearchHisAdapter(this, list);
		listView.setAdapter(searchHisAdapter);
		GlobalData.isPre= true;
		Tag = getIntent().getStringExtra("Tag");
		// Falls back to true when the intent has no "isPre" extra.
		GlobalData.isPre= getIntent().getBooleanExtra("isPre", true);
		
		GlobalData.query= getIntent().getBooleanExtra("query", false);
		functionPage = (FunctionPage) getIntent().getExtras().get("functionPage");
		extraFields = functionPage.getExtraFields();
		normalFields = functionPage.getNormalFields();
		// Must run before the union and addViews so the default item-number field gets a row and
		// is queried.
		initDefaultFields();

		pageHelper = new FunctionPageHelper(this, contentLayout,R.layout.layout_single_pay, R.id.edt_itemid, R.id.btn_search);
		fields = (List<InputView>) CollectionUtils.union(normalFields, extraFields);
		pageHelper.addViews(normalFields, extraFields);
		initLoadView();

	}

	/**
	 * 为normalFields初始化默认字段
	 */
	private void initDefaultFields() {
		if (CollectionUtils.isEmpty(normalFields)) {
			InputView defaultInputView = new InputView();
			defaultInputView.setViewHint(getResources().getString(
					R.string.input_item_id));
			defaultInputView.setViewId("itemid");
			normalFields.add(defaultInputView);
		}
	}
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void initLoadView() {
		String btnSearchId = null;
		// 根据附加字段，判定搜索按钮的所在行
		if (CollectionUtils.isNotEmpty(extraFields)) {
			// Example: with extra fields [a, b] the button sits on b's row; with none it sits on
			// the last normal field's row.
			btnSearchId = extraFields.get(extraFields.size() - 1).getViewId();
		} else {
			btnSearchId = normalFields.get(normalFields.size() - 1).getViewId();
		}
		// 设置搜索按钮
		searchBtn = getAddedButton(btnSearchId);
		searchBtn.setVisibility(View.VISIBLE);
		searchBtn.setOnClickListener(this);
		// 获取单号输入框及最后一个输入框，最后一个输入框响应键盘搜索动作
		itemIdEdt = getAddedEditText(normalFields.get(0).getViewId());
		lastEdt = getAddedEditText(btnSearchId);
		lastEdt.setBackground(getResources().getDrawable(R.drawable.shape_input));
		lastEdt.setOnEditorActionListener(this);
		// Hints are prefixed for every field, so the supplied viewHint is only the field's label.
		for (InputView field : fields) {
			ClearEditText editText = getAddedEditText(field.getViewId());
			editText.setHint("请输入您要查询的" + field.getViewHint());
		}

	}
	
	/**
	 * 根据 viewId获取添加到坐标中的button
	 */
	public View getAddedButton(String viewId) {
		// getView takes a widget resource id and a field's viewId to reach that field's widget.
		return pageHelper
				.getView(R.id.btn_search, viewId);
	}
	
	/**
	 * 根据 viewId获取添加到坐标中的输入框
	 */
	private ClearEditText getAddedEditText(String viewId) {
		return (ClearEditText) pageHelper
				.getView(R.id.edt_itemid, viewId);
	}
	
	private void bindListener() {
		backBtn.setOnClickListener(this);
		scanBtn.setOnClickListener(this);
		clearbtn.setOnClickListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// Each history entry stores the serialized FunctionPage it was searched with,
				// including the values entered then.
				FunctionPage fp = (FunctionPage) SerializationUtils.deserialize(list.get(pos).getExtras());
				@SuppressWarnings("unchecked")
				List<InputView> fields = (List<InputView>) CollectionUtils
						.union(fp.getNormalFields(), fp.getExtraFields());
				for (InputView i : fields) {
					ClearEditText et = getAddedEditText(i.getViewId());
					et.setText(i.getViewValue());
				}
				// Refilled values go through the same checkParams and doQuery path as a manual
				// search.
				searchBtn.performClick();
			}

		});
	}

	/**
	 * 转向 SignForDetailActivity
	 */
	private void startSignForDetailActivity() {

		ContentValues customValues = new ContentValues();
		// Only extra fields are passed on; their values were filled by checkParams, so this must
		// follow a successful check.
		for (InputView field : extraFields) {
			// Values are trimmed and stripped of CR and LF before being handed over.
			customValues.put(field.getViewId(),
					field.getViewValue().trim().replaceAll("\n", "")
							.replaceAll("\r", ""));
		}
		Intent intent = new Intent(this, SignForDetailActivity.class);
		
		intent.putExtra("customValues", customValues);
		
		intent.putExtra("Tag", Tag);
		startActivity(intent);

	}

	private void setClearButtonVisible(boolean visible) {
		relativeLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * 初始化View
	 */
	private void initView() {
		backBtn = findViewById(R.id.button_back);
		scanBtn = findViewById(R.id.button_scan);
		titleTv = (TextView) findViewById(R.id.page_title);
		clearbtn = findViewById(R.id.btn_clear);
		listView = (ListView) findViewById(R.id.activity_search_lv);
		relativeLayout = findViewById(R.id.activity_send_a_sign_rl);
		contentLayout = (LinearLayout) findViewById(R.id.activity_content);
		
		scanBtn.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_clear:
			// Clears stored history as well as the on-screen list, then hides the clear area since
			// the list is empty.
			searchHisDao.clear();
			list.clear();
			setClearButtonVisible(CollectionUtils.isNotEmpty(list));
			searchHisAdapter.notifyDataSetChanged();
			break;
		case R.id.btn_search:
			if (!checkParams())
				return;
			searchHis = new SearchHis();
			searchHis.setItemId(itemId);
			searchHis.setShopId(GlobalData._shopID_for_mpos);
			// Sign type "0" matches the type onStart loads, so entries saved here reappear in this
			// screen's history.
			searchHis.setSignType("0");
			doQuery();
			break;
		case R.id.button_scan:
			startCameraActivity();
			break;
		case R.id.button_back:// 回退
			finish();
			break;
		}
	}

	/**
	 * 扫描二维码/条码
	 */
	private void startCameraActivity() {
		Intent intent = new Intent();
		intent.setClass(this, CaptureActivity.class);
		startActivity(intent);


	}

	private String itemId;

	/**
	 * Reads the item number with all whitespace removed, e.g. " AB 12\n3" becomes "AB123" (length
	 * 5, accepted), and copies every field's text, also whitespace-free, into its InputView.
	 * Rejects an empty number or one longer than 30 characters with a hint dialog.
	 */
	private boolean checkParams() {
		itemId = getAddedEditText(normalFields.get(0) // 单号
				.getViewId()).getText().toString().replaceAll("\\s", "");

		for (InputView field : fields) {
			ClearEditText editText = getAddedEditText(field.getViewId());
			field.setViewValue(editText.getText().toString()
					.replaceAll("\\s", ""));
		}
		if (TextUtils.isEmpty(itemId)) {
			GlobalData.showHintDialog(this, "请输入或扫描单号");
			return false;
		} else if (itemId.length() > 30) {
			GlobalData.showHintDialog(this, "单号不能超过30位");
			return false;
		}

		return true;
	}

	@SuppressLint("Override") 
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {

		// Request code 1 opens the scanner only if the first requested permission was granted;
		// otherwise a toast is shown.
		if (1 == requestCode) {

			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Intent intent = new Intent(this, CaptureActivity.class);
				startActivity(intent);
			} else {
				Toast.makeText(this, "permission defined",
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Filled here and cleared in onStop, so returning to the screen does not duplicate
		// entries.
		list.addAll(searchHisDao.getAllBySignType(GlobalData._shopID_for_mpos,
				"0"));
	}

	@Override
	protected void onResume() {
		// Set before the base onResume runs.
		GlobalData._needReturn = false;
		super.onResume();
		// A scan result left in GlobalData fills the item number and searches at once; it is reset
		// to "" so the next resume does not search again.
		if (GlobalData._scanResult != null
				&& GlobalData._scanResult != "") {
			itemIdEdt.setText(GlobalData._scanResult);
			GlobalData._scanResult = "";
			searchBtn.performClick();
		}
		if(Tag.equals("Amazon"))
		{
			titleTxt=(TextView) findViewById(R.id.page_title);
			titleTxt.setText("单笔收款");
			itemIdEdt.setHint("请输入单号");
		}
		
		titleTv.setText(R.string.signfor_normal);
		MainMenuItem menuItem = getIntent().getParcelableExtra("item");
		// The title set just above is replaced by the menu name from the "item" extra.
		titleTv.setText(menuItem.getMenuName());


		// The clear area is shown only while there is history to clear.
		setClearButtonVisible(CollectionUtils.isNotEmpty(list));
		searchHisAdapter.notifyDataSetChanged();
		
	}

	private void doQuery() {
		DHJTApplication.showProgress(this, "正在查询中", "请稍候...");
		ContentValues queryParams = new ContentValues();
		for (InputView field : fields) {
			queryParams.put(field.getViewId(),
					field.getViewValue().trim().replace("\\s", ""));
		}
		// The result arrives asynchronously in queryCallbackListener, which hides the progress
		// shown above.
		DHJTManager.getInstance().query(queryParams, queryCallbackListener);
	}

	QueryCallBack queryCallbackListener = new QueryCallBack() {
		@Override
		public void onSuccess(String result) {
			MyLog.d(TAG, "queryCallback result:" + result);
			DHJTApplication.hideProgress();
			try {
				// 将返回结果转为json
				JSONObject resultJson = new JSONObject(result);
				// Code 0 is success; any other code shows the server's "msg" text.
				if (resultJson.getInt("code") == 0) {
					// 查询成功
					// 保存相关参数
					GlobalData._currentItemID = itemId;
					// Saved in GlobalData, including the added orderType 0, for the detail screen
					// started below.
					GlobalData._currentMessage = resultJson;
					GlobalData._currentSignForType = 0;
					// 设置signFor的类型
					GlobalData._currentMessage.put("orderType", 0);

					searchHis.setReceiver(resultJson.getString("addressee"));
					searchHis.setMoney(new BigDecimal(resultJson
							.getString("money")));
					// Serializing the whole page lets a history tap restore every field value
					// later.
					searchHis.setExtras(SerializationUtils
							.serialize(functionPage));
					// A new entry is saved and appended; an equal entry already in the list is
					// moved to the end and its receiver and money are updated in the DAO.
					if (!list.contains(searchHis)) {
						searchHisDao.save(searchHis);
						list.add(searchHis);
						searchHisAdapter.notifyDataSetChanged();
					} else {
						list.remove(searchHis);
						list.add(searchHis);
						searchHisDao.update(searchHis.getShopId(),
								searchHis.getItemId(), searchHis.getSignType(),
								searchHis.getReceiver(), searchHis.getMoney());
					}
					setClearButtonVisible(CollectionUtils.isNotEmpty(list));
					startSignForDetailActivity();
				} else {
					// 查询失败
					MyLog.d(TAG, "queryCallback :query failed");
					GlobalData.showHintDialog(SendASignActivity.this,
							resultJson.getString("msg"));
				}
			} catch (JSONException js) {
				MyLog.log(js);
				GlobalData.showHintDialog(SendASignActivity.this, "查询失败:服务器繁忙,请稍后再试");
			}
		}

		@Override
		public void onFail(String result) {
			GlobalData.showHintDialog(SendASignActivity.this, "查询失败:" + result);
		}

		@Override
		public void onNetError() {
			GlobalData.showHintDialog(SendASignActivity.this, "查询失败:网络连接失败");
		}
	};

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only the keyboard's search action is handled, and it runs the same path as the search
		// button after closing the keyboard.
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			UtilAndroid.closeKeyBox(this);
			searchBtn.performClick();
			return true;
		}
		return false;
	}	
	@Override
	protected void onStop() {
		super.onStop();
		list.clear();
	}

	@Override
	protected void setItemId(String itemId) {
		itemIdEdt.setText(itemId.trim());
		searchBtn.performClick();
	}
	
}
