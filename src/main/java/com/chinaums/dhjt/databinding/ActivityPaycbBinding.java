/*
 * Holds the QR code image and the shop name, item id and amount text views of the pay-code layout,
 * each found once by id from root.
 */
package com.chinaums.dhjt.databinding;

import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chinaums.dhjt.R;

public class ActivityPaycbBinding extends ViewDataBinding {

    public final ImageView ivQrcode;
    public final TextView tvShopname;
    public final TextView tvItemid;
    public final TextView tvMoney;

    /**
     * The fields are final and set only here; there is no setData, so callers fill these views
     * directly.
     */
    public ActivityPaycbBinding(View root) {
        super(root);
        ivQrcode = (ImageView) root.findViewById(R.id.iv_qrcode);
        tvShopname = (TextView) root.findViewById(R.id.tv_shopname);
        tvItemid = (TextView) root.findViewById(R.id.tv_itemid);
        tvMoney = (TextView) root.findViewById(R.id.tv_money);
    }
}
