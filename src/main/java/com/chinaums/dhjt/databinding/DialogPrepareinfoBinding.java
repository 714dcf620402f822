/*
 * Binds the prepayment confirm dialog: the cancel and confirm labels, plus the payee name, card
 * number and amount filled from an OrderBean.
 */
package com.chinaums.dhjt.databinding;

import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.TextView;

import com.chinaums.dhjt.R;
import com.chinaums.dhjt.beans.OrderBean;

public class DialogPrepareinfoBinding extends ViewDataBinding {
    public final TextView tvCancel;
    public final TextView tvCardno;
    public final TextView tvConfim;
    public final TextView tvMoney;
    public final TextView tvName;

    public DialogPrepareinfoBinding(View root) {
        super(root);
        tvCancel = (TextView) root.findViewById(R.id.tv_cancel);
        tvCardno = (TextView) root.findViewById(R.id.tv_cardno);
        tvConfim = (TextView) root.findViewById(R.id.tv_confim);
        tvMoney = (TextView) root.findViewById(R.id.tv_money);
        tvName = (TextView) root.findViewById(R.id.tv_name);
    }

    /**
     * Each value gets a label prefix; Java string concatenation turns a null field into the text
     * null, e.g. 收款人：null, rather than leaving it blank.
     */
    public void setData(OrderBean data) {
        tvName.setText("收款人：" + data.name);
        tvCardno.setText("收款账号：" + data.cardno);
        tvMoney.setText("代付金额：" + data.money);
    }
}
