/*
 * Shows the details of one order held in the TransactionInfo passed under the "TransactionInfo"
 * argument. initView binds the text views, and onActivityCreated then fills them, so the binding
 * has to happen first. The pay type is shown as given when it already holds Chinese text;
 * otherwise setPayTypeText maps a type code to a label. The numeric pay state is mapped to a
 * status label by setPayStatusText.
 */
package com.chinaums.mposplugin.activity.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chinaums.dnyfrgm.base.BaseFragment;
import com.chinaums.mposplugin.PluginUtils;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.model.TransactionInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryOrderDetialInfoFragment extends BaseFragment {

    protected static final Logger logger = LoggerFactory
            .getLogger(QueryOrderDetialInfoFragment.class);

    /**
     * Stays null until onActivityCreated reads it, which getTitle allows for.
     */
    private TransactionInfo transactionInfo;

    private TextView tv_merchantName;
    private TextView tv_merchantId;
    private TextView tv_terminalId;
    private TextView tv_payStatus;
    private TextView tv_dealTime;
    private TextView tv_amount;
    private TextView tv_payType;

    private TextView tv_orderId;
    private TextView tv_merOrderId;
    private TextView tv_bankcardTitle;
    private TextView tv_bankcardNo;
    private TextView tv_refId;
    private TextView tv_voucherNo;
    private TextView tv_operator;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.umsmpospi_fragment_order_detial_info, container, false);
        return rootView;
    }

    @Override
    protected void initView(View rootView) {
        tv_merchantName = (TextView) rootView.findViewById(R.id.tv_billsMercName);
        tv_merchantId = (TextView) rootView.findViewById(R.id.tv_billMID);
        tv_terminalId = (TextView) rootView.findViewById(R.id.tv_billTID);
        tv_dealTime = (TextView) rootView.findViewById(R.id.tv_dealTime);
        tv_amount = (TextView) rootView.findViewById(R.id.tv_amount);

        tv_payType = (TextView) rootView.findViewById(R.id.tv_paytype);
        tv_payStatus = (TextView) rootView.findViewById(R.id.tv_paystatus);
        tv_orderId = (TextView) rootView.findViewById(R.id.tv_orderID);
        tv_merOrderId = (TextView) rootView.findViewById(R.id.tv_merOrderID);
        tv_bankcardTitle = (TextView) rootView.findViewById(R.id.tv_bankcardTitle);
        tv_bankcardNo = (TextView) rootView.findViewById(R.id.tv_bankcardNo);
        tv_refId = (TextView) rootView.findViewById(R.id.tv_refId);
        tv_voucherNo = (TextView) rootView.findViewById(R.id.tv_voucherNo);
        tv_operator = (TextView) rootView.findViewById(R.id.tv_operator);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Preconditions: the TransactionInfo must be present, payType must be non-null because it
        // goes to Pattern.matcher, and payState must parse as an int or parseInt throws
        // NumberFormatException.
        transactionInfo = (TransactionInfo) arguments.get("TransactionInfo");
        tv_merchantName.setText(transactionInfo.billsMercName);
        tv_merchantId.setText(transactionInfo.billsMID);
        tv_terminalId.setText(transactionInfo.billsTID);
        tv_dealTime.setText(transactionInfo.payTime);
        // The amount goes through PluginUtils.formatAmount with argument 1 and gets the currency
        // character "元" appended.
        tv_amount.setText(PluginUtils.formatAmount(String.valueOf(transactionInfo.amount), 1) + "元");
        if (containsChinese(transactionInfo.payType)) {
            //如果pay_type中包含中文，那么直接设置展示
            tv_payType.setText(transactionInfo.payType);
        } else {
            setPayTypeText(transactionInfo.payType);
        }

        //状态
        setPayStatusText(Integer.parseInt(transactionInfo.payState));


        tv_orderId.setText(transactionInfo.orderId);
        tv_merOrderId.setText(transactionInfo.merOrderId);
        // When pAccount is empty the card number view keeps the text from the layout.
        if (!TextUtils.isEmpty(transactionInfo.pAccount)) {
            tv_bankcardNo.setText(transactionInfo.pAccount);
        }

        tv_refId.setText(transactionInfo.refId);
        tv_voucherNo.setText(transactionInfo.voucherNo);
        tv_operator.setText(transactionInfo.operator);
    }

    /**
     * find() is true if any character lies in U+4E00 to U+9FA5, anywhere in the string. For
     * example, "微信支付" gives true, while "SALE" and "PREAUTH_COMPLETE" give false. The pattern is
     * compiled on every call.
     */
    public Boolean containsChinese(String string) {
        Pattern pattern = Pattern.compile("[\u4E00-\u9FA5]");
        Matcher matcher = pattern.matcher(string);
        return matcher.find();//判断是否找到
    }

    @Override
    protected String getTitle() {
        // Before onActivityCreated sets the field, the fixed title "订单详情" (order details) is used.
        // Afterwards transactionInfo.title is returned even if it is null.
        if (transactionInfo != null) {
            return transactionInfo.title;
        }
        return "订单详情";
    }

    /**
     * States with no case (20, 24, 25, above 46, negative) leave the view's text unchanged. States
     * 11 and 12 show the same label.
     */
    public void setPayStatusText(int state) {

        switch (state) {
            case 0:
                tv_payStatus.setText("新订单");
                break;
            case 1:
                tv_payStatus.setText("支付成功");
                break;
            case 2:
                tv_payStatus.setText("支付失败");
                break;
            case 3:
                tv_payStatus.setText("支付中");
                break;
            case 4:
                tv_payStatus.setText("确认中");
                break;
            case 5:
                tv_payStatus.setText("已经确认");
                break;
            case 6:
                tv_payStatus.setText("已经冲正");
                break;
            case 7:
                tv_payStatus.setText("账单已经提交");
                break;
            case 8:
                tv_payStatus.setText("冲正失败");
                break;
            case 9:
                tv_payStatus.setText("账单生成中");
                break;
            case 10:
                tv_payStatus.setText("冲正中");
                break;
            case 11:
                tv_payStatus.setText("交易超时无应答");
                break;
            case 12:
                tv_payStatus.setText("交易超时无应答");
                break;
            case 13:
                tv_payStatus.setText("确认失败");
                break;
            case 14:
                tv_payStatus.setText("撤销中");
                break;
            case 15:
                tv_payStatus.setText("已撤销");
                break;
            case 16:
                tv_payStatus.setText("撤销失败");
                break;
            case 17:
                tv_payStatus.setText("退货中");
                break;
            case 18:
                tv_payStatus.setText("已退货");
                break;
            case 19:
                tv_payStatus.setText("退货失败");
                break;
            case 21:
                tv_payStatus.setText("锁票中");
                break;
            case 22:
                tv_payStatus.setText("锁票成功");
                break;
            case 23:
                tv_payStatus.setText("锁票失败");
                break;
            case 26:
                tv_payStatus.setText("取消锁票中");
                break;
            case 27:
                tv_payStatus.setText("取消锁票成功");
                break;
            case 28:
                tv_payStatus.setText("取消锁票失败");
                break;

            case 29:
                tv_payStatus.setText("签名中");
                break;
            case 30:
                tv_payStatus.setText("签名成功");
                break;
            case 31:
                tv_payStatus.setText("签名失败");
                break;
            case 32:
                tv_payStatus.setText("支付准备中");
                break;
            case 33:
                tv_payStatus.setText("支付准备失败");
                break;
            case 34:
                tv_payStatus.setText("支付准备成功");
                break;
            case 35:
                tv_payStatus.setText("预授权中");
                break;
            case 36:
                tv_payStatus.setText("预授权成功");
                break;
            case 37:
                tv_payStatus.setText("预授权失败");
                break;
            case 38:
                tv_payStatus.setText("预授权撤销中");
                break;
            case 39:
                tv_payStatus.setText("预授权撤销成功");
                break;
            case 40:
                tv_payStatus.setText("预授权撤销失败");
                break;
            case 41:
                tv_payStatus.setText("预授权完成中");
                break;
            case 42:
                tv_payStatus.setText("预授权完成成功");
                break;
            case 43:
                tv_payStatus.setText("预授权完成失败");
                break;
            case 44:
                tv_payStatus.setText("预授权完成撤销中");
                break;
            case 45:
                tv_payStatus.setText("预授权完成撤销成功");
                break;
            case 46:
                tv_payStatus.setText("预授权完成撤销失败");
                break;
        }

    }

    /**
     * The checks are independent and ignore case, so "sale" and "SALE" both show 消费 (consumption).
     * A type matching none of them leaves the view unchanged. RETURN maps to 退款 (refund) and
     * REFUND maps to 退货 (goods returned), exactly as written.
     */
    public void setPayTypeText(String type) {

        if (type.equalsIgnoreCase("SALE")) {
            tv_payType.setText("消费");
        }
        if (type.equalsIgnoreCase("REVERSE")) {
            tv_payType.setText("冲正");
        }
        if (type.equalsIgnoreCase("CANCEL")) {
            tv_payType.setText("撤销");
        }
        if (type.equalsIgnoreCase("RETURN")) {
            tv_payType.setText("退款");
        }
        if (type.equalsIgnoreCase("REFUND")) {
            tv_payType.setText("退货");
        }

        if (type.equalsIgnoreCase("PREAUTH")) {
            tv_payType.setText("预授权");
        }
        if (type.equalsIgnoreCase("PREAUTH_CANCELED")) {
            tv_payType.setText("预授权撤销");
        }

        if (type.equalsIgnoreCase("PREAUTH_COMPLETE")) {
            tv_payType.setText("预授权完成");
        }
        if (type.equalsIgnoreCase("PREAUTH_COMPLETE_CANCELED")) {
            tv_payType.setText("预授权完成撤销");
        }

        if (type.equalsIgnoreCase("AGENTPAY")) {
            tv_payType.setText("代付");
        }
        if (type.equalsIgnoreCase("CANCEL_JSON")) {
            tv_payType.setText("支付中心json撤销");
        }
    }

}
