package com.chinaums.dhjt.databinding;

import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.TextView;

import com.chinaums.dhjt.R;
import com.chinaums.dhjt.activity.PrepareResultActivity;

public class ActivityPrepareResultBinding extends ViewDataBinding {
    public final TextView tvAccount;
    public final TextView tvAccountname;
    public final TextView tvAmount;
    public final TextView tvDate;
    public final TextView tvLogisticsName;
    public final TextView tvSeqno;
    public final TextView tvShopid;
    public final TextView tvStatus;
    public final TextView tvTermid;
    public final TextView tvTime;
    public final TextView tvTransNumber;
    public final TextView tvTransType;

    public ActivityPrepareResultBinding(View root) {
        super(root);
        tvAccount = (TextView) root.findViewById(R.id.tv_account);
        tvAccountname = (TextView) root.findViewById(R.id.tv_accountname);
        tvAmount = (TextView) root.findViewById(R.id.tv_amount);
        tvDate = (TextView) root.findViewById(R.id.tv_date);
        tvLogisticsName = (TextView) root.findViewById(R.id.tv_logistics_name);
        tvSeqno = (TextView) root.findViewById(R.id.tv_seqno);
        tvShopid = (TextView) root.findViewById(R.id.tv_shopid);
        tvStatus = (TextView) root.findViewById(R.id.tv_status);
        tvTermid = (TextView) root.findViewById(R.id.tv_termid);
        tvTime = (TextView) root.findViewById(R.id.tv_time);
        tvTransNumber = (TextView) root.findViewById(R.id.tv_trans_number);
        tvTransType = (TextView) root.findViewById(R.id.tv_trans_type);
    }

    public void setData(PrepareResultActivity.PrepareResultBean data) {
        tvDate.setText("日期：" + data.date);
        tvTime.setText("时间：" + data.time);
        tvTransNumber.setText("交易流水：" + data.trans_number);
        tvTransType.setText("交易类型：" + data.trans_type);
        tvLogisticsName.setText("物流公司：" + data.logisticsName);
        tvShopid.setText("商户号：" + data.shopid);
        tvTermid.setText("终端号：" + data.termid);
        tvAccountname.setText("收款人：" + data.accountname);
        tvAccount.setText("收款账号：" + data.account);
        tvSeqno.setText("订单流水：" + data.seqno);
        tvAmount.setText("金额：" + data.amount);
        tvStatus.setText("状态：" + data.status);
    }
}
