/*
 * Shows the account balance on demand. query asks DHJTManager for it, and the callback either
 * writes the formatted amount to tv_blance or shows a toast with the network or error message. The
 * back button finishes the screen.
 */
package com.chinaums.dhjt.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.chinaums.commondhjt.model.BalanceQueryCallBack;
import com.chinaums.commondhjt.service.DHJTManager;
import com.chinaums.dhjt.R;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class BalanceQueryActivity extends BaseActivity implements View.OnClickListener {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_queryblance);

        tv_blance = (TextView) findViewById(R.id.tv_blance);
        (findViewById(R.id.button_back))
                .setOnClickListener(this);
        ((TextView)(findViewById(R.id.page_title))).setText("余额查询");
    }


    private TextView tv_blance;

    public void query(View view){
        DHJTManager.getInstance().balanceQuery(new BalanceQueryCallBack() {
            @Override
            public void onNetWorkError() {
                Toast.makeText(context,"网络请求失败",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onQuerySuccess(Bundle info) {
                String balance = info.get("balance").toString();
                DecimalFormat decimalFormat = new DecimalFormat("0.00");
                // The balance arrives in hundredths, so "12345" becomes 123.45 and shows as
                // "123.45". Dividing by 100 always terminates, so BigDecimal needs no rounding
                // mode. A missing "balance" key makes get return null, and toString then throws.
                balance = decimalFormat.format(new BigDecimal(balance).divide(new BigDecimal("100")));
                tv_blance.setText(balance);
            }

            @Override
            public void onFail(String errMsg) {
                Toast.makeText(context,errMsg,Toast.LENGTH_SHORT).show();
            }
        });
    }
    @Override
    public void onClick(View v) {
        finish();
    }
}
