/*
 * Serves as the launch screen. It goes fullscreen, sets up analytics, resets stored preferences
 * when the installed version name differs from the saved one, and applies URL overrides from an
 * asset properties file. It also clears order, queue and search history when the day of month has
 * changed since the last launch. It then requests location, phone, camera, Bluetooth and Wi-Fi
 * permissions. Only when the grant callback fires does it initialise mpos and common data on the
 * application and hand over to LoginActivity. The sp field is set in cancelCache and read in
 * clearOrderData, so that order of calls matters.
 */
package com.chinaums.dhjt;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chinaums.dhjt.activity.BaseActivity;
import com.chinaums.dhjt.activity.LoginActivity;
import com.chinaums.dhjt.api.dao.OrderDao;
import com.chinaums.dhjt.api.dao.OrderQueueDao;
import com.chinaums.dhjt.api.dao.SearchHisDao;
import com.chinaums.commondhjt.utils.MyLog;
import com.chinaums.dhjt.utils.SharedPrefrenceUtils;
import com.hjq.permissions.OnPermission;
import com.hjq.permissions.XXPermissions;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;

@SuppressLint("SimpleDateFormat")
public class StartPageActivityForEms extends BaseActivity{

	/**
	 * Preferences file "time", holding the last launch day and the "star" value; it stays null
	 * until cancelCache assigns it.
	 */
	private SharedPreferences sp;
	private OrderDao dao;
	private OrderQueueDao queueDao;
	private SearchHisDao searchHisDao;
	private TextView tv_version;

	private Properties pro;
	private String urlBase,xmlUrlBase;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.start_page);
		getWindow().setBackgroundDrawable(null);
        tv_version = (TextView) findViewById(R.id.tv_version);

		//开启SDK的加密传输
		MobclickAgent.enableEncrypt(true);
		// 设置session的间隔时长，单位毫秒
		MobclickAgent.setSessionContinueMillis(1000*100);

		cancelCache();//清除缓存
		initSomeData();
		//申请权限

		beginRequsetPermissions();
		//获取当前版本号
		try {
			tv_version.setText("当前版本："+getPackageManager().getPackageInfo(getPackageName(),
					256).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The grant callback ignores isAll, so login opens even if only some permissions were granted;
	 * on denial nothing happens and the splash screen stays open.
	 */
	private void beginRequsetPermissions() {
		XXPermissions.with(this)
				.permission(
						Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.ACCESS_COARSE_LOCATION,
						Manifest.permission.CALL_PHONE,
						Manifest.permission.CAMERA,

						Manifest.permission.BLUETOOTH,
						Manifest.permission.CHANGE_WIFI_STATE,
						Manifest.permission.BLUETOOTH_ADMIN,
						Manifest.permission.ACCESS_WIFI_STATE,
						Manifest.permission.READ_PHONE_STATE

				)
				.request(new OnPermission() {
					@Override
					public void hasPermission(List<String> granted, boolean isAll) {
						//申请定位权限，蓝牙相关权限；初始化mpos sdk
						DHJTApplication.getContext().initMpos();
						DHJTApplication.getContext().initCommonData();
						startMainActivity();
					}

					@Override
					public void noPermission(List<String> denied, boolean quick) {
					}
				});
	}


	/**
	 * On first launch the stored "appVersion" is the empty default, so data is cleared then too.
	 * SharedPrefrenceUtils.settings is pointed at the "com.chinaums" file before clearData runs.
	 * The current version is saved afterwards, so later launches of the same version keep their
	 * data.
	 */
	@SuppressLint("CommitPrefEdits")
	private void cancelCache() {
		sp = getSharedPreferences("time", 0);
		SharedPrefrenceUtils.settings = getSharedPreferences("com.chinaums", Activity.MODE_PRIVATE);
		final SharedPreferences appMsg = getSharedPreferences("appInfo", Context.MODE_PRIVATE);

		//判断是否清除数据
		String appVersonName = GlobalData.getVersionName(this);
		MyLog.i("lg","StartPageActivityForEms  appVersonName =="+appVersonName+"sp version"+ appMsg.getString("appVersion", ""));
		if(!appVersonName.equals(appMsg.getString("appVersion", ""))){
			//需清除数据
			MyLog.i("lg","数据清除");
			SharedPrefrenceUtils.clearData();
		}
		Editor ed = appMsg.edit();
		ed.putString("appVersion", GlobalData.getVersionName(this));
		ed.commit();
	}

	private void initSomeData() {
		SharedPrefrenceUtils.settings = getSharedPreferences("com.chinaums", Activity.MODE_PRIVATE);
		pro = new Properties();
		try {
			InputStream input = this.getAssets().open("app.properties");
			pro.load(input);
		} catch (IOException e) {
			e.printStackTrace();
		}

		urlBase=pro.getProperty("UrlBase");
		xmlUrlBase=pro.getProperty("XmlUrlBase");
		// A missing key gives null, which TextUtils.isEmpty treats as empty, so GlobalData keeps
		// its existing value.
		if(!TextUtils.isEmpty(urlBase)) GlobalData.UrlBase =urlBase;
		if(!TextUtils.isEmpty(xmlUrlBase)) GlobalData.XmlUrlBase =xmlUrlBase;

		// mpos固定走生产环境
		GlobalData._isProd_for_mpos = true;
		clearOrderData();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Holds the screen for 3000 ms with an alpha animation from 1 to 1, which changes nothing
	 * visibly, then opens login when it ends; without the startPage layout it goes straight on.
	 */
	private void goMainActivity() {
		AlphaAnimation ap = new AlphaAnimation(1, 1);
		ap.setDuration(3000);
		LinearLayout linearLayout = (LinearLayout) this
				.findViewById(R.id.startPage);

		if (linearLayout == null) {
			this.startMainActivity();
		} else {
			linearLayout.startAnimation(ap);
			ap.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					StartPageActivityForEms.this.startMainActivity();
				}
			});
		}
	}

	private void startMainActivity() {
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}

	/**
	 * Only the day of month is stored, so "05" saved last time and "06" now clears all three
	 * stores. On first launch the default equals today, so nothing is cleared. Today's value is
	 * saved in both cases.
	 */
	private void clearOrderData() {
		String c = new SimpleDateFormat("dd").format(new Date());
		MyLog.e("van...ddd", c);
		String last = sp.getString("_lastlogin_time", c);
		MyLog.e("van...dddlast", last);
		if (!c.equals(last)) {
			dao = new OrderDao(getApplicationContext());
			dao.clear();
			queueDao = new OrderQueueDao(getApplicationContext(), 5);
			queueDao.clear();
			searchHisDao = new SearchHisDao(getApplicationContext());
			searchHisDao.clear();
		}
		sp.edit().putString("_lastlogin_time", c).commit();

		sp.edit().putInt("star", 0).commit();
	}

}
