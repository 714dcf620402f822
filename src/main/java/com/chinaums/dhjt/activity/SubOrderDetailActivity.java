/*
 * Shows the details of a single sub-order passed in as a parcelable OrderInfo under the
 * "orderInfo" extra. onCreate finds the views, wires the back button and stores the order;
 * onResume then parses its billdata JSON and fills in status, contact, address, memo and amount.
 * The phone and address fields are underlined and clickable: a tap on the phone hands the number
 * to Tools.telPhone, and a tap on the address opens ItemMapActivity. The "Tag" extra decides how
 * the status code is turned into text.
 */
package com.chinaums.dhjt.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.chinaums.dhjt.R;
import com.chinaums.dhjt.model.business.DictionaryData;
import com.chinaums.dhjt.model.business.OrderInfo;
import com.chinaums.commondhjt.utils.MyLog;
import com.chinaums.dhjt.utils.Tools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单详情界面
 */
public class SubOrderDetailActivity extends BaseActivity {

    private static final String TAG = "SubOrderDetailActivity";
    private View backBtn;

    private TextView titleTv;

    private TextView addressTxt;
    private TextView addresseeTxt;
    private TextView itemIdTxt;
    private TextView itemStatusTxt;
    private TextView moneyTxt;
    private TextView noteTxt;
    private TextView telTxt;
    /**
     * Stores the phone text read at tap time rather than the value held when the screen was set
     * up.
     */
    private String number;

    private OrderInfo orderInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suborder_detail);
        getWindow().setBackgroundDrawable(null);

        initView();

        bindListener();

        // onResume runs after onCreate, so orderInfo is already set by the time billdata is parsed
        // there.
        orderInfo = getIntent().getParcelableExtra("orderInfo");
    }

    /**
     * bind listener of back button
     */
    private void bindListener() {
        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initView() {
        backBtn = this.findViewById(R.id.button_back);

        titleTv = (TextView) findViewById(R.id.page_title);
        addressTxt = (TextView) findViewById(R.id.suborder_detail_tv_address);
        addresseeTxt = (TextView) findViewById(R.id.suborder_detail_tv_addressee);
        itemIdTxt = (TextView) findViewById(R.id.suborder_detail_tv_itemid);
        itemStatusTxt = (TextView) findViewById(R.id.suborder_detail_tv_itemstatus);
        moneyTxt = (TextView) findViewById(R.id.suborder_detail_tv_money);
        noteTxt = (TextView) findViewById(R.id.suborder_detail_tv_note);
        telTxt = (TextView) findViewById(R.id.suborder_detail_tv_tel);
    }

    @Override
    protected void onResume() {
        super.onResume();

        titleTv.setText(R.string.suborder_detail);

        JSONObject billData;
        try {
            // billdata is parsed again on every resume. A missing contact field below shows as
            // empty text; a missing status throws, which is caught.
            billData = new JSONObject(orderInfo.billdata);
            String tag = getIntent().getStringExtra("Tag");
            // setFlags replaces every existing paint flag with underline alone, which is why
            // anti-aliasing is turned back on right after. The address field repeats the same pair
            // of calls.
            telTxt.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            telTxt.getPaint().setAntiAlias(true);
            telTxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    number = telTxt.getText().toString();
                    Tools.telPhone(SubOrderDetailActivity.this, number);
                }
            });
            addressTxt.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            addressTxt.getPaint().setAntiAlias(true);
            addressTxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The intent carries no extras, so ItemMapActivity receives nothing about this
                    // order's address.
                    Intent intent = new Intent(SubOrderDetailActivity.this, ItemMapActivity.class);
                    startActivity(intent);
                }
            });

            // With the "Amazon" tag, status "03" is shown as paid and any other status as unpaid.
            // Without that tag, the status code is translated by DictionaryData.getItemStatus.
            if ("Amazon".equals(tag)) {
                if (billData.getString("status").equals("03")) {
                    itemStatusTxt.setText("已支付");
                } else {
                    itemStatusTxt.setText("未支付");
                }
            } else {
                itemStatusTxt.setText(DictionaryData.getItemStatus(billData.getString("status")));
            }
            itemIdTxt.setText(orderInfo.itemid);
            telTxt.setText(billData.optString("mobile"));
            addresseeTxt.setText(billData.optString("addressee"));
            addressTxt.setText(billData.optString("address"));
            noteTxt.setText(billData.optString("memo"));
            // The amount is shown exactly as stored in orderInfo.money, with the yuan sign
            // appended and no formatting applied.
            moneyTxt.setText(orderInfo.money + "元");
        } catch (JSONException e) {
            MyLog.log(e);
        }
    }
}
