/*
 * Lets the user pick a date range within the last seven days and opens TaskListActivity for it.
 * onStart rebuilds two parallel lists, newest first: display labels and yyyyMMdd keys. One shared
 * adapter shows the labels in both the "from" and "to" spinners, so a spinner position is also an
 * index into the key list. The quick radio group and the two spinners update each other.
 * inProcessFlag stops those programmatic updates from bouncing back and forth between the
 * listeners. The query button checks that the range is not reversed before passing the two keys on
 * as intent extras.
 */
package com.chinaums.dhjt.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.chinaums.dhjt.GlobalData;
import com.chinaums.dhjt.R;
import com.chinaums.commondhjt.utils.MyLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class TaskActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemSelectedListener {

	private static final String TAG = "TaskActivity";

	/**
	 * Indexed by Date.getDay(), which returns 0 for Sunday through 6 for Saturday.
	 */
	private static final String[] DAYOFWEEKSTRINGS = { "星期日", "星期一", "星期二",
			"星期三", "星期四", "星期五", "星期六" };
	View backBtn;
	TextView weekTv;
	TextView dateTv;
	Spinner dateFromSp;
	Spinner dateToSp;
	RadioGroup quickRg;
	RadioButton inAWeekRb;
	RadioButton yesTodayRb;
	RadioButton todayRb;
	Button queryBtn;
	private TextView titleTv;

	/**
	 * Entry i describes the day i days before today, so index 0 is today and index 6 is six days
	 * ago.
	 */
	ArrayList<String> string_7days = new ArrayList<String>();
	/**
	 * Same order as string_7days, so a spinner position picks the matching yyyyMMdd key here.
	 */
	ArrayList<String> shortString_7days = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	/**
	 * True while one listener is changing the other widgets from code, so the listener those
	 * changes fire returns without acting.
	 */
	boolean inProcessFlag = false;// 是否在检测被程序所触发
	private View tv_today;
	private View tv_week;
	private View tv_yestoday;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_task);

		// 去掉背景
		getWindow().setBackgroundDrawable(null);

		initView();

		bindListener();

		// The adapter wraps string_7days itself, which is still empty here; onStart fills it and
		// onResume notifies the adapter so the spinners show the entries.
		adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item,
				string_7days);
		adapter.setDropDownViewResource(R.layout.spinner_item);
		dateFromSp.setAdapter(adapter);
		dateToSp.setAdapter(adapter);

	}

	private void bindListener() {
		backBtn.setOnClickListener(this);
		queryBtn.setOnClickListener(this);
		dateFromSp.setOnItemSelectedListener(this);
		dateToSp.setOnItemSelectedListener(this);
		quickRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				MyLog.d(TAG, "checkedId=" + checkedId);
				if (!inProcessFlag) {
					// 在点击触发下屏蔽 onItemSelectedListener
					inProcessFlag = true;
					if (checkedId == R.id.checkbox_in_a_week) {
						// Six days ago through today is seven days in all.
						dateFromSp.setSelection(6);
						dateToSp.setSelection(0);
					} else if (checkedId == R.id.checkbox_yestoday) {
						dateFromSp.setSelection(1);
						dateToSp.setSelection(1);
					} else if (checkedId == R.id.checkbox_today) {
						dateFromSp.setSelection(0);
						dateToSp.setSelection(0);
					}
					inProcessFlag = false;
				}
			}
		});

		// Tapping a text tab only checks the matching radio button; the radio group listener then
		// moves the spinners.
		View.OnClickListener tabClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.tv_today:
					quickRg.check(R.id.checkbox_today);
					break;
				case R.id.tv_week:
					quickRg.check(R.id.checkbox_in_a_week);
					break;
				case R.id.tv_yestoday:
					quickRg.check(R.id.checkbox_yestoday);
					break;
				}
			}
		};
		tv_week.setOnClickListener(tabClickListener);
		tv_yestoday.setOnClickListener(tabClickListener);
		tv_today.setOnClickListener(tabClickListener);
	}

	private void initView() {
		backBtn = (View) findViewById(R.id.button_back);
		weekTv = (TextView) findViewById(R.id.week);
		dateTv = (TextView) findViewById(R.id.date);
		dateFromSp = (Spinner) findViewById(R.id.date_from);
		dateToSp = (Spinner) findViewById(R.id.date_to);
		quickRg = (RadioGroup) findViewById(R.id.quick_select);
		inAWeekRb = (RadioButton) findViewById(R.id.checkbox_in_a_week);
		yesTodayRb = (RadioButton) findViewById(R.id.checkbox_yestoday);
		todayRb = (RadioButton) findViewById(R.id.checkbox_today);
		queryBtn = (Button) findViewById(R.id.button_query);
		titleTv = (TextView) findViewById(R.id.page_title);
		tv_week = findViewById(R.id.tv_week);
		tv_yestoday = findViewById(R.id.tv_yestoday);
		tv_today = findViewById(R.id.tv_today);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Date now = new Date();
		// getMonth is zero-based, hence the +1; in March it returns 2, giving "3月".
		weekTv.setText(DAYOFWEEKSTRINGS[now.getDay()]);
		dateTv.setText((now.getMonth() + 1) + "月" + now.getDate() + "日");

		SimpleDateFormat format_1 = new SimpleDateFormat("   yyyy-MM-dd ");
		SimpleDateFormat format2 = new SimpleDateFormat("yyyyMMdd");
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(now);
		// 每次重新生成，避免重复添加
		string_7days.clear();
		shortString_7days.clear();
		for (int i = 0; i < 7; i++) {// 添加7天的值
			string_7days.add(format_1.format(now)
					+ DAYOFWEEKSTRINGS[now.getDay()]);
			shortString_7days.add(format2.format(now));
			// Stepping the Calendar back a day and re-reading it handles month and year rollovers,
			// e.g. the 1st steps back to the last day of the previous month.
			calendar.add(Calendar.DAY_OF_MONTH, -1);
			now = calendar.getTime();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		titleTv.setText(R.string.task_menu);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.button_back:
			finish();
			break;
		case R.id.button_query:// 打开任务列表页。传递上查询范围的参数
			// A higher position is an earlier day, so the range is valid only when the "from"
			// position is greater than or equal to the "to" position.
			String beginDate = shortString_7days.get(dateFromSp
					.getSelectedItemPosition());
			String endDate = shortString_7days.get(dateToSp
					.getSelectedItemPosition());

			// yyyyMMdd strings compare chronologically as integers. From position 0 (today) to
			// position 3 gives begin > end, so the dialog is shown and nothing opens.
			Integer beginInt = Integer.valueOf(beginDate);
			Integer endInt = Integer.valueOf(endDate);
			if (beginInt.intValue() > endInt.intValue()) {
				// 查询日期反向查询了
				GlobalData.showHintDialog(this, "选择日期有误");
				return;
			}
			Intent toListIntent = new Intent(TaskActivity.this,
					TaskListActivity.class);
			// TaskListActivity reads these two extra keys in its onCreate.
			toListIntent.putExtra("beginDate", beginDate);
			toListIntent.putExtra("endDate", endDate);
			startActivity(toListIntent);
			break;
		}

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		MyLog.d(TAG, "_dateFrom.onItemSelected(position=" + position + ",id="
				+ id + ")");
		if (!inProcessFlag) {
			inProcessFlag = true;
			// Fires for either spinner. Only the pairs (0,0), (1,1) and (6,0) match a quick
			// choice; any other pair unchecks all radio buttons.
			if (dateFromSp.getSelectedItemPosition() == 0
					&& dateToSp.getSelectedItemPosition() == 0) {
				todayRb.setChecked(true);
			} else if (dateFromSp.getSelectedItemPosition() == 1
					&& dateToSp.getSelectedItemPosition() == 1) {
				yesTodayRb.setChecked(true);
			} else if (dateFromSp.getSelectedItemPosition() == 6
					&& dateToSp.getSelectedItemPosition() == 0) {
				inAWeekRb.setChecked(true);
			} else {
				quickRg.clearCheck();
			}
			inProcessFlag = false;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		MyLog.d(TAG, "_dateTo.onNothingSelected()");
	}
}
