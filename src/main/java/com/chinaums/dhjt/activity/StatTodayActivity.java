/*
 * Shows a list of today's transactions with totals per payment kind and, on load-more, appends
 * yesterday's transactions under a date header row. fillData resets state and queries today's
 * records whenever the screen resumes or is refreshed. On success it stores them in beans,
 * computes the totals in parseData and records todayDataSize, which the adapter uses as the index
 * of the header row. onLoadmore fetches yesterday's records once and flattens them into the same
 * beans list. It then sets loadLast, so the adapter adds the header row and later load-more calls
 * stop. Long-pressing a non-cash row offers cancel or reprint, tapping a row opens a detail
 * screen, and scrolling switches the date shown at the top.
 */
package com.chinaums.dhjt.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.chinaums.commondhjt.bean.HistoryBean;
import com.chinaums.commondhjt.bean.QueryHistoryBean;
import com.chinaums.commondhjt.model.CancelCallback;
import com.chinaums.commondhjt.model.QueryHistroyCallback;
import com.chinaums.commondhjt.model.QueryOrderCallBack;
import com.chinaums.commondhjt.model.ServerParams;
import com.chinaums.commondhjt.service.DHJTManager;
import com.chinaums.dhjt.DHJTApplication;
import com.chinaums.dhjt.GlobalData;
import com.chinaums.dhjt.R;
import com.chinaums.dhjt.beans.HistoryAreaBean;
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

import org.json.JSONObject;

/**
 * Implements both SwipeRefreshLayout's and SmartRefreshLayout's refresh interfaces, hence the two
 * onRefresh methods, which both call fillData; onCreate registers this activity only with the
 * SmartRefreshLayout.
 */
public class StatTodayActivity extends BaseActivity implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, OnRefreshListener, OnLoadmoreListener, AbsListView.OnScrollListener {

    private ListView lv;

    private View button_scan;

    private TextView tv_date;

    /**
     * Today's records followed by any appended yesterday records; set to null by fillData until
     * its query answers. The adapter, parseData and the row tags read by the click handlers all
     * depend on it.
     */
    private ArrayList<HistoryBean> beans;
    /**
     * Every request path ends with finishRefresh or finishLoadmore so the pull spinner stops even
     * after a failure.
     */
    private SmartRefreshLayout srl;
    /**
     * Per-kind amount breakdown built as HTML in parseData; hidden together with tv_count when
     * fewer than two kinds are shown.
     */
    private TextView tv_money;
    private TextView tv_count;
    private View button_back;

    //今日数据条数，也是昨日日期标题在列表中的位置
    private int todayDataSize;
    //每次查询的条数
    private int everyCount = 100;

    /**
     * Only binds views and listeners; the data is loaded in onResume, which runs after onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stat_today);
        // Clears the window background so only the layout's own background is drawn.
        getWindow().setBackgroundDrawable(null);
        TextView title = (TextView) findViewById(R.id.page_title);
        title.setText("统计");
        lv = (ListView) findViewById(R.id.activity_statistical_listview_transaction);
        button_scan = findViewById(R.id.button_scan);
        tv_date = (TextView) findViewById(R.id.tv_date);
        srl = (SmartRefreshLayout) findViewById(R.id.activity_statistical_srl);
        tv_money = (TextView) findViewById(R.id.tv_money);
        tv_count = (TextView) findViewById(R.id.tv_count);
        button_back = findViewById(R.id.button_back);
        // onClick routes this button to StatHistoryActivity.
        button_scan.setVisibility(View.VISIBLE);
        setRightImg(R.drawable.icon_history_search);
        button_scan.setOnClickListener(this);

        // Starts on today's date; onScroll and getView switch it to yesterday once the first
        // visible row reaches the yesterday section.
        tv_date.setText("交易日期 " + new SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis()));
        srl.setOnRefreshListener(this);
        // Load-more starts enabled; onLoadmore disables it once yesterday's data is in, and
        // fillData enables it again.
        srl.setEnableLoadmore(true);
        srl.setOnLoadmoreListener(this);
        // dataAdapter is a field initializer, so it already exists when onCreate runs.
        lv.setAdapter(dataAdapter);
        lv.setOnItemLongClickListener(this);
        lv.setOnItemClickListener(this);
        lv.setOnScrollListener(this);

        button_back.setOnClickListener(this);
    }

    /**
     * Row layout is today's records, then, once loadLast is set and today had records, one header
     * row at index todayDataSize, then yesterday's records. The bound HistoryBean is stored as the
     * row's tag, which is what the click handlers read.
     */
    private BaseAdapter dataAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // Example: 3 today records plus 2 yesterday records with loadLast set gives 6 rows:
            // 0-2 today, 3 the header, 4-5 yesterday. With no today records there is no header,
            // and yesterday's records start at row 0.
            if (!loadLast) {
                return beans == null ? 0 : beans.size();
            } else {
                if (todayDataSize > 0) {
                    return beans.size() + 1;
                } else {
                    return beans == null ? 0 : beans.size();
                }
            }
        }

        @Override
        public Object getItem(int position) {
            // Callers get the record from the row view's tag instead of from here.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The header row is inflated fresh on each call and never takes a recycled view; its
            // layout carries its own tv_date.
            if (position == todayDataSize && todayDataSize > 0) {
                View v = View.inflate(StatTodayActivity.this, R.layout.stat_date_titlenew, null);
                TextView tv_date = (TextView) v.findViewById(R.id.tv_date);
                tv_date.setText("交易日期 " + getLastDate("yyyy-MM-dd"));
                return v;
            }
            // A recycled view that contains R.id.tv_date is treated as a header and replaced by a
            // fresh record row, so header views are never filled as records.
            if (convertView == null || convertView.findViewById(R.id.tv_date) != null) {
                convertView = View.inflate(StatTodayActivity.this, R.layout.item_today_historynew, null);
            }

            // Maps the list position to a beans index by skipping the header: with todayDataSize
            // 3, row 4 reads beans index 3, the first yesterday record.
            if (position > todayDataSize && todayDataSize > 0) {
                position--;
            }

            // 根据第一个可见项切换顶部显示的日期
            if (lv.getFirstVisiblePosition() >= todayDataSize) {
                tv_date.setText("交易日期 " + getLastDate("yyyy-MM-dd"));
            } else {
                tv_date.setText("交易日期 " + new SimpleDateFormat("yyyy-MM-dd")
                        .format(System.currentTimeMillis()));
            }


            HistoryBean bean = beans.get(position);
            // The tag is the only link from a row back to its record for onItemClick and
            // onItemLongClick; header rows get no tag.
            convertView.setTag(bean);

            TextView tv_itemid = (TextView) convertView.findViewById(R.id.tv_itemid);
            tv_itemid.setText(bean.itemid);

            // 设置签购类型

            ImageView iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
            // sign_type picks the left icon; for values other than these three, no icon is set
            // here.
            if ("01".equals(bean.sign_type)) {
                iv_icon.setImageResource(R.drawable.send_a_sign);

            } else if ("02".equals(bean.sign_type)) {
                iv_icon.setImageResource(R.drawable.quick_receipt);

            } else if ("03".equals(bean.sign_type)) {
                iv_icon.setImageResource(R.drawable.more_sign);

            }

            TextView tv_payType = (TextView) convertView.findViewById(R.id.tv_payType);
            // trans_time is expected as yyyyMMddHHmmss and shown as yyyy-MM-dd HH:mm:ss. Any parse
            // failure is caught and logged, leaving the time text unchanged.
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMddHHmmss");
            try {
                Date parse = sdf1.parse(bean.trans_time);

                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                TextView tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                tv_time.setText(sdf2.format(parse));
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            ImageView iv_paytype = (ImageView) convertView.findViewById(R.id.iv_paytype);
            // pay_type picks the label and icon, and any other value shows the unknown label with
            // the cash icon. For the four scan-code kinds, a ref_no ending in N (upper or lower
            // case) switches to the cb icon, the same test parseData uses to count a record under
            // total_cb.
            if ("01".equals(bean.pay_type)) {
                tv_payType.setText("现金");
                iv_paytype.setImageResource(R.drawable.cash);
            } else if ("02".equals(bean.pay_type)) {
                tv_payType.setText("刷卡");
                iv_paytype.setImageResource(R.drawable.pay_card);
            } else if ("88".equals(bean.pay_type)) {
                tv_payType.setText("扫码");
                iv_paytype.setImageResource(R.drawable.qrcode);
                if (bean.ref_no.toUpperCase().endsWith("N")) {
                    //收款码
                    iv_paytype.setImageResource(R.drawable.cb);
                }
            } else if ("97".equals(bean.pay_type)) {
                tv_payType.setText("微信");
                iv_paytype.setImageResource(R.drawable.qrcode);
                if (bean.ref_no.toUpperCase().endsWith("N")) {
                    iv_paytype.setImageResource(R.drawable.cb);
                }
            } else if ("98".equals(bean.pay_type)) {
                tv_payType.setText("支付宝");
                iv_paytype.setImageResource(R.drawable.qrcode);
                if (bean.ref_no.toUpperCase().endsWith("N")) {
                    iv_paytype.setImageResource(R.drawable.cb);
                }
            } else if ("94".equals(bean.pay_type)) {
                tv_payType.setText("银联二维码");
                iv_paytype.setImageResource(R.drawable.qrcode);
                if (bean.ref_no.toUpperCase().endsWith("N")) {
                    //收款码
                    iv_paytype.setImageResource(R.drawable.cb);
                }
            } else {
                tv_payType.setText("未知");
                iv_paytype.setImageResource(R.drawable.cash);
            }

            // The amount string goes through BigDecimal and is printed with two decimals, e.g.
            // "12.5" becomes "12.50"; DecimalFormat rounds half-even, so "0.125" becomes "0.12".
            String moneyFormat = new DecimalFormat("0.00")
                    .format(new BigDecimal(bean.amount));
            TextView tv_money = (TextView) convertView.findViewById(R.id.tv_money);
            tv_money.setText(moneyFormat);

            TextView tv_state = (TextView) convertView.findViewById(R.id.tv_state);
            // trans_type sets the status text and colour: "01" is gold, and "02" and "03" are
            // grey.
            if ("01".equals(bean.trans_type)) {
                // 支付
                tv_state.setText("已支付");
                tv_state.setTextColor(Color.parseColor("#F8B51E"));
            } else if ("02".equals(bean.trans_type)) {
                // 撤销
                tv_state.setText("已撤销");
                tv_state.setTextColor(Color.parseColor("#888888"));
            } else if ("03".equals(bean.trans_type)) {
                // 退款
                tv_state.setText("已退货");
                tv_state.setTextColor(Color.parseColor("#888888"));
            }
            return convertView;
        }
    };
    /**
     * Set once yesterday's query returns non-empty data and cleared by fillData; it adds the
     * header row in getCount and makes later load-more calls stop without a query.
     */
    private boolean loadLast;

    /**
     * Sums beans into five BigDecimal totals and counts grouped by pay_type, then writes the grand
     * total and count and an HTML breakdown filtered by ServerParams.authList. It is called only
     * from fillData's success path, so the figures cover today's records; yesterday's records
     * appended later are not added.
     */
    private void parseData() {

        // BigDecimal keeps decimal strings exact: "0.1" plus "0.2" sums to exactly 0.30.
        BigDecimal total_price = new BigDecimal("0");
        BigDecimal total_card = new BigDecimal("0");
        BigDecimal total_money = new BigDecimal("0");
        BigDecimal total_cb = new BigDecimal("0");
        BigDecimal total_other = new BigDecimal("0");

        // 总刷卡笔数
        int card_total_number = 0;
        // 总现金笔数
        int money_total_number = 0;
        // 总代扣笔数
        int other_total_number = 0;
        // 总二维码笔数
        int qrcode_total_number = 0;
        //总收款码笔数
        int cb_total_number = 0;
        // 统计算总笔数和总金额
        if (beans != null) {
            BigDecimal bigDecimal;
            for (HistoryBean goods : beans) {

                // Cash, card and scan-code records with trans_type "02" (shown as cancelled) are
                // skipped; "03" records are counted like payments. pay_type "11" is counted
                // whatever its trans_type, and any other pay_type is ignored.
                if ("01".equals(goods.pay_type)) {
                    // 现金
                    if ("02".equals(goods.trans_type)) {
                        continue;
                    } else {
                        money_total_number++;
                        bigDecimal = new BigDecimal(goods.amount);
                        total_money = total_money.add(bigDecimal);
                    }

                } else if ("02".equals(goods.pay_type)) {
                    // 刷卡
                    if ("02".equals(goods.trans_type)) {
                        continue;
                    } else {
                        card_total_number++;
                        bigDecimal = new BigDecimal(goods.amount);
                        total_card = total_card.add(bigDecimal);
                    }
                } else if ("88".equals(goods.pay_type) || "94".equals(goods.pay_type) || "97".equals(goods.pay_type) || "98".equals(goods.pay_type)) {
                    // 扫码、微信、支付宝、银联二维码
                    if ("02".equals(goods.trans_type)) {
                        continue;
                    } else {
                        // Splits scan-code records by ref_no suffix. Example: two scan payments of
                        // 10.00 and 5.00, where the second ref_no ends in "n", give a qrcode count
                        // of 1 totalling 10.00 and a cb count of 1 totalling 5.00.
                        if (goods.ref_no.toUpperCase().endsWith("N")) {
                            cb_total_number++;
                            bigDecimal = new BigDecimal(goods.amount);
                            total_cb = total_cb.add(bigDecimal);
                        } else {
                            qrcode_total_number++;
                            bigDecimal = new BigDecimal(goods.amount);
                            total_price = total_price.add(bigDecimal);
                        }
                    }
                } else if ("11".equals(goods.pay_type)) {
                    // 代扣
                    other_total_number++;
                    bigDecimal = new BigDecimal(goods.amount);
                    total_other = total_other.add(bigDecimal);
                }
            }
        }


        // The grand total adds all five kinds, including pay_type "11", which gets no line of its
        // own in the breakdown below.
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        ((TextView) findViewById(R.id.tv_total_amount)).setText(decimalFormat
                .format(total_other.add(total_price).add(total_money).add(total_card).add(total_cb)));
        ((TextView) findViewById(R.id.tv_total_count)).setText(card_total_number
                + qrcode_total_number + money_total_number + other_total_number + cb_total_number + "");

        int count = 0;
        String textMoney = "", textCount = "";
        // Each kind is shown unless authList contains its code followed by a semicolon; the check
        // is a case-sensitive substring match, so "xj;" must be lower case.
        String authList = ServerParams.getInstance().authList;

        if (!authList.contains("QR;")) {
            //显示二维码
            textMoney += String.format("扫　码：<font color='%s'>%s元</font><br/>", "#F8B51e", decimalFormat.format(total_price));
            textCount += String.format("扫　码：<font color='%s'>%s</font><br/>", "#F8B51e", qrcode_total_number + "");
            count++;
        }
        if (!authList.contains("CD;")) {
            //显示刷卡
            textMoney += String.format("刷　卡：<font color='%s'>%s元</font><br/>", "#F8B51e", decimalFormat.format(total_card));
            textCount += String.format("刷　卡：<font color='%s'>%s</font><br/>", "#F8B51e", card_total_number + "");
            count++;
        }
        if (!authList.contains("xj;")) {
            //显示现金
            textMoney += String.format("现　金：<font color='%s'>%s元</font><br/>", "#F8B51e", decimalFormat.format(total_money));
            textCount += String.format("现　金：<font color='%s'>%s</font><br/>", "#F8B51e", money_total_number + "");
            count++;
        }
        if (!authList.contains("CB;")) {
            //显示收款码
            textMoney += String.format("收款码：<font color='%s'>%s元</font><br/>", "#F8B51e", decimalFormat.format(total_cb));
            textCount += String.format("收款码：<font color='%s'>%s</font><br/>", "#F8B51e", cb_total_number + "");
            count++;
        }
        //小于两项就隐藏，大于等于两项就显示
        if (count < 2) {
            tv_count.setVisibility(View.GONE);
            tv_money.setVisibility(View.GONE);
        } else {
            //去掉末尾的<br/>
            textCount = textCount.substring(0, textCount.length() - 5);
            textMoney = textMoney.substring(0, textMoney.length() - 5);
            tv_count.setText(Html.fromHtml(textCount));
            tv_money.setText(Html.fromHtml(textMoney));
        }
        String.format("总交易金额：<font color='#0950A0'>%s元</font>"
                        + "<br/>刷卡：<font color='#0950A0'>%s元</font>/现金：<font color='#0950A0'>%s元</font>"
                        + "<br/>扫码：<font color='#0950A0'>%s元</font>/代扣：<font color='#0950A0'>%s元</font>"
                        + "<br/><br/>总交易笔数：<font color='#0950A0'>%s</font>"
                        + "<br/>刷卡：<font color='#0950A0'>%s</font>/现金：<font color='#0950A0'>%s</font>"
                        + "<br/>扫码：<font color='#0950A0'>%s</font>/代扣：<font color='#0950A0'>%s</font>", decimalFormat
                        .format(total_other.add(total_price).add(total_money).add(total_card)),
                decimalFormat.format(total_card), decimalFormat.format(total_money),
                decimalFormat.format(total_price), decimalFormat.format(total_other)

                , (card_total_number + qrcode_total_number + money_total_number + other_total_number) + "",
                card_total_number + "", money_total_number + "", qrcode_total_number + "", other_total_number + "");

    }

    /**
     * Because fillData discards appended yesterday data, returning to this screen shows only
     * today's records until load-more is pulled again.
     */
    @Override
    protected void onResume() {
        super.onResume();

        //程序从后台进前台会回调这个方法,所以添加刷新
        fillData();
    }

    /**
     * 显示数据
     */
    private void fillData() {
        // Clearing beans, loadLast and todayDataSize and notifying the adapter empties the list
        // while the progress dialog shows, so no header row or stale record is drawn during the
        // query.
        beans = null;
        this.loadLast = false;
        todayDataSize = 0;
        srl.setEnableLoadmore(true);
        dataAdapter.notifyDataSetChanged();

        tv_date.setText("交易日期 " + new SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis()));

        DHJTApplication.showProgress(this, "", "");
        //查询今天的数据
        String formatDate = new SimpleDateFormat("yyyyMMdd").format(System.currentTimeMillis());
        DHJTManager.getInstance().queryHistory(0, everyCount, formatDate, new QueryHistroyCallback() {
            @Override
            public void onSuccess(String data) {
                // 移除等待进度对话框
                DHJTApplication.hideProgress();
                // Null or empty data leaves the list empty; a Gson or parse exception is caught
                // and shown as a toast, and the refresh is finished either way.
                if (data != null && data.length() > 0) {
                    Gson gson = new Gson();
                    try {
                        StatodayBean statodayBean = gson.fromJson(data, StatodayBean.class);
                        beans = statodayBean.recordarray;
                        parseData();
                        // Set after parseData from the parsed list, so the header row lands right
                        // after today's last record.
                        todayDataSize = beans.size();
                        dataAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(StatTodayActivity.this, "数据解析失败", Toast.LENGTH_LONG).show();
                    }
                }
                srl.finishRefresh();
            }

            @Override
            public void onNetError() {
                Toast.makeText(StatTodayActivity.this, "网络请求失败", Toast.LENGTH_LONG).show();
                srl.finishRefresh();
                // 移除等待进度对话框
                DHJTApplication.hideProgress();
            }

            @Override
            public void onFail(String msg) {
                Toast.makeText(StatTodayActivity.this, msg, Toast.LENGTH_LONG).show();
                srl.finishRefresh();
                // 移除等待进度对话框
                DHJTApplication.hideProgress();
            }
        });

    }

    /**
     * 按给定格式返回前一天的日期
     */
    private String getLastDate(String format) {
        // Calendar.add rolls across month and year ends, so on the first day of a month this
        // returns the last day of the previous month.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(calendar.getTimeInMillis());
    }

    /**
     * Handles the two title-bar buttons: the search icon opens StatHistoryActivity and back closes
     * this screen.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_scan) {
            startActivity(new Intent(this, StatHistoryActivity.class));
        } else if (v.getId() == R.id.button_back) {
            finish();
        }

    }

    @Override
    public void onRefresh() {
        fillData();
    }

    /**
     * Returning true consumes the long press, so onItemClick is not also delivered for it. Header
     * rows carry no tag and so return early here.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   int position, long id) {

        final HistoryBean historyBean = (HistoryBean) view.getTag();
        if (historyBean == null) {
            return true;
        }
        if (historyBean.pay_type == null) {
            return true;
        }
        if (historyBean != null) {
            // Cash records ("01") only get a toast; every other pay_type opens the cancel and
            // reprint menu.
            if (historyBean.pay_type.equals("01")) {
                Toast.makeText(context, "现金交易无法操作", Toast.LENGTH_SHORT).show();
            } else {
                final Dialog dialog = new Dialog(this);
                dialog.setContentView(R.layout.menu_stat);
                // Makes the cancel entry visible when GlobalData.authList contains any of these
                // three codes; note this is a different list from the ServerParams.authList used
                // in parseData.
                if (GlobalData.authList.contains("06") || GlobalData.authList.contains("36") || GlobalData.authList.contains("46")) {
                    dialog.findViewById(R.id.tv_cancel).setVisibility(View.VISIBLE);
                }
                // A ref_no ending in N hides the reprint entry, matching the cb icon rule in
                // getView.
                if (historyBean.ref_no.toUpperCase().endsWith("N")) {
                    //收款码交易不支持重打
                    dialog.findViewById(R.id.tv_reprint).setVisibility(View.GONE);
                }
                dialog.show();
                // One listener serves both entries: a click on tv_cancel cancels, and any other
                // click reprints. The dialog closes as soon as the request starts, and results
                // arrive later as a toast or hint dialog.
                View.OnClickListener onClickListener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (v.getId() == R.id.tv_cancel) {
                            // None of these callbacks reloads the list. The four callbacks with
                            // empty bodies take no action on those outcomes.
                            DHJTManager.getInstance().cancelTransaction(historyBean, new CancelCallback() {
                                @Override
                                public void cancelNOT() {
                                    GlobalData.showHintDialog(StatTodayActivity.this, "撤销失败");
                                }

                                @Override
                                public void onCancelSuccess(Bundle bundle) {
                                    DHJTApplication.toast("撤销成功");
                                }

                                @Override
                                public void onCancelFail(Bundle bundle) {
                                    GlobalData.showHintDialog(StatTodayActivity.this, bundle.getString("msg"));
                                }

                                @Override
                                public void onNetError() {
                                    GlobalData.showHintDialog(StatTodayActivity.this, "网络请求失败");
                                }

                                @Override
                                public void onQueryCancelOk(JSONObject json) {

                                }

                                @Override
                                public void onCancelAndUploadSuccess(String ordernumber) {

                                }

                                @Override
                                public void onCancelSuccessButUplaodFail(String ordernumber) {

                                }

                                @Override
                                public void onNoNeedUploadCancel() {

                                }
                            });
                        } else {
                            DHJTManager.getInstance().rePrintOrder(historyBean, new QueryOrderCallBack() {
                                @Override
                                public void OnQueryResult(Bundle info_bun) {

                                }

                                @Override
                                public void success(Bundle bun) {
                                    DHJTApplication.toast("重打签购单成功");
                                }

                                @Override
                                public void fail(Bundle bun) {
                                    // A non-empty resultInfo takes priority; otherwise the
                                    // bundle's msg is shown.
                                    String print_info = bun.getString("resultInfo");
                                    if (!TextUtils.isEmpty(print_info)) {
                                        GlobalData.showHintDialog(StatTodayActivity.this, print_info);
                                    } else {
                                        GlobalData.showHintDialog(StatTodayActivity.this, bun.getString("msg"));
                                    }
                                }

                                @Override
                                public void onNetError() {
                                    GlobalData.showHintDialog(StatTodayActivity.this, "网络请求失败");
                                }
                            });
                        }

                        dialog.dismiss();

                    }
                };
                dialog.findViewById(R.id.tv_cancel).setOnClickListener(onClickListener);
                dialog.findViewById(R.id.tv_reprint).setOnClickListener(onClickListener);
            }
        }

        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Header rows have no tag and are ignored; a record row opens OrderDetailActivity with its
        // HistoryBean under the "data" extra.
        HistoryBean tag = (HistoryBean) view.getTag();
        if (tag != null) {
            Intent intent = new Intent(this, OrderDetailActivity.class);
            intent.putExtra("data", tag);
            startActivity(intent);
        }

    }

    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        fillData();
    }

    /**
     * The first call queries yesterday's records; once loadLast is set, later calls just close the
     * spinner and disable load-more.
     */
    @Override
    public void onLoadmore(RefreshLayout refreshLayout) {
        if (loadLast) {
            //直接的返回
            srl.finishLoadmore();
            srl.setEnableLoadmore(false);
            return;
        } else {
            // A single page, page 0 with 100 rows, with start and end both set to yesterday.
            QueryHistoryBean queryHistoryBean = new QueryHistoryBean();
            queryHistoryBean.pageno = 0 + "";
            queryHistoryBean.countperpage = 100 + "";
            queryHistoryBean.start_date = getLastDate("yyyyMMdd");
            queryHistoryBean.end_date = queryHistoryBean.start_date;
            //查询昨天的数据
            DHJTManager.getInstance().queryHistory(queryHistoryBean, new QueryHistroyCallback() {
                @Override
                public void onSuccess(String data) {
                    if (!TextUtils.isEmpty(data)) {
                        try {
                            loadLast = true;
                            // The response is a JSON array of HistoryAreaBean, each holding a
                            // pay_info list. Each entry is flattened into a HistoryBean by copying
                            // fields under other names, e.g. subitemid to itemid, transtypeno to
                            // trans_type and billtype to sign_type.
                            ArrayList<HistoryAreaBean> areaBeans = new Gson().fromJson(data, new TypeToken<ArrayList<HistoryAreaBean>>() {
                            }.getType());
                            ArrayList<HistoryBean> list = new ArrayList<>();
                            for (HistoryAreaBean bean : areaBeans) {
                                for (HistoryAreaBean.PayInfoBean payInfo : bean.pay_info) {
                                    HistoryBean historyBean = new HistoryBean();
                                    historyBean.itemid = payInfo.subitemid;
                                    historyBean.amount = payInfo.amount;
                                    historyBean.employeeid = payInfo.term_id;
                                    historyBean.pay_type = payInfo.pay_type;
                                    historyBean.ref_no = payInfo.ref_no;
                                    historyBean.vouch_no = payInfo.vouch_no;
                                    historyBean.card_no = payInfo.card_no;
                                    historyBean.memo = payInfo.smemo;
                                    historyBean.trans_time = payInfo.trans_time;
                                    historyBean.trans_type = payInfo.transtypeno;
                                    historyBean.sign_type = payInfo.billtype;
                                    historyBean.seqno = payInfo.seqno;
                                    historyBean.ums_order_id = payInfo.umsorderid;
                                    list.add(historyBean);
                                }
                            }

                            // beans is null when today's query returned nothing or has not
                            // answered. Yesterday's records then become the whole list with
                            // todayDataSize 0, so no header row is shown; otherwise they are
                            // appended after today's records.
                            if (beans == null) {
                                beans = list;
                            } else {
                                beans.addAll(list);
                            }

                            dataAdapter.notifyDataSetChanged();

                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(StatTodayActivity.this, "数据解析失败", Toast.LENGTH_LONG).show();
                        }
                    }
                    srl.finishLoadmore();
                }

                @Override
                public void onNetError() {
                    Toast.makeText(StatTodayActivity.this, "网络请求失败", Toast.LENGTH_LONG).show();
                    srl.finishLoadmore();
                }

                @Override
                public void onFail(String msg) {
                    // The failure toast names yesterday's date with the server message.
                    Toast.makeText(StatTodayActivity.this, getLastDate("yyyy-MM-dd") + "交易数据查询失败(" + msg + ")", Toast.LENGTH_LONG).show();
                    srl.finishLoadmore();
                }
            });
        }
    }

    /**
     * Required by the scroll listener interface; the date switch only needs onScroll.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * The top date follows the first visible row: with todayDataSize 3, a first visible row of 3
     * (the header) or later shows yesterday, and rows 0-2 show today.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (lv.getFirstVisiblePosition() >= todayDataSize) {
            tv_date.setText("交易日期 " + getLastDate("yyyy-MM-dd"));
        } else {
            tv_date.setText("交易日期 " + new SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis()));
        }
    }
}
