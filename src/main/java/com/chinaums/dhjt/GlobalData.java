/*
 * Holds the app's process-wide state as public static fields: server addresses, device and login
 * details, payment progress, merge data, task lists, database names and flags that other classes
 * read and write directly. It also keeps the day's successful orders in a JSON file. readData
 * loads that file into the shared _sucessData object, which maps a yyyyMMdd key to an array of
 * order objects, and returns today's array. saveData, queryDataByItemID and queryDataByVoucherID
 * all go through readData first. createParams builds the common request fields, drawing a
 * persisted message counter from getMessageID, and the remaining helpers show dialogs or read
 * package information.
 */
package com.chinaums.dhjt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.chinaums.dhjt.activity.CombinationOrideActivity;
import com.chinaums.dhjt.activity.StatTodayActivity;
import com.chinaums.dhjt.model.business.TaskData;
import com.chinaums.commondhjt.utils.MyLog;
import com.chinaums.dhjt.utils.SharedPrefrenceUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/*
 * 本类为全局数据类,记录一些所用数据
 * */
@SuppressLint("SimpleDateFormat")
public class GlobalData {
	// 服务器相关
	public static String UrlBase;
	/**
	 * Default geocoding address; StartPageActivity replaces it, as it does UrlBase and XmlUrlBase,
	 * with the GeoUrl entry of app.properties when that entry is non-empty.
	 */
	public static String GEOURLBASE = "http://lbs.example:17005/LbsWebService/addressToCoorAction";

	public static String XmlUrlBase;

	public static String _version;
	public static String _versionCode;
	public static String _versionUrl;
	public static String _siteID;
	public static String _siteName;

	// 基本信息
	public static final String APPNAME = "DhjtApp";
	public static final String OSNAME = "Android";
	public static final String PYHONETYPE = "03";
	public static String APPVERSION = "";
	public static String DEVICEMODEL = "";
	public static String OSVERSION = "";
	public static String DEVICESN = "";
	/**
	 * Sent as id_mobile, and the next field as id_shop, by createParams; both stay empty strings
	 * until assigned elsewhere.
	 */
	public static String _mobileID_for_mpos = "";
	public static String _shopID_for_mpos = "";

	/**
	 * Set to true by StartPageActivity.initSomeData on every launch.
	 */
	public static boolean _isProd_for_mpos;

	// 登录信息
	public static boolean _isLogined;
	public static String _mobile;
	public static String _name;
	public static String LocalDataName_AutoLoginAccount = "AutoLoginUser";
	public static String LocalDataName_AutoLoginPassword = "AutoLoginPasswordMD5";
	public static String LocalDataName_AutoLoginShopName = "AutoLoginShop";

	// 支付进度
	public static BigDecimal _currentMoney;
	public static String _currentVoucherID;
	public static String _currentPayType;
	public static String _currentItemID;
	public static String _billsTID;
	public static String _billsMID;

	/**
	 * Set to true when the OK button of showPayResultDialog is pressed.
	 */
	public static boolean _needReturn = false;

	/* 当前支付方式是否可用 */
	public static boolean _canPayByCash = false;
	public static boolean _canPayByQR = false;
	public static boolean _canPayByCard = false;
	public static boolean _canPayByCB = false;
	public static boolean _canPayByA2 = false;
	public static boolean _canPayByB2 = false;

	// 当前签单方式
	public static int _currentSignForType = 0;
	// 正常签单
	public static final int SIGNFORTYPE_NORMAL = 0;
	// 快捷签单
	public static final int SIGNFORTYPE_QUICK = 1;
	// 合单
	public static final int SIGNFORTYPE_MERGE = 2;
	// 拆单
	public static final int SIGNFORTYPE_SPLIT = 3;

	// 合单需要查询的数据
	public static JSONArray _mergeMessages = new JSONArray();
	// 合单时记录订单号和金额
	public static String _mergeItemID;
	public static BigDecimal _mergeMoney;

	public static long _currentThreadId = 0;
	public static JSONObject _currentMessage = null;

	// 保存成功订单数据的文件名
	public static final String SUCCESSDATAFILENAME = "sucessData.json";

	// for http请求
	public static HttpClient _httpAsyncClient;

	public static final String REPLACEMENTCONTENT = "ReplacementContent";

	// 仅作为输入员工号
	public static String _employeeID = "";
	// 集团扫码结果
	public static String _scanResult = "";

	// 屏幕宽度
	public static int _screenWidth = 0;

	// 分期支持
	// 最大支持多少期
	public static int instalmentNum = 0;
	// 支持的期数
	public static String[] cardPeriods;

	// 保存首次登陆判断
	public static boolean isFristLogin = true;
	public static boolean isUpdate = false;
	public static boolean isFrist = true;
	public static boolean hasSaved;
	public static boolean isPaymentSuccess = false;
	public static boolean isPayretutn = false;
	public static boolean isLanjian = false;
	public static boolean cancle = false;
	// 商品标准列表
	public static String savaStr;

	public static String mapStr;
	// 原始上送metaData
	public static String listStr;
	public static JSONArray adInfo;

	public static String authList;// 权限列表
	/**
	 * Overwritten by every createParams call, so it always holds the reference built for the
	 * latest request.
	 */
	public static String id_ref;
	public static String locationInterval;// 位置传送时间间隔
	public static boolean isSecuritySignOut = false;

	// 商品信息logo
	public static String logo;
	public static String logisticsName;


	// 读取原有数据
	public static JSONArray readData(Context context)
			throws FileNotFoundException {
		// Rebuilds the shared _sucessData cache from the file on each call and returns today's
		// array, or null when any step throws.
		android.content.Context apc = (android.content.Context) context;
		try {
			Date nowDate = new Date();
			FileInputStream fin = null;
			try {
				fin = apc.getApplicationContext().openFileInput(
						SUCCESSDATAFILENAME);
			} catch (FileNotFoundException te) {
				// A missing file resets the cache to an empty object, so entries cached before are
				// dropped and today's key is added below.
				_sucessData = new JSONObject();
				MyLog.d("ReadData", "原有数据文件未发现");
			}
			if (fin != null) {
				// Reads the whole file in one call into a buffer sized by available(), then parses
				// it as UTF-8 JSON.
				byte[] buff = new byte[fin.available()];
				fin.read(buff);
				fin.close();
				String jsonString = new String(buff, "UTF-8");
				_sucessData = new JSONObject(jsonString);
				MyLog.d("ReadData", "打开并读取到原有数据");
			}
			if (_sucessData != null) {
				// 获取今日数据
				String todayStr = new SimpleDateFormat("yyyyMMdd")
						.format(nowDate);
				// Creates an empty array for today when the key is absent, so a successful read
				// never returns null just because no order was saved today.
				if (_sucessData.isNull(todayStr)) {
					_sucessData.put(todayStr, new JSONArray());
				}
				// The returned array is the object stored inside _sucessData, so changes callers
				// make to it are part of what saveData later writes.
				JSONArray temp = _sucessData.getJSONArray(todayStr);
				MyLog.d("ReadData", "今日数据共有" + temp.length() + "条记录");
				MyLog.d("ReadData", "今日数据" + temp.toString());
				return temp;
			} else {
				MyLog.d("ReadData", "原有数据为空");
			}
		} catch (Exception e) {
			MyLog.d("ReadData", "读取数据异常");
			MyLog.log(e);
		}
		return null;
	}

	/**
	 * Merges one order into today's list by its itemid and writes the whole cache back to the
	 * file; it returns true only after the write completes.
	 */
	public static boolean saveData(Context context, JSONObject data) {
		android.content.Context apc = (android.content.Context) context;
		try {
			JSONArray temp = readData(context);
			if (temp != null) {
				boolean replace = true;
				// Every entry with the same itemid is replaced, so duplicates are all overwritten;
				// data without an itemid throws, and the method returns false.
				for (int i = 0; i < temp.length(); i++) {
					JSONObject today = temp.getJSONObject(i);
					String itemID = data.getString("itemid");
					if (itemID.equals(today.getString("itemid"))) {
						temp.put(i, data);
						replace = false;
					}
				}
				if (replace) {
					// The order is appended only when no entry matched, so today's array grows by
					// at most one per call.
					temp.put(data);
				}
				// The serialized string holds every day's key, not just today's, so earlier days
				// survive in the rewritten file.
				String writeTemp = _sucessData.toString();
				FileOutputStream fou = apc.getApplicationContext()
						.openFileOutput(SUCCESSDATAFILENAME, Context.MODE_PRIVATE);
				fou.write(writeTemp.getBytes("UTF-8"));
				fou.flush();
				fou.close();
				return true;
			} else {
				MyLog.d("SaveData", "今日数据为空");
			}
		} catch (Exception e) {
			MyLog.d("SaveData", "保存数据异常");
			MyLog.log(e);
		}
		MyLog.d("SaveData", "保存数据步骤0");
		return false;
	}

	// 原有数据
	public static JSONObject _sucessData = null;

	/**
	 * Searches only today's orders; the stored itemid is trimmed before the comparison but the
	 * argument is not, and a null argument returns null.
	 */
	public static JSONObject queryDataByItemID(Context context, String itemID) {
		try {
			JSONArray temp = readData(context);
			if (temp != null) {
				for (int i = 0; i < temp.length(); i++) {
					JSONObject item = temp.getJSONObject(i);
					if (itemID != null && item.has("itemid")
							&& itemID.equals(item.getString("itemid").trim())) {
						return item;
					}
				}
			}
		} catch (Exception e) {
			MyLog.log(e);
		}
		return null;
	}

	/**
	 * Same search as queryDataByItemID, on the voucherid field; entries without that field are
	 * skipped.
	 */
	public static JSONObject queryDataByVoucherID(Context context,
			String voucherID) {
		try {
			JSONArray temp = readData(context);
			if (temp != null) {
				for (int i = 0; i < temp.length(); i++) {
					JSONObject item = temp.getJSONObject(i);
					if (voucherID != null && item.has("voucherid")
							&& voucherID
									.equals(item.getString("voucherid").trim())) {
						return item;
					}
				}
			}
		} catch (Exception e) {
			MyLog.log(e);
		}
		return null;
	}

	/**
	 * The stored counter is read, incremented and written inside one synchronized method, so
	 * concurrent callers get distinct values; after 999999 it wraps to 0.
	 */
	public static synchronized int getMessageID() {
		int tempID = SharedPrefrenceUtils.getIntgerValue("MessageID");
		tempID++;
		if (tempID > 999999) {
			tempID = 0;
		}
		SharedPrefrenceUtils.setIntgerValue("MessageID", tempID);
		return tempID;
	}

	/**
	 * Builds the fields every request carries: shop and mobile IDs, a six-digit message ID, the
	 * reference ID and the action name.
	 */
	public static List<NameValuePair> createParams(String action) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("id_shop", GlobalData._shopID_for_mpos));
		params.add(new BasicNameValuePair("id_mobile", GlobalData._mobileID_for_mpos));
		DecimalFormat df = new DecimalFormat("000000");
		String MessageID = df.format(getMessageID());
		Date nowDate = new Date();
		// Packs the time as hhmmss, so 14:05:09 gives 140509; with message ID 42, id_ref becomes
		// "000042" + "140509" = "000042140509".
		int TimeVal = (nowDate.getHours() * 10000) + (nowDate.getMinutes() * 100) + nowDate.getSeconds();
		params.add(new BasicNameValuePair("id_message", MessageID));
		id_ref = MessageID + df.format(TimeVal);
		params.add(new BasicNameValuePair("id_ref", id_ref));
		params.add(new BasicNameValuePair("action", action));
		return params;
	}

	public static final String NEED_UPLOAD_DB_NAME = "bills_need_upload_table";
	public static final String NEED_CANCEL_DB_NAME = "bills_need_cancel_table";
	public static final String ORDER_INFO_TABLE = "order_table";
	// 订单暂存缓存表
	public static final String ORDER_QUEUE_TABLE = "oder_queue";

	public static final String ORDER_UPLOAD_TABLE = "pay_upload";

	public static final String PROBLEM_ITEM_HIS_TABLE = "problem_his_table";
	public static final String ORDER_QUEUE_SECONDARY_TABLE = "order_queue_secondary";

	public static final String STAT_SEARCH_HIS_TABLE = "stat_search_his_table";

	public static final String UPLOAD_CANCEL_DB = "upload_cancel.db";

	public static final int UPLOAD_CANCEL_DB_VERSION = 5;

	// 问题单数据
	public static JSONArray _problemItems = new JSONArray();

	// 资料图片尺寸限制
	public static final int PICTUREWIDTH = 768;
	public static final int PICTUREHEIGHT = 1024;

	// 抢单拼单
	public static ArrayList<TaskData> _taskData_all = new ArrayList<TaskData>();// 全部数据
	public static ArrayList<TaskData> _taskData_finished = new ArrayList<TaskData>();// 已完成的数据
	public static ArrayList<TaskData> _taskData_unfinished = new ArrayList<TaskData>();// 未完成的数据

	/**
	 * Shows the hint dialog with no follow-up action.
	 */
	public static Dialog showHintDialog(final Context context, String msg) {
		return showHintDialog(context, msg, null);
	}

	// 提示框
	public static Dialog showHintDialog(final Context context, String msg,
			final Runnable run) {
		// The progress indicator is hidden first, so the hint is not left behind a running
		// spinner.
		DHJTApplication.hideProgress();
		final Dialog dialog = new Dialog(context, R.style.dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_hint);
		((TextView) dialog.findViewById(R.id.text0)).setText("提示");
		((TextView) dialog.findViewById(R.id.text1)).setText(msg);
		dialog.findViewById(R.id.ok).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// The callback runs only after the dialog is dismissed, and only when one
						// was given.
						if (run != null) {
							run.run();
						}
					}
				});

		// An exception from show() is printed and the dialog is still returned to the caller.
		try {
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dialog;
	}

	public static Dialog showPayResultDialog(final Context context, String msg,
			final Activity activity) {

		final Dialog dialog = new Dialog(context, R.style.dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_hint);
		((TextView) dialog.findViewById(R.id.text0)).setText("提示");
		((TextView) dialog.findViewById(R.id.text1)).setText(msg);
		dialog.findViewById(R.id.ok).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						GlobalData._needReturn = true;
						dialog.dismiss();
						// CombinationOrideActivity and StatTodayActivity stay open; any other
						// activity is finished after the dialog closes.
						if(activity instanceof CombinationOrideActivity||activity instanceof StatTodayActivity){

						}else{
							activity.finish();
						}
					}

				});

		dialog.show();
		return dialog;
	}

	// 判断app是否安装
	public static boolean isAvilible(Context context, String packageName) {
		// Scans every installed package and compares names case-insensitively, returning on the
		// first match.
		final PackageManager packageManager = context.getPackageManager();
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
		for (int i = 0; i < pinfo.size(); i++) {
			if (pinfo.get(i).packageName
					.equalsIgnoreCase(packageName))
				return true;
		}
		return false;
	}

	//获取版本名称
	public static String getVersionName(Context context) {
		return getPackageInfo(context).versionName;
	}

	//获取版本号
	public static int getVersionCode(Context context) {
		return getPackageInfo(context).versionCode;
	}

	/**
	 * Returns null when the lookup throws, and the two version getters read their field from that
	 * result.
	 */
	private static PackageInfo getPackageInfo(Context context) {
		PackageInfo pi = null;
		try {
			PackageManager pm = context.getPackageManager();
			pi = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_CONFIGURATIONS);

			return pi;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pi;
	}

	/**
	 * Login-session flags shared across screens.
	 */
	public static boolean isTheSameUser=false; //判断用户是否为同个用户
	public static String userName;//保存当前的用户名
	public static boolean query=false;//控制定时发送是否执行
	public static boolean isPre=false;//判断账号是否已经有登录用户
}
