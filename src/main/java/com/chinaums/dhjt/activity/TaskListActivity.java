/*
 * Loads tasks for the date range received from TaskActivity through TaskUtil, 20 per page. It
 * shows them on three TaskFragment pages: all, finished and unfinished. Results go into the three
 * shared GlobalData lists, and the tab labels show each list's size. loadData resets state and
 * fetches page 1, both at start and on pull-to-refresh. loadmore fetches the next page and appends
 * it. Tab clicks and page swipes both call setLineVisible, which keeps the underline and text
 * color on the current tab.
 */
package com.chinaums.dhjt.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chinaums.dhjt.DHJTApplication;
import com.chinaums.dhjt.GlobalData;
import com.chinaums.dhjt.R;
import com.chinaums.dhjt.adapter.TaskFragmentPagerAdapter;
import com.chinaums.dhjt.fragment.TaskFragment;
import com.chinaums.dhjt.model.business.TaskData;
import com.chinaums.dhjt.utils.TaskUtil;
import com.chinaums.dhjt.utils.ToastUtils;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

public class TaskListActivity extends BaseActivity implements
		View.OnClickListener, ViewPager.OnPageChangeListener, OnLoadmoreListener, OnRefreshListener {
	View backBtn;
	TextView taskAllTv;
	TextView taskFinishedTv;
	TextView taskUnfinishedTv;

	LinearLayout taskAllLine;
	LinearLayout taskFinishedLine;
	LinearLayout taskUnfinishedLine;

	View mapBtn;

	private List<TaskFragment> fragments;

	private TextView titleTv;

	private String beginDate;
	private String endDate;
	private int colorText600;
	private int colorYellow100;
	private ViewPager viewPager;

	/**
	 * Last page fetched, counting from 1; only a successful loadmore advances it.
	 */
	private int currentPage = 1;

	/**
	 * Page size sent with every request.
	 */
	private int count = 20;

	private SmartRefreshLayout srl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_task_list);
		getWindow().setBackgroundDrawable(null);
		initView();
		bindListener();

		// yyyyMMdd strings put by TaskActivity's query button.
		beginDate = getIntent().getStringExtra("beginDate");
		endDate = getIntent().getStringExtra("endDate");
		colorText600 = getResources().getColor(R.color.text_600);
		colorYellow100 = getResources().getColor(R.color.yellow_100);
		initViewPager();

		taskAllTv.setText("全部");
		taskFinishedTv.setText("已完成");
		taskUnfinishedTv.setText("未完成");

		titleTv.setText("任务列表");

		// Every loadData callback hides this progress indicator again.
		DHJTApplication.showProgress(this, "", "");
		loadData();
	}

	private void loadData() {
		// 正常查询
		GlobalData._taskData_all = null;
		GlobalData._taskData_unfinished = null;
		GlobalData._taskData_finished = null;
		currentPage = 1;
		// Re-enabled here because the noData, onError and onloadAll paths below turn load-more
		// off.
		srl.setEnableLoadmore(true);
		TaskUtil.getUtil().getTaskList(beginDate, endDate,1,count,
				new TaskUtil.TaskCallBack() {

					@Override
					public void onData(ArrayList<TaskData> all,
							ArrayList<TaskData> finished,
							ArrayList<TaskData> unfinished) {
						taskAllTv.setText("全部 " + all.size());
						taskFinishedTv.setText("已完成 " + finished.size());
						taskUnfinishedTv.setText("未完成 " + unfinished.size());
						// These lists are replaced here; loadmore later appends to them in place.
						GlobalData._taskData_all = all;
						GlobalData._taskData_finished = finished;
						GlobalData._taskData_unfinished = unfinished;
						// Indices follow the fragment order built in initViewPager: 0 all, 1
						// finished, 2 unfinished.
						fragments.get(0).setData();
						fragments.get(1).setData();
						fragments.get(2).setData();
						DHJTApplication.hideProgress();
						srl.finishLoadmore();
						srl.finishRefresh();
					}

					@Override
					public void noData() {
						// 查询结果无数据
						DHJTApplication.hideProgress();
						srl.finishLoadmore();
						srl.finishRefresh();
						srl.setEnableLoadmore(false);
					}

					@Override
					public void onError(Exception e) {
						// 查询出现异常
						DHJTApplication.hideProgress();
						srl.finishLoadmore();
						srl.finishRefresh();
						srl.setEnableLoadmore(false);
						// Falls back to a generic message when no exception object is given.
						ToastUtils.showLong(TaskListActivity.this,
								(e == null ) ? "获取数据异常" : e.getMessage());
					}

					@Override
					public void onloadAll() {
						// 查询已全部结束
						DHJTApplication.hideProgress();
						srl.finishLoadmore();
						srl.finishRefresh();
						srl.setEnableLoadmore(false);
						ToastUtils.showShort(TaskListActivity.this, "已加载完全部数据");
					}
				});
	}

	private void initViewPager() {
		fragments = new ArrayList<TaskFragment>();
		TaskFragment fragment_all = new TaskFragment();
		viewPager.setOffscreenPageLimit(1);
		Bundle bundle_all = new Bundle();
		// Each fragment gets its own status string in its arguments; the three fragments differ
		// only in this value.
		bundle_all.putString("status", "-1");// 全部传-1
		fragment_all.setArguments(bundle_all);

		TaskFragment fragment_finished = new TaskFragment();
		Bundle bundle_finished = new Bundle();
		bundle_finished.putString("status", "03");
		fragment_finished.setArguments(bundle_finished);
		TaskFragment fragment_unfinished = new TaskFragment();
		Bundle bundle_unfinished = new Bundle();
		bundle_unfinished.putString("status", "02");
		fragment_unfinished.setArguments(bundle_unfinished);

		// Insertion order sets the pager positions that onClick and onPageSelected rely on.
		fragments.add(fragment_all);
		fragments.add(fragment_finished);
		fragments.add(fragment_unfinished);
		TaskFragmentPagerAdapter adapter = new TaskFragmentPagerAdapter(
				getSupportFragmentManager(), fragments);
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(0);
		viewPager.setOnPageChangeListener(this);
	}

	private void bindListener() {
		backBtn.setOnClickListener(this);
		taskAllTv.setOnClickListener(this);
		taskFinishedTv.setOnClickListener(this);
		taskUnfinishedTv.setOnClickListener(this);
		mapBtn.setOnClickListener(this);
		srl.setEnableLoadmore(true);
		srl.setEnableRefresh(true);
		srl.setOnLoadmoreListener(this);
		srl.setOnRefreshListener(this);

	}

	@SuppressLint("Override")
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		if(1 == requestCode){
			// A result of 0 is PackageManager.PERMISSION_GRANTED; on a grant the map screen opens.
			if(grantResults[0] == 0){
				startActivity(new Intent(TaskListActivity.this,
						TaskListMapActivity.class));
			}else{
				Toast.makeText(this,"location permission has benn defined",Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void initView() {
		backBtn = (View) findViewById(R.id.button_back);
		titleTv = (TextView) findViewById(R.id.page_title);

		taskAllTv = (TextView) findViewById(R.id.task_all);
		taskFinishedTv = (TextView) findViewById(R.id.task_finished);
		taskUnfinishedTv = (TextView) findViewById(R.id.task_unfinished);
		taskAllLine = (LinearLayout) findViewById(R.id.task_all_line);
		srl = (SmartRefreshLayout) findViewById(R.id.srl);
		taskFinishedLine = (LinearLayout) findViewById(R.id.task_finished_line);
		taskUnfinishedLine = (LinearLayout) findViewById(R.id.task_unfinished_line);

		// The button with id button_scan opens the map screen in onClick.
		mapBtn = (View) findViewById(R.id.button_scan);
		viewPager = (ViewPager) findViewById(R.id.activity_task_list_vp);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finish();
			break;
		case R.id.button_scan:
			startTaskListMapActivity();
			break;
		case R.id.task_all:
			// Changing the page also fires onPageSelected, which applies the same highlight again.
			viewPager.setCurrentItem(0);

			setLineVisible(true, false, false);
			break;
		case R.id.task_finished:
			viewPager.setCurrentItem(1);

			setLineVisible(false, true, false);
			break;
		case R.id.task_unfinished:
			viewPager.setCurrentItem(2);

			setLineVisible(false, false, true);
			break;
		}
	}

	/**
	 * The tab whose flag is true gets its underline shown and yellow text; the other two get their
	 * underlines set to GONE and the text_600 color.
	 */
	private void setLineVisible(boolean task_all_visible,
			boolean task_finished_visible, boolean task_unfinished_visible) {
		taskAllLine.setVisibility(task_all_visible ? View.VISIBLE : View.GONE);
		taskFinishedLine
				.setVisibility(task_finished_visible ? View.VISIBLE : View.GONE);
		taskUnfinishedLine
				.setVisibility(task_unfinished_visible ? View.VISIBLE : View.GONE);
		taskAllTv.setTextColor(task_all_visible ? colorYellow100 : colorText600);
		taskFinishedTv
				.setTextColor(task_finished_visible ? colorYellow100 : colorText600);
		taskUnfinishedTv
				.setTextColor(task_unfinished_visible ? colorYellow100 : colorText600);
	}

	private void startTaskListMapActivity() {
		Intent intent = new Intent(TaskListActivity.this,
				TaskListMapActivity.class);
		startActivity(intent);
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageSelected(int arg0) {
		viewPager.setCurrentItem(arg0);
		switch (arg0) {
		case 0:

			setLineVisible(true, false, false);
			break;
		case 1:

			setLineVisible(false, true, false);
			break;
		case 2:

			setLineVisible(false, false, true);
			break;
		}
	}

	@Override
	public void onRefresh(RefreshLayout refreshLayout) {
		// Pull-to-refresh discards appended pages and reloads from page 1.
		loadData();
	}

	@Override
	public void onLoadmore(RefreshLayout refreshLayout) {
		loadmore();
	}

	private void loadmore() {
		// Requests the page after the last one loaded. After the first load currentPage is 1, so
		// page 2 is requested and currentPage becomes 2 only if data comes back. After noData or
		// onError the next attempt asks for the same page again.
		TaskUtil.getUtil().getTaskList(beginDate, endDate,currentPage+1,count,
				new TaskUtil.TaskCallBack() {

					@Override
					public void onData(ArrayList<TaskData> all,
							ArrayList<TaskData> finished,
							ArrayList<TaskData> unfinished) {
						// Appends to the lists filled by loadData; load-more stays off until a first
						// load has returned data.
						GlobalData._taskData_all.addAll(all);
						GlobalData._taskData_finished.addAll(finished);
						GlobalData._taskData_unfinished.addAll(unfinished);
						taskAllTv.setText("全部 " + GlobalData._taskData_all.size());
						taskFinishedTv.setText("已完成 " + GlobalData._taskData_finished.size());
						taskUnfinishedTv.setText("未完成 " + GlobalData._taskData_unfinished.size());


						// These fragments call fresh() after an append, whereas loadData calls
						// setData() after it replaces the lists.
						fragments.get(0).fresh();
						fragments.get(1).fresh();
						fragments.get(2).fresh();
						currentPage++;
						DHJTApplication.hideProgress();
						srl.finishLoadmore();
						srl.finishRefresh();
					}

					@Override
					public void noData() {
						srl.finishLoadmore();
						srl.finishRefresh();
					}

					@Override
					public void onError(Exception e) {
						srl.finishLoadmore();
						srl.finishRefresh();
					}

					@Override
					public void onloadAll() {
						// Once the server reports everything loaded, load-more stays off until the
						// next loadData turns it back on.
						srl.setEnableLoadmore(false);
						ToastUtils.showShort(TaskListActivity.this, "已加载完全部数据");
						srl.finishLoadmore();
						srl.finishRefresh();
					}
				});
	}
}
