/*
 * Shows the details of one payment-on-behalf order. onCreate binds the layout and reads the
 * OrderBean passed in the launching Intent under "bean". fillData then posts a "P093" request for
 * that item. On a zero result code it builds a PrepareResultBean from the order plus the reply and
 * hands it to the data binding. Every other outcome hides the progress indicator and shows a toast
 * instead.
 */
package com.chinaums.dhjt.activity;

import android.content.ContentValues;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.view.View;

import com.chinaums.commondhjt.model.DHJTNetWorkCallBack;
import com.chinaums.commondhjt.model.ServerParams;
import com.chinaums.commondhjt.service.DHJTManager;
import com.chinaums.dhjt.R;
import com.chinaums.dhjt.beans.OrderBean;
import com.chinaums.dhjt.beans.PrepareStatusQueryResult;
import com.chinaums.dhjt.databinding.ActivityPrepareResultBinding;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;

public class PrepareResultActivity extends BaseActivity {
    private ActivityPrepareResultBinding binding;
    private OrderBean bean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = DataBindingUtil.setContentView(this, R.layout.activity_prepare_result);
        setTitle("代付订单详情");

        // bean must be present in the Intent, because fillData and PrepareResultBean both read its
        // fields directly.
        bean = (OrderBean) getIntent().getSerializableExtra("bean");

        setStatusTextLight();
        fillData();
    }

    private void fillData() {
        showProgress();

        ContentValues values = new ContentValues();
        values.put("employeeid", ServerParams.getInstance()._employeeID);
        values.put("itemid", bean.itemid);
        // queryflag is always sent as the fixed string "0".
        values.put("queryflag", "0");

        DHJTManager.getInstance().postWithMyAction(values, "P093", new DHJTNetWorkCallBack() {
            @Override
            public void onResult(String Result) {
                hiddenProgress();
                PrepareStatusQueryResult result = new Gson().fromJson(Result, PrepareStatusQueryResult.class);
                // Only code 0 fills the screen; any other code shows the server's msg and leaves
                // the binding empty.
                if (result.code == 0) {
                    PrepareResultBean data = new PrepareResultBean();
                    data.init(result);
                    binding.setData(data);
                } else {
                    toast(result.msg);
                }
            }

            @Override
            public void onFail(String error_msg, Throwable error) {
                hiddenProgress();
                toast(error_msg);
            }

            @Override
            public void onNetError() {
                hiddenProgress();
                toast("网络请求失败");
            }
        });
    }

    public void finish(View v) {
        this.finish();
    }

    /**
     * An inner (non-static) class, so its constructor can read the outer bean. The constructor
     * fills the fixed fields from the order and ServerParams, while init adds the fields that
     * depend on the server reply.
     */
    public class PrepareResultBean {
        public String date;
        public String time;
        public String trans_number;
        public String trans_type;
        public String logisticsName;
        public String shopid;
        public String termid;
        public String accountname;
        public String account;
        public String seqno;
        public String amount;
        public String status;

        public PrepareResultBean() {
            trans_type = "代付交易";
            logisticsName = ServerParams.getInstance().logisticsName;
            shopid = ServerParams.getInstance()._shopID_for_mpos;
            termid = ServerParams.getInstance()._mobileID_for_mpos;
            accountname = bean.name;
            account = bean.cardno;
            seqno = bean.seqno;
            amount = bean.money;
        }

        public void init(PrepareStatusQueryResult result) {
            // timestamp is parsed as epoch milliseconds and formatted in the device's default time
            // zone; for example, "0" gives 1970-01-01 and 00:00:00 under UTC.
            date = new SimpleDateFormat("yyyy-MM-dd").format(Long.valueOf(result.timestamp));
            time = new SimpleDateFormat("HH:mm:ss").format(Long.valueOf(result.timestamp));
            trans_number = result.transid;
            // status must be a numeric string or parseInt throws; values other than 0, 1 or 2
            // leave status null.
            int state = Integer.parseInt(result.status);
            if (state == 0) {
                status = "代付成功";
            } else if (state == 1) {
                status = "状态未知";
            } else if (state == 2) {
                status = "代付失败";
            }
        }
    }
}
