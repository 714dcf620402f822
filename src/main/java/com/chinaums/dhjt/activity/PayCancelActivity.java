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

/**
 * 消费撤销：输入运单号，查到本机的支付记录后进入撤销确认页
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
                String itemId = itemIdEdt.getText().toString().trim();
                if (TextUtils.isEmpty(itemId)) {
                    toast("请输入单号");
                } else if (new OrderDao(PayCancelActivity.this).getOrderInfoByItem(GlobalData._shopID_for_mpos, itemId) == null) {
                    showDialog("本机没有该运单的支付记录");
                } else {
                    Intent intent = new Intent(PayCancelActivity.this, PayCancelOKActivity.class);
                    intent.putExtra("item_id", itemId);
                    startActivity(intent);
                }
            }
        });
    }
}
