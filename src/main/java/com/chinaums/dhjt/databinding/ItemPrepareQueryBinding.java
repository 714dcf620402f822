/*
 * Binds one row of the prepayment search history list and fills it from a PrepareHistoryBean.
 */
package com.chinaums.dhjt.databinding;

import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chinaums.dhjt.R;
import com.chinaums.dhjt.beans.PrepareHistoryBean;

public class ItemPrepareQueryBinding extends ViewDataBinding {
    public final ImageView ivDel;
    public final TextView tvItemid;
    public final TextView tvMoney;
    public final TextView tvName;

    public ItemPrepareQueryBinding(View root) {
        super(root);
        ivDel = (ImageView) root.findViewById(R.id.iv_del);
        tvItemid = (TextView) root.findViewById(R.id.tv_itemid);
        tvMoney = (TextView) root.findViewById(R.id.tv_money);
        tvName = (TextView) root.findViewById(R.id.tv_name);
    }

    /**
     * Name and bank name are joined by two spaces on one line; ivDel is not touched here, and a
     * null field prints as null.
     */
    public void setData(PrepareHistoryBean data) {
        tvItemid.setText("运单号：" + data.itemid);
        tvName.setText(data.name + "  " + data.bankName);
        tvMoney.setText("金额：" + data.money);
    }
}
