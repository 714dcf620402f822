/*
 * Reversal lookup for a waybill number. A hit in the local OrderDao opens the confirmation page
 * directly. Otherwise the SDK's history query for today is asked, and the first returned sale is
 * rebuilt into a local order record, saved through UploadDao and then opened. Local storage is the
 * path that data takes from the server into the reversal flow.
 */
package com.chinaums.dhjt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.chinaums.dhjt.GlobalData;
import com.chinaums.dhjt.R;
import com.chinaums.dhjt.api.dao.OrderDao;
import com.chinaums.dhjt.api.dao.UploadDao;
import com.chinaums.commondhjt.bean.QueryHistoryBean;
import com.chinaums.commondhjt.model.QueryHistroyCallback;
import com.chinaums.commondhjt.service.DHJTManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 消费撤销：输入运单号，查到本机（或服务端当天）的支付记录后进入撤销确认页
 */
public class PayCancelActivity extends BaseActivity {

    private EditText itemIdEdt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_cancel);
        ((TextView) findViewById(R.id.page_title)).setText(R.string.cancel_menu);
        itemIdEdt = (EditText) findViewById(R.id.edt_itemid);
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number is trimmed before use, so input made only of spaces counts as empty.
                String itemId = itemIdEdt.getText().toString().trim();
                if (TextUtils.isEmpty(itemId)) {
                    toast("请输入单号");
                } else if (new OrderDao(PayCancelActivity.this).getOrderInfoByItem(GlobalData._shopID_for_mpos, itemId) == null) {
                    findSale(itemId);
                } else {
                    openOrder(itemId);
                }
            }
        });
    }

    private void openOrder(String itemId) {
        Intent intent = new Intent(PayCancelActivity.this, PayCancelOKActivity.class);
        // Only the item id is passed on; everything else comes from what has been stored locally.
        intent.putExtra("item_id", itemId);
        startActivity(intent);
    }

    /**
     * 本机没有记录的运单（经SDK支付的）：按当天的交易记录(P099)找到它最近的一笔，记入本机后进入撤销确认页。
     * 这笔记录在服务端，所以它的流水号作为上送的参考号(id_ref)，撤销也要上送
     */
    private void findSale(final String itemId) {
        QueryHistoryBean bean = new QueryHistoryBean();
        bean.itemid = itemId;
        // Uses the device's current date, so sales from earlier days are never found this way.
        bean.trans_date = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // Page zero of up to 10 results; only the first element is used below.
        bean.pageno = "0";
        bean.countperpage = "10";
        DHJTManager.getInstance().queryHistory(bean, new QueryHistroyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    // An empty array, a missing field or a non-numeric sign_type throws, and all
                    // of these end in the catch below.
                    JSONObject sale = new JSONArray(result).getJSONObject(0);
                    JSONObject order = new JSONObject();
                    order.put("itemid", itemId);
                    order.put("money", sale.getString("amount"));
                    order.put("carriage", "0.00");
                    order.put("paytype", sale.getString("pay_type"));
                    // trans_type "01" is stored as status "03"; any other type is stored as "02".
                    order.put("status", "01".equals(sale.getString("trans_type")) ? "03" : "02");
                    // sign_type is shifted down by one, so "2" is stored as orderType 1.
                    order.put("orderType", Integer.parseInt(sale.getString("sign_type")) - 1);
                    order.put("orderid", sale.getString("ums_order_id"));
                    order.put("billsMID", sale.getString("mer_id"));
                    order.put("billsTID", sale.getString("term_id"));
                    order.put("voucherid", sale.getString("vouch_no"));
                    order.put("refno", sale.getString("ref_no"));
                    order.put("cardno", sale.getString("card_no"));
                    order.put("paydatetime", sale.getString("trans_time"));
                    // The date is the first 8 characters of trans_time, in yyyyMMdd form.
                    order.put("date", sale.getString("trans_time").substring(0, 8));
                    order.put("seqno", sale.getString("seqno"));
                    order.put("id_ref", sale.getString("seqno"));
                    // Saved with status UploadDao.PAYED and the voucher number, and keyed by the
                    // mPOS shop id like the local lookup above.
                    new UploadDao(PayCancelActivity.this, 3).save(GlobalData._shopID_for_mpos, itemId,
                            sale.getString("vouch_no"), "1", UploadDao.PAYED, order.toString());
                    openOrder(itemId);
                } catch (Exception e) {
                    // Any parse or save failure shows the same message as a failed query.
                    showDialog("本机没有该运单的支付记录");
                }
            }

            @Override
            public void onFail(String msg) {
                showDialog("本机没有该运单的支付记录");
            }

            @Override
            public void onNetError() {
                showNetErrorDialog();
            }
        });
    }
}
