/*
 * Binds the history list screen: title, back button, start and end date labels, a
 * SmartRefreshLayout wrapper and the order list.
 */
package com.chinaums.dhjt.databinding;

import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.chinaums.dhjt.R;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

public class ActivityStatHistoryBinding extends ViewDataBinding {
    public final TextView pageTitle;
    public final View buttonBack;
    public final TextView tvDate;
    public final TextView tvEnddate;
    public final SmartRefreshLayout smr;
    public final ListView lvOrders;

    public ActivityStatHistoryBinding(View root) {
        super(root);
        pageTitle = (TextView) root.findViewById(R.id.page_title);
        // buttonBack stays a plain View, so the layout may use any widget type for it without
        // breaking this lookup.
        buttonBack = root.findViewById(R.id.button_back);
        tvDate = (TextView) root.findViewById(R.id.tv_date);
        tvEnddate = (TextView) root.findViewById(R.id.tv_enddate);
        smr = (SmartRefreshLayout) root.findViewById(R.id.smr);
        lvOrders = (ListView) root.findViewById(R.id.lv_orders);
    }
}
