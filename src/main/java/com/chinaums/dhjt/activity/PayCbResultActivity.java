/*
 * Displays a completed payment result. The JSON result string and item id arrive as intent extras
 * from PayCbActivity. Shop and terminal numbers come from the result when present, otherwise from
 * ServerParams. The money field and the transaction time are reformatted for display.
 */
package com.chinaums.dhjt.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.chinaums.commondhjt.model.ServerParams;
import com.chinaums.commondhjt.utils.TextUtils;
import com.chinaums.dhjt.R;
import com.chinaums.dhjt.utils.AmountFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class PayCbResultActivity extends BaseActivity{

    private TextView tv_shopname,tv_shopid,tv_shopmid,tv_pz,tv_ref,tv_time,tv_itemid,tv_money;
    private String dataStr;
    private String itemid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paycb_res);
        dataStr = getIntent().getStringExtra("data");
        itemid = getIntent().getStringExtra("itemid");
        tv_shopname = findViewById(R.id.tv_shopname);
        tv_shopid = findViewById(R.id.tv_shopid);
        tv_shopmid = findViewById(R.id.tv_shopmid);
        tv_pz = findViewById(R.id.tv_pz);
        tv_ref = findViewById(R.id.tv_ref);
        tv_time = findViewById(R.id.tv_time);
        tv_itemid = findViewById(R.id.tv_itemid);
        tv_money = findViewById(R.id.tv_money);

        setData();
        //设置标题
        ((TextView)findViewById(R.id.page_title)).setText("支付结果");
        //返回
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void click(View view){
        finish();
    }

    private void setData(){
        JSONObject obj = null;
        try {
            // dataStr must be valid JSON. On a parse error obj stays null and the optString calls
            // below would fail.
            obj = new JSONObject(dataStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String shopid = obj.optString("liquidate_tenantno");
        String posid = obj.optString("liquidate_posno");
        tv_shopname.setText(ServerParams.getInstance().logisticsName);
        // TextUtils here is the commondhjt utility, not Android's. An empty tenant or POS number
        // falls back to the configured mPOS shop and terminal ids.
        tv_shopid.setText(TextUtils.isEmpty(shopid) ? ServerParams.getInstance()._shopID_for_mpos:shopid);
        tv_shopmid.setText(TextUtils.isEmpty(posid)?ServerParams.getInstance()._mobileID_for_mpos:posid);
        tv_pz.setText("");
        tv_money.setText(obj.optString("money"));
        new AmountFormat().play(this,tv_money.getText().toString());
        tv_ref.setText(obj.optString("refno"));
        try {
            // Converts "tracetime" from the compact yyyyMMddHHmmss form to yyyy-MM-dd HH:mm:ss. An
            // absent or malformed value is caught and leaves the time label unchanged.
            String ss = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new SimpleDateFormat("yyyyMMddHHmmss").parse(obj.optString("tracetime")));
            tv_time.setText(ss);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        tv_itemid.setText(itemid   );
    }
}
