/*
 * Records the result of a background upload for a cancelled order into the local order table,
 * running on the looper passed in and reading the order JSON from msg.obj.
 */
package com.chinaums.dhjt.service;

import android.content.Context;
import android.os.Looper;
import android.os.Message;

import com.chinaums.commondhjt.utils.MyLog;
import com.chinaums.dhjt.GlobalData;
import com.chinaums.dhjt.api.dao.OrderDao;
import com.chinaums.dhjt.model.OrderStatus;

import org.json.JSONObject;

/**
 * 撤销后台上送的结果：记入本地订单状态
 */
public class AutoHandler extends BaseHandler {

    private final OrderDao orderDao;

    public AutoHandler(Context context, Looper looper) {
        super(looper);
        orderDao = new OrderDao(context);
    }

    @Override
    public void handleMessage(Message msg) {
        JSONObject data = (JSONObject) msg.obj;
        // Code 5 maps to cancel succeeded; any other code, including 6, maps to cancel succeeded
        // but upload failed.
        String status = msg.what == 5 ? OrderStatus.CANCEL_SUCCEED.toString()
                : OrderStatus.CANCEL_SUCCEED_UPLOAD_FAILED.toString();
        MyLog.d("AutoHandler", "upload " + status + " " + data);
        // Pay type is narrowed to three values: "88" and "2" pass through, and anything else, even
        // a missing field, becomes "1"; e.g. paytype "3" is stored as "1".
        String type = "88".equals(data.optString("paytype")) ? "88" : "2".equals(data.optString("paytype")) ? "2" : "1";
        orderDao.changeStatus(GlobalData._shopID_for_mpos, data.optString("itemid"), "", status, data.toString(), type);
    }
}
