/*
 * Shows an order summary (id, amount, hint text and a grid of slip details) before card swiping.
 * initView binds the views, wires the next button and then fills them from the TransactionInfo in
 * the arguments bundle. The inner adapter reads the same transactionInfo field, so the grid
 * depends on populateOrder having stored it. The next button's height is scaled from the screen
 * width, and pressing it moves to the swipe-card page with the unchanged arguments.
 */
package com.chinaums.mposplugin.activity.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.chinaums.dnyfrgm.base.BaseFragment;
import com.chinaums.dnyfrgm.fw.PageSwitcherConst;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.ScreenUtil;
import com.chinaums.mposplugin.model.TransactionInfo;

@SuppressLint("InflateParams")
public class MOrderConfirmFragment extends BaseFragment {
    private TransactionInfo transactionInfo;
    private TextView orderIdView;
    private TextView moneyCountView;
    private TextView orderTimeView;
    private GridView moneyIdsGrid;
    private View nextStepButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_withdraw_confirm, container, false);
        return view;
    }

    // 初始化UI
    @Override
    protected void initView(View view) {
        orderIdView = (TextView) view.findViewById(R.id.tv_orderId);
        moneyCountView = (TextView) view.findViewById(R.id.tv_moneyCount);
        orderTimeView = (TextView) view.findViewById(R.id.tv_orderTime);
        nextStepButton = view.findViewById(R.id.bt_nextStep);
        moneyIdsGrid = (GridView) view.findViewById(R.id.gv_moneyIDs);

        nextStepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 点击按钮，进入下一步操作
                goToSwipeCard();
            }
        });

        populateOrder();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    // 设置标题
    @Override
    protected String getTitle() {
        // transactionInfo is only assigned in populateOrder, so before initView has run the title
        // falls back to an empty string.
        if (null != transactionInfo) {
            return transactionInfo.title;
        }
        return "";
    }

    private void goToSwipeCard() {
        // Passes the same arguments bundle on, so the swipe-card page receives the same
        // TransactionInfo.
        switchPage("page_swipe_card", arguments, PageSwitcherConst.AnimType.NONE);
    }

    // 填充订单信息
    private void populateOrder() {
        // The arguments must carry a TransactionInfo, because the setText calls below dereference
        // it without a check.
        transactionInfo = (TransactionInfo) arguments.get("TransactionInfo");

        orderIdView.setText(transactionInfo.orderId);
        // The amount is shown with ".00" appended, so an amount of 25 is displayed as "25.00".
        moneyCountView.setText(transactionInfo.amount + ".00");
        orderTimeView.setText(transactionInfo.hint);

        // 设置按钮高度
        ViewGroup.LayoutParams layoutParams = nextStepButton.getLayoutParams();
        // The height is a fixed share of the screen width: in portrait 1080 × 0.0923 gives 99 px
        // after truncation, and in landscape 1920 × 0.0683 gives 131 px.
        if (ScreenUtil.getScreenWidth() < ScreenUtil.getScreenHeight()) {
            layoutParams.height = (int) (ScreenUtil.getScreenWidth() * 0.0923);
        } else {
            layoutParams.height = (int) (ScreenUtil.getScreenWidth() * 0.0683);
        }
        nextStepButton.setLayoutParams(layoutParams);

        moneyIdsGrid.setAdapter(new OrderDetailAdapter());
    }

    class OrderDetailAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null detail list counts as zero rows, so the grid stays empty and getItem and
            // getView are never asked for a position.
            return transactionInfo.paperSalesSlipDetails == null ? 0 : transactionInfo.paperSalesSlipDetails.size();
        }

        @Override
        public Object getItem(int position) {
            return transactionInfo.paperSalesSlipDetails.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView;
            // New cells get their style only when created; recycled convertViews keep it and only
            // have their text replaced.
            if (convertView == null) {
                textView = new TextView(activity);
                textView.setGravity(Gravity.LEFT);
                textView.setTextSize(15.0f);
                textView.setTextColor(getResources().getColor(R.color.umsmpospi_textColor_666666));
            } else {
                textView = (TextView) convertView;
            }
            // Appending "" turns each detail entry into its string form, so a null entry shows as
            // "null".
            textView.setText(transactionInfo.paperSalesSlipDetails.get(position) + "");
            return textView;
        }
    }

}
