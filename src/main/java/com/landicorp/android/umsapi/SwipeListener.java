/*
 * Translates EMV kernel callbacks from the card-reader service into calls on the driver's
 * delegate. Each listener method turns one kernel event into a result, an error or a request for
 * the app. The listener keeps no state of its own: it reads and writes fields of the shared
 * NativeSwipeICCServiceDriver (delegate, emvHandler, cardSlot, transType, pendingOrderId,
 * errorMessage and the static confirmPending flag). Card confirmation reports the check-card
 * result and the PAN, and for one transaction type also an approval. onFinish reports approval
 * with order data, while cancelled selection, no card and unexpected events end in TERMINATED,
 * CANCEL or an error.
 */
package com.landicorp.android.umsapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.chinaums.umsswipe.api.UMSSwipeBasic.CheckCardResult;
import com.chinaums.umsswipe.api.UMSSwipeBasic.ErrorCode;
import com.chinaums.umsswipe.api.UMSSwipeBasic.TransactionResult;
import com.landicorp.android.umsapi.service.CardType;
import com.dorsaza.api.listener.EmvL2Listener;

import java.util.ArrayList;
import java.util.Hashtable;

class SwipeListener extends EmvL2Listener {
	/**
	 * Driver whose delegate receives every report, so the delegate must be set before any kernel
	 * event arrives.
	 */
	final NativeSwipeICCServiceDriver driver;

	SwipeListener(NativeSwipeICCServiceDriver driver, Context context) {
		super(context);
		this.driver = driver;
	}

	@Override
	protected void onSelectionCancelled() {
		// Cancelled selection ends the transaction as TERMINATED with an empty map, unlike
		// onNoCard, which reports CANCEL.
		driver.delegate.onReturnTransactionResult(
				TransactionResult.TERMINATED,
				new Hashtable<String, String>());
	}

	/**
	 * Maps a kernel result code to its message. Codes 0 to 2 are behaviour-analysis outcomes,
	 * 0xFF.. codes are transaction failures, 0xFD.. codes are script and online outcomes, and
	 * 0xFB.. codes are qPBOC outcomes.
	 */
	String describeResultCode(int code) {
		switch (code) {
		case 0:
			return "行为分析结果，交易批准(脱机)";

		case 1:
			return "行为分析结果，交易拒绝";
		case 2:
			return "行为分析结果，请求联机";
		case 0xFF01:
			return "FALLBACK";
		case 0xFF02:
			return "交易失败，其它错误";
		case 0xFF03:
			return "交易失败，脱机数据认证异常";
		case 0xFF04:
			return "交易失败，应用被锁";
		case 0xFF05:
			return "交易失败，非电子现金卡(该交易被设置为仅支持电子现金)";
		case 0xFF06:
			return "交易失败，该交易不支持电子现金卡";
		case 0xFF07:
			return "交易失败，如果是纯电子现金卡交易，消费金额必须在限额以内";
		case 0xFF08:
			return "交易失败，参数设置错误(9F7A参数)";
		case 0xFF09:
			return "交易失败，主帐号与二磁道不符";
		case 0xFF0A:
			return "交易失败，持卡人认证失败";
		case 0xFF0B:
			return "交易失败，纯电子现金卡被拒绝交易";
		case 0xFF0C:
			return "交易失败，余额不足";
		case 0xFF0D:
			return "交易失败，交易金额超过非接限额检查";
		case 0xFF0E:
			return "交易失败，卡BIN检查失败";
		case 0xFF0F:
			return "交易失败，卡被锁";
		case 0xFF10:
			return "交易失败，多卡冲突";
		case 0xFF11:
			return "确认卡号、应用列表选择时用户取消";
		case 0xFD01:
			return "脚本未执行";
		case 0xFD02:
			return "脚本执行失败";
		case 0xFD03:
			return "联机失败，脱机成功";
		case 0xFD04:
			return "联机失败，未下送脚本";
		case 0xFD05:
			return "联机失败，脚本超过1个";
		case 0xFB04:
			return "qPBOC交易结果，交易批准";
		case 0xFB02:
			return "qPBOC交易结果，交易拒绝";
		case 0xFB03:
			return "qPBOC交易结果，交易失败";
		case 0xFB01:
			return "qPBOC交易结果，请求联机";
		case 0xFB06:
			return "qPBOC交易结果，无应用(可转UP Card)";
		case 0xFB05:
			return "qPBOC交易结果，转接触卡";
		case 0xFB07:
			return "qPBOC交易结果，该卡非TYPE B/PRO卡";
		}
		// Unknown codes fall back to upper-case hex with at least two digits: 5 gives "05", 0xFB
		// gives "FB", 0x1234 gives "1234", and -1 gives "FFFFFFFF".
		return String.format("%02X", code);

	}

	@Override
	protected void onOtherEvent(int res, Intent data) {
		// declined results (qPBOC or behaviour analysis) are reported as AAC
		if (res == 0xFB02 || res == 1) {
			driver.notifyAAC(data);
		} else if (res == 0xFF06) {
			driver.delegate.onReturnCheckCardResult(
					CheckCardResult.NOT_ICC, new Hashtable<String, String>());
		} else if (res == 251) {
			driver.delegate.onError(ErrorCode.UNKNOWN, "卡已拔出");
		} else {
			// Any other code aborts the EMV process first. A remote failure of the abort is only
			// logged, and the error is still sent.
			try {
				driver.emvHandler.abortProcess();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			driver.delegate.onError(ErrorCode.UNKNOWN, "读卡错误");
		}

	}

	/**
	 * A missing extra leaves its key out of the result.
	 */
	@Override
	protected void onFinish(Intent data) {
		Hashtable<String, String> conf = new Hashtable<String, String>();
		NativeSwipeICCServiceDriver.putIfPresent(conf, "orderId", data.getStringExtra("orderId"));
		NativeSwipeICCServiceDriver.putIfPresent(conf, "pbocKsn", data.getStringExtra("pbocKsn"));
		NativeSwipeICCServiceDriver.putIfPresent(conf, "tcData", data.getStringExtra("tcData"));
		// Unlike the three fields above, mark and cardBalance are copied whenever the extra key
		// exists.
		if (data.hasExtra("mark"))
			conf.put("mark", data.getStringExtra("mark"));
		if (data.hasExtra("cardBalance"))
			conf.put("cardBalance", data.getStringExtra("cardBalance"));

		// Reported as APPROVED with whichever of the five keys were present.
		driver.delegate.onReturnTransactionResult(TransactionResult.APPROVED, conf);

	}

	@Override
	protected void onConfirmCardInfo(Bundle bundle) {
		Hashtable<String, String> conf = new Hashtable<String, String>();
		conf.put("trackKsn", bundle.getString("trackKsn"));
		conf.put("PAN", bundle.getString("PAN"));
		conf.put("expiryDate", bundle.getString("expiryDate"));
		conf.put("serviceCode", bundle.getString("serviceCode"));
		conf.put("encTrack2Ex", bundle.getString("encTrack2Ex"));
		// The bundle's deviceId is kept in the driver's errorMessage field as well as in the map.
		// authData comes from the driver's pendingOrderId, not from the bundle.
		driver.errorMessage = bundle.getString("deviceId");
		conf.put("deviceId",driver.errorMessage);
		conf.put("authData", driver.pendingOrderId);
		
		String mark = bundle.getString("mark");
		String cardBalance = bundle.getString("cardBalance");
		// Hashtable rejects null values, so an absent mark or cardBalance becomes an empty string
		// instead of throwing.
		if(mark==null)
			mark="";
		if(cardBalance==null)
			cardBalance="";
		conf.put("mark", mark);
		conf.put("cardBalance", cardBalance);
		// The driver's static confirmPending flag is raised for every slot except CARD_INSERT.
		if(driver.cardSlot!=CardType.CARD_INSERT){
			NativeSwipeICCServiceDriver.confirmPending=true;
		}
		Log.d("option", driver.errorMessage+"--deviceId----lastAuthData---"+driver.pendingOrderId);
		// The insert slot reports ICC and every other slot reports QPASS. The PAN follows as a
		// separate call.
		driver.delegate.onReturnCheckCardResult(
				driver.cardSlot == CardType.CARD_INSERT ? CheckCardResult.ICC
						: CheckCardResult.QPASS, conf);
		driver.delegate.onReturnPAN(bundle.getString("PAN"));
		// For transType 0x0C the same map is also reported as an APPROVED transaction result,
		// after the check-card and PAN calls.
		if(driver.transType == 0x0C){
			Log.d("option", "appPbocTransType:"+driver.transType+"send onReturnTransactionResult");
			driver.delegate.onReturnTransactionResult(TransactionResult.APPROVED, conf);
		}
	}

	@Override
	protected void onCandidateApps(ArrayList list, boolean confirm) {
		// The candidate list is passed through unchanged; the confirm flag is not used.
		driver.delegate.onRequestSelectApplication(list);
	}

	@Override
	protected void onTransactionResult(Hashtable result) {
		// The kernel's result table goes to the delegate as an offline inquiry result.
		driver.delegate.onReturnOfflineInquiry(result);
	}

	@Override
	protected void onNoCard() {
		// No card ends the transaction as CANCEL with an empty map.
		driver.delegate.onReturnTransactionResult(TransactionResult.CANCEL,
				new Hashtable<String, String>());
	}

	@Override
	protected void onDataReady(Intent data) {
		driver.notifyOnlineRequest(data);
	}

	@Override
	protected void onPinRequest(boolean offline, int retries) {

	}

}
