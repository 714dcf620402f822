/*
 * Turns a payment or cancellation record held in a JSONObject into the ordered list of name/value
 * pairs for one of several sign-for or cancel requests. The one public entry point picks one of
 * three builders from two string flags. Each builder then picks a request name from an order type
 * and seeds the list through GlobalData.createParams. It appends fields taken from the record,
 * from GlobalData state such as the employee ID, current item ID and merged amount, and from fixed
 * constants. Each builder returns null when the type matches no branch or when a field it reads is
 * missing, so callers must check for null. The card payment builder also writes extra keys back
 * into the record passed in, so the caller's object changes.
 */
package com.chinaums.dhjt.service;

import com.chinaums.dhjt.GlobalData;
import com.chinaums.dhjt.model.business.DictionaryData;
import com.chinaums.dhjt.utils.CommonUtil;
import com.chinaums.dhjt.utils.DateUtil;
import com.chinaums.commondhjt.utils.MyLog;

import java.text.DecimalFormat;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Reached only as one shared instance through newInstance; it has no per-request fields, so all
 * input comes from the record argument and from GlobalData.
 */
public class UploadParamsHelper {
	
	/**
	 * Tag used for the debug logs of the received record and of the built list.
	 */
	private static final String TAG = "UploadParamsHelper";

	/**
	 * Created lazily by newInstance and reused for every later call.
	 */
	private static UploadParamsHelper instance;
	
	/**
	 * Private so that instances are made only through newInstance.
	 */
	private UploadParamsHelper() {
		
	}
	
	/**
	 * Creates the helper on the first call only; later calls return that same object.
	 */
	public static UploadParamsHelper newInstance() {
		if(instance == null) {
			instance = new UploadParamsHelper();
		}
		return instance;
	}
	
	/**
	 * A payFlag of "0" selects the cash builder whatever cardFlag holds. Otherwise a cardFlag of
	 * "1" selects card payment, and any other cardFlag, null included, falls through to the cancel
	 * builder. For example, payFlag "1" with cardFlag "0" builds a cancel request. Comparing from
	 * the literal side means a null flag fails the test instead of throwing.
	 */
	public List<NameValuePair> buildUploadParams(String payFlag, String cardFlag, JSONObject pm) {
		
		if("0".equals(payFlag)) {
			return this.buildCashParams(pm);
		} else if("1".equals(cardFlag)) {
			return this.buildCardPayParams(pm);
		}
		
		return this.buildCardCancelParams(pm);
	}

	
	// 编辑现金签收请求参数
	private List<NameValuePair> buildCashParams(JSONObject msg) {
		// Stays null if _currentSignForType is not 0, 1 or 2, and the caller then receives that
		// null.
		List<NameValuePair> res = null;
		
		MyLog.d(TAG, "buildCashParams msg:" + msg.toString());
		// Date and time are read once up front, so the date and paydatetime fields in a branch
		// come from the same two readings.
		int curdate = DateUtil.getCurrentDate();
		String curTimestamp = DateUtil.getCurrentTimeStamp();
		
		try {
			// The branch follows the sign-for type kept in GlobalData, not anything in msg. Type 1
			// builds a quicksignfor request with fixed customer sign-for values and no carriage or
			// tenant fields.
			if (GlobalData._currentSignForType == 1) {
				res = GlobalData.createParams("quicksignfor");
				res.add(new BasicNameValuePair("employeeid", GlobalData._employeeID));
				res.add(new BasicNameValuePair("itemid", GlobalData._currentItemID));
				res.add(new BasicNameValuePair("money", msg.getString("money")));
				// Cash requests take their pay type code from the dictionary entry for type 2
				// rather than from msg.
				res.add(new BasicNameValuePair("paytype", DictionaryData.getPayTypeCodeByType(2)));
				// DecimalFormat "0.00" always gives two decimals, so a pay amount of 12.5 is sent
				// as "12.50" and 0 as "0.00".
				res.add(new BasicNameValuePair("actualmoney", new DecimalFormat(
						"0.00").format(CommonUtil.getPayMoney(msg))));
				res.add(new BasicNameValuePair("refno", ""));
				// posno copies the value of the pair at index 2. Its position depends on how many
				// pairs createParams seeds the list with, so reordering the seeded or earlier
				// appended pairs changes what is sent here.
				res.add(new BasicNameValuePair("posno", res.get(2).getValue()));
				res.add(new BasicNameValuePair("date", curdate + ""));
				res.add(new BasicNameValuePair("seqno", msg.getString("seqno")));
				// An int plus a String concatenates, so the date number is followed directly by
				// the timestamp text with no separator.
				res.add(new BasicNameValuePair("paydatetime", curdate + curTimestamp));
				res.add(new BasicNameValuePair("cardno", ""));
				res.add(new BasicNameValuePair("selfsignfor", "0"));
				res.add(new BasicNameValuePair("signfor", "客户"));
				res.add(new BasicNameValuePair("osType", "03"));
				res.add(new BasicNameValuePair("memo", msg.getString("memo")));
				
				
			} else if (GlobalData._currentSignForType == 0) {
				// Type 0 builds a signfor request that adds carriage, tenant fields and the
				// sign-for values taken from msg.
				res = GlobalData.createParams("signfor");
				res.add(new BasicNameValuePair("employeeid", GlobalData._employeeID));
				res.add(new BasicNameValuePair("itemid", GlobalData._currentItemID));
				res.add(new BasicNameValuePair("money", msg.getString("money")));
				res.add(new BasicNameValuePair("paytype", DictionaryData.getPayTypeCodeByType(2)));
				res.add(new BasicNameValuePair("carriage", msg.getString("carriage")));
				// The carriage type reuses the same cash pay type code as paytype.
				res.add(new BasicNameValuePair("carriagetype", DictionaryData.getPayTypeCodeByType(2)));
				res.add(new BasicNameValuePair("actualmoney", new DecimalFormat(
						"0.00").format(CommonUtil.getPayMoney(msg))));
				res.add(new BasicNameValuePair("refno", ""));
				res.add(new BasicNameValuePair("posno", res.get(2).getValue()));
				res.add(new BasicNameValuePair("date", curdate + ""));
				res.add(new BasicNameValuePair("seqno", msg.getString("seqno")));
				res.add(new BasicNameValuePair("paydatetime", curdate + curTimestamp));
				res.add(new BasicNameValuePair("cardno", ""));
				res.add(new BasicNameValuePair("selfsignfor", msg.getString("selfsignfor")));
				res.add(new BasicNameValuePair("signfor", msg.getString("signfor")));
				res.add(new BasicNameValuePair("tenantno", msg.getString("tenantno")));
				res.add(new BasicNameValuePair("tenantname", msg.getString("tenantname")));
				res.add(new BasicNameValuePair("tenantorderid", msg.getString("tenantorderid")));
				res.add(new BasicNameValuePair("sendCount", "0"));
				res.add(new BasicNameValuePair("osType", "03"));
				res.add(new BasicNameValuePair("memo", msg.getString("memo")));
				
			} else if (GlobalData._currentSignForType == 2) {
				// 合并快递
				MyLog.e("van...merge", msg.toString());
				// Merged orders send the same fields as type 0, but under mergesignfor.
				res = GlobalData.createParams("mergesignfor");
				res.add(new BasicNameValuePair("employeeid", GlobalData._employeeID));
				res.add(new BasicNameValuePair("itemid", GlobalData._currentItemID));
				res.add(new BasicNameValuePair("money", msg.getString("money")));
				res.add(new BasicNameValuePair("paytype", DictionaryData.getPayTypeCodeByType(2)));
				res.add(new BasicNameValuePair("carriage", msg.getString("carriage")));
				res.add(new BasicNameValuePair("carriagetype", DictionaryData.getPayTypeCodeByType(2)));
				// The actual amount is the merged total held in GlobalData._mergeMoney rather than
				// one computed from msg, so it reflects whatever total was stored there before
				// this call.
				res.add(new BasicNameValuePair("actualmoney", new DecimalFormat(
						"0.00").format(GlobalData._mergeMoney)));
				res.add(new BasicNameValuePair("refno", ""));
				res.add(new BasicNameValuePair("posno", res.get(2).getValue()));
				res.add(new BasicNameValuePair("date", curdate + ""));
				res.add(new BasicNameValuePair("seqno", msg.getString("seqno")));
				res.add(new BasicNameValuePair("paydatetime", curdate + curTimestamp));
				res.add(new BasicNameValuePair("cardno", ""));
				res.add(new BasicNameValuePair("selfsignfor", msg.getString("selfsignfor")));
				res.add(new BasicNameValuePair("signfor", msg.getString("signfor")));
				res.add(new BasicNameValuePair("tenantno", msg.getString("tenantno")));
				res.add(new BasicNameValuePair("tenantname", msg.getString("tenantname")));
				res.add(new BasicNameValuePair("tenantorderid", msg.getString("tenantorderid")));
				res.add(new BasicNameValuePair("sendCount", "0"));
				res.add(new BasicNameValuePair("osType", "03"));
				res.add(new BasicNameValuePair("memo", msg.getString("memo")));
			}
		} catch (Exception e) {
			// A missing key makes getString throw. The whole list is then dropped and null is
			// returned rather than a partial request.
			MyLog.log(e);
			res = null;
		}
		
		MyLog.d(TAG, "buildCashParams params:" + res);
		return res;
	}
	
	
	/**
	 * 组装银行卡签收invoker参数
	 */
	private List<NameValuePair> buildCardPayParams(JSONObject msg) {
		List<NameValuePair> res = null; 
		
		MyLog.d(TAG, "buildCardPayParams msg:" + msg.toString());
		DateUtil.getCurrentDate();
		DateUtil.getCurrentTimeStamp();
		try {
			// Unlike the cash builder, this one branches on orderType inside msg; getInt throws if
			// it is missing or cannot be read as an int, which ends in null.
			int type = msg.getInt("orderType");
			// itemid is read before branching, so it must be present even for type 2, which sends
			// vitemid instead.
			String itemid = msg.getString("itemid");
			
			if (type == 1) {
				// 银行卡快递
				res = GlobalData.createParams("quicksignfor");
				res.add(new BasicNameValuePair("employeeid", GlobalData._employeeID));
				res.add(new BasicNameValuePair("itemid", itemid));
				res.add(new BasicNameValuePair("money", msg.getString("money")));
				// For card payments, paytype, refno, date and paydatetime come from msg as
				// recorded by the card transaction.
				res.add(new BasicNameValuePair("paytype", msg.getString("paytype")));
				res.add(new BasicNameValuePair("actualmoney", new DecimalFormat(
						"0.00").format(CommonUtil.getPayMoney(msg))));
				res.add(new BasicNameValuePair("refno", msg.getString("refno")));
				res.add(new BasicNameValuePair("date", msg.getString("date")));
				res.add(new BasicNameValuePair("seqno", msg.getString("seqno")));
				res.add(new BasicNameValuePair("posno", msg.getString("voucherid")));
				// Stores the values of the pairs at indexes 2 and 3 back into msg as id_message
				// and id_ref, and the caller's object keeps these keys. Which fields they hold
				// depends on how many pairs createParams seeds.
				msg.put("id_message", res.get(2).getValue());
				msg.put("id_ref", res.get(3).getValue());
				res.add(new BasicNameValuePair("paydatetime", msg.getString("paydatetime")));
				res.add(new BasicNameValuePair("cardno", msg.getString("cardno")));
				res.add(new BasicNameValuePair("selfsignfor", "0"));
				res.add(new BasicNameValuePair("signfor", "客户"));
				res.add(new BasicNameValuePair("sendCount", "0"));
				res.add(new BasicNameValuePair("osType", "03"));
				res.add(new BasicNameValuePair("memo", msg.getString("memo")));
				
			} else if (type == 0) {
				res = GlobalData.createParams("signfor");
				res.add(new BasicNameValuePair("employeeid", GlobalData._employeeID));
				res.add(new BasicNameValuePair("itemid", itemid));
				res.add(new BasicNameValuePair("money", msg.getString("money")));
				// Overwrites paytype in msg with the dictionary code for type 1 before it is read.
				// The request's paytype, the carriagetype and the later getPayMoney call all see
				// that code, and the caller's msg keeps it.
				msg.put("paytype", DictionaryData.getPayTypeCodeByType(1));
				res.add(new BasicNameValuePair("paytype", msg.getString("paytype")));
				res.add(new BasicNameValuePair("carriage", msg.getString("carriage")));
				res.add(new BasicNameValuePair("carriagetype", msg.getString("paytype")));
				res.add(new BasicNameValuePair("actualmoney", new DecimalFormat(
						"0.00").format(CommonUtil.getPayMoney(msg))));
				res.add(new BasicNameValuePair("refno", msg.getString("refno")));
				res.add(new BasicNameValuePair("posno", msg.getString("voucherid")));
				res.add(new BasicNameValuePair("date", msg.getString("date")));
				res.add(new BasicNameValuePair("seqno", msg.getString("seqno")));
				msg.put("id_message", res.get(2).getValue());
				msg.put("id_ref", res.get(3).getValue());
				res.add(new BasicNameValuePair("paydatetime", msg.getString("paydatetime")));
				res.add(new BasicNameValuePair("cardno", msg.getString("cardno")));
				res.add(new BasicNameValuePair("selfsignfor", msg.getString("selfsignfor")));
				res.add(new BasicNameValuePair("signfor", msg.getString("signfor")));
				res.add(new BasicNameValuePair("tenantno", msg.getString("tenantno")));
				res.add(new BasicNameValuePair("tenantname", msg.getString("tenantname")));
				res.add(new BasicNameValuePair("tenantorderid", msg.getString("tenantorderid")));
				res.add(new BasicNameValuePair("sendCount", "0"));
				res.add(new BasicNameValuePair("osType", "03"));
				res.add(new BasicNameValuePair("memo", msg.getString("memo")));
				
			} else if (type == 2) {
				res = GlobalData.createParams("mergesignfor");
				res.add(new BasicNameValuePair("employeeid", GlobalData._employeeID));
				// Merged orders take the item id from vitemid and, further down, the seqno from
				// vseqno.
				res.add(new BasicNameValuePair("itemid", msg.getString("vitemid")));
				res.add(new BasicNameValuePair("money", msg.getString("money")));
				res.add(new BasicNameValuePair("paytype", msg.getString("paytype")));
				// Carriage is sent as a fixed zero amount for merged orders.
				res.add(new BasicNameValuePair("carriage", "0.00"));
				res.add(new BasicNameValuePair("carriagetype", msg.getString("paytype")));
				res.add(new BasicNameValuePair("actualmoney", new DecimalFormat(
						"0.00").format(GlobalData._mergeMoney)));
				res.add(new BasicNameValuePair("refno", msg.getString("refno")));
				res.add(new BasicNameValuePair("posno", msg.getString("voucherid")));
				res.add(new BasicNameValuePair("date", msg.getString("date")));
				res.add(new BasicNameValuePair("seqno", msg.getString("vseqno")));
				msg.put("id_message", res.get(2).getValue());
				msg.put("id_ref", res.get(3).getValue());
				res.add(new BasicNameValuePair("paydatetime", msg.getString("paydatetime")));
				res.add(new BasicNameValuePair("cardno", msg.getString("cardno")));
				res.add(new BasicNameValuePair("selfsignfor", msg.getString("selfsignfor")));
				res.add(new BasicNameValuePair("signfor", msg.getString("signfor")));
				res.add(new BasicNameValuePair("tenantno", msg.getString("tenantno")));
				res.add(new BasicNameValuePair("tenantname", msg.getString("tenantname")));
				res.add(new BasicNameValuePair("tenantorderid", msg.getString("tenantorderid")));
				res.add(new BasicNameValuePair("sendCount", "0"));
				res.add(new BasicNameValuePair("osType", "03"));
				res.add(new BasicNameValuePair("memo", msg.getString("memo")));
			}
		} catch (Exception e) {
			// Same failure rule as the cash builder. Any id_message or id_ref already put into msg
			// stays there even though null is returned.
			MyLog.log(e);
			res = null;
		}
		
		MyLog.d(TAG, "buildCardPayParams params:" + res);
		return res;
	}
	
	
	/**
	 * 组装取消请求参数
	 */
	private List<NameValuePair> buildCardCancelParams(JSONObject msg) {
		List<NameValuePair> res = null; 
		
		MyLog.d(TAG, "buildCardCancelParams msg:" + msg.toString());
		try {
			// orderType 0, 1 and 2 select cancel, quickcancel and mergecancel. Unlike the pay
			// builders, all three read the item id from itemid.
			int type = msg.getInt("orderType");
			
			if (type == 0) {
				res = GlobalData.createParams("cancel");
				res.add(new BasicNameValuePair("employeeid", GlobalData._employeeID));
				res.add(new BasicNameValuePair("itemid", msg.getString("itemid")));
				res.add(new BasicNameValuePair("money", msg.getString("money")));
				// carriage is sent for types 0 and 2 only; quickcancel leaves it out.
				res.add(new BasicNameValuePair("carriage", msg.getString("carriage")));
				res.add(new BasicNameValuePair("paytype", msg.getString("paytype")));
				res.add(new BasicNameValuePair("cardno", msg.getString("cardno")));
				res.add(new BasicNameValuePair("refno", msg.getString("refno")));
				res.add(new BasicNameValuePair("posno", msg.getString("voucherid")));
				res.add(new BasicNameValuePair("paydatetime", msg.getString("paydatetime")));
				res.add(new BasicNameValuePair("cancelrefno", msg.getString("cancelrefno")));
				res.add(new BasicNameValuePair("cancelposno", msg.getString("cancelposno")));
				// The fallback argument is evaluated first, so canceldatetime must exist even when
				// cancelDealDate is present. If cancelDealDate is absent, canceldatetime's value
				// is sent; if it is present, cancelDealDate wins.
				String canceldatetime = msg.optString("cancelDealDate", msg.getString("canceldatetime"));
				res.add(new BasicNameValuePair("canceldatetime", canceldatetime));
				// canceldate is filled from the record's date key, not from a cancel-specific key.
				res.add(new BasicNameValuePair("canceldate", msg.getString("date")));
				res.add(new BasicNameValuePair("seqno", msg.getString("seqno")));
				res.add(new BasicNameValuePair("sendCount", "0"));
				res.add(new BasicNameValuePair("osType", "03"));
				
			} else if (type == 1) {
				res = GlobalData.createParams("quickcancel");
				res.add(new BasicNameValuePair("employeeid", GlobalData._employeeID));
				res.add(new BasicNameValuePair("itemid", msg.getString("itemid")));
				res.add(new BasicNameValuePair("money", msg.getString("money")));
				res.add(new BasicNameValuePair("paytype", msg.getString("paytype")));
				res.add(new BasicNameValuePair("cardno", msg.getString("cardno")));
				res.add(new BasicNameValuePair("refno", msg.getString("refno")));
				res.add(new BasicNameValuePair("posno", msg.getString("voucherid")));
				res.add(new BasicNameValuePair("paydatetime", msg.getString("paydatetime")));
				res.add(new BasicNameValuePair("cancelrefno", msg.getString("cancelrefno")));
				res.add(new BasicNameValuePair("cancelposno", msg.getString("cancelposno")));
				String canceldatetime = msg.optString("cancelDealDate", msg.getString("canceldatetime"));
				res.add(new BasicNameValuePair("canceldatetime", canceldatetime));
				res.add(new BasicNameValuePair("canceldate", msg.getString("date")));
				res.add(new BasicNameValuePair("seqno", msg.getString("seqno")));
				res.add(new BasicNameValuePair("sendCount", "0"));
				res.add(new BasicNameValuePair("osType", "03"));
				
			} else if (type == 2) {
				res = GlobalData.createParams("mergecancel");
				res.add(new BasicNameValuePair("employeeid", GlobalData._employeeID));
				res.add(new BasicNameValuePair("itemid", msg.getString("itemid")));
				res.add(new BasicNameValuePair("money", msg.getString("money")));
				res.add(new BasicNameValuePair("paytype", msg.getString("paytype")));
				res.add(new BasicNameValuePair("carriage", msg.getString("carriage")));
				res.add(new BasicNameValuePair("cardno", msg.getString("cardno")));
				res.add(new BasicNameValuePair("refno", msg.getString("refno")));
				res.add(new BasicNameValuePair("posno", msg.getString("voucherid")));
				res.add(new BasicNameValuePair("paydatetime", msg.getString("paydatetime")));
				res.add(new BasicNameValuePair("cancelrefno", msg.getString("cancelrefno")));
				res.add(new BasicNameValuePair("cancelposno", msg.getString("cancelposno")));
				String canceldatetime = msg.optString("cancelDealDate", msg.getString("canceldatetime"));
				res.add(new BasicNameValuePair("canceldatetime", canceldatetime));
				res.add(new BasicNameValuePair("canceldate", msg.getString("date")));
				res.add(new BasicNameValuePair("seqno", msg.getString("seqno")));
				res.add(new BasicNameValuePair("sendCount", "0"));
				res.add(new BasicNameValuePair("osType", "03"));
			}
			
			// These puts write back the values already stored under the same keys. Their only
			// effect is to require cardno, paydatetime and cancelrefno to be present. If one is
			// missing, the exception is logged and null is returned.
			msg.put("cardno", msg.getString("cardno"));
			msg.put("paydatetime", msg.getString("paydatetime"));
			msg.put("cancelrefno", msg.getString("cancelrefno"));
		} catch (Exception e) {
			MyLog.log(e);
			res = null;
		}
		
		// For an unmatched orderType, res is still null here even when the presence checks pass,
		// so null is returned without any exception being logged.
		MyLog.d(TAG, "buildCardCancelParams params:" + res);
		return res;
	}
	
	
	
	
}
