/*
 * Lists today's transaction records and, on pull-up, appends yesterday's records below a date
 * header row. fillData resets the shared state and fetches today's records through
 * DHJTManager.queryHistory; onLoadmore fetches yesterday's records once and sets loadLast. The
 * adapter, the click handler and the long-click handler all map list positions to beans the same
 * way: position todayDataSize is the header, and any later position is shifted back by one. A long
 * click on a non-cash record opens a menu that starts either a cancel or a reprint through
 * DHJTManager, and the result is reported through a toast or a hint dialog.
 */
package com.chinaums.dhjt.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.chinaums.commondhjt.bean.HistoryBean;
import com.chinaums.commondhjt.model.CancelCallback;
import com.chinaums.commondhjt.model.QueryHistroyCallback;
import com.chinaums.commondhjt.model.QueryOrderCallBack;
import com.chinaums.commondhjt.service.DHJTManager;
import com.chinaums.dhjt.DHJTApplication;
import com.chinaums.dhjt.GlobalData;
import com.chinaums.dhjt.R;
import com.chinaums.dhjt.beans.StatodayBean;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class implements two refresh interfaces: onRefresh() from SwipeRefreshLayout and
 * onRefresh(RefreshLayout) from SmartRefreshLayout. Both call fillData, but only the
 * SmartRefreshLayout srl is registered as a listener in onCreate.
 */
public class StatTodayActivityBackUp extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, OnRefreshListener, OnLoadmoreListener {

    private ListView lv;
    private View button_scan;
    private TextView tv_date;
    /**
     * Holds today's records first, then yesterday's appended by onLoadmore. It is null before the
     * first successful load and after each fillData reset, so every reader checks it or relies on
     * getCount returning 0.
     */
    private ArrayList<HistoryBean> beans;

    private SmartRefreshLayout srl;
    //加载更多是否已经加载到尾巴了（即是否已经加载完前一天的数据了）
    private boolean loadLast;
    //每次刷新的长度
    private int everyCount = 100;
    //今天的数据长度
    private int todayDataSize;
    private View button_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stat_today);
        // Clears the window background so that only the layout's own background is drawn.
        getWindow().setBackgroundDrawable(null);
        TextView title = (TextView) findViewById(R.id.page_title);
        title.setText("统计");
        lv = (ListView) findViewById(R.id.activity_statistical_listview_transaction);
        button_scan = findViewById(R.id.button_scan);
        tv_date = (TextView) findViewById(R.id.tv_date);
        srl = (SmartRefreshLayout) findViewById(R.id.activity_statistical_srl);
        button_back = findViewById(R.id.button_back);
        button_scan.setVisibility(View.VISIBLE);
        setRightImg(R.drawable.icon_history_search);
        button_scan.setOnClickListener(this);
        // The label starts on today's date; getView switches it to yesterday's date once the list
        // is scrolled down to the header row.
        tv_date.setText(new SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis()));
        srl.setOnRefreshListener(this);
        srl.setEnableLoadmore(true);
        srl.setOnLoadmoreListener(this);
        // The adapter is attached before fillData runs, which is safe because getCount returns 0
        // while beans is null.
        lv.setAdapter(dataAdapter);
        fillData();
        lv.setOnItemLongClickListener(this);
        lv.setOnItemClickListener(this);
        button_back.setOnClickListener(this);
    }

    private void fillData() {
        // Resets all paging state so a refresh starts over. Load-more is enabled again because
        // onLoadmore turns it off after yesterday has been loaded, and the adapter is notified so
        // the old rows disappear at once.
        beans = null;
        loadLast = false;
        todayDataSize = 0;
        srl.setEnableLoadmore(true);
        dataAdapter.notifyDataSetChanged();
        tv_date.setText(new SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis()));
        DHJTApplication.showProgress(this, "", "");
        String today = new SimpleDateFormat("yyyyMMdd").format(System.currentTimeMillis());
        // Requests today's records using everyCount (100) and today's date in yyyyMMdd form. The
        // previous day is fetched separately in onLoadmore.
        DHJTManager.getInstance().queryHistory(0, everyCount, today, new QueryHistroyCallback() {

            @Override
            public void onSuccess(String jsonStr) {
                DHJTApplication.hideProgress();
                // A null or empty response leaves the list empty but still stops the refresh
                // animation below.
                if (jsonStr != null && jsonStr.length() > 0) {
                    try {
                        StatodayBean bean = new Gson().fromJson(jsonStr, StatodayBean.class);
                        // If recordarray is absent, beans becomes null and beans.size() throws.
                        // The broad catch then shows the parse-failure toast.
                        beans = bean.recordarray;
                        todayDataSize = beans.size();
                        dataAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(StatTodayActivityBackUp.this, "数据解析失败", Toast.LENGTH_LONG).show();
                    }
                }
                srl.finishRefresh();
            }

            @Override
            public void onNetError() {
                Toast.makeText(StatTodayActivityBackUp.this, "网络请求失败", Toast.LENGTH_LONG).show();
                srl.finishRefresh();
                DHJTApplication.hideProgress();
            }

            @Override
            public void onFail(String message) {
                Toast.makeText(StatTodayActivityBackUp.this, message, Toast.LENGTH_LONG).show();
                srl.finishRefresh();
                DHJTApplication.hideProgress();
            }
        });
    }

    /**
     * getItem and getItemId return placeholders, so every handler reads records directly from
     * beans by mapped index instead of going through the adapter.
     */
    private BaseAdapter dataAdapter = new BaseAdapter() {

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getCount() {
            // With 3 records today and 2 from yesterday after load-more, beans.size() is 5 and the
            // count is 6, with the header at position 3. If loadLast is set but today had no
            // records, no header is added. Before load-more, the count is simply the size of
            // beans, or 0 when beans is null.
            return loadLast? todayDataSize>0? (beans.size()+1) : (beans!=null? beans.size() : 0) : beans!=null? beans.size() : 0;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            // The header row sits between today's and yesterday's records and shows yesterday's
            // date. It is inflated fresh each time and never reused as a record row.
            if(position==todayDataSize && todayDataSize>0){
                TextView tv = (TextView) View.inflate(StatTodayActivityBackUp.this, R.layout.stat_date_title, null);
                tv.setText(getLastDate("yyyy-MM-dd"));
                return tv;
            }
            // A recycled header TextView cannot hold the record fields, so a new record row is
            // inflated in its place.
            if (v == null || v instanceof TextView) {
                v = View.inflate(StatTodayActivityBackUp.this, R.layout.item_today_history, null);
            }
            // Continuing the 3+2 example, position 4 becomes beans index 3, which is the first of
            // yesterday's records.
            if(position>todayDataSize && todayDataSize>0){
                position = position -1;
            }
            // Each time a row is bound, the top date label is updated to match the first visible
            // row. It shows yesterday's date from the header position onward, and today's date
            // otherwise.
            if(lv.getFirstVisiblePosition()>=todayDataSize){
                tv_date.setText(getLastDate("yyyy-MM-dd"));
            }else{
                tv_date.setText(new SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis()));
            }
            HistoryBean bean = beans.get(position);
            TextView tv_itemid = (TextView) v.findViewById(R.id.tv_itemid);
            tv_itemid.setText(bean.itemid);

            TextView iv_type = (TextView) v.findViewById(R.id.iv_type);
            // sign_type codes 01, 02 and 03 map to a label and a coloured background. Any other
            // code leaves the label as the inflated or recycled view already had it.
            if ("01".equals(bean.sign_type)) {
                iv_type.setText("普通");
                iv_type.setBackgroundResource(R.drawable.shape_yellow);
            } else if ("02".equals(bean.sign_type)) {
                iv_type.setText("快速");
                iv_type.setBackgroundResource(R.drawable.shape_green);
            } else if ("03".equals(bean.sign_type)) {
                iv_type.setText("合并");
                iv_type.setBackgroundResource(R.drawable.shape_blue);
            }

            TextView tv_payType = (TextView) v.findViewById(R.id.tv_payType);
            // trans_time is expected in yyyyMMddHHmmss form and is shown as yyyy-MM-dd HH:mm:ss.
            // If parsing fails, only the stack trace is printed and the time text keeps its
            // previous value.
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            try {
                Date date = format.parse(bean.trans_time);
                SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                TextView tv_time = (TextView) v.findViewById(R.id.tv_time);
                tv_time.setText(format1.format(date));
            } catch (Exception e) {
                e.printStackTrace();
            }

            ImageView iv_paytype = (ImageView) v.findViewById(R.id.iv_paytype);
            if ("01".equals(bean.pay_type)) {//现金
                tv_payType.setText("现金");
                iv_paytype.setImageResource(R.drawable.cash);
            } else if ("02".equals(bean.pay_type)) {//刷卡
                tv_payType.setText("刷卡");
                iv_paytype.setImageResource(R.drawable.pay_card);
            } else if ("88".equals(bean.pay_type)) {//扫码
                tv_payType.setText("扫码");
                iv_paytype.setImageResource(R.drawable.qrcode);
            } else if ("97".equals(bean.pay_type)) {//微信
                tv_payType.setText("微信");
                iv_paytype.setImageResource(R.drawable.qrcode);
            } else if ("98".equals(bean.pay_type)) {//支付宝
                tv_payType.setText("支付宝");
                iv_paytype.setImageResource(R.drawable.qrcode);
            } else if ("94".equals(bean.pay_type)) {//银联二维码
                tv_payType.setText("银联二维码");
                iv_paytype.setImageResource(R.drawable.qrcode);
            } else {//未知放现金图标
                tv_payType.setText("未知");
                iv_paytype.setImageResource(R.drawable.cash);
            }

            DecimalFormat df = new DecimalFormat("0.00");
            // amount must be a numeric string, because new BigDecimal throws on anything else. The
            // value is shown with two decimals, so "12.5" appears as "12.50".
            String money = df.format(new BigDecimal(bean.amount));
            TextView tv_money = (TextView) v.findViewById(R.id.tv_money);
            tv_money.setText(money);

            TextView tv_state = (TextView) v.findViewById(R.id.tv_state);
            // trans_type 01 is shown in the highlight colour, while 02 and 03 share grey. Any
            // other code leaves the state text untouched.
            if ("01".equals(bean.trans_type)) {
                tv_state.setText("消费");
                tv_state.setTextColor(Color.parseColor("#F8B51E"));
            } else if ("02".equals(bean.trans_type)) {
                tv_state.setText("撤销");
                tv_state.setTextColor(Color.parseColor("#888888"));
            } else if ("03".equals(bean.trans_type)) {
                tv_state.setText("退货");
                tv_state.setTextColor(Color.parseColor("#888888"));
            }

            return v;
        }
    };

    /**
     * Returns yesterday's date in the given pattern. Calendar.add rolls over month and year
     * boundaries, so the first day of a month yields the last day of the month before.
     */
    private String getLastDate(String pattern){
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return new SimpleDateFormat(pattern).format(calendar.getTimeInMillis());
    }

    /**
     * The search icon opens StatHistoryActivity and the back button closes this screen.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.button_scan) {
            startActivity(new Intent(this, StatHistoryActivity.class));
        } else if(v.getId()==R.id.button_back){
            finish();
        }
    }

    @Override
    public void onRefresh() {
        fillData();
    }

    /**
     * Returning true consumes the long press, so onItemClick does not also fire for the same
     * touch.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                   int position, long id) {
        //跳过前一天的日期标题行
        if (position == todayDataSize && todayDataSize > 0) {
            return true;
        }
        // Applies the same header offset as getView, so the position lands on the matching entry
        // in beans.
        if (position > todayDataSize && todayDataSize > 0) {
            position = position - 1;
        }
        final HistoryBean historyBean = beans.get(position);
        // A record without pay_type is consumed silently and no menu is shown.
        if (historyBean.pay_type == null) {
            return true;
        } else {
            if (historyBean != null) {
                if (historyBean.pay_type.equals("01")) {//现金
                    Toast.makeText(context, "现金交易无法操作", Toast.LENGTH_SHORT).show();
                } else { //非现金的需要判断权限
                    final Dialog dialog = new Dialog(this);
                    dialog.setContentView(R.layout.menu_stat);

                    // The cancel entry is made visible only if authList contains "06", "36" or
                    // "46". Otherwise it keeps the visibility set by the menu_stat layout.
                    if (GlobalData.authList.contains("06") || GlobalData.authList.contains("36") || GlobalData.authList.contains("46")) {
                        dialog.findViewById(R.id.tv_cancel).setVisibility(View.VISIBLE);
                    }
                    dialog.show();

                    // Both menu entries share this one listener: tv_cancel starts a cancel, and
                    // any other view, here tv_reprint, starts a reprint. historyBean is captured
                    // as final so the asynchronous callbacks use the record that was pressed.
                    View.OnClickListener cancelListener = new View.OnClickListener() {
                        public void onClick(View v) {
                            if (v.getId() == R.id.tv_cancel) {
                                // Only onCancelSuccess, onCancelFail, cancelNOT and onNetError
                                // give the user feedback; the remaining callbacks are left empty.
                                DHJTManager.getInstance().cancelTransaction(historyBean, new CancelCallback() {
                                    @Override
                                    public void onQueryCancelOk(JSONObject object) {

                                    }

                                    @Override
                                    public void onCancelAndUploadSuccess(String jsonStr) {

                                    }

                                    @Override
                                    public void onCancelSuccess(Bundle bundle) {
                                        DHJTApplication.toast("撤销成功");
                                    }

                                    @Override
                                    public void onCancelSuccessButUplaodFail(String message) {

                                    }

                                    @Override
                                    public void onCancelFail(Bundle bundle) {
                                        String message = bundle.getString("msg");
                                        GlobalData.showHintDialog(StatTodayActivityBackUp.this, message);
                                    }

                                    @Override
                                    public void onNoNeedUploadCancel() {

                                    }

                                    @Override
                                    public void cancelNOT() {
                                        GlobalData.showHintDialog(StatTodayActivityBackUp.this, "撤销失败");
                                    }

                                    @Override
                                    public void onNetError() {
                                        GlobalData.showHintDialog(StatTodayActivityBackUp.this, "网络请求失败");
                                    }
                                });
                            } else {
                                DHJTManager.getInstance().rePrintOrder(historyBean, new QueryOrderCallBack() {
                                    @Override
                                    public void OnQueryResult(Bundle result) {

                                    }

                                    @Override
                                    public void success(Bundle result) {
                                        DHJTApplication.toast("重打签购单成功");
                                    }

                                    @Override
                                    public void fail(Bundle result) {
                                        // resultInfo is preferred; msg is shown only when
                                        // resultInfo is null or empty.
                                        String resultInfo = result
                                                .getString("resultInfo");
                                        if (!TextUtils.isEmpty(resultInfo)) {
                                            GlobalData.showHintDialog(StatTodayActivityBackUp.this, resultInfo);
                                        } else {
                                            GlobalData.showHintDialog(StatTodayActivityBackUp.this, result.getString("msg"));
                                        }
                                    }

                                    @Override
                                    public void onNetError() {
                                        GlobalData.showHintDialog(StatTodayActivityBackUp.this, "网络请求失败");
                                    }
                                });
                            }
                            // The menu closes as soon as the request starts, so results arrive
                            // later as a toast or a hint dialog rather than inside the menu.
                            dialog.dismiss();
                        }
                    };

                    dialog.findViewById(R.id.tv_cancel).setOnClickListener(cancelListener);
                    dialog.findViewById(R.id.tv_reprint).setOnClickListener(cancelListener);
                }

            }
        }
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
        //跳过前一天的日期标题行
        if (position == todayDataSize && todayDataSize > 0) {
            return;
        }
        if (position > todayDataSize && todayDataSize > 0) {
            position = position - 1;
        }
        // Skips the header row and applies the same offset as the long-click handler, then opens
        // OrderDetailActivity with the record under the key "data".
        Intent intent = new Intent(this,OrderDetailActivity.class);
        intent.putExtra("data",beans.get(position));
        startActivity(intent);
    }

    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        fillData();
    }

    @Override
    public void onLoadmore(RefreshLayout refreshLayout) {
        // Yesterday's records are fetched only once per refresh cycle. After that, further pulls
        // just end and load-more is disabled until fillData enables it again.
        if(loadLast){
            srl.finishLoadmore();
            srl.setEnableLoadmore(false);
            return;
        }
        // Uses the same page size as today's query, but with yesterday's date in yyyyMMdd form.
        DHJTManager.getInstance().queryHistory(0, everyCount, getLastDate("yyyyMMdd"), new QueryHistroyCallback() {

            @Override
            public void onSuccess(String jsonStr) {
                if (!TextUtils.isEmpty(jsonStr)) {
                    try {
                        // loadLast is set before parsing, so even a response that fails to parse
                        // blocks another request for yesterday until the next refresh. An empty
                        // response leaves loadLast false, so load-more can be tried again.
                        loadLast = true;
                        JSONObject jsonObject = new JSONObject(jsonStr);
                        // recordarray is extracted with org.json, and Gson then parses it through
                        // a TypeToken because a generic ArrayList type cannot be given as a plain
                        // class. A missing key raises JSONException and shows the parse-failure
                        // toast.
                        String strArray = jsonObject.getJSONArray("recordarray").toString();
                        ArrayList<HistoryBean> lastDayDatas = new Gson().fromJson(strArray,new TypeToken<ArrayList<HistoryBean>>(){}.getType());
                        // beans is null here when today's load returned nothing. In that case
                        // todayDataSize stays 0, so getCount and getView add no header row.
                        if(beans==null){
                            beans = lastDayDatas;
                        }else{
                            // Yesterday's records are appended after today's, so they start at
                            // index todayDataSize, which is what the header offset relies on.
                            beans.addAll(lastDayDatas);
                        }
                        dataAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(StatTodayActivityBackUp.this, "数据解析失败", Toast.LENGTH_LONG).show();
                    }
                }
                srl.finishLoadmore();
            }

            @Override
            public void onFail(String message) {
                Toast.makeText(StatTodayActivityBackUp.this, getLastDate("yyyy-MM-dd")+"交易数据查询失败("+message+")", Toast.LENGTH_LONG).show();
                srl.finishLoadmore();
            }

            @Override
            public void onNetError() {
                Toast.makeText(StatTodayActivityBackUp.this, "网络请求失败", Toast.LENGTH_LONG).show();
                srl.finishLoadmore();
            }
        });
    }
}
