/*
 * Binds the prepayment detail layout and fills it from an OrderBean; the memo field stays
 * editable.
 */
package com.chinaums.dhjt.databinding;

import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.chinaums.dhjt.R;
import com.chinaums.dhjt.beans.OrderBean;

public class ActivityPrepareInfoBinding extends ViewDataBinding {
    public final EditText etMemo;
    public final TextView tvCardno;
    public final TextView tvItemid;
    public final TextView tvMoney;
    public final TextView tvName;
    public final TextView tvStatus;

    public ActivityPrepareInfoBinding(View root) {
        super(root);
        etMemo = (EditText) root.findViewById(R.id.et_memo);
        tvCardno = (TextView) root.findViewById(R.id.tv_cardno);
        tvItemid = (TextView) root.findViewById(R.id.tv_itemid);
        tvMoney = (TextView) root.findViewById(R.id.tv_money);
        tvName = (TextView) root.findViewById(R.id.tv_name);
        tvStatus = (TextView) root.findViewById(R.id.tv_status);
    }

    /**
     * Only item id, name and money are written; tvCardno, tvStatus and etMemo keep whatever they
     * held, so callers must set them separately. data must not be null.
     */
    public void setData(OrderBean data) {
        tvItemid.setText(data.itemid);
        tvName.setText(data.name);
        tvMoney.setText(data.money);
    }
}
