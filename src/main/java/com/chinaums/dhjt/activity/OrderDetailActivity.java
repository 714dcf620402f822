/*
 * Shows one transaction from the HistoryBean passed under the "data" extra. Amount, pay type,
 * state and time are turned from codes into display text.
 */
package com.chinaums.dhjt.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.chinaums.commondhjt.bean.HistoryBean;
import com.chinaums.dhjt.R;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

/**
 * 交易详情：统计、历史列表中点击的一笔交易(extra "data" 为 HistoryBean)
 */
public class OrderDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        setTitle("交易详情");
        // The caller has to supply the bean; there is no null check before its fields are read.
        HistoryBean bean = (HistoryBean) getIntent().getSerializableExtra("data");

        setText(R.id.tv_itemid, bean.itemid);
        // Minus signs are stripped so reversed amounts show as positive, and two decimals are
        // forced: "-12.5" becomes "12.5" and then "12.50". A non-numeric amount throws here.
        setText(R.id.tv_money, new DecimalFormat("0.00").format(new BigDecimal(bean.amount.replaceAll("-", ""))));
        setText(R.id.tv_payType, getPayType(bean.pay_type));
        // Any other trans_type leaves tv_state with the layout's default text.
        if ("01".equals(bean.trans_type)) {
            setText(R.id.tv_state, "已支付");
        } else if ("02".equals(bean.trans_type)) {
            setText(R.id.tv_state, "已撤销");
        } else if ("03".equals(bean.trans_type)) {
            setText(R.id.tv_state, "已退货");
        }
        try {
            // Reformats the compact 14-digit timestamp with separators. If parsing fails, the raw
            // string is shown.
            setText(R.id.tv_time, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    .format(new SimpleDateFormat("yyyyMMddHHmmss").parse(bean.trans_time)));
        } catch (Exception e) {
            setText(R.id.tv_time, bean.trans_time);
        }
        setText(R.id.tv_refno, bean.ref_no);
        setText(R.id.tv_vouchno, bean.vouch_no);
        setText(R.id.tv_cardno, bean.card_no);
        setText(R.id.tv_memo, bean.memo);
    }

    /**
     * Maps pay_type codes to labels; an unknown or null code gives "未知".
     */
    private String getPayType(String payType) {
        if ("01".equals(payType)) {
            return "现金";
        } else if ("02".equals(payType)) {
            return "刷卡";
        } else if ("88".equals(payType)) {
            return "扫码";
        } else if ("97".equals(payType)) {
            return "微信";
        } else if ("98".equals(payType)) {
            return "支付宝";
        } else if ("94".equals(payType)) {
            return "银联二维码";
        } else if ("11".equals(payType)) {
            return "代扣";
        }
        return "未知";
    }

    private void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }
}
