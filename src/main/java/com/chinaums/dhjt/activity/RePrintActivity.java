/*
 * Reprint screen: it queries the order by item id through DHJTManager, and reports success with a
 * toast or failure with a dialog.
 */
package com.chinaums.dhjt.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.chinaums.commondhjt.model.QueryOrderCallBack;
import com.chinaums.commondhjt.service.DHJTManager;
import com.chinaums.dhjt.DHJTApplication;
import com.chinaums.dhjt.R;

/**
 * 重打签购单：按运单号查到交易后由设备补打
 */
public class RePrintActivity extends BaseActivity {

    private EditText itemIdEdt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reprint);
        ((TextView) findViewById(R.id.page_title)).setText("重打签购单");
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
                    return;
                }
                // Uses the app-wide progress dialog; the success branch below hides it.
                DHJTApplication.showProgress(RePrintActivity.this, "", "正在查询...");
                DHJTManager.getInstance().queryOrderInfo(itemId, new QueryOrderCallBack() {
                    // OnQueryResult does nothing; only success, fail and onNetError react.
                    @Override
                    public void OnQueryResult(Bundle bundle) {
                    }

                    @Override
                    public void success(Bundle bundle) {
                        DHJTApplication.hideProgress();
                        toast("签购单已补打");
                    }

                    @Override
                    public void fail(Bundle bundle) {
                        // Takes the "msg" key and falls back to "message" when msg is absent.
                        showDialog(bundle.getString("msg", bundle.getString("message")));
                    }

                    @Override
                    public void onNetError() {
                        showNetErrorDialog();
                    }
                });
            }
        });
    }
}
