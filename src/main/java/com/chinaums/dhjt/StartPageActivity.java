/*
 * Runs the launch screen. On a device where checkRoot() reports true it shows a blocking message
 * and closes. Otherwise it configures analytics and clears stored preferences when the app version
 * changed. It then loads server addresses from app.properties into GlobalData, clears order tables
 * on a new day and requests runtime permissions. Once permissions are reported, it initializes
 * common data, waits about three seconds, shows the privacy text until it has been accepted once,
 * and then opens LoginActivity and finishes. cancelCache must run before initSomeData, because
 * clearOrderData reads the sp preferences that cancelCache assigns.
 */
package com.chinaums.dhjt;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * 类描述：启动页面
 */
@SuppressLint("SimpleDateFormat")
public class StartPageActivity extends BaseActivity {
	/**
	 * Preferences file "time"; it holds the day of the last launch and the "star" value.
	 */
	private SharedPreferences sp;
	private OrderDao dao;
	private OrderQueueDao queueDao;
	private TextView tv_version;
	private Properties pro;
	private SearchHisDao searchHisDao;

	private String urlBase;
	private String xmlUrlBase;

	/**
	 * Stored as the string "2" under "pri_version" once the privacy dialog's callback runs.
	 */
	private int priVersion = 2; //当前隐私协议版本
	String title = "温馨提示";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The OK button does nothing itself; the dismiss listener finishes the activity, so
		// closing the dialog any way ends the app screen, and the return skips all setup.
		if (checkRoot()) {
			final AlertDialog mAlertDialog2 = new AlertDialog.Builder(this).setMessage("当前设备已被ROOT，无法使用本程序").setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			}).create();
			mAlertDialog2.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					StartPageActivity.this.finish();
				}
			});
			mAlertDialog2.show();
			return;
		}
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.start_page);
		getWindow().setBackgroundDrawable(null);
		tv_version = (TextView) findViewById(R.id.tv_version);
		// Analytics setup: normal scenario, encrypted reporting and a 100000 ms session
		// continuation interval.
		MobclickAgent
				.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);

		// 对友盟的数据进行加密处理
		MobclickAgent.enableEncrypt(true);

		//session连接间隔时间
		MobclickAgent.setSessionContinueMillis(100000);
		// Order matters here: cancelCache assigns sp, which clearOrderData, called from
		// initSomeData, needs.
		cancelCache();
		initSomeData();
		// If the package lookup fails, the version label keeps its layout default.
		try {
			tv_version.setText("当前版本："
					+ getPackageManager().getPackageInfo(getPackageName(),
					PackageManager.GET_GIDS).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Requested last, so navigation can only start after the data setup above.
		beginRequsetPermissions();

	}

	/**
	 * hasPermission proceeds even when isAll is false, so a partial grant still continues. The
	 * denial callback is empty, so nothing moves past the start page from a denial alone.
	 */
	private void beginRequsetPermissions() {
		XXPermissions.with(this)
				.permission(
						"android.permission.ACCESS_FINE_LOCATION",
						"android.permission.ACCESS_COARSE_LOCATION",
						"android.permission.CALL_PHONE",
						"android.permission.CAMERA",
						"android.permission.WRITE_EXTERNAL_STORAGE",
						"android.permission.BLUETOOTH",
						"android.permission.CHANGE_WIFI_STATE",
						"android.permission.BLUETOOTH_ADMIN",
						"android.permission.ACCESS_WIFI_STATE",
						"android.permission.READ_PHONE_STATE")
				.request(new OnPermission() {

					@Override
					public void hasPermission(List<String> granted, boolean isAll) {
						DHJTApplication.getContext().initCommonData();
						goMainActivity();
					}

					@Override
					public void noPermission(List<String> denied, boolean quick) {
					}
				});
	}

	/**
	 * Compares the current version name with the one saved in "appInfo". On a mismatch, including
	 * the first run when nothing is saved yet, it clears SharedPrefrenceUtils data, then saves the
	 * current version.
	 */
	private void cancelCache() {
		sp = getSharedPreferences("time", Service.MODE_PRIVATE);

		// The settings must be assigned before clearData is called, so the clear acts on the
		// "com.chinaums" preferences.
		SharedPrefrenceUtils.settings = getSharedPreferences(
				"com.chinaums", Service.MODE_PRIVATE);

		SharedPreferences sharedPre = getSharedPreferences("appInfo",
				Service.MODE_PRIVATE);
		String appVersonName = GlobalData.getVersionName(this);

		MyLog.i("lg", "StartPageActivityForEms  appVersonName ==" + appVersonName
				+ "sp version" + sharedPre.getString("appVersion", ""));
		if (!appVersonName.equals(sharedPre.getString("appVersion", ""))) {
			MyLog.i("lg", "数据清除");
			SharedPrefrenceUtils.clearData();
		}
		SharedPreferences.Editor edit = sharedPre.edit();
		edit.putString("appVersion", GlobalData.getVersionName(this));
		edit.commit();
	}

	private void initSomeData() {
		SharedPrefrenceUtils.settings = getSharedPreferences("com.chinaums",
				Context.MODE_PRIVATE);

		pro = new Properties();
		try {
			// If the asset cannot be read, the properties stay empty and the checks below leave
			// every GlobalData address unchanged.
			InputStream is = getAssets().open("app.properties");
			pro.load(is);
		} catch (IOException e) {
			e.printStackTrace();
		}
		urlBase = pro.getProperty("UrlBase");
		xmlUrlBase = pro.getProperty("XmlUrlBase");
		if (!TextUtils.isEmpty(urlBase)) {
			GlobalData.UrlBase = urlBase;
		}

		if (!TextUtils.isEmpty(xmlUrlBase)) {
			GlobalData.XmlUrlBase = xmlUrlBase;
		}
		if (!TextUtils.isEmpty(pro.getProperty("GeoUrl"))) {
			GlobalData.GEOURLBASE = pro.getProperty("GeoUrl");
		}

		GlobalData._isProd_for_mpos = true;
		clearOrderData();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The "showed_pri" flag is read once here and captured by the callbacks below.
	 */
	private void goMainActivity() {

		//获取当前隐私协议提示是否弹出过
		final boolean firstLoad = SharedPrefrenceUtils.getBooleanValue("showed_pri");
		// The opacity goes from 1.0 to 1.0, so nothing visibly changes; the animation acts only as
		// a 3000 ms timer through its end callback.
		AlphaAnimation animation = new AlphaAnimation(1.0f, 1.0f);
		animation.setDuration(3000l);

		String localPri = null;
		// Reads the privacy text asset in 1024-byte chunks and decodes it as UTF-8; on an
		// IOException the text stays null and null is passed to the dialog.
		try {
			InputStream is = getAssets().open("welcome_pri_content");
			byte[] buffer = new byte[1024];
			int n = -1;
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			while ((n = is.read(buffer)) != -1) {
				outputStream.write(buffer, 0, n);
			}
			is.close();
			outputStream.close();
			localPri = new String(outputStream.toByteArray(), "utf-8");
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// A final copy is needed because the anonymous listener cannot capture localPri, which is
		// assigned more than once.
		final String finalLocalPri = localPri;
		LinearLayout startPage = (LinearLayout) findViewById(R.id.startPage);
		// Both branches treat the "showed_pri" flag alike. Without the layout, the dialog is shown
		// at once when the flag is false; otherwise, it is shown after the animation when the flag is false.
		if (startPage == null) {
			if (!firstLoad) {
				// The Runnable, when run, records that the dialog was shown and the privacy
				// version, then moves on to login.
				showUpdatePrivateDialog(title, localPri, new Runnable() {
					@Override
					public void run() {
						SharedPrefrenceUtils.setBooleanValue("showed_pri", true);
						SharedPrefrenceUtils.setStringValue("pri_version", "" + priVersion);
						startMainActivity();
					}
				});
			}
			else {
				startMainActivity();
			}
		} else {
			startPage.startAnimation(animation);

			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (!firstLoad) {
						showUpdatePrivateDialog(title, finalLocalPri, new Runnable() {
							@Override
							public void run() {
								SharedPrefrenceUtils.setBooleanValue("showed_pri", true);
								SharedPrefrenceUtils.setStringValue("pri_version", "" + priVersion);
								startMainActivity();
							}
						});
					} else {
						startMainActivity();
					}
				}
			});
		}
	}

	/**
	 * Finishing after the start removes the launch screen, so Back from the login screen does not
	 * return here.
	 */
	private void startMainActivity() {
		DHJTApplication.getContext().initSDK();
		Intent intent = new Intent(StartPageActivity.this, LoginActivity.class);
		startActivity(intent);
		StartPageActivity.this.finish();
	}

	/*
	 * 每日首次启动时清除订单数据
	 */
	private void clearOrderData() {
		// Compares only the day of the month with the stored "_lastlogin_time". The default is
		// today, so the first launch clears nothing; for example, stored "14" and today "15" clear
		// the order, queue and search-history tables.
		Date nowDate = new Date();
		String string = "dd";
		SimpleDateFormat sim = new SimpleDateFormat(string);
		String today = sim.format(nowDate);
		// 获得上次登录时间
		if (!today.equals(sp.getString("_lastlogin_time", today))) {
			dao = new OrderDao(getApplicationContext());
			dao.clear();
			queueDao = new OrderQueueDao(getApplicationContext(),
					GlobalData.UPLOAD_CANCEL_DB_VERSION);
			queueDao.clear();
			searchHisDao = new SearchHisDao(getApplicationContext());
			searchHisDao.clear();
		}
		// Today's day is saved and "star" is reset to 0 on every launch, whether or not anything
		// was cleared.
		sp.edit().putString("_lastlogin_time", today).commit();
		sp.edit().putInt("star", 0).commit();
	}
}
