/*
 * Handles the result of a void (cancel) payment request on the UI thread. It records the outcome
 * through OrderDao and shows a dialog. On success it may start a CancelUploadTask. When the plugin
 * reports that the order is already voided, it does more. It signs and sends an order query
 * through UmsPayManager, rebuilds the bill from the query result, and uploads it. After each
 * cancel result, the SimObservable is set to 10.
 */
package com.chinaums.dhjt.model;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.chinaums.dhjt.GlobalData;
import com.chinaums.dhjt.api.dao.OrderDao;
import com.chinaums.dhjt.model.business.DictionaryData;
import com.chinaums.dhjt.model.business.OrderInfo;
import com.chinaums.dhjt.service.AutoHandler;
import com.chinaums.dhjt.service.BaseHandler;
import com.chinaums.commondhjt.utils.MyLog;
import com.chinaums.commondhjt.utils.SignUtil;
import com.chinaums.mposplugin.aar.IUmsPayListener;
import com.chinaums.mposplugin.aar.UmsPayManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
class VoidOrderResultListener implements IUmsPayListener {

    private static final String TAG = "VoidOrderResultListener";

    private Context context;

    private BaseHandler autoHandler;

    private JSONObject data;

    private String itemId;

    private OrderDao orderDao;

    private String type;
    private SimObservable observable;

    /**
     * The context must be an Activity, because onReturnResult casts it to run on the UI thread and
     * to show dialogs. The type derived here goes to every changeStatus call. "88" and "2" are
     * kept as they are. Any other or missing "paytype", such as "5", becomes "1".
     */
    public VoidOrderResultListener(Context context, JSONObject data, String itemId) {
        this.context = context;
        this.data = data;
        this.itemId = itemId;
        orderDao = new OrderDao(context);
        // Built on the main looper, so its messages, including upload results, are handled on the
        // UI thread.
        autoHandler = new AutoHandler(context, context.getMainLooper());
        observable = new SimObservable();
        String tempType = data.optString("paytype");
        type = "1";
        if ("88".equals(tempType)) {
            type = "88";
        } else if ("2".equals(tempType)) {
            type = "2";
        }
    }

    /**
     * Everything runs inside runOnUiThread, so this callback may arrive on any thread.
     */
    @Override
    public void onReturnResult(final Bundle result) {
        ((Activity) context).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    MyLog.e(TAG, "umsTransactionResult result" + result.toString());
                    String cancelStatus = result.getString("cancelStatus");
                    String resultInfo = result.getString("resultInfo");
                    if ("success".equals(cancelStatus)) {

                        // 保存交易结果数据
                        String dealDate = result.getString("dealDate");

                        // This converts "yyyy-MM-dd HH:mm:ss" into the compact "yyyyMMddHHmmss"
                        // form. A value that does not parse throws ParseException. The outer catch
                        // then records the order as CANCEL_FAILED, even though the void succeeded.
                        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMddHHmmss");
                        dealDate = sdf2.format(sdf1.parse(dealDate));

                        // When "id_ref" is present, the stored order is updated by the itemId
                        // field and the upload starts on a new thread. When it is absent, the data
                        // is saved under GlobalData._currentItemID and no upload is started here.
                        if (!data.isNull("id_ref")) {
                            String refNo = result.getString("refId");
                            String posNo = result.getString("voucherNo");
                            data.put("cancelDealDate", dealDate);
                            data.put("canceldatetime", dealDate);
                            data.put("cancelrefno", refNo);
                            data.put("cancelposno", posNo);
                            data.put("status", "02");
                            MyLog.e(TAG, "umsTransactionResult data ******" + data.toString());
                            // The status is written before the upload thread starts. The order is
                            // stored under itemId, not the current item id used by the other
                            // branches.
                            orderDao.changeStatus(GlobalData._shopID_for_mpos, itemId, "", OrderStatus.CANCEL_SUCCEED_UPLOAD_FAILED.toString(), data.toString(), type);
                            CancelUploadTask task = new CancelUploadTask(data, autoHandler);
                            new Thread(task).start();
                            GlobalData.showPayResultDialog(context, "撤销成功", (Activity) context);
                        } else {
                            data.put("itemid", GlobalData._currentItemID);
                            data.put("status", "02");
                            GlobalData.saveData(context, data);
                            GlobalData.showPayResultDialog(context, "撤销成功,点击确定后将回到主菜单", (Activity) context);
                        }

                    } else if ("timeout".equals(cancelStatus)) {
                        GlobalData.showPayResultDialog(context, resultInfo, (Activity) context);
                        // A timeout records CANCEL_UNKNOWN using GlobalData._currentMessage, not
                        // the listener's data.
                        orderDao.changeStatus(GlobalData._shopID_for_mpos, GlobalData._currentItemID, "", OrderStatus.CANCEL_UNKNOWN.toString(), GlobalData._currentMessage.toString(), type);
                    } else if ("fail".equals(cancelStatus)) {
                        // This compares resultInfo to an exact fixed text. Any other wording falls
                        // to the CANCEL_FAILED branch.
                        if ("该笔订单已撤销，不能再进行撤销操作".equals(resultInfo)) {

                            // When the order is already voided, the stored order is looked up and
                            // its current state is queried, then uploaded if it is voided.
                            OrderInfo orderInfo = orderDao.getOrderInfoByItem(GlobalData._shopID_for_mpos, GlobalData._currentItemID);
                            queryOrderInfo(orderInfo);

                        } else {
                            orderDao.changeStatus(GlobalData._shopID_for_mpos, GlobalData._currentItemID, "", OrderStatus.CANCEL_FAILED.toString(), data.toString(), type);
                            GlobalData.showHintDialog(context, "撤单失败：" + resultInfo);
                        }

                    } else if ("cancel".equals(cancelStatus)) {

                        orderDao.changeStatus(GlobalData._shopID_for_mpos, GlobalData._currentItemID, "", OrderStatus.CANCEL_FAILED.toString(), GlobalData._currentMessage.toString(), type);
                        GlobalData.showPayResultDialog(context, resultInfo, (Activity) context);
                    }

                } catch (Exception e) {
                    MyLog.log(e);
                    // Any exception in the branches above records CANCEL_FAILED under itemId.
                    orderDao.changeStatus(GlobalData._shopID_for_mpos, itemId, "", OrderStatus.CANCEL_FAILED.toString(), data.toString(), type);
                } finally {
                    // This runs for every result, including a cancelStatus that matches no branch.
                    observable.setData(10);
                }
            }
        });

    }

    /**
     * Parses the bill text and uploads it on a new thread. When buildJson returned an empty
     * string, parsing throws JSONException, which is only printed, so nothing is uploaded.
     */
    protected void beginUploadOrder(String billData, BaseHandler autoHandler, boolean isAutoprint) {
        MyLog.d(TAG, "beginUploadOrder billData:" + billData);

        try {
            JSONObject data = new JSONObject(billData);
            CancelUploadTask task = new CancelUploadTask(data, autoHandler, isAutoprint);
            new Thread(task).start();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MyLog.d(TAG, "beginUploadOrder end");
    }

    /**
     * Reads billsMID, billsTID and merOrderId from the stored bill data and signs them. It then
     * sends a query with the function type given below. A missing key or bad bill JSON throws
     * JSONException, which is logged, and no query is made.
     */
    protected void queryOrderInfo(final OrderInfo orderInfo) {
        try {
            JSONObject billData = new JSONObject(orderInfo.billdata);
            final Bundle bundle = new Bundle();
            bundle.putString("billsMID", billData.getString("billsMID"));
            bundle.putString("billsTID", billData.getString("billsTID"));
            bundle.putString("orderId", "");
            bundle.putString("merOrderId", billData.getString("merOrderId"));
            MyLog.d(TAG, "queryOrderInfo bundle:" + bundle);
            // The signature covers the bundle as it stands here. "sign" and "functionType" are
            // added only inside the callback.
            SignUtil
                    .getUtil()
                    .sign(bundle,
                            new SignUtil.Callback() {

                                @Override
                                public void callBack(String sign) {

                                    bundle.putString("sign", sign);
                                    bundle.putString("functionType",
                                            "ums.trade.query.order.x4o1jmkb");
                                    UmsPayManager.getInstance().umspay(context,
                                            bundle, new IUmsPayListener() {

                                                @Override
                                                public void onReturnResult(
                                                        Bundle result) {
                                                    MyLog.d(TAG, "queryOrderInfo result:" + result);
                                                    String resultStatus = result.getString("resultStatus");
                                                    String resultInfo = result.getString("resultInfo");
                                                    if ("success".equals(resultStatus)) {
                                                        String payState = result.getString("payState");
                                                        // The bill is rebuilt and uploaded only for payState
                                                        // "1" or "15". Other payStates of a successful query
                                                        // do nothing.
                                                        if ("1".equals(payState) || "15".equals(payState)) {
                                                            GlobalData.showHintDialog(context, "该单号撤销已成功，禁止重复撤销");
                                                            String billData = buildJson(orderInfo, result);
                                                            // The rebuilt bill is uploaded with isAutoprint
                                                            // false, through the handler built in the
                                                            // constructor.
                                                            beginUploadOrder(billData, autoHandler, false);
                                                        }
                                                    } else {

                                                        GlobalData.showHintDialog(context, resultInfo);
                                                    }
                                                }
                                            });
                                }

                                @Override
                                public void onFail(String errorMsg, Throwable e) {

                                }
                            });
        } catch (JSONException e) {
            MyLog.log(e);
        }

    }

    /**
     * Starts from the stored bill JSON and sets itemid. It then overlays fields from the query
     * result: deal time, order id, voucher and reference numbers, and card number. Finally it sets
     * status "03". The "type" comes from GlobalData._currentSignForType.
     */
    protected String buildJson(OrderInfo orderInfo, Bundle result) {
        MyLog.d(TAG, "buildJson orderInfo:" + orderInfo.toString());

        String type = String.valueOf(GlobalData._currentSignForType);

        JSONObject tempOrder = null;
        try {
            tempOrder = new JSONObject(orderInfo.billdata);
            tempOrder.put("itemid", orderInfo.itemid);

            Date now = new Date();
            // Date's getYear counts from 1900 and getMonth from 0. So year Y, month M (1-12) and
            // day D become Y*10000 + M*100 + D, an eight-digit yyyyMMdd number.
            int date8 = (now.getYear() + 1900) * 10000 + (now.getMonth() + 1) * 100 + now.getDate();
            String dealDate = result.getString("dealDate");
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMddHHmmss");
            dealDate = sdf2.format(sdf1.parse(dealDate));

            tempOrder.put("date", date8 + "");
            tempOrder.put("paydatetime", formatDealDate(result.getString("dealDate")));
            tempOrder.put("type", type);
            tempOrder.put("orderid", result.get("orderId"));
            tempOrder.put("date", date8 + "");
            tempOrder.put("paydatetime", dealDate);
            tempOrder.put("cancelDealDate", dealDate);
            tempOrder.put("canceldatetime", dealDate);
            tempOrder.put("paytype", DictionaryData.getPayTypeCodeByType(1));
            tempOrder.put("voucherid", result.getString("voucherNo"));
            tempOrder.put("refno", result.getString("refId"));

            tempOrder.put("cancelrefno", result.getString("refId"));
            tempOrder.put("cancelposno", result.getString("voucherNo"));
            tempOrder.put("cardno", result.getString("pAccount"));

            tempOrder.put("status", "03");

        } catch (JSONException e) {
            e.printStackTrace();
            // A JSONException gives an empty string, which beginUploadOrder then fails to parse.
            return "";
        } catch (ParseException e) {
            // A ParseException does not return early. The method returns the bill with only the
            // fields set before the failure, which here is just itemid.
            e.printStackTrace();
        }

        MyLog.d(TAG, "buildJson end");
        return tempOrder.toString();
    }

    /**
     * Converts "yyyy-MM-dd HH:mm:ss" to "yyyyMMddHHmmss". Input that does not parse is returned
     * unchanged.
     */
    protected String formatDealDate(String dealDate) {
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMddHHmmss");
        try {
            dealDate = sdf2.format(sdf1.parse(dealDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dealDate;
    }

}
