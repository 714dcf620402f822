/*
 * Looks up an order by item number, typed in or scanned, and opens its details in
 * PrepareInfoActivity. query accepts only orders with status 08 or 09 whose memo splits into
 * exactly three parts. Accepted lookups are kept as a history list of PrepareHistoryBean, stored
 * as JSON under "preparehistory". Every history change reloads the list from storage, edits it,
 * writes it back and refreshes the list adapter, which reads the shared historys field. Scan
 * results arrive through GlobalData._scanResult and are picked up in onResume.
 */
package com.chinaums.dhjt.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.chinaums.commondhjt.model.QueryCallBack;
import com.chinaums.commondhjt.service.DHJTManager;
import com.chinaums.dhjt.GlobalData;
import com.chinaums.dhjt.R;
import com.chinaums.dhjt.beans.OrderBean;
import com.chinaums.dhjt.beans.PrepareHistoryBean;
import com.chinaums.dhjt.databinding.ActivityPrepareBinding;
import com.chinaums.dhjt.databinding.ItemPrepareQueryBinding;
import com.chinaums.dhjt.utils.SharedPrefrenceUtils;
import com.chinaums.dhjt.utils.activity.CaptureActivity;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class PrepareActivity extends BaseActivity implements View.OnClickListener {

    private ActivityPrepareBinding binding;
    private View button_scan;
    /**
     * List that the adapter displays, reloaded from storage before each change; null means there
     * is no history and shows an empty list.
     */
    private List<PrepareHistoryBean> historys;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(
                this, R.layout.activity_prepare);
        button_scan = findViewById(R.id.button_scan);
        button_scan.setVisibility(View.VISIBLE);
        button_scan.setOnClickListener(this);
        binding.btnClear.setOnClickListener(this);
        setStatusTextLight();

        setTitle("代付");
        setHistory();

        // This listener replaces the one set above, so the clear button calls cleanHistory rather
        // than onClick.
        binding.btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cleanHistory();
            }
        });
    }

    private void getHistory() {
        String json = SharedPrefrenceUtils.getStringValue("preparehistory");
        try {
            Type lt = new TypeToken<List<PrepareHistoryBean>>() {
            }.getType();
            // Replaces historys with the stored list. Gson gives null for a missing or empty
            // stored string. Malformed JSON is ignored and leaves the previous list in place.
            historys = new Gson().fromJson(json, lt);
        } catch (JsonSyntaxException e) {
        }
    }

    private void addHistory(PrepareHistoryBean bean) {
        getHistory();
        if (historys == null) {
            historys = new ArrayList<>();
        }
        // Duplicates are detected with PrepareHistoryBean.equals, and an entry that is already
        // present is neither added again nor written.
        if (historys.contains(bean)) {
            return;
        }
        historys.add(bean);
        SharedPrefrenceUtils.setStringValue("preparehistory", new Gson().toJson(historys));
        ((BaseAdapter) binding.activitySearchLv.getAdapter()).notifyDataSetChanged();
    }

    private void removeFromHistory(int position) {
        // Reloading first means position refers to the stored list. That list matches the
        // displayed one because storage is only changed through these methods.
        getHistory();
        if (historys == null) {
            return;
        }
        historys.remove(position);
        SharedPrefrenceUtils.setStringValue("preparehistory", new Gson().toJson(historys));
        ((BaseAdapter) binding.activitySearchLv.getAdapter()).notifyDataSetChanged();
    }

    public void cleanHistory() {
        getHistory();
        if (historys == null) {
            return;
        }
        // The list is cleared and then set to null, so Gson writes the JSON literal null. A later
        // getHistory reads that back as null, and the list shows empty.
        historys.clear();
        historys = null;
        SharedPrefrenceUtils.setStringValue("preparehistory", new Gson().toJson(historys));
        ((BaseAdapter) binding.activitySearchLv.getAdapter()).notifyDataSetChanged();
    }


    private void setHistory() {
        getHistory();
        final BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // A null list counts as zero rows, so the list view works before any history
                // exists.
                return historys == null ? 0 : historys.size();
            }

            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(final int i, View view, ViewGroup viewGroup) {
                ItemPrepareQueryBinding b;
                if (view == null) {
                    b = DataBindingUtil.inflate(getLayoutInflater(), R.layout.item_prepare_query,
                            null, false);
                } else {
                    // Recycled rows reuse the binding already attached to the view instead of
                    // inflating a new one.
                    b = DataBindingUtil.getBinding(view);
                }
                b.setData(historys.get(i));
                // The listeners are re-set on every bind, so the captured position i always
                // matches the row currently shown.
                b.ivDel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeFromHistory(i);
                        notifyDataSetChanged();
                    }
                });
                b.getRoot().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping a row puts its item number into the input and runs the same
                        // lookup; query ignores its View argument, so passing null is enough.
                        binding.cetItemid.setText(historys.get(i).itemid);
                        query(null);
                    }
                });
                return b.getRoot();
            }
        };
        binding.activitySearchLv.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_scan) {
            // Only the scan button has an effect here; the result comes back through
            // GlobalData._scanResult.
            startActivity(new Intent(this, CaptureActivity.class));
        } else if (v.getId() == R.id.btn_search) {

        } else if (v.getId() == R.id.btn_clear) {

        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!TextUtils.isEmpty(GlobalData._scanResult)) {
            binding.cetItemid.setText(GlobalData._scanResult);
            // The scan result is cleared after use, so returning to this screen later does not
            // overwrite what the user typed.
            GlobalData._scanResult = "";
        }
    }

    public void query(View view) {
        ContentValues values = new ContentValues();
        // Removes all whitespace, not only the ends; for example " 12 34 " becomes "1234".
        final String itemid = binding.cetItemid.getText().toString().trim().replaceAll("\\s", "");
        if (TextUtils.isEmpty(itemid)) {
            toast("请输入单号");
            return;
        }
        values.put("itemid", itemid);
        showProgress();
        DHJTManager.getInstance().query(values, new QueryCallBack() {
            @Override
            public void onSuccess(String response) {
                hiddenProgress();
                OrderBean orderBean = new Gson().fromJson(response, OrderBean.class);
                //08 未支付  09 已支付
                if (orderBean.status.equals("08") || orderBean.status.equals("09")) {
                } else {
                    toast("该订单非代付订单");
                    return;
                }
                orderBean.itemid = itemid;
                PrepareHistoryBean pb = new PrepareHistoryBean();
                pb.name = orderBean.tenantname;
                pb.money = orderBean.money;
                pb.itemid = itemid;
                // The memo must split on '|' into exactly three parts: name, bank name and card
                // number. For example "A|B|C" gives name A, bank B and card C. Any other count
                // stops with a toast and records nothing.
                String[] m = orderBean.memo.split("\\|");
                if (m.length == 3) {
                    pb.cardNo = m[2];
                    orderBean.cardno = pb.cardNo;

                    pb.name = m[0];
                    orderBean.name = pb.name;

                    pb.bankName = m[1];

                    // The history is updated before the details screen opens, so the entry is kept
                    // even if the user backs out.
                    addHistory(pb);

                    Intent intent = new Intent(context, PrepareInfoActivity.class);
                    intent.putExtra("data", orderBean);
                    startActivity(intent);
                } else {
                    toast("订单信息解析失败");
                }
            }

            @Override
            public void onFail(String errmsg) {
                hiddenProgress();
                toast(errmsg);
            }

            @Override
            public void onNetError() {
                hiddenProgress();
                toast("网络请求失败");
            }
        });
    }
}
