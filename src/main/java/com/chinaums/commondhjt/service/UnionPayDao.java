/*
 * Runs payments, cancellations, history queries, settlement printing and the "licens" flows for
 * logistics orders. It combines three back ends: mLogisticsDao places or looks up an order,
 * HttpAsyncConnection posts action-coded requests to ServerParams.getUrl(), and MyService takes a
 * Bundle signed by SignUtil to the UMS payment service. A typical pay call places the order, then
 * startPayOrder reads the order JSON, checks the amount and picks the merchant and terminal ids.
 * It then either uploads a cash record to the server or signs a card or POSMPAY request for
 * MyService.pay. Every operation is asynchronous and reports through the caller's callback.
 * Merchant, terminal, employee and site values are read from the ServerParams singleton at call
 * time, so they must be set before any call.
 */
package com.chinaums.commondhjt.service;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.chinaums.commondhjt.Exception.NoShopIdException;
import com.chinaums.commondhjt.aidl.MyService;
import com.chinaums.commondhjt.bean.BaseHistoryBean;
import com.chinaums.commondhjt.bean.HistoryBean;
import com.chinaums.commondhjt.bean.QueryHistoryBean;
import com.chinaums.commondhjt.bean.SumInfo;
import com.chinaums.commondhjt.model.Action;
import com.chinaums.commondhjt.model.ArtificialSendCallback;
import com.chinaums.commondhjt.model.AutoQuickPayCallBack;
import com.chinaums.commondhjt.model.BalanceQueryCallBack;
import com.chinaums.commondhjt.model.CancelCallback;
import com.chinaums.commondhjt.model.DHJTCallBack;
import com.chinaums.commondhjt.model.EditpasswordCallback;
import com.chinaums.commondhjt.model.LicensListener;
import com.chinaums.commondhjt.model.MergeCallback;
import com.chinaums.commondhjt.model.PayOrderCallBack;
import com.chinaums.commondhjt.model.QueryCallBack;
import com.chinaums.commondhjt.model.QueryHistroyCallback;
import com.chinaums.commondhjt.model.ServerParams;
import com.chinaums.commondhjt.net.HttpAsyncConnection;
import com.chinaums.commondhjt.utils.CommonUtils;
import com.chinaums.commondhjt.utils.MyLog;
import com.chinaums.commondhjt.utils.ResultUtil;
import com.chinaums.commondhjt.utils.SignUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no state between calls apart from mCtx, mLogisticsDao and handler; each public method
 * builds its request from its arguments and from ServerParams at the time it runs.
 */
@SuppressLint("SimpleDateFormat")
public class UnionPayDao {
	/**
	 * Used as the context for createParams in printBalance and in both queryHistory overloads; the
	 * other server requests take DHJTManager's context instead.
	 */
	private Context mCtx;
	/**
	 * Read from the DHJTManager singleton once, in the constructor, so DHJTManager must already
	 * hold its LogisticsDao when this object is built; payInNormal, payInQuick, payInSplit and
	 * licens place or look up orders through it.
	 */
	private final LogisticsDao mLogisticsDao;
	/**
	 * ERROR_MSG and ERROR_CODE are the keys of the failure Bundle built when SignUtil cannot sign
	 * a cancel request.
	 */
	public static final String ERROR_MSG = "errorMsg";
	public static final String ERROR_CODE = "errorCode";
	public static final int CODE_PAY_ERROR = 1;
	public static final int CODE_QUERY_ERROR = 2;
	/**
	 * Written under ERROR_CODE by both cancel paths when signing fails.
	 */
	public static final int CODE_SIGN_FAIL = 3;

	/**
	 * Log tag used by payInSplit.
	 */
	private String Tag = "UnionPayDao";
	public UnionPayDao(Context ctx) {
		mCtx = ctx;
		mLogisticsDao = DHJTManager.getInstance().mLogisticsDao;
	}

	/**
	 * Places a normal order through mLogisticsDao.place and, unless payType is "CB", pays it with
	 * startPayOrder using signForType 0. The caller's params are copied into a new ContentValues
	 * first, so the caller's object is not changed; paytype and itemid then replace any keys of
	 * the same name.
	 */
	public void payInNormal(final String payType, final String itemId, final int instalmentNum, ContentValues params, final PayOrderCallBack callBack) {
		final ContentValues cv = new ContentValues();
		if (params!=null) {
			cv.putAll(params);
		}
		cv.put("paytype", payType);
		cv.put("itemid", itemId);
		mLogisticsDao.place(payType, cv, new QueryCallBack() {

			@Override
			public void onSuccess(String str) {

				// For "CB" the place reply is itself the result: each top-level key is copied as a
				// string into a Bundle and handed to onPaySuccess with no UMS or cash step. A
				// malformed reply goes to onFail with the parser's message.
				if (payType.equals("CB")){
					Bundle bundle = new Bundle();
					try {
						JSONObject json = new JSONObject(str);
						for (Iterator iterator = json.keys(); iterator.hasNext();) {
							String key = (String) iterator.next();
							bundle.putString(key, json.optString(key));
						}
						callBack.onPaySuccess(bundle);
					} catch (JSONException e) {
						e.printStackTrace();
						callBack.onFail(e.getMessage());
					}
					return;
				}

				try {
					String status = new JSONObject(str).optString("status");

					// The amount to pay defaults to the order's own money from the reply and is
					// replaced by the caller's actualmoney when that is non-empty. For example, an
					// order of 100.00 with actualmoney 95.00 is paid as 95.00, and startPayOrder
					// then checks that against the order's modify_amt rule.
					String money = new JSONObject(str).optString("money");
					cv.put("money", money);

					String actualMoney = cv.getAsString("actualmoney");
					if (!TextUtils.isEmpty(actualMoney)) {
						cv.put("money", actualMoney);
					}
					startPayOrder(instalmentNum, cv, str, 0, callBack);
				} catch (JSONException e) {
					e.printStackTrace();
					callBack.onFail("订单数据解析失败");
				}

			}

			@Override
			public void onFail(String msg) {
				callBack.onFail(msg);
			}

			@Override
			public void onNetError() {
				callBack.onNetError();
			}
		});
	}

	/**
	 * signForType: 0 normal, 1 quick, 2 merge, 4 split
	 */
	private String startPayOrder(final int instalmentNum, ContentValues params, final String str, int signForType, final PayOrderCallBack call) {
		// Reads the fields the pay step needs from params. selfsignfor is taken as 0 when it is
		// absent or empty, and it is only used if the payment turns out to be cash.
		String itemid = params.getAsString("itemid");
		String paytype = params.getAsString("paytype");
		int selfsignfor = Integer.parseInt(TextUtils.isEmpty(params.getAsString("selfsignfor")) ? "0" : params.getAsString("selfsignfor"));
		String signfor = params.getAsString("signfor");
		String memo = params.getAsString("memo");
		String money = params.getAsString("money");
		// str is the order JSON: the reply of the place step, or ServerParams.globalQueryData when
		// reached through payOrder. If it cannot be parsed, the flow stops with onFail and nothing
		// is charged.
		JSONObject order = null;
		try {
			order = new JSONObject(str);
		} catch (JSONException e1) {
			e1.printStackTrace();
			call.onFail("单号查询数据读取失败");
			return paytype;
		}
		// Both amounts are parsed before the modify_amt check runs; an empty or non-numeric
		// money in the order or in params is reported through call.onFail.
		BigDecimal ordermoney;
		BigDecimal targetmoney;
		try {
			ordermoney = new BigDecimal(order.optString("money"));
			targetmoney = new BigDecimal(money);
		} catch (NumberFormatException | NullPointerException e) {
			e.printStackTrace();
			call.onFail("订单金额读取失败");
			return paytype;
		}
		// modify_amt in the order limits how far the paid amount may differ from the order amount.
		// "2" fails when the target is above the order (order 100, target 120 gives -20 < 0). "3"
		// fails when it is below (order 100, target 80 gives 20 > 0). Any other or empty value, or
		// an empty money, skips the check.
		String biaoshi = order.optString("modify_amt");
		if (!TextUtils.isEmpty(biaoshi) && !TextUtils.isEmpty(money)) {
			targetmoney = new BigDecimal(money);
			if ("2".equals(biaoshi)) {
				if (ordermoney.subtract(targetmoney).floatValue() < 0) {
					call.onFail("实收金额应小于或等于代收款金额");
					return paytype;
				}
			} else if ("3".equals(biaoshi)) {
				if (ordermoney.subtract(targetmoney).floatValue() > 0) {
					call.onFail("实收金额应大于或等于代收款金额");
					return paytype;
				}
			}
		}
		// The order's mer_order_id becomes the UMS merOrderId. Without one, a value of the form
		// yyyyMMdd-itemid is built from today's date, which is the same shape getOutTradeNo
		// returns.
		String outTradeNo = order.optString("mer_order_id");
		if (outTradeNo.length() == 0) {
			outTradeNo = new SimpleDateFormat("yyyyMMdd-").format(System.currentTimeMillis()) + itemid;
		}

		String billssn = "";

		// seqno is sent as the UMS memo for non-cash payments and as the seqno of the cash record.
		billssn = order.optString("seqno");

		String tenantno = "";
		String posno = "";

		tenantno = order.optString("liquidate_tenantno");
		posno = order.optString("liquidate_posno");

		// fall back to the logged-in merchant and terminal when the order has no liquidation terminal
		String billsMID = ServerParams.getInstance()._shopID_for_mpos;
		String billsTID = ServerParams.getInstance()._mobileID_for_mpos;
		// Both overrides depend only on posno being non-empty, so liquidate_tenantno replaces the
		// merchant id only when the order also names a liquidation terminal.
		if (!posno.isEmpty()) {
			billsMID = tenantno;
		}
		if (!posno.isEmpty()) {
			billsTID = posno;
		}

		// Pay type "01" is recorded as cash on the server by uploadCash, whose action follows
		// signForType. Every other type is charged through the UMS service, where "88" is sent as
		// POSMPAY and the rest as BANKCARD.
		if (paytype.equals("01")) {
			uploadCash(itemid, order.optString("seqno"), targetmoney.toString(), signForType, selfsignfor, signfor, memo, call);
		} else {
			// The UMS path sends money as it stands in params, with outTradeNo as merOrderId and
			// the order seqno as memo. A UMS timeout reaches the caller as onNetError, the same as
			// a network failure.
			payOrderWithUms(outTradeNo, money, paytype, billssn, billsMID, billsTID, ServerParams.getInstance()._employeeID, instalmentNum, new AutoQuickPayCallBack() {

				@Override
				public void onFail(String msg) {
					call.onFail(msg);
				}

				@Override
				public void onSuccess(Bundle bundle) {
					call.onPaySuccess(bundle);
				}

				@Override
				public void onNetError() {
					call.onNetError();
				}

				@Override
				public void onTimeOut() {
					call.onNetError();
				}

			});
		}
		// The return value only echoes paytype; the outcome of the payment travels through call.
		return paytype;
	}

    /**
     * Follows the same flow as payInNormal but through mLogisticsDao.quickPlace, with signForType
     * 1. totalMoney is written into money up front and is not replaced by the reply, so the
     * caller's total is what startPayOrder pays and checks against the order.
     */
    public void payInQuick(final String paytype, final String itemId, String totalMoney,final int instalmentNum, ContentValues params, final PayOrderCallBack callBack){
		final ContentValues cv = new ContentValues();
		if (params!=null) {
			cv.putAll(params);
		}
		cv.put("itemid", itemId);
		cv.put("money",""+totalMoney);
		cv.put("paytype",paytype);
		mLogisticsDao.quickPlace(paytype,cv,new QueryCallBack() {
			@Override
			public void onSuccess(String str) {
				// "CB" hands the quick-place reply back as a string Bundle without paying, as in
				// payInNormal.
				if (paytype.equals("CB")){
					Bundle bundle = new Bundle();
					try {
						JSONObject json = new JSONObject(str);
						for (Iterator iterator = json.keys(); iterator.hasNext();) {
							String key = (String) iterator.next();
							bundle.putString(key, json.optString(key));
						}
						callBack.onPaySuccess(bundle);
					} catch (JSONException e) {
						e.printStackTrace();
						callBack.onFail(e.getMessage());
					}
					return;
				}
				startPayOrder(instalmentNum, cv, str, 1, callBack);
			}

			@Override
			public void onFail(String msg) {
				callBack.onFail(msg);
			}

			@Override
			public void onNetError() {
				callBack.onNetError();
			}
		});
    }

	/**
	 * Packs the map into a length-prefixed string: "sum", a two-digit entry count, then for each
	 * entry the key, a two-digit getLength(value) and the value. For example {"abc":"xy"} gives
	 * "sum01abc02xy". Every key must be exactly three characters or a RuntimeException naming the
	 * key is thrown. A null or empty map gives "", and entries follow the map's iteration order.
	 */
	private String parseMemo(Map<String, String> map) {
		String res = "";
		if (map != null && map.size() != 0) {
			DecimalFormat df = new DecimalFormat("00");
			Iterator<String> it = map.keySet().iterator();

			int sum = 0;
			while (it.hasNext()) {
				String key = it.next();
				String value = map.get(key);
				if (key.length() != 3) {
					throw new RuntimeException(key + "参数不合法，键长必须为3");
				}

				++sum;
				res = res + key + df.format(this.getLength(value)) + value;
			}

			res = "sum" + df.format((long) sum) + res;
			return res;
		} else {
			return "";
		}
	}

	/**
	 * Counts width rather than chars: each character in the range 一 to 龥 counts as two and every
	 * other character as one. For example, "中文ab" gives 2+2+1+1 = 6.
	 */
	private int getLength(String s) {
		int valueLength = 0;

		for (int i = 0; i < s.length(); ++i) {
			String temp = s.substring(i, i + 1);
			if (temp.matches("[一-龥]")) {
				valueLength += 2;
			} else {
				++valueLength;
			}
		}

		return valueLength;
	}
	/**
	 * Builds a JSON record of a payment from a UMS result bundle. time is parsed as a JSON object
	 * that supplies payType, signForType and seqno, status is stored under itemid, and memo is
	 * copied as given. The record's date is the bundle's dealDate read as yyyy-MM-dd HH:mm:ss and
	 * written as yyyyMMdd; the current time is used when dealDate does not parse. JSON errors are
	 * only printed.
	 */
	public void savePayData2Json(String status, String time, String memo, Bundle bundle) {
		JSONObject jo = new JSONObject();

		try {
			String payTimeStr = bundle.getString("dealDate");
			long payTime = System.currentTimeMillis();

			try {
				payTime = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).parse(payTimeStr).getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}

			JSONObject json = new JSONObject(time);
			Map<String, Object> resultMap = new HashMap();
            Object value;
            for (String key : bundle.keySet()) {
                value = bundle.get(key);
                resultMap.put(key, value);
            }
            // The whole result bundle is serialized by Gson into one string stored under "result".
            jo.put("result", new Gson().toJson(resultMap));

            jo.put("date", (new SimpleDateFormat("yyyyMMdd")).format(payTime));
            jo.put("payType", json.optInt("payType"));
            // getInt and getString throw when signForType or seqno is missing, which skips the
            // remaining puts. payType uses optInt and becomes 0 when it is absent.
            jo.put("signForType", json.getInt("signForType"));
            jo.put("itemid", status);
            jo.put("seqno", json.getString("seqno"));
            jo.put("memo", memo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Cancels by item id alone, which is the same as calling the overload below with null params.
     */
    public void cancelTransaction(final String itemId, final CancelCallback callBack) {
		cancelTransaction(itemId, (ContentValues)null, callBack);
	}

	/**
	 * Cancels a transaction described by a history record. A ref_no ending in "N" (in either case)
	 * goes through continueCancel's server path, using the bean serialized to JSON by Gson. Other
	 * records go to the UMS cancel service with the record's merchant and terminal ids, or the
	 * logged-in ones when those are empty.
	 */
	public void cancelTransaction(BaseHistoryBean bean, final CancelCallback callback) {
		if (!TextUtils.isEmpty(bean.ref_no) && bean.ref_no.toUpperCase().endsWith("N")) {
			String jsonStr = (new Gson()).toJson(bean);
			continueCancel(jsonStr, callback);
		} else {
			Bundle bundle = new Bundle();
			bundle.putString("billsMID", TextUtils.isEmpty(bean.mer_id)?ServerParams.getInstance()._shopID_for_mpos : bean.mer_id);
			bundle.putString("billsTID", TextUtils.isEmpty(bean.term_id)?ServerParams.getInstance()._mobileID_for_mpos : bean.term_id);
			// The UMS order id is preferred and the merchant order id is used only when it is
			// empty. With neither, the cancel fails before any signing.
			if (!TextUtils.isEmpty(bean.ums_order_id)) {
				bundle.putString("orderId", bean.ums_order_id);
			}else if (!TextUtils.isEmpty(bean.mer_order_id)){
				bundle.putString("merOrderId", bean.mer_order_id);
			}else {
				callback.onCancelFail(ResultUtil.getUtil().createPayFailBundle("订单信息查询失败（无银商订单号与商户订单号）"));
				return;
			}
			bundle.putString("operator",  ServerParams.getInstance()._employeeID);
			bundle.putString("memo", bean.seqno);
			// Only pay_type "02" is sent as BANKCARD; every other value is sent as POSMPAY.
			bundle.putString("payType", bean.pay_type.equals("02")?"BANKCARD":"POSMPAY");
			// The bundle must carry a SignUtil signature before MyService receives it. A signing
			// failure reports CODE_SIGN_FAIL, with the message under ERROR_MSG.
			SignUtil.getUtil().sign(bundle, new HttpAsyncConnection.CallbackListener() {
				@Override
				public void callBack(String sign) {
					bundle.putString("sign",sign);
					new MyService().cancelTransaction(bundle,new MyService.MyListener() {
						@Override
						public void umsServiceResult(Bundle bundle) {
							MyLog.e("撤销",bundle.toString());
							String status = bundle.getString("cancelStatus");
							// cancelStatus decides the outcome. "success" hands the service bundle
							// itself to onCancelSuccess, "timeout" becomes a query-fail bundle
							// with a network message, and any other status carries the service's
							// resultInfo.
							if ("success".equals(status)) {
								JSONObject jsonObject = new JSONObject();
								for(String key:bundle.keySet()){
									try {
										jsonObject.put(key,bundle.get(key));
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								callback.onCancelSuccess(bundle);
							} else if ("timeout".equals(status)) {
								Bundle res = ResultUtil.getUtil().createQueryFailBundle("网络请求失败");
								callback.onCancelFail(res);
							} else {
								Bundle res = ResultUtil.getUtil().createQueryFailBundle(bundle.getString("resultInfo"));
								callback.onCancelFail(res);
							}
						}
					});
				}

				@Override
				public void onFail(String msg, Throwable err) {
					Bundle bundle = new Bundle();
					bundle.putInt(ERROR_CODE, CODE_SIGN_FAIL);
					bundle.putString(ERROR_MSG, msg);
					callback.onCancelFail(bundle);
				}
			});
		}
	}
    /**
     * Looks up today's record for itemid with queryHistory and cancels it through continueCancel.
     * Only the first record of the returned array is used. onQueryCancelOk receives that record
     * before the cancel request starts, so the caller hears about the lookup even when the cancel
     * itself later fails.
     */
    public void cancelTransaction(final String itemid, ContentValues params, final CancelCallback callBack){
		QueryHistoryBean historyBean = new QueryHistoryBean();
		historyBean.itemid = itemid;
		// The lookup covers only today's trans_date and sends no start or end date, so
		// queryHistory uses action P099. A transaction from another day is not found, and
		// queryHistory's no-records failure ends the cancel.
		historyBean.trans_date = new SimpleDateFormat("yyyyMMdd").format(System.currentTimeMillis());
		queryHistory(historyBean, new QueryHistroyCallback() {
			@Override
			public void onSuccess(String str) {
				try {
					// An empty reply and an unparsable reply both end in the same "cancel data
					// query failed" bundle under "msg".
					if (!TextUtils.isEmpty(str)) {
						JSONObject jsonObject = new JSONArray(str).getJSONObject(0);
						String trans_type = jsonObject.optString("trans_type");
						// 	01:消费	02:撤销
						if (trans_type.equals("01")) {
							callBack.onQueryCancelOk(jsonObject);
							continueCancel(jsonObject.toString(),callBack);
						}else {
							Bundle bundle = new Bundle();
							bundle.putString("msg","该订单已被撤销");
							callBack.onCancelFail(bundle);
						}
					} else {
						Bundle bundle = new Bundle();
						bundle.putString("msg","撤销数据查询失败");
						callBack.onCancelFail(bundle);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Bundle bundle = new Bundle();
					bundle.putString("msg","撤销数据查询失败");
					callBack.onCancelFail(bundle);
				}
			}

			@Override
			public void onFail(String msg) {
				Bundle bundle = new Bundle();
				bundle.putString("msg",msg);
				callBack.onCancelFail(bundle);
			}

			@Override
			public void onNetError() {
				callBack.onNetError();
			}
		});
    }

	/**
	 * Cancels one record given as a JSON string with history-record fields. A ref_no ending in "N"
	 * is cancelled by posting action P096 with itemid and seqno to the server, where code 0 means
	 * success and every reply field is returned as a string Bundle. Otherwise a UMS cancel request
	 * is built from the record, signed, and its result mapped by VanMposCallback.
	 */
	private void continueCancel(String temp,final CancelCallback callBack) {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(temp);
		} catch (JSONException e) {
			e.printStackTrace();
			callBack.onCancelFail(ResultUtil.getUtil().createQueryFailBundle(e.getMessage()));
			return;
		}
		final Bundle bundle = new Bundle();
		// reference numbers ending in "N" are cancelled through the server instead of the UMS service
		if (jsonObject.optString("ref_no").toUpperCase().endsWith("N")){
			try {
				// A NoShopIdException from createParams is reported as a pay-fail bundle carrying
				// its message.
				ContentValues qryParams = ServerParams.getInstance().createParams(DHJTManager.getInstance().getContext(), "P096");
				qryParams.put("itemid", jsonObject.optString("itemid"));
				qryParams.put("seqno", jsonObject.optString("seqno"));
				new HttpAsyncConnection().post(ServerParams.getInstance().getUrl(), qryParams, new HttpAsyncConnection.CallbackListener() {

					@Override
					public void callBack(String str) {
						try {
							JSONObject json = new JSONObject(str);
							// code is trimmed before parsing, so a reply code such as " 0" still
							// counts as success.
							String code = json.optString("code").trim();
							final Bundle bundle = new Bundle();
							for (Iterator iterator = json.keys(); iterator.hasNext();) {
								String key = (String) iterator.next();
								bundle.putString(key, json.optString(key));
							}
							int resultCode = Integer.parseInt(code);
							if (resultCode == 0) {
								callBack.onCancelSuccess(bundle);
							} else {
								callBack.onCancelFail(bundle);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							callBack.onCancelFail(ResultUtil.getUtil().createPayFailBundle(e.getMessage()));
						}

					}

					@Override
					public void onFail(String msg, Throwable err) {
						callBack.onCancelFail(ResultUtil.getUtil().createPayFailBundle(msg));
					}
				});
			} catch (NoShopIdException e2) {
				e2.printStackTrace();
				callBack.onCancelFail(ResultUtil.getUtil().createPayFailBundle(e2.getMessage()));
			}

			return;
		}
		// The UMS request takes the record's own mer_order_id, employeeid, mer_id and term_id. The
		// cancel therefore runs under the merchant, terminal and operator of the original sale
		// rather than the current login, and the record's seqno goes in memo.
		bundle.putString("merOrderId", jsonObject.optString("mer_order_id"));
		bundle.putString("operator", jsonObject.optString("employeeid"));
		bundle.putString("billsMID", jsonObject.optString("mer_id"));
		bundle.putString("billsTID", jsonObject.optString("term_id"));
		bundle.putString("memo", jsonObject.optString("seqno"));
		// BANKCARD is the default; pay_type "88" switches the request to POSMPAY and "01" ends the
		// cancel here.
		bundle.putString("payType", "BANKCARD");
		if ("88".equals(jsonObject.optString("pay_type"))) {
			bundle.putString("payType", "POSMPAY");
		} else if ("01".equals(jsonObject.optString("pay_type"))){//现金不允许撤销
			Bundle bundle1 = ResultUtil.getUtil().createQueryFailBundle("当前订单支付方式不允许撤销");
			MyLog.e("撤销",temp+"当前订单支付方式不允许撤销");
			callBack.onCancelFail(bundle1);
			return;
		}
		// Captured before signing so that the asynchronous sign callback can hand it to
		// VanMposCallback.
		final String finalItemId = jsonObject.optString("itemid");

		SignUtil.getUtil().sign(bundle, new HttpAsyncConnection.CallbackListener() {
			@Override
			public void callBack(String sign) {
				bundle.putString("sign",sign);
				new MyService().cancelTransaction(bundle,new VanMposCallback(finalItemId, callBack));
			}

			@Override
			public void onFail(String msg, Throwable err) {
				Bundle bundle = new Bundle();
				bundle.putInt(ERROR_CODE, CODE_SIGN_FAIL);
				bundle.putString(ERROR_MSG, msg);
				callBack.onCancelFail(bundle);
			}
		});
	}

	/**
	 * Maps a UMS cancel result onto a CancelCallback, in the same way as the inline listener in
	 * cancelTransaction(BaseHistoryBean). "success" passes the service bundle on, "timeout" gives
	 * a network-failure bundle, and any other status passes resultInfo.
	 */
	public class VanMposCallback implements MyService.MyListener {
		private final String itemId;
		public CancelCallback callback;
		public VanMposCallback(String itemId, CancelCallback callback) {
			this.itemId = itemId;
			this.callback = callback;
		}

		@Override
		public void umsServiceResult(Bundle bundle) {
			String status = bundle.getString("cancelStatus");
			if ("success".equals(status)) {
				JSONObject jsonObject = new JSONObject();
				for(String key:bundle.keySet()){
					try {
						jsonObject.put(key,bundle.get(key));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				callback.onCancelSuccess(bundle);
			} else if ("timeout".equals(status)) {
				Bundle res = ResultUtil.getUtil().createQueryFailBundle("网络请求失败");
				callback.onCancelFail(res);
			} else {
				Bundle res = ResultUtil.getUtil().createQueryFailBundle(bundle.getString("resultInfo"));
				callback.onCancelFail(res);
			}
		}
	}

	/**
	 * Copies each bundle entry into the JSONObject as a string, using its toString form. Entries
	 * whose value is null or has an empty toString are dropped, unlike the copies made in the
	 * cancel callbacks, which keep every key.
	 */
	private JSONObject bundleToJson(Bundle bundle) {
		JSONObject jsonObject = new JSONObject();
		for (String key : bundle.keySet()) {
			try {
				if (bundle.get(key)!=null&&bundle.get(key).toString().length()>0){
					jsonObject.put(key,""+bundle.get(key));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonObject;
	}

    /**
     * Pays one part of an order. splitQuery returns the part, and the part's memo field is itself
     * a JSON string that must carry cansplit "true". The item id becomes itemid + "_" + bill_seq,
     * for example "A100" with bill_seq "2" gives "A100_2". The caller's params are changed in
     * place to that id and paytype, then startPayOrder runs with signForType 4, so a cash part is
     * uploaded under action "007".
     */
    public void payInSplit(final String paytype, final int instalmentNum, final ContentValues params, final PayOrderCallBack callBack){
            MyLog.i(Tag,"分笔支付查询参数："+params.toString());
			mLogisticsDao.splitQuery(params,new QueryCallBack() {
				@Override
				public void onSuccess(String str) {
					MyLog.i(Tag,"分笔查询返回参数："+str);
					try {
						JSONObject jsonObject = new JSONObject(str);
						// getString throws when memo or bill_seq is missing, which ends in the
						// server-data parse failure message.
						String memo = jsonObject.getString("memo");
						JSONObject memoObj = new JSONObject(memo);
						String cansplit = memoObj.optString("cansplit");
						if ("true".equals(cansplit)){
							String bill_seq = jsonObject.getString("bill_seq");
							String itemid = params.getAsString("itemid");
							itemid = itemid.concat("_").concat(bill_seq);
							String outTradeNo = "";
							if (!"".equals(jsonObject.optString("mer_order_id"))){
								outTradeNo = jsonObject.optString("mer_order_id");
							}
							JSONObject orderData = new JSONObject(str);
							orderData.put("payType",paytype);
							orderData.put("signForType",4);
							// The id is rebuilt from params here because params is what
							// startPayOrder reads; the amount paid is the caller's money in
							// params, checked against the part's money and modify_amt.
							params.put("itemid",params.getAsString("itemid").concat("_").concat(bill_seq));
							params.put("paytype",paytype);
							startPayOrder(instalmentNum, params, str, 4, callBack);
						}else {
							callBack.onFail("该订单不能分笔支付");
							return;
						}
                    } catch (JSONException e) {
                        e.printStackTrace();
						callBack.onFail("服务器数据解析失败");
                    }
                }

                @Override
                public void onFail(String msg) {
                    MyLog.i(Tag,"分笔查询失败："+msg);
                    callBack.onFail(msg);
                }

				@Override
				public void onNetError() {
					MyLog.i(Tag,"网络请求失败");
					callBack.onNetError();
				}
			});
    }

	/**
	 * Pays the order that the last place call (placeInNormal, placeInQuick, placeInMerge, splitQuery) kept in
	 * ServerParams.globalQueryData; its signForType picks the upload action. The caller's params (paytype, memo,
	 * selfsignfor, signfor, money) are put over the order's itemid, money and the pay type it was placed with.
	 */
	public void payOrder(ContentValues params, final PayOrderCallBack callBack) {
		// Any failure to build a JSONObject from globalQueryData ends the payment with a "place an
		// order first" message before any request is sent.
		JSONObject order;
		try {
			order = new JSONObject(ServerParams.globalQueryData);
		} catch (Exception e) {
			callBack.onFail("请先下单");
			return;
		}
		ContentValues cv = new ContentValues();
		cv.put("itemid", order.optString("itemid"));
		cv.put("money", order.optString("money"));
		cv.put("paytype", order.optString("paytype"));
		if (params != null) {
			cv.putAll(params);
		}
		// instalmentNum is passed as 0, so no instalment field reaches UMS. signForType becomes 0
		// (normal) when the stored order has none.
		startPayOrder(0, cv, order.toString(), order.optInt("signForType"), callBack);
	}

    /**
     * Posts the "quickcancel" action for itemid and the current employee, and hands the raw reply
     * string to onSuccess without looking at its code. The caller's param entries are added last,
     * so they replace itemid or employeeid when present. A NoShopIdException is reported as a
     * request to log in again.
     */
    public void quickCancelQuery(String itemid,ContentValues param,QueryCallBack callBack){
        ContentValues parms = null;
		try {
			parms = ServerParams.getInstance().createParams(DHJTManager.getInstance().getContext(), "quickcancel");
		} catch (NoShopIdException e) {
			e.printStackTrace();
			callBack.onFail("请重新登录");
			return;
		}
		parms.put("itemid",itemid);
        parms.put("employeeid",ServerParams.getInstance()._employeeID);
        if (param!=null){
            parms.putAll(param);
        }
        new HttpAsyncConnection().post(ServerParams.getInstance().getUrl(),parms, new HttpAsyncConnection.CallbackListener() {
            @Override
            public void callBack(String str) {
                callBack.onSuccess(str);
            }

            @Override
            public void onFail(String msg, Throwable err) {
                callBack.onFail(msg);
            }
        });
    }

    /**
     * Builds and signs a UMS pay request for the given merchant, terminal and operator, then sends
     * it to MyService.pay. memo and merOrderId take the memo and itemid arguments as given, and
     * couponType is always "1".
     */
    public void payOrderWithUms(final String itemid,String amount,String paytype,String memo,final String shopId,final  String TID,final String operator,final int instalmentNum,final AutoQuickPayCallBack callBack){
        final Bundle bd=new Bundle();
        bd.putString("billsMID",shopId);
        bd.putString("billsTID",TID);
        // amount in cents
        DecimalFormat decimalFormat=new DecimalFormat("##");
        // Turns the decimal amount into an integer count of hundredths. "12.34" times 100 is
        // 1234.00, which "##" formats as "1234". DecimalFormat's default HALF_EVEN rounding
        // handles any leftover fraction, so "0.125" gives 12.5 and then "12".
        bd.putString("amount",decimalFormat.format(new BigDecimal(amount).multiply(new BigDecimal(100))));
        bd.putString("memo",memo);
        bd.putString("merOrderId",itemid);
        bd.putString("operator",operator);
        bd.putString("couponType","1");
        // instalmentNum is sent only when it is positive; 0 or a negative value sends a single
        // payment.
        if (instalmentNum>0){
            bd.putString("instalmentNum",""+instalmentNum);
        }
        bd.putString("payType", "BANKCARD");
        if(paytype.equals("88")){
            bd.putString("payType", "POSMPAY");
        }

		SignUtil.getUtil().sign(bd, new HttpAsyncConnection.CallbackListener() {
			@Override
			public void callBack(String sign) {
				bd.putString("sign",sign);
				new MyService().pay(bd, new MyService.MyListener() {
					@Override
					public void umsServiceResult(Bundle bundle) {
						String payStatus = bundle.getString("payStatus");
						String printStatus = bundle.getString("printStatus");
						MyLog.i("payWithums",itemid+"----支付结果：" + bundle.toString());
						// Only payStatus decides the outcome: a successful payment is reported as
						// success whether or not the receipt printed. "timeout" goes to onTimeOut,
						// and anything else goes to onFail with resultInfo appended to the failure
						// text.
						if("success".equals(payStatus) && !"success".equals(printStatus)){
							callBack.onSuccess(bundle);
						}else if (("success".equals(payStatus))) {
							callBack.onSuccess(bundle);
						}else if("timeout".equals(payStatus)) {
							callBack.onTimeOut();
						}else{
							String warning = bundle.getString("resultInfo");
							callBack.onFail("支付失败:" + warning);
						}
					}
				});
			}

			@Override
			public void onFail(String msg, Throwable err) {
				if (callBack!=null){
					callBack.onFail(msg);
				}
			}
		});
    }

    /**
     * Queries the balance for the logged-in merchant and terminal without signing. resultStatus
     * "success" passes the service bundle to onQuerySuccess, and any other status sends resultInfo
     * to onFail.
     */
    public void balanceQuery(final BalanceQueryCallBack callBack){
        final Bundle bundle=new Bundle();
        bundle.putString("billsMID",ServerParams.getInstance()._shopID_for_mpos);
        bundle.putString("billsTID",ServerParams.getInstance()._mobileID_for_mpos);
        new MyService().balanceQuery(bundle, new MyService.MyListener() {
            @Override
            public void umsServiceResult(Bundle bundle) {
                String result=bundle.getString("resultStatus");
                if ("success".equals(result)){
                    if (callBack!=null){
                        callBack.onQuerySuccess(bundle);
                    }
                }else {
                    callBack.onFail(bundle.getString("resultInfo"));
                }
            }
        });
    }


    /**
     * Prints a settlement slip for one day; transDate is expected as yyyyMMdd, since printHistory
     * parses it that way. Action P099 is posted with page 0 and 10000 records per page so that the
     * whole day arrives in one reply. An empty or non-zero code, or a missing or zero totalcount,
     * ends in onFail with a "message" Bundle; otherwise the records and totals go to printHistory.
     */
    public void printBalance(final String transDate, final DHJTCallBack callBack){
        ContentValues params = null;
		try {
			// If createParams throws, the failure is reported to callBack.
			params = ServerParams.getInstance().createParams(mCtx,"P099");
		} catch (NoShopIdException e) {
			e.printStackTrace();
			Bundle data = new Bundle();
			data.putString("message", e.getMessage());
			callBack.onFail(data);
			return;
		}
		params.put("employeeid", ServerParams.getInstance()._employeeID);
        params.put("trans_date",transDate);
        params.put("pageno",0);
        params.put("countperpage",10000);
        new HttpAsyncConnection().post(ServerParams.getInstance().getUrl(), params, new HttpAsyncConnection.CallbackListener() {
            @Override
            public void callBack(String str) {
                try {
                    JSONObject json=new JSONObject(str);
                    String code=json.optString("code");
                    if (!"".equals(code) && Integer.parseInt(code)==0){
                        String totalcount=json.optString("totalcount");
                        if ("".equals(totalcount) || Integer.parseInt(totalcount)==0){
                            Bundle bundle=new Bundle();
                            bundle.putString("message","当前日期无交易记录");
                            callBack.onFail(bundle);
                            return;
                        }
                        JSONArray jsonArray=json.getJSONArray("recordarray");
                        Type listType = new TypeToken<List<HistoryBean>>(){}.getType();
                        List<HistoryBean> list=new Gson().fromJson(jsonArray.toString(),listType);
                        BigDecimal amount0101=new BigDecimal("0");
                        BigDecimal amount0201=new BigDecimal("0");
                        BigDecimal amount0202=new BigDecimal("0");
                        int num0101=0;
                        int num0201=0;
                        int num0202=0;
                        SumInfo info=null;
                        // Totals come from the server's suminfo when it is present. Otherwise they
                        // are summed here by pay_type and trans_type: card sales ("02"/"01"), card
                        // cancels ("02"/"02") and cash ("01", of any trans_type).
                        if (!"".equals(json.optString("suminfo"))){
                            info=new Gson().fromJson(json.optString("suminfo"),SumInfo.class);
                        }else {

                            info=new SumInfo();
                            for (HistoryBean bean:list){
                                if ("02".equals(bean.pay_type)){
                                    if ("01".equals(bean.trans_type)){
                                        num0201=num0201+1;
                                        amount0201=amount0201.add(new BigDecimal(bean.amount));
                                    }else if ("02".equals(bean.trans_type)){
                                        num0202=num0202+1;
                                        amount0202=amount0202.add(new BigDecimal(bean.amount));
                                    }
                                }else if ("01".equals(bean.pay_type)){
                                    num0101=num0101+1;
                                    amount0101=amount0101.add(new BigDecimal(bean.amount));
                                }
                            }
                            info.amt0101=amount0101.toString();
                            info.amt0201=amount0201.toString();
                            info.amt0202=amount0202.toString();
                            // The net total is card sales minus card cancels plus cash. For
                            // example, sales of 10.00 and 5.00, one cancel of 5.00 and cash of
                            // 3.00 give 13.00. totalNum is the size of the whole list, so that
                            // example counts 4, including the cancel and any record of another pay
                            // type.
                            info.totalAmt=amount0201.subtract(amount0202).add(amount0101).toString();
                            info.totalNum=""+list.size();
                            info.num0101=""+num0101;
                            info.num0201=""+num0201;
                            info.num0202=""+num0202;
                        }
                        printHistory(list, info,transDate, callBack);
                    }else{
                        Bundle bundle = new Bundle();
                        bundle.putString("message", "数据查询失败");
                        callBack.onFail(bundle);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Bundle data = new Bundle();
                    data.putString("message", "数据解析失败");
                    callBack.onFail(data);
                }
            }

            @Override
            public void onFail(String msg, Throwable err) {
                Bundle data = new Bundle();
                data.putString("message", msg);
                callBack.onFail(data);
            }
        });
    }

    /**
     * Renders the day's records into a printer script, sends it as "message" to
     * MyService.printBill, and passes the service result through handler to callBack.onSuccess.
     * transDate is turned from yyyyMMdd into yyyy-MM-dd for display and is left as given when it
     * does not parse.
     */
    private void printHistory(List<HistoryBean> list, SumInfo info,String transDate, final DHJTCallBack callBack){

        Bundle bundle=new Bundle();
        bundle.putString("billsMID",ServerParams.getInstance()._shopID_for_mpos);
        bundle.putString("billsTID",ServerParams.getInstance()._mobileID_for_mpos);
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            transDate=new SimpleDateFormat("yyyy-MM-dd").format(new SimpleDateFormat("yyyyMMdd").parse(transDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Amounts print with two decimals. Card sales become "S" lines and card cancels become "C"
        // lines with the amount in parentheses. Cash lines are numbered 1, 2, 3 in list order, and
        // records of other pay types get no detail line.
        DecimalFormat df=new DecimalFormat("0.00");
        String str1="";
        String str3="";
        int index=0;
        for (HistoryBean bean:list){
            if ("02".equals(bean.pay_type)){
                if ("01".equals(bean.trans_type)){
                    str1+=String.format("*text l %s S %s %s\n",bean.vouch_no,bean.card_no, df.format(new BigDecimal(bean.amount)));
                }else if ("02".equals(bean.trans_type)){
                    str1+=String.format("*text l %s C %s (%s)\n",bean.vouch_no,bean.card_no,df.format(new BigDecimal(bean.amount)));
                }
            }else if ("01".equals(bean.pay_type)){
                index++;
                str3+=String.format("*text l %s                    %s \n", ""+index,df.format(new BigDecimal(bean.amount)));
            }
        }

        // The script runs in this order: a header with site name, merchant, terminal, operator,
        // print time and trade date; a totals table filled from info; the card detail lines with a
        // card subtotal of sales minus cancels; and the cash detail lines with the cash total from
        // info.
        String data="!hz n" +
                " !yspace 6"+
                " *feedline 4" +
                " *image c 384*68 " +
                "#ums" +
                "*feedline 1" +
                "*line" +
                " *text l 结算总计单:\n" +
                "*text l 商户名称(MERCHANT NAME):\n" +
                "*text l " + ServerParams.getInstance()._siteName +
                "\n*text l 商户号(MERCHANT ID):\n" +
                " *text l " + ServerParams.getInstance()._shopID_for_mpos +
                "\n*text l 终端号(TERMINAL ID):\n" +
                "*text l " + ServerParams.getInstance()._mobileID_for_mpos +
                "\n*text l 操作员编号(OPERATOR):\n*text l " + ServerParams.getInstance()._employeeID +
                "\n*text l 打单日期/时间(DATE/TIME):\n*text l " + sdf.format(System.currentTimeMillis()) +
                "\n*text l 交易日期(DATE):"+transDate+
                "\n*feedline 3 " +
                "*text l 交易总计\n" +
                "*feedline 2" +
                "*line " +
                "*text l 交易类型TYPE 笔数SUM 金额AMT\n" +
                "*feedline 1" +
                " *line " +
                "*text l 刷卡消费         "+info.num0201+"      "+df.format(new BigDecimal(info.amt0201))+
                "\n*text l 现金消费         "+info.num0101+"      "+df.format(new BigDecimal(info.amt0101))+
                "\n*text l 刷卡撤销         "+info.num0202+"      ("+df.format(new BigDecimal(info.amt0202))+")"+
                "\n*feedline 1" +
                " *line " +
                "*text l 合计             "+info.totalNum+"     "+df.format(new BigDecimal(info.totalAmt))+
                "\n*feedline 1" +
                "*line " +
                "*feedline 2" +
                " *text l 刷卡交易明细\n" +
                "*line " +
                "*text l 凭证号    类型     卡号   金额\n" +
                "*text l VOUCHER   TYPE     CARD   AMT\n" +
                "*line "+str1+
                "*feedline 3" +
                " *line " +
                "*text l 合计                    "+df.format(new BigDecimal(info.amt0201).subtract(new BigDecimal(info.amt0202)))+
                "\n*line " +
                "*feedline 3" +
                " *text l 现金交易明细 "+
                "\n*feedline 1" +
                " *line " +
                "*text l 序号NO               金额AMT\n" +
                "*feedline 1" +
                "*line "+str3+
                "*feedline 3" +
                " *line " +
                "*text l 合计                 "+df.format(new BigDecimal(info.amt0101))+
                "\n*feedline 1" +
                " *line " +
                "*feedline 5" +
                " *text l  \n";
        bundle.putString("message",data);
        // The print answer is not examined here. It is posted to handler together with callBack,
        // so the callback runs on the thread that owns handler.
        new MyService().printBill(bundle, new MyService.MyListener() {
            @Override
            public void umsServiceResult(Bundle bundle) {
                MyLog.d("dhjt",""+bundle);
                handler.obtainMessage(0, new Object[]{bundle, callBack}).sendToTarget();
            }
        });
    }


    /**
     * Looks up a UMS order by merchant order id, sending an empty orderId and no signature.
     * resultStatus "success" goes to success and any other status to fail, both with the service
     * bundle; a null callBack drops the result.
     */
    public void queryUmsOrderInfo(String merOrderId, String shopId, String terminalId,final ArtificialSendCallback callBack){
        Bundle bundle=new Bundle();
        bundle.putString("billsMID",shopId);
        bundle.putString("billsTID",terminalId);
        bundle.putString("merOrderId",merOrderId);
        bundle.putString("orderId","");
        MyLog.e("订单查询参数",bundle.toString());
        new MyService().queryOrderInfo(bundle, new MyService.MyListener() {
            @Override
            public void umsServiceResult(Bundle bundle) {
                if (callBack!=null){
                    String res=bundle.getString("resultStatus");
                    if ("success".equals(res)){
                        callBack.success(bundle);
                    }else {
                        callBack.fail(bundle);
                    }
                }
            }
        });
    }

    /**
     * Builds an unsigned UMS pay bundle. amount is the float times 100 as text, so 12.5f gives
     * "1250.0". The memo goes in consumerPhone, payType is set only for "88", and the operator is
     * the employee id passed through CommonUtils.substring with 12.
     */
    private Bundle initUmsPayParams(String payType,float actualMoney,String memo,String ordereid,String shopId,String TID){
        Bundle bd=new Bundle();
        bd.putString("billsMID",shopId);
        bd.putString("billsTID",TID);
        bd.putString("amount",""+actualMoney * 100);
        bd.putString("merOrderId",ordereid);
        bd.putString("operator", CommonUtils.substring(ServerParams.getInstance()._employeeID,12));
        bd.putString("consumerPhone",memo);
        if(payType.equals("88")){
            bd.putString("payType", "POSMPAY");
        }
        return bd;
    }

	/**
	 * Records a cash payment on the server instead of charging through UMS. method is sent as
	 * seqno, and money is sent as both money and actualmoney with carriage 0. refno, date and
	 * paydatetime are all taken from the current clock in different formats.
	 */
	private void uploadCash(String itemId, String method, String money, int signForType, int selfSignFor, String signFor, String memo, final PayOrderCallBack call) {
        ContentValues values = null;
		try {
			// If createParams throws, the failure is reported to call.
			values = ServerParams.getInstance().createParams(DHJTManager.getInstance().getContext(),"");
		} catch (NoShopIdException e) {
			e.printStackTrace();
			call.onFail(e.getMessage());
			return;
		}
		values.put("employeeid", ServerParams.getInstance()._employeeID);
		values.put("itemid", itemId);
		values.put("money", money);
		values.put("paytype", "01");
		values.put("carriage", "0");
		values.put("carriagetype", "01");
		values.put("actualmoney", money);
		// refno is a 12-digit yyMMddHHmmss stamp of the current second.
		values.put("refno", new SimpleDateFormat("yyMMddHHmmss").format(System.currentTimeMillis()));
		values.put("posno", " ");
		values.put("date", new SimpleDateFormat("yyyyMMdd").format(System.currentTimeMillis()));
		values.put("seqno", method);
		values.put("paydatetime", new SimpleDateFormat("yyyyMMddHHmmss").format(System.currentTimeMillis()));
		values.put("cardno", " ");
		values.put("selfsignfor", selfSignFor + "");
		values.put("signfor", signFor);
		values.put("sendCount", "01");
		values.put("osType", "01");
		values.put("memo", memo);
		values.put("ums_order_id", ServerParams.getInstance()._employeeID);

		// signForType picks the action: 0 is signfor with blank tenant fields, 1 is quicksignfor,
		// 2 is mergesignfor and 4 is "007". Any other value adds no action of its own.
		switch (signForType) {
			case 0:
                values.put("action", "signfor");
                values.put("tenantno", " ");
                values.put("tenantname", " ");
                values.put("tenantorderid", " ");
                break;
			case 1:
                values.put("action", "quicksignfor");
                break;
			case 2:
                values.put("action", "mergesignfor");
                break;
				case 4:
				values.put("action", "007");
				break;
		}
		JSONObject jsonObject = new JSONObject();
		for (String key:values.keySet()){
            try {
                jsonObject.put(key,values.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        new HttpAsyncConnection().post(ServerParams.getInstance().getUrl(), values, new HttpAsyncConnection.CallbackListener() {

			@Override
			public void callBack(String str) {
				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(str);
				} catch (JSONException e) {
					e.printStackTrace();
					call.onFail("数据解析失败");
					return;
				}
				// An unparsable reply is reported through call.onFail above.
				int resultCode = Integer.parseInt(jsonObject.optString("code"));

				// Code 0 calls onPaySuccess with an empty Bundle, so a cash success carries no
				// payment details; any other code passes the reply's msg to onFail.
				if (resultCode == 0) {
					call.onPaySuccess(new Bundle());
				} else {
					call.onFail( jsonObject.optString("msg"));
				}

			}

            @Override
            public void onFail(String msg, Throwable err) {
                call.onFail(msg);
            }
        });
    }

    /**
     * Fetches one page of history for trans_date with action P099 and hands the full reply, not
     * only the records, to onSuccess. A missing or zero totalcount becomes the no-records failure,
     * and any other non-zero code passes msg on.
     */
    public void queryHistory(int pageno, int countPerPage, String trans_date, final QueryHistroyCallback callBack) {
        ContentValues parms = null;
        try {
            parms = ServerParams.getInstance().createParams(mCtx,"P099");
        } catch (NoShopIdException e) {
            e.printStackTrace();
            callBack.onFail(e.getMessage());
            return;
        }
		parms.put("employeeid", ServerParams.getInstance()._employeeID);
		parms.put("trans_date", trans_date);
		parms.put("pageno", pageno);
		parms.put("countperpage", countPerPage);
        new HttpAsyncConnection().post(ServerParams.getInstance().getUrl(), parms, new HttpAsyncConnection.CallbackListener() {

			@Override
			public void callBack(String str) {
				try {
					JSONObject json = new JSONObject(str);
					String code = json.optString("code");
					if (!"".equals(code) && Integer.parseInt(code) == 0) {
						String totalcount = json.optString("totalcount");
						if ("".equals(totalcount) || Integer.parseInt(totalcount) == 0) {
							callBack.onFail("当前日期无交易记录");
							return;
						}
						callBack.onSuccess(str);
					} else {
						callBack.onFail(json.optString("msg"));
					}
				} catch (JSONException e) {
					callBack.onFail("数据解析失败");
				}
			}

			@Override
			public void onFail(String msg, Throwable err) {
				callBack.onFail(msg);
			}
		});
	}

	/**
	 * Asks UMS to print its statistics for the logged-in merchant and terminal, without signing.
	 * The service answer is discarded, so the caller receives no outcome.
	 */
	public void printUmsStat() {
		Bundle bundle=new Bundle();
		bundle.putString("billsMID",ServerParams.getInstance()._shopID_for_mpos);
		bundle.putString("billsTID",ServerParams.getInstance()._mobileID_for_mpos);
		String operator = CommonUtils.substring(ServerParams.getInstance()._employeeID,12);
		bundle.putString("operator",operator);
		new MyService().printUms(bundle, new MyService.MyListener() {
			@Override
			public void umsServiceResult(Bundle bundle) {
			}
		});
	}


	/**
	 * Fetches history for the fields of historyBean. Action P097 is used when start_date or
	 * end_date is set, and P099 when both are empty; every field is sent either way. On code 0
	 * with records, only recordarray is passed on as a JSON array string, which cancelTransaction
	 * reads back by index.
	 */
	public void queryHistory(QueryHistoryBean historyBean, final QueryHistroyCallback callBack) {
		ContentValues params;
		try {
			if (TextUtils.isEmpty(historyBean.start_date)&&TextUtils.isEmpty(historyBean.end_date)){
				params = ServerParams.getInstance().createParams(mCtx,"P099");
			}else{
				params = ServerParams.getInstance().createParams(mCtx, "P097");
			}
		} catch (NoShopIdException e) {
			e.printStackTrace();
			callBack.onFail(e.getMessage());
			return;
		}
		params.put("itemid", historyBean.itemid);
		params.put("employeeid",ServerParams.getInstance()._employeeID);
		params.put("pageno", historyBean.pageno);
		params.put("countperpage", historyBean.countperpage);
		params.put("start_date", historyBean.start_date);
		params.put("end_date", historyBean.end_date);
		params.put("trans_date", historyBean.trans_date);
		new HttpAsyncConnection().post(ServerParams.getInstance().getUrl(), params, new HttpAsyncConnection.CallbackListener() {

			@Override
			public void callBack(String response) {
				try {
					JSONObject json = new JSONObject(response);
					String code = json.optString("code");
						if (!"".equals(code) && Integer.parseInt(code) == 0) {
							String totalcount = json.optString("totalcount");
							if ("".equals(totalcount) || Integer.parseInt(totalcount) == 0) {
								callBack.onFail("当前日期无交易记录");
								return;
							}
							JSONArray array=json.optJSONArray("recordarray");
							callBack.onSuccess(array.toString());
						} else {
							callBack.onFail(json.optString("msg"));
						}
				} catch (JSONException e) {
					callBack.onFail("数据解析失败");
				}
			}

			@Override
			public void onFail(String msg, Throwable err) {
				callBack.onFail(msg);
			}
		});
	}

	/**
	 * Asks the server (P094) for the stored result of a payment identified by itemid and the
	 * "seqno" in result. Success needs code 0 and a non-empty refno, so a code-0 reply without
	 * refno fails with the reply's msg. Parse and number errors are passed on with their own
	 * message.
	 */
	public void queryPayResult(String itemid, Bundle result, final QueryCallBack callBack) {

		try {
			ContentValues params = ServerParams.getInstance().createParams(DHJTManager.getInstance().getContext(), "P094");
			params.put("seqno",result.getString("seqno"));
			params.put("itemid",itemid);
			new HttpAsyncConnection().post(ServerParams.getInstance().getUrl(), params, new HttpAsyncConnection.CallbackListener() {

				@Override
				public void callBack(String str) {
					try {
						JSONObject json = new JSONObject(str);
						String code = json.optString("code");
						String refno = json.optString("refno");
						int resultCode = Integer.parseInt(code.trim());

						if (resultCode == 0&&!TextUtils.isEmpty(refno)) {
							callBack.onSuccess(str);
						} else {
							callBack.onFail(json.optString("msg"));
						}
					} catch (Exception e) {
						e.printStackTrace();
						callBack.onFail(e.getMessage());
					}

				}

				@Override
				public void onFail(String msg, Throwable err) {
					callBack.onFail(msg);
				}
			});
		} catch (NoShopIdException e) {
			e.printStackTrace();
			callBack.onFail(e.getMessage());
		}
	}

	/**
	 * Posts P096 for itemId, the same action continueCancel uses for reference numbers ending in
	 * "N". Failures reported by HttpAsyncConnection, and a NoShopIdException, go to
	 * qryCallback.onFail.
	 */
	public void cancelTransactionWithCB(String itemId, final QueryCallBack qryCallback) {
		try {
			ContentValues params = ServerParams.getInstance().createParams(DHJTManager.getInstance().getContext(), "P096");
			params.put("itemid", itemId);
			new HttpAsyncConnection().post(ServerParams.getInstance().getUrl(), params, new HttpAsyncConnection.CallbackListener() {

				@Override
				public void onFail(String msg, Throwable err) {
					qryCallback.onFail(msg);
				}

				@Override
				public void callBack(String str) {
				}
			});
		} catch (NoShopIdException e) {
			e.printStackTrace();
			qryCallback.onFail(e.getMessage());
		}
	}


	/**
	 * Queries pay states page by page (P090) over a date range. payState maps to status: NONEEDPAY
	 * is "01", UNPAY "02", PAYED "03", and ALL or null gives "". Code 0 passes the whole reply on,
	 * and any other code or parse error fails.
	 */
	public void queryBatchPayResult(String start_date,String end_date,int pageNo,int pageSize,Action.PAYSTATE payState, final QueryCallBack callBack) {
		try {
			ContentValues params = ServerParams.getInstance().createParams(DHJTManager.getInstance().getContext(), "P090");
			params.put("start_date",start_date);
			params.put("end_date",end_date);
			params.put("pageno",pageNo);
			params.put("pagesize",pageSize);
			String status="";
			if (payState == Action.PAYSTATE.NONEEDPAY){
				status="01";
			}else if (payState == Action.PAYSTATE.UNPAY){
				status="02";
			}else if (payState == Action.PAYSTATE.PAYED){
				status="03";
			}else if (payState == Action.PAYSTATE.ALL){
				status="";
			}
			params.put("status",status);

			new HttpAsyncConnection().post(ServerParams.getInstance().getUrl(), params, new HttpAsyncConnection.CallbackListener() {

				@Override
				public void callBack(String str) {
					try {
						JSONObject json = new JSONObject(str);
						int resultCode = Integer.parseInt(json.optString("code"));
						if (resultCode == 0) {
							callBack.onSuccess(str);
						} else {
							callBack.onFail(json.optString("msg"));
						}
					} catch (Exception e) {
						callBack.onFail(e.getMessage());
					}

				}

				@Override
				public void onFail(String msg, Throwable err) {
					callBack.onFail(msg);
				}
			});
		} catch (NoShopIdException e) {
			e.printStackTrace();
			callBack.onFail(e.getMessage());
		}
	}

	/**
	 * Places a quick order with pay type "02" and sends a signed request for it to
	 * MyService.licens. Merchant, terminal, the merOrderId fallback and memo (seqno) are chosen as
	 * in startPayOrder, and the amount becomes hundredths with "##" as in payOrderWithUms. The
	 * modify_amt check and the cash path of startPayOrder are not applied. resultStatus "success"
	 * calls onSuccess, and anything else sends resultInfo to onFail.
	 */
	public void licens(String itemId, String money, ContentValues params, final LicensListener callback) {
		final ContentValues cv = new ContentValues();
		if (params!=null) {
			cv.putAll(params);
		}
		cv.put("itemid", itemId);
		cv.put("money",""+money);
		cv.put("paytype","02");
		mLogisticsDao.quickPlace("02",cv, new QueryCallBack() {
			@Override
			public void onSuccess(String str) {
				String itemid = cv.getAsString("itemid");
				int selfsignfor = Integer.parseInt(TextUtils.isEmpty(cv.getAsString("selfsignfor")) ? "0" : cv.getAsString("selfsignfor"));
				String signfor = cv.getAsString("signfor");
				String memo = cv.getAsString("memo");
				// This is the caller's money that was written into cv before placing, not the
				// amount from the place reply.
				String money = cv.getAsString("money");
				JSONObject order = null;
				try {
					order = new JSONObject(str);
				} catch (JSONException e1) {
					e1.printStackTrace();
					callback.onFail("单号查询数据读取失败");
					return;
				}
				String outTradeNo = order.optString("mer_order_id");
				if (outTradeNo.length() == 0) {
					outTradeNo = new SimpleDateFormat("yyyyMMdd-").format(System.currentTimeMillis()) + itemid;
				}

				String billssn = "";
				billssn = order.optString("seqno");
				String tenantno = "";
				String posno = "";
				tenantno = order.optString("liquidate_tenantno");
				posno = order.optString("liquidate_posno");

				String billsMID = ServerParams.getInstance()._shopID_for_mpos;
				String billsTID = ServerParams.getInstance()._mobileID_for_mpos;
				if (!posno.isEmpty()) {
					billsMID = tenantno;
				}
				if (!posno.isEmpty()) {
					billsTID = posno;
				}
				final Bundle bd = new Bundle();
				bd.putString("billsMID",billsMID);
				bd.putString("billsTID",billsTID);
				bd.putString("operator", CommonUtils.substring(ServerParams.getInstance()._employeeID,12));
				DecimalFormat decimalFormat = new DecimalFormat("##");
				bd.putString("amount", decimalFormat.format(new BigDecimal(money).multiply(new BigDecimal(100))));
				bd.putString("merOrderId", outTradeNo);
				bd.putString("memo", billssn);
				SignUtil.getUtil().sign(bd, new HttpAsyncConnection.CallbackListener() {
					@Override
					public void callBack(String sign) {
						bd.putString("sign",sign);
						new MyService().licens(bd, new MyService.MyListener() {
							@Override
							public void umsServiceResult(Bundle bundle) {
								String status = bundle.getString("resultStatus");
								if ("success".equals(status)){
									callback.onSuccess(bundle);
								}else {
									String info = bundle.getString("resultInfo");
									callback.onFail(info);
								}

							}
						});
					}

					@Override
					public void onFail(String msg, Throwable err) {
						callback.onFail(msg);
					}
				});
			}

			@Override
			public void onFail(String msg) {
				callback.onFail(msg);
			}

			@Override
			public void onNetError() {
				callback.onNetError();
			}
		});
	}

	/**
	 * Looks up the UMS order for itemid on the logged-in merchant and terminal through
	 * DHJTManager.queryUmsOrderInfo. It then sends a signed licensComp request that refers to that
	 * order by its orderId and authNo. The caller's params are copied in last as strings, so they
	 * replace any built field with the same name.
	 */
	public void licensComplete(final String itemid, final String money, final ContentValues params, final LicensListener callback) {
		DHJTManager.getInstance().queryUmsOrderInfo(itemid, ServerParams.getInstance()._shopID_for_mpos, ServerParams.getInstance()._mobileID_for_mpos, new ArtificialSendCallback() {
			@Override
			public void success(Bundle bundle) {
				String orderid = bundle.getString("orderId");
				String authno = bundle.getString("authNo");
				Bundle bd = new Bundle();
				bd.putString("billsMID", ServerParams.getInstance()._shopID_for_mpos);
				bd.putString("billsTID", ServerParams.getInstance()._mobileID_for_mpos);
				bd.putString("operator",CommonUtils.substring(ServerParams.getInstance()._employeeID,12));
				DecimalFormat decimalFormat = new DecimalFormat("##");
				// The amount is converted as in payOrderWithUms, so "8.00" is sent as "800".
				bd.putString("amount", decimalFormat.format(new BigDecimal(money).multiply(new BigDecimal(100))));
				bd.putString("merOrderId", itemid);
				bd.putString("originOrderId", orderid);
				bd.putString("originAuthNo", authno);
				bd.putString("memo", "");
				if (params!=null) {
					for (String key:params.keySet()){
						bd.putString(key, params.getAsString(key));
					}
				}
				SignUtil.getUtil().sign(bd, new HttpAsyncConnection.CallbackListener() {
					@Override
					public void callBack(String sign) {
						bd.putString("sign",sign);
						new MyService().licensComp(bd, new MyService.MyListener() {
							@Override
							public void umsServiceResult(Bundle bundle) {
								String status = bundle.getString("resultStatus");
								if ("success".equals(status)){
									callback.onSuccess(bundle);
								}else {
									String info = bundle.getString("resultInfo");
									callback.onFail(info);
								}
							}
						});
					}

					@Override
					public void onFail(String msg, Throwable err) {
						callback.onFail(msg);
					}
				});

			}

			@Override
			public void fail(Bundle bundle) {
				callback.onFail(bundle.getString("resultInfo"));
			}

			@Override
			public void onNetError(String str) {
				callback.onNetError();
			}
		});
	}

	/**
	 * Same lookup-then-sign sequence as licensComplete, but sent through licensCancel with no
	 * amount and no memo field.
	 */
	public void liscensCancel(String itemid, final ContentValues params, final LicensListener callback) {
		DHJTManager.getInstance().queryUmsOrderInfo(itemid, ServerParams.getInstance()._shopID_for_mpos, ServerParams.getInstance()._mobileID_for_mpos, new ArtificialSendCallback() {
			@Override
			public void success(Bundle bundle) {
				String orderid = bundle.getString("orderId");
				String authno = bundle.getString("authNo");
				Bundle bd = new Bundle();
				bd.putString("billsMID", ServerParams.getInstance()._shopID_for_mpos);
				bd.putString("billsTID", ServerParams.getInstance()._mobileID_for_mpos);
				bd.putString("operator",CommonUtils.substring(ServerParams.getInstance()._employeeID,12));
				bd.putString("merOrderId", itemid);
				bd.putString("originOrderId", orderid);
				bd.putString("originAuthNo", authno);
				if (params!=null) {
					for (String key:params.keySet()){
						bd.putString(key, params.getAsString(key));
					}
				}
				SignUtil.getUtil().sign(bd, new HttpAsyncConnection.CallbackListener() {
					@Override
					public void callBack(String sign) {
						bd.putString("sign",sign);
						new MyService().licensCancel(bd, new MyService.MyListener() {
							@Override
							public void umsServiceResult(Bundle bundle) {
								String status = bundle.getString("resultStatus");
								if ("success".equals(status)){
									callback.onSuccess(bundle);
								}else {
									String info = bundle.getString("resultInfo");
									callback.onFail(info);
								}
							}
						});
					}

					@Override
					public void onFail(String msg, Throwable err) {
						callback.onFail(msg);
					}
				});
			}

			@Override
			public void fail(Bundle bundle) {
				callback.onFail(bundle.getString("resultInfo"));
			}

			@Override
			public void onNetError(String str) {
				callback.onNetError();
			}
		});
	}

	/**
	 * Same sequence as licensComplete, sent through licensCancelComp with no amount and an empty
	 * memo.
	 */
	public void licensCancelComplete(final String itemid, final ContentValues params, final LicensListener callback) {

		DHJTManager.getInstance().queryUmsOrderInfo(itemid, ServerParams.getInstance()._shopID_for_mpos, ServerParams.getInstance()._mobileID_for_mpos, new ArtificialSendCallback() {
			@Override
			public void success(Bundle bundle) {
				String orderid = bundle.getString("orderId");
				String authno = bundle.getString("authNo");
				Bundle bd = new Bundle();
				bd.putString("billsMID", ServerParams.getInstance()._shopID_for_mpos);
				bd.putString("billsTID", ServerParams.getInstance()._mobileID_for_mpos);
				bd.putString("operator",CommonUtils.substring(ServerParams.getInstance()._employeeID,12));
				bd.putString("merOrderId", itemid);
				bd.putString("originOrderId", orderid);
				bd.putString("originAuthNo", authno);
				bd.putString("memo", "");
				if (params!=null) {
					for (String key:params.keySet()){
						bd.putString(key, params.getAsString(key));
					}
				}
				SignUtil.getUtil().sign(bd, new HttpAsyncConnection.CallbackListener() {
					@Override
					public void callBack(String sign) {
						bd.putString("sign",sign);
						new MyService().licensCancelComp(bd, new MyService.MyListener() {
							@Override
							public void umsServiceResult(Bundle bundle) {
								String status = bundle.getString("resultStatus");
								if ("success".equals(status)){
									callback.onSuccess(bundle);
								}else {
									String info = bundle.getString("resultInfo");
									callback.onFail(info);
								}
							}
						});
					}

					@Override
					public void onFail(String msg, Throwable err) {
						callback.onFail(msg);
					}
				});
			}

			@Override
			public void fail(Bundle bundle) {
				callback.onFail(bundle.getString("resultInfo"));
			}

			@Override
			public void onNetError(String str) {
				callback.onNetError();
			}
		});
	}

	/**
	 * Posts action P028 directly, without createParams or signing, using the current employee id
	 * as the account. The raw reply goes to onsuccess without its code being checked.
	 */
	public void editPassword(String oldPassword, String newPassword, final EditpasswordCallback callback) {
		ContentValues params = new ContentValues();
		params.put("account",ServerParams.getInstance()._employeeID);
		params.put("oldpassword",oldPassword);
		params.put("newpassword",newPassword);
		params.put("action","P028");
		new HttpAsyncConnection().post(ServerParams.getInstance().getUrl(), params, new HttpAsyncConnection.CallbackListener() {
			@Override
			public void callBack(String str) {
				callback.onsuccess(str);
			}

			@Override
			public void onFail(String msg, Throwable err) {
				callback.onError(msg);
			}
		});

	}

	/**
	 * Signs a bundle for the logged-in merchant and terminal and asks UMS for its version.
	 * Whatever the service returns, including a failed status, reaches onPaySuccess, so callers
	 * must read resultStatus themselves; only a signing failure reaches onFail.
	 */
	public void getUmsVersion(Context ctx, final PayOrderCallBack payOrderCallBack) {
		final Bundle bd = new Bundle();
		bd.putString("billsMID", ServerParams.getInstance()._shopID_for_mpos);
		bd.putString("billsTID", ServerParams.getInstance()._mobileID_for_mpos);
		SignUtil.getUtil().sign(bd, new HttpAsyncConnection.CallbackListener() {
			@Override
			public void callBack(String sign) {
				bd.putString("sign",sign);
				new MyService().getVersion(bd, new MyService.MyListener() {
					@Override
					public void umsServiceResult(Bundle bundle) {
						String status = bundle.getString("resultStatus");
						payOrderCallBack.onPaySuccess(bundle);
					}
				});
			}

			@Override
			public void onFail(String msg, Throwable err) {
				payOrderCallBack.onFail(msg);
			}
		});
	}

	/**
	 * Returns today's date in yyyyMMdd form in the default locale, then a hyphen and itemId,
	 * trimmed at both ends. This is the same shape startPayOrder uses when an order has no
	 * mer_order_id.
	 */
	public String getOutTradeNo(String itemId) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
		Date date = new Date();
		String key = format.format(date);

		StringBuffer sb = new StringBuffer();
		key = sb.append(key).append("-"+itemId).toString().trim();
		return key;
	}

	/**
	 * Merges several items through DHJTManager.placeInMerge and pays the merged order with
	 * signForType 2. "CB" returns the reply as a string Bundle without paying. Otherwise the
	 * reply's vitemid and mergemoney replace itemid and money in a copy of the caller's params, so
	 * the merged total is the amount that gets paid.
	 */
	public void payInMerge(final String paytype, List<String> list, final int instalmentNum, final ContentValues params, final PayOrderCallBack callBack) {
		DHJTManager.getInstance().placeInMerge(paytype, list, params, new MergeCallback() {
			@Override
			public void onTotalMoney(String totalMoney) {
			}

			@Override
			public void onMergeItemId(String itemId) {

			}

			@Override
			public void onSuccess(final String str) {

				if (paytype.equals("CB")){
					Bundle bundle = new Bundle();
					try {
						JSONObject json = new JSONObject(str);
						for (Iterator iterator = json.keys(); iterator.hasNext();) {
							String key = (String) iterator.next();
							bundle.putString(key, json.optString(key));
						}
						callBack.onPaySuccess(bundle);
					} catch (JSONException e) {
						e.printStackTrace();
						callBack.onFail(e.getMessage());
					}
					return;
				}

				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(str);
				} catch (JSONException e) {
					e.printStackTrace();
					callBack.onFail(e.getMessage());
					return;
				}
				// An unparsable reply is reported through callBack.onFail above.
				String vitemid = jsonObject.optString("vitemid");
				String mergemoney = jsonObject.optString("mergemoney");
				ContentValues cv = new ContentValues();
				if (params!=null) {
					cv.putAll(params);
				}
				cv.put("itemid", vitemid);
				cv.put("money", mergemoney);
				cv.put("paytype", paytype);
				startPayOrder(instalmentNum, cv, str, 2, callBack);
			}

			@Override
			public void onFail(String msg) {
				callBack.onFail(msg);
			}

			@Override
			public void onNetError() {
				callBack.onNetError();
			}
		});
	}


	private void showDialog(Bundle bundle) {
	}
	/**
	 * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
	 * that builds this UnionPayDao, and that thread must have one. msg.obj must be an Object[]
	 * holding the result Bundle followed by the DHJTCallBack, as printHistory posts it.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Object[] obj = (Object[]) msg.obj;
			Bundle bundle = (Bundle) obj[0];

			((DHJTCallBack)obj[1]).onSuccess(bundle);
			showDialog(bundle);
		}
	};

}
