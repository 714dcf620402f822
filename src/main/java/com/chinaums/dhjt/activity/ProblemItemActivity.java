/*
 * Lets the user look up a problem item by its number and opens the detail screen for it. The
 * number comes from the text field, the scanner, setItemId or a tap on a saved history row. Every
 * path except the history tap goes through the query button's click handler, which checks the
 * input before calling beginQuery. beginQuery asks DHJTManager.query about the item and turns the
 * reply's status into a ProblemHistroy, which it passes to ProblemItemDetailActivity. The history
 * rows live in one ArrayList shared with the adapter: onCreate fills it, onStart refills it in
 * place, and onResume notifies the adapter.
 */
package com.chinaums.dhjt.activity;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.chinaums.commondhjt.bean.ProblemHistroy;
import com.chinaums.commondhjt.bean.ProblemType;
import com.chinaums.commondhjt.database.ProblemHistroyDao;
import com.chinaums.commondhjt.model.QueryCallBack;
import com.chinaums.commondhjt.service.DHJTManager;
import com.chinaums.dhjt.DHJTApplication;
import com.chinaums.dhjt.GlobalData;
import com.chinaums.dhjt.R;
import com.chinaums.dhjt.adapter.ProblemItemHisAdapter;
import com.chinaums.commondhjt.utils.MyLog;
import com.chinaums.dhjt.utils.UtilAndroid;
import com.chinaums.dhjt.utils.activity.CaptureActivity;

import java.util.ArrayList;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class ProblemItemActivity extends BaseActivity {
    View backButton;
    View scanButton;
    View queryButton;
    View clearButton;
    EditText itemIDEditTv;
    ListView histListView;
    private TextView titleTv;
    private ArrayList<ProblemHistroy> prItemHisList;
    private ProblemItemHisAdapter itemHisAdapter;
    private ProblemHistroy currentChooseHis;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_problem_item);
        getWindow().setBackgroundDrawable(null);

        initView();
        bindListener();

        // prItemHisList is the same instance the adapter holds, so later code changes its contents
        // instead of replacing it.
        prItemHisList = DHJTManager.getInstance().getAllProblemHistroy();
        itemHisAdapter = new ProblemItemHisAdapter(this, prItemHisList);
        histListView.setAdapter(itemHisAdapter);
    }

    private void bindListener() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ProblemItemActivity.this,
                        CaptureActivity.class));
            }
        });
        queryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String temp = itemIDEditTv.getText().toString().trim();
                    // Empty input after trimming shows a hint and refocuses the field. More than
                    // 30 characters, such as a 31-character number, is also rejected without
                    // querying.
                    if (TextUtils.isEmpty(temp)) {
                        GlobalData.showHintDialog(
                                ProblemItemActivity.this, "请输入或扫描单号");
                        itemIDEditTv.requestFocus();
                        return;
                    } else if (temp.length() > 30) {
                        GlobalData.showHintDialog(
                                ProblemItemActivity.this, "单号不能超过30位");
                        return;
                    }

                    beginQuery(temp);
                } catch (Exception e) {
                    MyLog.log(e);
                }
            }
        });

        histListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                // The text field is filled first because beginQuery's success handler reads the
                // item number back from the field, not from its argument.
                currentChooseHis = prItemHisList.get(position);
                itemIDEditTv.setText(currentChooseHis.itemid);
                beginQuery(currentChooseHis.itemid);
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View arg0) {
                // Clears the in-memory list and the stored history, then refreshes the list view
                // so all three stay in step.
                prItemHisList.clear();
                DHJTManager.getInstance().cleanProblemHistroy();
                itemHisAdapter.notifyDataSetChanged();
            }
        });
        itemIDEditTv.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView text, int action, KeyEvent key) {
                // Only the search IME action triggers a query; returning false for other actions
                // leaves them to the system.
                if (action == EditorInfo.IME_ACTION_SEARCH) {
                    UtilAndroid.closeKeyBox(ProblemItemActivity.this);
                    queryButton.performClick();
                    return true;
                }
                return false;
            }
        });
    }

    private void beginQuery(String itemid) {
        DHJTApplication.showProgress(ProblemItemActivity.this, "正在查询中", "请稍候...");
        ContentValues values = new ContentValues();
        values.put("itemid", itemid);
        DHJTManager.getInstance().query(values, new QueryCallBack() {
            @Override
            public void onSuccess(String Result) {
                try {
                    // The progress dialog is hidden before parsing, so a reply that fails to parse
                    // doesn't leave it showing.
                    DHJTApplication.hideProgress();
                    JSONObject obj = new JSONObject(Result);
                    currentChooseHis = new ProblemHistroy();
                    currentChooseHis.itemid = itemIDEditTv.getText().toString();
                    // An empty ProblemType is attached so the detail screen can write the chosen
                    // type code into it without a null check.
                    currentChooseHis.type = new ProblemType();

                    String status = obj.getString("status");
                    // "04" maps to SENDED and "03" to PAYED; any other status leaves the new
                    // object's default in place. getString throws when "status" is absent, and
                    // that case lands in the catch below with a hint dialog.
                    if ("04".equals(status)) {
                        currentChooseHis.status = ProblemHistroyDao.Status.SENDED;
                    } else if ("03".equals(status)) {
                        currentChooseHis.status = ProblemHistroyDao.Status.PAYED;
                    }

                    startProblemItemDetailActivity(currentChooseHis);
                } catch (Exception e) {
                    MyLog.log(e);
                    GlobalData.showHintDialog(ProblemItemActivity.this, "程序异常，请稍后重试");
                }
            }

            @Override
            public void onFail(String error_msg) {
                GlobalData.showHintDialog(ProblemItemActivity.this, error_msg);
            }

            @Override
            public void onNetError() {
                GlobalData.showHintDialog(ProblemItemActivity.this, "网络请求失败");
            }
        });
    }

    private void initView() {
        backButton = findViewById(R.id.button_back);
        titleTv = (TextView) findViewById(R.id.page_title);
        scanButton = findViewById(R.id.button_scan);
        itemIDEditTv = (EditText) findViewById(R.id.edt_itemid);
        queryButton = findViewById(R.id.btn_search);

        histListView = (ListView) findViewById(R.id.problem_item_lv_hist);
        clearButton = findViewById(R.id.problem_item_bt_clear);
        scanButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        loadLoacalData();

    }

    /**
     * Refills the shared list in place on every onStart, so history changed while this screen was
     * away shows up on return; the adapter is notified later in onResume.
     */
    private void loadLoacalData() {
        ArrayList<ProblemHistroy> all = DHJTManager.getInstance()
                .getAllProblemHistroy();
        prItemHisList.clear();
        prItemHisList.addAll(all);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // A pending scan result is used once. It is copied into the field and reset to an empty
        // string, so the next resume doesn't query again. It then goes through the query button's
        // validation.
        if (GlobalData._scanResult != null && GlobalData._scanResult != "") {
            itemIDEditTv.setText(GlobalData._scanResult);
            GlobalData._scanResult = "";

            queryButton.performClick();
        }

        titleTv.setText(R.string.problem_menu);
        itemHisAdapter.notifyDataSetChanged();
    }

    private void startProblemItemDetailActivity(ProblemHistroy bean) {
        Intent it = new Intent(ProblemItemActivity.this,
                ProblemItemDetailActivity.class);
        it.putExtra("problemItemHis", bean);
        startActivity(it);
    }

    @Override
    protected void setItemId(String id) {
        itemIDEditTv.setText(id);
        queryButton.performClick();
    }
}
