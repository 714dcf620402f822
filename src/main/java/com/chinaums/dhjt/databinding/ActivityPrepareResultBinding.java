/*
 * Binds the twelve text views of the prepayment result layout and fills them from a
 * PrepareResultActivity.PrepareResultBean. The views are looked up once in the constructor.
 * setData then copies one bean field into each view, so the screen shows exactly the bean's
 * strings with no formatting.
 */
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

    /**
     * Each id must exist in the layout as a TextView; a missing id leaves its field null, and
     * setData would then throw NullPointerException.
     */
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

    /**
     * The mapping is one to one, e.g. data.trans_number goes to tvTransNumber and
     * data.logisticsName to tvLogisticsName. Every view is overwritten on each call, so calling
     * again with a new bean replaces the whole screen.
     */
    public void setData(PrepareResultActivity.PrepareResultBean data) {
        tvDate.setText(data.date);
        tvTime.setText(data.time);
        tvTransNumber.setText(data.trans_number);
        tvTransType.setText(data.trans_type);
        tvLogisticsName.setText(data.logisticsName);
        tvShopid.setText(data.shopid);
        tvTermid.setText(data.termid);
        tvAccountname.setText(data.accountname);
        tvAccount.setText(data.account);
        tvSeqno.setText(data.seqno);
        tvAmount.setText(data.amount);
        tvStatus.setText(data.status);
    }
}
