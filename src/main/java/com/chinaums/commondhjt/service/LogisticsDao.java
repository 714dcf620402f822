/*
 * Builds requests for a payment and logistics server, posts them, reads the replies and reports
 * each outcome through a caller's callback. Most request methods start from
 * ServerParams.createParams with an action code, add the employee id, an OS type and the caller's
 * values, post through HttpAsyncConnection, and treat a JSON "code" of 0 as success. Several of
 * them also store an augmented copy of the reply in the shared ServerParams.globalQueryData. A
 * merge query is a chain of posts: mergequery sends the first item, each MergeCallBackListener0
 * reply calls mergeNext with the returned vitemid, and MergeCallBackListener1 handles the final
 * reply. Reprint, order-info, refund and device-id flows go through DHJTManager lookups and
 * MyService, and refunds are signed with SignUtil first.
 */
package com.chinaums.commondhjt.service;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.chinaums.commondhjt.Exception.MergeSizeException;
import com.chinaums.commondhjt.Exception.NoShopIdException;
import com.chinaums.commondhjt.aidl.MyService;
import com.chinaums.commondhjt.bean.BaseHistoryBean;
import com.chinaums.commondhjt.bean.QueryHistoryBean;
import com.chinaums.commondhjt.bean.ReturnConfimBean;
import com.chinaums.commondhjt.model.ArtificialSendCallback;
import com.chinaums.commondhjt.model.DHJTNetWorkCallBack;
import com.chinaums.commondhjt.model.GetDeviceIdCallBack;
import com.chinaums.commondhjt.model.LogisticsInterface;
import com.chinaums.commondhjt.model.MergeCallback;
import com.chinaums.commondhjt.model.QueryCallBack;
import com.chinaums.commondhjt.model.QueryHistroyCallback;
import com.chinaums.commondhjt.model.QueryOrderCallBack;
import com.chinaums.commondhjt.model.RefundCallBack;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only a Context for building request parameters. Each request creates its own
 * HttpAsyncConnection and listener, so one instance can serve many calls; results come back only
 * through the callbacks.
 */
public class LogisticsDao implements LogisticsInterface{
	
	/**
	 * These values are written into the "signForType" field of stored replies. format maps a
	 * "pay|sign" pair to them; splitQuery writes 4, which is outside this set.
	 */
	private static final int PAY_SIGNED = 2;
	private static final int PAY_NOT_SIGNED = 1;
	private static final int PAY_CANCEL_SIGNED = 3;
	private static final int UNKNOWN = 0;
	/**
	 * Passed to createParams on every request that builds base parameters.
	 */
	private Context mCtx;
	private String Tag = "LogisticsDao";
	public LogisticsDao(Context ctx) {
		mCtx = ctx;
	}

    /**
     * 单点查询
     * @param params
     *            组包参数
     * @param callBack
     *            回调
     */
	@Override
	public void query(ContentValues params, final QueryCallBack callBack) {
		// If createParams throws NoShopIdException, the caller gets the re-login message and
		// nothing is posted.
		ContentValues cv = null;
		try {
			cv = ServerParams.getInstance().createParams(mCtx, "P098");
		} catch (NoShopIdException e) {
			e.printStackTrace();
			if(callBack != null){
				callBack.onFail("本地参数获取失败！（需要重新登录）");
			}
			return;
		}
		//需要用到的基础类型参数
		cv.putAll(params);
		cv.put("employeeid", ServerParams.getInstance()._employeeID);
		cv.put("osType", "01");
        new HttpAsyncConnection().post(ServerParams.getInstance()
                .getUrl(), cv, new HttpAsyncConnection.CallbackListener() {
            private String errorMsg;
            @Override
            public void callBack(String data) {
            	MyLog.i(Tag,"查询返回值：" + data);
            	// code starts at -1, so a reply that is not JSON or has no integer "code" falls
            	// through to onFail; errorMsg stays null when "msg" is missing.
            	int code = -1;
				try {
					JSONObject js = new JSONObject(data);
					code = js.getInt("code");
					// The signForType mark is made only on this local JSONObject; onSuccess
					// receives the unchanged data string.
					js.put("signForType", UNKNOWN);
					try {
						errorMsg = js.getString("msg");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Only code == 0 counts as success. For example, {"code":0} gives onSuccess(data),
				// and {"code":3,"msg":"x"} gives onFail("x").
				if (code == 0) {
					callBack.onSuccess(data);
				} else {
					callBack.onFail(errorMsg);
				}
            }

            @Override
            public void onFail(String url, Throwable e) {
                callBack.onFail("网络请求失败！");
            }

        });
	}

    /**
     * 作废订单
     * @param itemid
     * @param callBack
     */
    public void disableCBOrder(String itemid, final QueryCallBack callBack) {
        // The P095 request carries only the base parameters plus itemid; unlike the other
        // requests, no employeeid or osType is added.
        ContentValues cv = null;
        try {
            cv = ServerParams.getInstance().createParams(mCtx, "P095");
            cv.put("itemid", itemid);
        } catch (NoShopIdException e) {
            e.printStackTrace();
            // The exception's own message is forwarded here instead of the fixed re-login text,
            // and callBack is not null-checked on this path.
            callBack.onFail(e.getMsg());
            return;
        }
        new HttpAsyncConnection().post(ServerParams.getInstance()
                .getUrl(), cv, new HttpAsyncConnection.CallbackListener() {
            @Override
            public void callBack(String data) {
                try {
                    JSONObject js = new JSONObject(data);
                    // A reply without an integer "code", or a failing reply without "msg", raises
                    // JSONException, and its message is reported through onFail.
                    if (js.getInt("code") == 0) {
                        if (callBack != null) {
                            callBack.onSuccess(data);
                        }
                    } else {
                        callBack.onFail(js.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callBack.onFail(e.getMessage());
                }
            }

            @Override
            public void onFail(String url,
                               Throwable e) {
                callBack.onFail("网络请求失败！");
            }

        });
    }
	
    /**
     * 拆分查询
     * @param params 
     * 			组包参数
     * @param callBack
     * 			回调
     */
	public void splitQuery(ContentValues params, final QueryCallBack callBack) {
		ContentValues cv = null;
		try {
			cv = ServerParams.getInstance().createParams(mCtx, "P074");
		} catch (NoShopIdException e) {
			e.printStackTrace();
			if(callBack != null){
				callBack.onFail("本地参数获取失败！（需要重新登录）");
			}
			return;
		}
		// 需要用到的基础类型参数
		if (params != null) {
			cv.putAll(params);
		}
		cv.put("employeeid", ServerParams.getInstance()._employeeID);
		cv.put("osType", "01");
        new HttpAsyncConnection().post(ServerParams.getInstance()
                .getUrl(), cv, new HttpAsyncConnection.CallbackListener() {
            @Override
            public void callBack(String data) {
				MyLog.i(Tag,"查询返回值：" + data);
            	String msg = null;
        		int code = -1;
        		JSONObject js = null;
				try {
					js = new JSONObject(data);
					// Split replies are marked with signForType 4, and itemid becomes the caller's
					// itemid joined to bill_seq with "_". For example, itemid "A1" and bill_seq
					// "3" give "A1_3". A missing bill_seq gives "A1_", and null params give
					// "null_3".
					js.put("signForType", 4);
					js.put("itemid", (params != null ? params.getAsString("itemid") : null) + "_" + js.optString("bill_seq"));
            		code = js.getInt("code");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
        		// If parsing failed, code is -1 and js may be null, in which case the failure is
        		// reported with a null message.
        		if(code == 0){
        			// 赋全局值
        			ServerParams.globalQueryData = js.toString();
        			callBack.onSuccess(data);
        		}else{
        			try {
						msg = js != null ? js.getString("msg") : null;
					} catch (JSONException e) {
						e.printStackTrace();
					}
        			callBack.onFail(msg);
        		}
            }

            @Override
            public void onFail(String url, Throwable e) {
                callBack.onFail("网络请求失败！");
            }

        });
	}

    /**
     * 合单查询
     * @param paytype
     *           支付类型
     * @param itemlist
     *          商户单号集合
     * @param mergeCallback
     *          回调
     * @throws MergeSizeException
     */
	@Override
	public void mergePlace(final String paytype, final List<String> itemlist, final MergeCallback mergeCallback)
			throws MergeSizeException {
		// Delegates with no extra parameters. The MergeSizeException for a list shorter than two
		// items is thrown synchronously from mergequery.
		mergequery(paytype, itemlist, null, mergeCallback);
	}
	
	/**
	 * Needs at least two items, otherwise it throws before any request is sent. The list is
	 * consumed: one item is removed here and one more by each later mergeNext, so after a full
	 * chain the caller's list is empty.
	 */
	public void mergequery(final String paytype, final List<String> list, ContentValues merCv,
			final MergeCallback callback) throws MergeSizeException {
		ContentValues cv;
		if (list == null || list.size() < 2) {
			throw new MergeSizeException();
		}
		try {
			cv = ServerParams.getInstance().createParams(mCtx, "mergequery");
			cv.put("employeeid", ServerParams.getInstance()._employeeID);
		} catch (NoShopIdException e1) {
			e1.printStackTrace();
			if(callback != null){
				callback.onFail("本地参数获取失败！（需要重新登录）");
			}
			return;
		}
		if (merCv != null) {
			// Each extra parameter is copied as a string. Keys that collide with ones set below
			// are then overwritten.
			for (String key : merCv.keySet()) {
				cv.put(key, merCv.getAsString(key));
			}
		}
		// childItems is serialized before the first item is removed, so it names every item. For
		// example, ["A","B","C"] sends all three as childItems, sends "A" as itemid, and leaves
		// ["B","C"] in the list.
		cv.put("childItems", new Gson().toJson(list));
		final String itemid = list.remove(0);
		cv.put("employeeid", ServerParams.getInstance()._employeeID);
		cv.put("itemid", itemid);
		// The first request has an empty vitemid and flag "0". The vitemid returned by the server
		// is then carried into each following request.
		cv.put("vitemid", "");
		cv.put("flag", "0");
		cv.put("osType", "01");
		cv.put("paytype", paytype);
        // The listener keeps this whole cv as the base for later requests, so paytype and
        // childItems reach the final listener unchanged.
        new HttpAsyncConnection().post(ServerParams.getInstance()
                .getUrl(), cv, new MergeCallBackListener0(itemid, cv, list, callback));
	}

	/**
	 * 重打印
	 * @param historyData 历史数据
	 * @param callback 回调函数
	 */
	public void rePrintOrder(BaseHistoryBean historyData, final QueryOrderCallBack callback) {
		// Merchant and terminal ids come from the history record, or from the ServerParams mpos
		// values when the record's fields are empty.
		final Bundle reqBundle = new Bundle();
		reqBundle.putString("billsMID", 
				TextUtils.isEmpty(historyData.mer_id)? ServerParams.getInstance()._shopID_for_mpos:historyData.mer_id);
		reqBundle.putString("billsTID", 
				TextUtils.isEmpty(historyData.term_id)? ServerParams.getInstance()._mobileID_for_mpos:historyData.term_id);
		// The ums_order_id is used directly when present. Otherwise the order is looked up by
		// merchant order id, and with neither id the call fails at once.
		if(!TextUtils.isEmpty(historyData.ums_order_id)){
			reqBundle.putString("orderId", historyData.ums_order_id);
			beginRepint(reqBundle, callback);
		}else if (!TextUtils.isEmpty(historyData.mer_order_id)) {
			reqBundle.putString("merOrderId", historyData.mer_order_id);
			//重打需要查询订单信息
			DHJTManager.getInstance().queryUmsOrderInfo(reqBundle.getString("merOrderId"), reqBundle.getString("billsMID"), reqBundle.getString("billsTID"), new ArtificialSendCallback() {
				
				@Override
				public void success(Bundle bundle) {
					// A successful lookup that returns no orderId is still reported as a failure,
					// carrying the lookup's resultInfo.
					String  orderId = bundle.getString("orderId");//订单号
					if (!TextUtils.isEmpty(orderId)) {//有订单号
						reqBundle.putString("orderId", orderId);
					}else {//无法找到订单
						Bundle bundle2 = ResultUtil.getUtil().createQueryFailBundle(bundle.getString("resultInfo"));
						callback.fail(bundle2);
						return;
					}
					beginRepint(reqBundle, callback);
				}
				
				@Override
				public void onNetError(String url) {
					callback.onNetError();
				}
				
				@Override
				public void fail(Bundle result) {
					callback.fail(result);
				}
			});
		}else {
			Bundle failBundle = ResultUtil.getUtil().createPayFailBundle("无银商订单号");
			callback.fail(failBundle);
		}
	}
	
	/**
	 * Shows the transaction and collects a signature through MyService. Only a resultInfo of
	 * "success" counts; any other result bundle is passed to fail unchanged.
	 */
	private void beginRepint(Bundle reqBundle, final QueryOrderCallBack callback) {
		new MyService().showTransactionInfoAndSign(reqBundle, new MyService.MyListener() {

			@Override
			public void umsServiceResult(Bundle result) {
				MyLog.i("queryOrderInfo", "补发签购单返回："+result.toString());
				if ("success".equals(result.getString("resultInfo"))) {
					callback.success(result);
				}else{
					callback.fail(result);
				}
			}
		});
	}
	

    /**
     * 下单查询
     * @param paytype
     *           支付类型
     * @param params
     *           组包参数
     * @param callBack
     *           回调
     */
	public void place(final String paytype, final ContentValues params, final QueryCallBack callBack) {
		// Unlike query, the caller's params are applied last, so they can override employeeid,
		// osType and paytype.
		ContentValues cv;
		try {
			cv = ServerParams.getInstance().createParams(mCtx, "query");
		} catch (NoShopIdException e1) {
			e1.printStackTrace();
			if(callBack != null){
				callBack.onFail("本地参数获取失败！（需要重新登录）");
			}
			return;
		}
		cv.put("employeeid", ServerParams.getInstance()._employeeID);
		cv.put("osType", "01");
		//需要用到的基础类型参数
        cv.put("paytype", paytype);
		cv.putAll(params);
        new HttpAsyncConnection().post(ServerParams.getInstance().getUrl(), cv, new HttpAsyncConnection.CallbackListener() {
            private String errorMsg;
            @Override
            public void callBack(String data) {
            	MyLog.i(Tag,"查询返回值：" + data);
            	
            	int code = -1;
				try {
					JSONObject js = new JSONObject(data);
					code = js.getInt("code");
					// Only a code-0 reply is saved to globalQueryData, marked with signForType
					// UNKNOWN and the requested paytype.
					js.put("signForType", UNKNOWN);
					js.put("paytype", paytype);
					if (code == 0) {
						ServerParams.globalQueryData = js.toString();
					}
					try {
						errorMsg = js.getString("msg");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (code == 0) {
					callBack.onSuccess(data);
				} else {
					callBack.onFail(errorMsg);
				}
            }

            @Override
            public void onFail(String url, Throwable e) {
                callBack.onFail("网络请求失败！");
            }


        });
	}

	/**
	 * 循环查询合单
	 * @param dataJs 上次合单返回的vitemid
	 * @param mergeCv  附加请求参数
	 * @param list  商户单号集合
	 * @param callback 回调
	 */
	private void mergeNext(final String dataJs, ContentValues mergeCv,final List<String> list, final MergeCallback callback) {
		// Every MergeCallBackListener0 is created with at least one item left, so this remove
		// always has an element to take.
		final String itemid = list.remove(0);
		final ContentValues cv;
		try {
			cv = ServerParams.getInstance().createParams(mCtx, "mergequery");
		} catch (NoShopIdException e) {
			e.printStackTrace();
			if(callback != null){
				callback.onFail("本地参数获取失败！（需要重新登录）");
			}
			return;
		}
		// mergeCv is the first request's full parameter set. It brings paytype and childItems
		// forward, and its itemid, vitemid, osType and flag are replaced below.
		if (mergeCv != null) {
			cv.putAll(mergeCv);
		}
		cv.put("employeeid", ServerParams.getInstance()._employeeID);
		cv.put("itemid", itemid);
		cv.put("vitemid", dataJs);
		cv.put("osType", "01");
		// The last item is sent with flag "2" and middle items with flag "1". For [A,B,C], A goes
		// with "0", B with "1" and C with "2"; for [A,B], B goes straight to "2".
		if (list.isEmpty()) {
			cv.put("flag", "2");
            // The listener gets mergeCv rather than this request's cv, so the same base set is
            // passed along the whole chain.
            new HttpAsyncConnection().post(ServerParams.getInstance().getUrl(), cv,new MergeCallBackListener1(itemid, mergeCv, callback));
		} else {
			cv.put("flag", "1");
			new HttpAsyncConnection().post(ServerParams.getInstance().getUrl(), cv,
                    new MergeCallBackListener0(itemid, mergeCv, list, callback));
		}
	}

	/**
	 * Handles the reply to the final merge request and publishes the merged order.
	 */
	public class MergeCallBackListener1 implements HttpAsyncConnection.CallbackListener {
		private String mergeItemId;
        public String itemid;
        public MergeCallback callback;
        /**
         * This is the first request's parameter set; paytype and childItems are read from it.
         */
        private ContentValues cv;
        public MergeCallBackListener1(String itemid, ContentValues cv, MergeCallback callback) {
            this.itemid = itemid;
            this.callback = callback;
            this.cv = cv;
        }

        
		@Override
		public void callBack(String data) {
			String msg = null;
			int code = -1;
			JSONObject js = null;
			try {
				js = new JSONObject(data);
				code = js.getInt("code");
				js.put("signForType", PAY_SIGNED);
				js.put("paytype", cv.getAsString("paytype"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// On success, "money" is replaced by mergemoney and childItems is added.
			// globalQueryData is stored, and then onTotalMoney, onMergeItemId and onSuccess are
			// called in that order. If mergemoney or vitemid is missing, the rest of the try block
			// is skipped, but onMergeItemId (with null) and onSuccess still run.
			if (code == 0) {
				try {
					js.put("money", js.getString("mergemoney"));
					js.put("childItems", cv.getAsString("childItems"));
					mergeItemId = js.getString("vitemid");
					ServerParams.globalQueryData = js.toString();
					callback.onTotalMoney(js.getString("mergemoney"));

				} catch (JSONException e) {
					e.printStackTrace();
				}
				callback.onMergeItemId(mergeItemId);
				callback.onSuccess(data);
			} else {
				try {
					msg = js != null ? js.getString("msg") : null;
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The failing item id is quoted in front of the server message. For example, item
				// B with msg "x" gives "B" in quotes followed by x.
				callback.onFail("\"" + itemid + "\"" + msg);
			}
		}
		@Override
		public void onFail(String url, Throwable e) {
			callback.onFail("网络请求失败！");
		}
	}

	/**
	 * Handles the reply to every non-final merge request and starts the next one with the returned
	 * vitemid.
	 */
	public class MergeCallBackListener0 implements HttpAsyncConnection.CallbackListener {
        private String mergeItemId;
        public String itemid;
        public MergeCallback mergeCallback;
        private final List<String> itemlist;
		public ContentValues cv;

        public MergeCallBackListener0(String itemid, ContentValues cv,
                                      List<String> itemlist,
                                      MergeCallback mergeCallback) {
            this.itemid = itemid;
            this.mergeCallback = mergeCallback;
            this.itemlist = itemlist;
			this.cv = cv;
        }

        @Override
        public void callBack(String data) {
        	JSONObject js = null;
        	int code = -1;
            try {
            	js = new JSONObject(data);
                // code is read with optString and parseInt, so both 0 and "0" count as success.
                // Any parse error leaves -1.
                code = Integer.parseInt(js.optString("code"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (code == 0) {
            	try {
					// A missing vitemid leaves mergeItemId null, and the chain continues with a
					// null vitemid.
					mergeItemId = js.getString("vitemid");
				} catch (JSONException e) {
					e.printStackTrace();
				}
                mergeNext(mergeItemId, cv, itemlist, mergeCallback);
            } else {
            	String msg = null;
            	try {
					msg = js != null ? js.getString("msg") : null;
				} catch (JSONException e) {
					e.printStackTrace();
				}
                mergeCallback.onFail("\"" + itemid + "\"" + msg);
            }
        }

		@Override
		public void onFail(String url, Throwable e) {
			mergeCallback.onFail("网络请求失败！");
		}
	}

    /**
     *
     * 快捷支付
     * @param paytype
     *            支付类型
     * @param paramsData
     *           请求参数
     * @param callBack
     *           回调
     */
	public void quickPlace(final String paytype, final ContentValues paramsData,
			final QueryCallBack callBack) {
		ContentValues cv = null;
		try {
			cv = ServerParams.getInstance().createParams(mCtx, "quickquery");
		} catch (NoShopIdException e1) {
			e1.printStackTrace();
			if(callBack != null){
				callBack.onFail("本地参数获取失败！（需要重新登录）");
			}
			return;
		}
		cv.put("paytype", paytype);
		cv.put("employeeid", ServerParams.getInstance()._employeeID);
		// paramsData is copied after paytype and employeeid, so it can override them. Every value
		// is converted to a string.
		for(String key : paramsData.keySet()){
			cv.put(key, paramsData.getAsString(key));
		}
        new HttpAsyncConnection().post(ServerParams.getInstance().getUrl(), cv, new HttpAsyncConnection.CallbackListener() {
            @Override
            public void callBack(String data) {
            	String msg = null;
           		int code = -1;
           		JSONObject js = null;
        		try {
					js = new JSONObject(data);
	           		// Quick-pay replies are marked PAY_NOT_SIGNED before being stored in
	           		// globalQueryData.
	           		js.put("signForType", PAY_NOT_SIGNED);
	           		js.put("paytype", paytype);
	           		code = js.getInt("code");
				} catch (JSONException e) {
					e.printStackTrace();
				}
           		
       			if(code == 0){
       				// 赋全局值
       				ServerParams.globalQueryData = js.toString();
       				callBack.onSuccess(data);
       			}else{
       				try {
					msg = js != null ? js.getString("msg") : null;
				} catch (JSONException e) {
					e.printStackTrace();
				}
       				callBack.onFail(msg);
       			}
            }

            @Override
            public void onFail(String url, Throwable e) {
                callBack.onFail("网络请求失败！");
            }

        });
	}

	/**
	 * Maps a pay and sign state pair: "0|0" gives 1, "2|0" gives 2 and "2|2" gives 3. Any other
	 * string, including null, gives UNKNOWN.
	 */
	private int format(String payJs) {
		if ("0|0".equals(payJs)) {
			return PAY_NOT_SIGNED;
		} else if ("2|0".equals(payJs)) {
			return PAY_SIGNED;
		} else if ("2|2".equals(payJs)) {
			return PAY_CANCEL_SIGNED;
		} else {
			return UNKNOWN;
		}
	}

	/**
	 * 查询订单信息并补发签购单
	 * @param type 查询类型
	 * @param isReprint 是否补打
	 * @param orderId 单号
	 * @param callback 查询回调函数
	 */
	public void queryOrderInfo(int type, boolean isReprint, String orderId, final QueryOrderCallBack callback) {
		// The order is found through the history query by itemid. Only the first record in the
		// returned array is used.
		final QueryHistoryBean queryHistoryBean= new QueryHistoryBean();//查询条件
		queryHistoryBean.itemid = orderId;
		//使用历史接口补签
		DHJTManager.getInstance().queryHistory(queryHistoryBean, new QueryHistroyCallback() {
			
			@Override
			public void onSuccess(String data) {
				JSONObject curOrderInfo = null;//当前订单信息
				try {
					JSONArray jsonArray = new JSONArray(data);//解析历史查询返回信息
					// An empty array is reported with the same parse-failure message as malformed
					// JSON.
					if (jsonArray.length() > 0) {
						curOrderInfo = jsonArray.getJSONObject(0);
					}else {
						//返回成功，但是没有数据
						Bundle bundle = ResultUtil.getUtil().createQueryFailBundle("数据解析失败");
						callback.fail(bundle);
						return;
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					Bundle bundle = ResultUtil.getUtil().createQueryFailBundle("数据解析失败");
					callback.fail(bundle);
					return;
				}
				// A record without ums_order_id fails before MyService is called, because signing
				// needs that id.
				if (TextUtils.isEmpty(curOrderInfo.optString("ums_order_id"))) {//无银商订单号
					Bundle bundle = ResultUtil.getUtil().createQueryFailBundle("补签失败，订单信息不全。");
					callback.fail(bundle);
					return;
				}
				
				//下面需要显示并签
				final Bundle bundle = new Bundle();
				// Unlike rePrintOrder, there is no fallback to the mpos ids here; an absent field
				// becomes an empty string.
				bundle.putString("billsMID",curOrderInfo.optString("mer_id"));//商户号
				bundle.putString("billsTID",curOrderInfo.optString("term_id"));//终端号
				bundle.putString("orderId", curOrderInfo.optString("ums_order_id"));
				MyService service = new MyService();
				service.showTransactionInfoAndSign(bundle, new MyService.MyListener() {
					
					@Override
					public void umsServiceResult(Bundle result) {
						MyLog.i("queryOrderInfo", "补发签购单返回："+result.toString());
						if ("success".equals(result.getString("resultInfo"))) {
							callback.success(result);
						}else{
							// On failure, resultInfo is copied into "msg" before the bundle goes
							// back to the caller.
							result.putString("msg", result.getString("resultInfo"));
							callback.fail(result);
						}
					}
				});
			}
			
			@Override
			public void onNetError() {
				callback.onNetError();
			}
			
			@Override
			public void onFail(String errorMsg) {
				Bundle bundle = ResultUtil.getUtil().createQueryFailBundle(errorMsg);
				callback.fail(bundle);
			}
		});
	}
	
	/**
	 * Calls the full form with type 1 and reprint set. success, onNetError and fail are forwarded,
	 * and OnQueryResult is ignored.
	 */
	public void queryOrderInfo(String orderId, final QueryOrderCallBack callback) {
		queryOrderInfo(1, true, orderId, new QueryOrderCallBack() {
			
			@Override
			public void success(Bundle result) {
				callback.success(result);
			}
			
			@Override
			public void onNetError() {
				callback.onNetError();
			}
			
			@Override
			public void fail(Bundle result) {
				callback.fail(result);
			}

            @Override
            public void OnQueryResult(Bundle result) {
            }
        });
	}
	
	
	/**
	 * 退货
	 * @param context
	 * @param queryBundle 退货查询结果
	 * @param callback 回调
	 */
	public void refund(final Context context, final Bundle queryBundle, final RefundCallBack callback) {
		// Merchant and terminal ids fall back to the mpos values when the liquidation fields are
		// empty.
		final Bundle refundArgs = new Bundle();
		refundArgs.putString("billsMID", TextUtils.isEmpty(queryBundle.getString("liquidate_tenantno"))? ServerParams.getInstance()._shopID_for_mpos:queryBundle.getString("liquidate_tenantno"));
		refundArgs.putString("billsTID", TextUtils.isEmpty(queryBundle.getString("liquidate_posno"))? ServerParams.getInstance()._mobileID_for_mpos:queryBundle.getString("liquidate_posno"));
		// The amount is scaled by 100, truncated to a long and made positive. For example,
		// "-12.34" gives "1234", and "0.015" gives 1.5, which truncates to "1".
		refundArgs.putString("amount", Math.abs(new BigDecimal("100").multiply(new BigDecimal(queryBundle.getString("amount"))).longValue())+"");
		refundArgs.putString("merOrderId", queryBundle.getString("mer_order_id"));
		refundArgs.putString("operator", CommonUtils.substring(ServerParams.getInstance()._employeeID, 12));
		refundArgs.putString("memo", queryBundle.getString("seqno"));
		// Original pay type "02" is refunded over BANKCARD; every other type uses BSCANC.
		if (queryBundle.getString("orig_paytype").equals("02")) {
			refundArgs.putString("refundChannel", "BANKCARD");
		}else {
			refundArgs.putString("refundChannel", "BSCANC");
		}

		String ums_order_id_orig = queryBundle.getString("ums_order_id_orig");
		// With the original order id, the refund starts at once. Otherwise the original merchant
		// order id is used, or orig_date and orig_itemid joined by "-" (for example, "D" and "7"
		// give "D-7"), to look up the order id first.
		if (!TextUtils.isEmpty(ums_order_id_orig)) {//有原银商订单号，直接退货
			refundArgs.putString("originOrderId", ums_order_id_orig);//原银商订单号
			beginRefund(queryBundle, refundArgs, callback);
		}
		else {//原商户单号 -> 查询原银商订单号 -> 退货
			final String merOrderIdOrig = TextUtils.isEmpty(queryBundle.getString("mer_order_id_orig")) ?
					queryBundle.getString("orig_date").concat("-").concat(queryBundle.getString("orig_itemid")) :
					queryBundle.getString("mer_order_id_orig");

			DHJTManager.getInstance().queryUmsOrderInfo(merOrderIdOrig, refundArgs.getString("billsMID"), refundArgs.getString("billsTID"), new ArtificialSendCallback() {
				
				@Override
				public void success(Bundle bundle) {
					MyLog.e("退货原单查询返回数据：", bundle.toString());
					// Only a resultStatus of "success" continues to the refund. Otherwise
					// resultInfo is returned as "message".
					if ("success".equals(bundle.getString("resultStatus"))) {
						refundArgs.putString("originOrderId", bundle.getString("orderId"));//原银商订单号
						beginRefund(queryBundle, refundArgs, callback);
					}else {
						Bundle result= new Bundle();
						result.putString("message", bundle.getString("resultInfo"));
						callback.fail(result);
					}
				}
				
				@Override
				public void onNetError(String url) {
					callback.onNetError();
				}
				
				@Override
				public void fail(Bundle bundle) {
					MyLog.e("退货原单查询失败：", bundle.toString());
					callback.fail(bundle);
				}
			});
		}
	}
	
	/**
	 * The refund arguments must be signed before MyService.refund is called, so the refund request
	 * is sent only from the signing callback.
	 */
	private void beginRefund(final Bundle queryBundle, final Bundle refundArgs, final RefundCallBack callback){
		SignUtil.getUtil().sign(refundArgs, new HttpAsyncConnection.CallbackListener() {
			
			@Override
			public void onFail(String url, Throwable e) {
				if (callback != null) {
					Bundle result= new Bundle();
					// On a signing failure, the url string from the listener becomes the failure
					// message.
					result.putString("message", url);
					callback.fail(result);
				}
			}
			
			@Override
			public void callBack(String sign) {
				refundArgs.putString("sign", sign);
				// consumerPhone defaults to an empty string when it is absent.
				if(refundArgs.getString("consumerPhone") == null){
					refundArgs.putString("consumerPhone", "");
				}
				MyService myService = new MyService();
				myService.refund(refundArgs, new MyService.MyListener() {
					@Override
					public void umsServiceResult(Bundle result) {
						StringBuilder sb = new StringBuilder();
						for(String key : result.keySet()){
							sb.append(key + ":" +result.getString(key) + "   ");
						}
						MyLog.e("退货返回参数", sb.toString());
						// Success is decided by refundStatus alone. The caller gets a fixed
						// message, with resultInfo shown in parentheses on failure.
						if ("success".equals(result.get("refundStatus"))) {
							Bundle resultBundle= new Bundle();
							resultBundle.putString("message", "退货成功");
							callback.success(resultBundle);
						}else {
							Bundle resultBundle= new Bundle();
							resultBundle.putString("message", "退货失败(" + result.getString("resultInfo") + ")");
							callback.fail(resultBundle);
						}
					}
				});
			}
		});
	}
	
	/**
	 * Copies refund-query fields into a ReturnConfimBean. curTime is reformatted from "yyyy-MM-dd
	 * HH:mm:ss" to "yyyyMMddHHmmss", and a string that does not parse leaves paydatetime unset.
	 */
	private ReturnConfimBean createReturnConfimBean(Bundle historyDataBean, String curTime) {
		ReturnConfimBean reConfim = new ReturnConfimBean();
		reConfim.employeeid = ServerParams.getInstance()._employeeID;
		reConfim.itemid = historyDataBean.getString("itemid");
		reConfim.money = historyDataBean.getString("amount");
		reConfim.paytype = historyDataBean.getString("orig_paytype");
		reConfim.cardno = historyDataBean.getString("orig_cardno");
		reConfim.refno = historyDataBean.getString("orig_refno");
		reConfim.posno = historyDataBean.getString("liquidate_posno");
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyyMMddHHmmss");
			Date oldDate = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss").parse(curTime);
			reConfim.paydatetime = sdf.format(oldDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		reConfim.date = historyDataBean.getString("orig_date");
		reConfim.orig_itemid = historyDataBean.getString("orig_itemid");
		reConfim.seqno = historyDataBean.getString("seqno");
		return reConfim;
	}

	/**
	 * 对退货进行查询
	 * @param itemid
	 * @param callback
	 */
	public void returnQuery(String itemid, final ArtificialSendCallback callback) {
		ContentValues cv = null;
		try {
			cv = ServerParams.getInstance().createParams(mCtx, "returnquery");
		} catch (NoShopIdException e) {
			e.printStackTrace();
			if(callback != null){
				Bundle bundle = new Bundle();
				bundle.putString("message", "本地参数获取失败！（需要重新登录）");
				callback.fail(bundle);
			}
			return;
		}
		// The refund query sends osType "03", where the other requests send "01".
		cv.put("osType", "03");
		cv.put("employeeid", ServerParams.getInstance()._employeeID);
		cv.put("itemid", itemid);
		MyLog.e(Tag, "退货查询上传参数："+cv.toString());
        new HttpAsyncConnection().post(ServerParams.getInstance().getUrl(), cv, new HttpAsyncConnection.CallbackListener() {
            @Override
            public void callBack(String data) {
				MyLog.e("退货查询返回", data);
            	Type mapType = new TypeToken<Map<String, String>>() {
            	}.getType();
            	Gson gson = new Gson();
            	// Parses the reply as a flat string map. A reply that cannot be parsed, or a
            	// missing or non-numeric code, is reported as a failure.
            	Map<String, String> mMap = null;
            	try {
            		// The reply is parsed as a flat string map, so a nested object or array makes
            		// fromJson throw, which leads to the parse-failure path.
            		mMap = gson.fromJson(data, mapType);
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
            	if (mMap == null) {
            		Bundle bundle = new Bundle();
            		bundle.putString("message", "数据解析失败");
            		callback.fail(bundle);
            		return;
            	}
            	Bundle result = new Bundle();
            	// Every entry is copied into the bundle handed to success.
            	for(String key : mMap.keySet()){
            		try{
            			result.putString(key, mMap.get(key));
            		}catch (Exception e){
            			e.printStackTrace();
            		}
            	}
            	int code = -1;
            	try {
            		// Integer.parseInt throws NumberFormatException for null as well, so a missing
            		// "code" also stays -1 and fails. The failure bundle carries the raw code and
            		// the server's msg as "message".
            		code = Integer.parseInt(mMap.get("code"));
            	} catch (NumberFormatException e) {
            		e.printStackTrace();
            	}
            	if(code != 0){
            		Bundle bundle = new Bundle();
            		bundle.putString("code", mMap.get("code"));
            		bundle.putString("message", result.getString("msg"));
                    callback.fail(bundle);
            	}else{
            		callback.success(result);
            	}
            }

            @Override
            public void onFail(String url, Throwable e) {
                // A network failure is reported through onNetError with the request url.
                callback.onNetError(url);
				MyLog.e("退货查询返回", "查询失败：" + url + e);
            }
        });
	}
	
	/**
	 * 通过商户单号查询订单信息
	 * @param refundOrigMerOrderId 商户单号
	 */
	private void queryRefundOrderInfoAndShowTransaction(String refundOrigMerOrderId, String orig_itemid, final RefundCallBack callback, final Bundle queryBundle) {
		// The lookup uses an empty orderId, so the order is found by merchant order id with the
		// mpos merchant and terminal ids.
		Bundle bundle = new Bundle();
		bundle.putString("orderId", "");//订单号，为空
		bundle.putString("merOrderId", refundOrigMerOrderId);//商户订单号
		bundle.putString("billsMID", ServerParams.getInstance()._shopID_for_mpos);//商户号
		bundle.putString("billsTID", ServerParams.getInstance()._mobileID_for_mpos);//终端号
		MyService myService = new MyService();
		myService.queryOrderInfo(bundle, new MyService.MyListener() {
			@Override
			public void umsServiceResult(final Bundle result) {
				MyLog.i("查询订单信息结果", "查询订单信息结果"+result.toString());
				if ("success".equals(result.getString("resultInfo"))) {
					// The background step does nothing, so onPostExecute runs on the main thread.
					// The result is delivered there, with payState and printState also copied to
					// payStatus and printStatus.
					new AsyncTask<Void, Void, Void>() {

						@Override
						protected Void doInBackground(Void... params) {
							return null;
						}

						@Override
						protected void onPostExecute(Void aVoid) {
							Bundle resultBundle = new Bundle();
							resultBundle.putAll(result);
							resultBundle.putString("payStatus", result.getString("payState"));// 支付状态
							resultBundle.putString("printStatus", result.getString("printState"));// 打印状态
							callback.success(resultBundle);
						}
					}.execute();
				}else {
					callback.fail(result);
				}
			}
		});
	}


    /**
     * Asks MyService for the device id using fixed merchant and terminal strings. Only a
     * resultStatus of "success" counts as success.
     */
    public void getDeviceId(final GetDeviceIdCallBack callback) {
        Bundle bundle = new Bundle();
        bundle.putString("billsMID", "MERCHANT_ID_PLACEHOLDER");
        bundle.putString("billsTID", "TERMINAL_ID_PLACEHOLDER");
        MyService myService = new MyService();
        myService.getDeviceId(bundle, new MyService.MyListener() {
            @Override
            public void umsServiceResult(Bundle result) {

                if ("success".equals(result.getString("resultStatus"))) {
                    callback.onSuccess(result);
                }else{
                    callback.onFail(result);
                }
            }
        });

    }
    
    /**
     * 组包上传接口
     * @param otherParams 组包参数
     * @param myAction 接口名
     * @param callBack 回调
     */
	public void postWithMyAction(ContentValues otherParams, String myAction, final DHJTNetWorkCallBack callBack){
		// Uses createUnCheckParams, which needs no NoShopIdException handling. The reply is passed
		// through raw with no code check, and a null callBack just drops the result.
		ContentValues contentValues = ServerParams.getInstance().createUnCheckParams(mCtx, myAction);
		if (otherParams != null){
			contentValues.putAll(otherParams);
		}
		new HttpAsyncConnection().post(ServerParams.getInstance().getUrl(), contentValues, new HttpAsyncConnection.CallbackListener() {
			@Override
			public void callBack(String data) {
				if (callBack != null){
                    callBack.onResult(data);
                }
			}

			@Override
			public void onFail(String url, Throwable e) {
                if (callBack != null){
                    callBack.onFail(url,e);
                }
			}
		});

	}
}
